/*
 * Darkens or brightens the tones with one signed amount. apply builds a 256-entry table from a
 * multiply curve for negative amounts or a screen curve otherwise, and native code maps all three
 * color channels through that table.
 */
package lib.image.filter.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.locale.LocaleManager;
import lib.image.filter.IntRangeParameter;
import lib.image.filter.jni.LNativeFilter;
import lib.image.filter.tone.ToneCurveFilter;

public class ShadowHighlightFilter extends ToneCurveFilter {
    private int[] lookup;

    public ShadowHighlightFilter(Context context, String title, String category) {
        super(context, title, category);
        lookup = new int[256];
        IntRangeParameter param = new IntRangeParameter("Amount",
                LocaleManager.getString(context, 133),
                -100, 100, 0);
        param.setScale(100);
        addParameter(param);
    }

    @Override
    public int getOrder() {
        return 7;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        int value = ((IntRangeParameter) getParameter(0)).getValue();
        // The sign picks the curve and the magnitude is passed on. For example, -40 builds the
        // multiply curve with 40, while 0 builds the screen curve with 0.
        if (value < 0) {
            buildCurve(curveMultiply, -value, lookup);
        } else {
            buildCurve(curveScreen, value, lookup);
        }
        LNativeFilter.applyColorMapRGB(src, dst, lookup, lookup, lookup);
        return null;
    }

}
