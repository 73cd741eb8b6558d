/*
 * Adjusts vibrance and saturation together. The constructor registers a signed amount and a
 * saturation level, and apply reads both by index and passes them unchanged to the native vibrance
 * filter.
 */
package lib.image.filter.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.locale.LocaleManager;
import lib.image.filter.BaseFilter;
import lib.image.filter.IntRangeParameter;
import lib.image.filter.jni.LNativeFilter;

class VibranceFilter extends BaseFilter {

    public VibranceFilter(Context context, String title, String category) {
        super(context, title, category);
        // Index 0, from -100 to 100 with default 0, so the default sits at the centre of the
        // range.
        IntRangeParameter param = new IntRangeParameter("Amount",
                LocaleManager.getString(context, 445),
                -100, 100, 0);
        param.setScale(100);
        addParameter(param);

        // Index 1, from 0 to 200 with default 100, shown as a bare number.
        IntRangeParameter saturation = new IntRangeParameter("Saturation",
                LocaleManager.getString(context, 405),
                0, 200, 100);
        saturation.setFormatter(new IntRangeParameter.IntFormatter() {

            @Override
            public String format(int value) {
                return value + "";
            }
        });
        addParameter(saturation);
    }

    @Override
    public int getOrder() {
        return 7;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        int vibrance = ((IntRangeParameter) getParameter(0)).getValue();
        int saturation = ((IntRangeParameter) getParameter(1)).getValue();
        LNativeFilter.applyVibrance(src, dst, vibrance, saturation);
        return null;
    }
}
