/*
 * Runs the native smart blur with a user radius and threshold. apply reads both by index and
 * passes them with a fixed 1 between them.
 */
package lib.image.filter.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.locale.LocaleManager;
import lib.image.filter.BaseFilter;
import lib.image.filter.IntRangeParameter;
import lib.image.filter.jni.LNativeFilter;

class SmartBlurFilter extends BaseFilter {

    public SmartBlurFilter(Context context, String title, String category) {
        super(context, title, category);
        // Index 0, from 1 to 150 with default 30, shown in pixels such as "30px".
        IntRangeParameter radius = new IntRangeParameter("Radius",
                LocaleManager.getString(context, 136),
                1, 150, 30);
        radius.setFormatter(new IntRangeParameter.IntFormatter() {

            @Override
            public String format(int value) {
                return value + "px";
            }
        });
        addParameter(radius);

        // Index 1, from 1 to 30 with default 10, shown as a bare number.
        IntRangeParameter threshold = new IntRangeParameter("Threshold",
                LocaleManager.getString(context, 134),
                1, 30, 10);
        threshold.setFormatter(new IntRangeParameter.IntFormatter() {

            @Override
            public String format(int value) {
                return value + "";
            }
        });
        addParameter(threshold);
    }

    @Override
    public int getOrder() {
        return 7;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        int radius = ((IntRangeParameter) getParameter(0)).getValue();
        int threshold = ((IntRangeParameter) getParameter(1)).getValue();
        // The middle argument is not a parameter and is 1 on every call, and previews use the same
        // values as final renders.
        LNativeFilter.applySmartBlur(src, dst, radius, 1, threshold);
        return null;
    }
}
