/*
 * Runs a fixed 3×3 kernel through the native convolution routine. Amount sets the value passed
 * after the kernel, and Brightness sets the final offset.
 */
package lib.image.filter.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.locale.LocaleManager;
import lib.image.filter.BaseFilter;
import lib.image.filter.IntRangeParameter;
import lib.image.filter.jni.LNativeFilter;

class ConvolutionFilter extends BaseFilter {
    public ConvolutionFilter(Context context, String name, String category) {
        super(context, name, category);
        addParameter(new IntRangeParameter("Amount", LocaleManager.getString2(context, 133), 0, 100, 50));
        addParameter(new IntRangeParameter("Brightness", LocaleManager.getString2(context, 408), -100, 100, 0));
    }

    @Override
    public int getOrder() {
        return 7;
    }

    @Override
    public Rect apply(Bitmap bitmap, Bitmap output, boolean fastPreview) {
        int scale = ((IntRangeParameter) getParameter(0)).getValue();
        int brightness = ((IntRangeParameter) getParameter(1)).getValue();
        // The kernel weights sum to zero. Amount maps through (scale*-9/100 + 10)*100, so 0 gives
        // 1000, 50 gives 550 and 100 gives 100. Brightness in -100..100 becomes 28..228.
        LNativeFilter.applyConvolutionMatrix(bitmap, output,
                new int[]{100,100,   0,
                            100,    0,-100,
                              0,-100,-100},
                (int) ((scale * -9 / 100.0f + 10.0f) * 100.0f),
                brightness + 128);
        return null;
    }
}
