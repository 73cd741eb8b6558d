/*
 * Hands a source colour, a replacement colour and a tolerance to the native RGB colour-splash
 * routine, which writes the output. Unlike the hue variants, this filter passes the tolerance
 * unscaled, within its 0..255 range.
 */
package lib.image.filter.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.locale.LocaleManager;
import lib.image.filter.BaseFilter;
import lib.image.filter.IntParameter;
import lib.image.filter.IntRangeParameter;
import lib.image.filter.jni.LNativeFilter;

class ColorSplashRgb extends BaseFilter {
    public ColorSplashRgb(Context context, String name, String category) {
        super(context, name, category);
        addParameter(new IntParameter("SourceColor", LocaleManager.getString2(context, 428), -1, 12));
        addParameter(new IntParameter("NewColor", LocaleManager.getString2(context, 429), -1, 11));
        IntRangeParameter p = new IntRangeParameter("Tolerance", LocaleManager.getString2(context, 135), 0, 255, 50);
        // The tolerance label is the raw stored integer.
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
        // Parameters are fetched by the index they were added at: 0 is the source colour, 1 the
        // new colour and 2 the tolerance. The native call takes them as colour, tolerance, new
        // colour.
        final int tolerance = ((IntRangeParameter) getParameter(2)).getValue();
        final int newColor = ((IntParameter) getParameter(1)).getValue();
        LNativeFilter.applyColorSplashRgb(bitmap, output, color, tolerance, newColor);
        return null;
    }

}
