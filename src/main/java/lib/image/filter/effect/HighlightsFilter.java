/*
 * Lifts the tones through a color-dodge curve from ToneCurveFilter. apply builds a 256-entry table
 * from the amount and maps the red, green and blue channels through that table in native code.
 */
package lib.image.filter.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.locale.LocaleManager;
import lib.image.filter.IntRangeParameter;
import lib.image.filter.jni.LNativeFilter;
import lib.image.filter.tone.ToneCurveFilter;

public class HighlightsFilter extends ToneCurveFilter {
    /**
     * Holds one output level per 8-bit input level and is refilled on every apply.
     */
    private int[] lookup;

    public HighlightsFilter(Context context, String title, String category) {
        super(context, title, category);
        lookup = new int[256];
        IntRangeParameter param = new IntRangeParameter("Amount",
                LocaleManager.getString(context, 133),
                0, 100, 30);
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
        buildCurve(curveColorDodge, value, lookup);
        // The same table is passed three times, so all channels get an identical mapping.
        LNativeFilter.applyColorMapRGB(src, dst, lookup, lookup, lookup);
        return null;
    }

}
