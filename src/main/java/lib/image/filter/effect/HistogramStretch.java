/*
 * Stretches contrast in three steps. It reads a 256-bin histogram from the native getHistogramY,
 * then builds a 256-entry map that cuts off chosen fractions of the darkest and brightest pixels
 * and spreads the rest over 0..255. Finally it applies that map through applyColorMapY. Low and
 * High store thousandths, so their 0..60 range cuts up to 6% at each end.
 */
package lib.image.filter.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.locale.LocaleManager;
import lib.image.filter.BaseFilter;
import lib.image.filter.IntRangeParameter;
import lib.image.filter.jni.LNativeFilter;

class HistogramStretch extends BaseFilter {
    public HistogramStretch(Context context, String name, String category) {
        super(context, name, category);
        IntRangeParameter p = new IntRangeParameter("Low", LocaleManager.getString2(context, 435), 0, 60, 20);
        p.setScale(1000);
        addParameter(p);

        p = new IntRangeParameter("High", LocaleManager.getString2(context, 436), 0, 60, 20);
        p.setScale(1000);
        addParameter(p);
    }

    @Override
    public int getOrder() {
        return 519;
    }

    // Cuts off the given fractions of darkest and brightest pixels and stretches the rest over 0..255.
    private void stretchHistogram(final long[] histogram, final int[] output, final long pixelCount, final float minCut, final float maxCut) {
        long minCutOff = (int) (pixelCount * minCut);
        long maxCutOff = (int) (pixelCount * maxCut);
        long sum = 0;
        int i = 0;
        // The walk stops one bin past the point where the running count reaches the cut. With 1000
        // pixels and a 0.02 cut, it stops once 20 pixels are counted; a cut of 0 leaves min at 0.
        while (sum < minCutOff) {
            sum += histogram[i];
            i++;
        }
        int min = i;
        sum = 0;
        i = 255;
        // The same walk runs down from the top, so max ends one bin below the point where the
        // bright count was met.
        while (sum < maxCutOff) {
            sum += histogram[i];
            i--;
        }
        int max = i;
        // If the cuts land on the same bin or cross each other the stretch would divide by zero or
        // invert, so the identity map is used instead.
        if (min < max) {
            // For min 10 and max 245 the scale is 255/235 ≈ 1.085, so bin 100 maps to 97.
            final float scale = 255.0f / (max - min);
            for (i = 0; i < histogram.length; i++) {
                if (i <= min) {
                    output[i] = 0;
                } else if (i >= max) {
                    output[i] = 255;
                } else {
                    output[i] = Math.min((int) ((i - min) * scale), 255);
                }
            }
        } else {
            for (i = 0; i < histogram.length; i++) {
                output[i] = i;
            }
        }
    }

    @Override
    public Rect apply(Bitmap bitmap, Bitmap output, boolean fastPreview) {
        int low = ((IntRangeParameter) getParameter(0)).getValue();
        int high = ((IntRangeParameter) getParameter(1)).getValue();
        long[] histogram = new long[256];
        int[] map = new int[256];
        final long pixelCount = bitmap.getWidth() * bitmap.getHeight();
        LNativeFilter.getHistogramY(bitmap, histogram);
        stretchHistogram(histogram, map, pixelCount, low / 1000.0f, high / 1000.0f);
        LNativeFilter.applyColorMapY(bitmap, output, map);
        return null;
    }
}
