/*
 * Sharpens with a 3×3 convolution whose strength is one amount from 0 to 500; native code runs it
 * from src into dst.
 */
package lib.image.filter.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.locale.LocaleManager;
import lib.image.filter.BaseFilter;
import lib.image.filter.IntRangeParameter;
import lib.image.filter.jni.LNativeFilter;

class SharpenFilter extends BaseFilter {

    public SharpenFilter(Context context, String title, String category) {
        super(context, title, category);
        addParameter(new IntRangeParameter("Amount",
                LocaleManager.getString(context, 133),
                0, 500, 100));
    }

    @Override
    public int getOrder() {
        return 7;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        int value = ((IntRangeParameter) getParameter(0)).getValue();
        // The kernel always sums to 2000, the value passed with it, so flat areas keep their
        // level. At 100 the centre is 2800 and each of the eight neighbours is -100; at 0 only the
        // centre remains.
        int[] matrix = new int[]{
                -value, -value, -value,
                -value, value * 8 + 2000, -value,
                -value, -value, -value
        };
        LNativeFilter.applyConvolutionMatrix(src, dst, matrix, 2000, 0);
        return null;
    }
}
