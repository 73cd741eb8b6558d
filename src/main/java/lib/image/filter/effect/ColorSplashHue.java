/*
 * Passes a source colour, a hue angle and a tolerance to the native colour-splash routine, which
 * writes the output. The Java side only reads and scales the parameters.
 */
package lib.image.filter.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.locale.LocaleManager;
import lib.image.filter.AngleParameter;
import lib.image.filter.BaseFilter;
import lib.image.filter.IntParameter;
import lib.image.filter.IntRangeParameter;
import lib.image.filter.jni.LNativeFilter;

class ColorSplashHue extends BaseFilter {
    public ColorSplashHue(Context context, String name, String category) {
        super(context, name, category);
        addParameter(new IntParameter("SourceColor", LocaleManager.getString2(context, 428), -1, 12));
        addParameter(new AngleParameter("Hue", LocaleManager.getString2(context, 404), 180));
        IntRangeParameter p = new IntRangeParameter("Tolerance", LocaleManager.getString2(context, 135), 0, 180, 50);
        // The formatter shows the stored tolerance as a plain integer.
        p.setFormatter(new IntRangeParameter.IntFormatter() {
            @Override
            public String format(int n) {
                return "" + n;
            }
        });
        addParameter(p);
    }

    @Override
    public int getOrder() {
        return 7;
    }

    @Override
    public Rect apply(Bitmap bitmap, Bitmap output, boolean fastPreview) {
        final int color = ((IntParameter) getParameter(0)).getValue();
        // Both the angle and the tolerance are multiplied by 10 before the native call. The
        // defaults 180 and 50 become 1800 and 500, and the tolerance range 0..180 becomes 0..1800.
        int hue = ((AngleParameter) getParameter(1)).getValue() * 10;
        int tolerance = ((IntRangeParameter) getParameter(2)).getValue() * 10;
        // The 0 and false arguments are fixed for this filter; the saturation variant passes other
        // values in those slots.
        LNativeFilter.applyColorSplashHue(bitmap, output, color, tolerance, hue, 0, false);
        return null;
    }
}
