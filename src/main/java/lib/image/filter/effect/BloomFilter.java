/*
 * Adds a bloom glow through the native filter, driven by a user radius and amount. apply reads
 * both by index, fixes the threshold, and passes all three with src and dst to the native call.
 */
package lib.image.filter.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.locale.LocaleManager;
import lib.image.filter.BaseFilter;
import lib.image.filter.IntRangeParameter;
import lib.image.filter.jni.LNativeFilter;

class BloomFilter extends BaseFilter {

    public BloomFilter(Context context, String title, String category) {
        super(context, title, category);
        IntRangeParameter param = new IntRangeParameter("Radius",
                LocaleManager.getString(context, 136),
                1, 100, 20);
        // Labels the radius in pixels, so the default reads "20px".
        param.setFormatter(new IntRangeParameter.IntFormatter() {

            @Override
            public String format(int value) {
                return value + "px";
            }
        });
        addParameter(param);

        addParameter(new IntRangeParameter("Amount",
                LocaleManager.getString(context, 133),
                0, 100, 50));
    }

    @Override
    public int getOrder() {
        return 7;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        int radius = ((IntRangeParameter) getParameter(0)).getValue();
        int value = ((IntRangeParameter) getParameter(1)).getValue();
        // The threshold is not exposed as a parameter, so every call uses 50.
        int threshold = 50;
        // Previews ignore the chosen radius and always use 9, so a radius of 100 and a radius of 1
        // preview the same way.
        if (preview) {
            radius = 9;
        }
        LNativeFilter.applyBloom(src, dst, radius, threshold, value);
        return null;
    }
}
