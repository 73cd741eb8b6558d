/*
 * Sharpens by unsharp masking. apply reads the radius, amount and threshold by index, turns the
 * amount into a fixed-point factor, and passes all three with src and dst to the native filter.
 */
package lib.image.filter.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.locale.LocaleManager;
import lib.image.filter.BaseFilter;
import lib.image.filter.IntRangeParameter;
import lib.image.filter.jni.LNativeFilter;

class UnsharpMaskFilter extends BaseFilter {

    public UnsharpMaskFilter(Context context, String title, String category) {
        super(context, title, category);
        IntRangeParameter radius = new IntRangeParameter("Radius",
                LocaleManager.getString(context, 136),
                1, 120, 5);
        radius.setFormatter(new IntRangeParameter.IntFormatter() {

            @Override
            public String format(int value) {
                return value + "px";
            }
        });
        addParameter(radius);

        // Index 1, from 0 to 500 with default 50, which apply reads as a percentage.
        IntRangeParameter amount = new IntRangeParameter("Amount",
                LocaleManager.getString(context, 133),
                0, 500, 50);
        amount.setFormatter(new IntRangeParameter.IntFormatter() {

            @Override
            public String format(int value) {
                return value + "";
            }
        });
        addParameter(amount);

        // Index 2, from 0 to 255 with default 0, spanning one 8-bit channel.
        IntRangeParameter threshold = new IntRangeParameter("Threshold",
                LocaleManager.getString(context, 134),
                0, 255, 0);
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
        int amount = ((IntRangeParameter) getParameter(1)).getValue();
        int threshold = ((IntRangeParameter) getParameter(2)).getValue();
        // Converts the percentage to a factor where 1024 stands for 100: 50 gives 512, 500 gives
        // 5120, and 33 gives 337 because integer division truncates. The largest product, 500 ×
        // 1024, fits in an int.
        int factor = amount * 1024 / 100;
        LNativeFilter.applyUnsharpMask(src, dst, radius, factor, threshold);
        return null;
    }
}
