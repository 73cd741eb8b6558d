/*
 * Auto-levels each RGB channel on its own. apply reads the three channel histograms through native
 * code. equalizeHistogram turns each histogram into a 256-entry lookup table that clips a share of
 * pixels at both ends and stretches the rest linearly over 0 to 255. The three tables are then
 * applied in one native color-map pass. Low and High are stored from 0 to 60 with scale 1000, so
 * each clips at most 6% of the pixels at its end.
 */
package lib.image.filter.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.locale.LocaleManager;

import lib.image.filter.BaseFilter;
import lib.image.filter.IntRangeParameter;
import lib.image.filter.jni.LNativeFilter;

class HistogramAutoToneFilter extends BaseFilter {

    public HistogramAutoToneFilter(Context context, String name, String displayName) {
        super(context, name, displayName);
        IntRangeParameter param = new IntRangeParameter("Low", LocaleManager.getString2(context, 435), 0, 60, 20);
        param.setScale(1000);
        this.addParameter(param);
        param = new IntRangeParameter("High", LocaleManager.getString2(context, 436), 0, 60, 20);
        param.setScale(1000);
        this.addParameter(param);
    }

    @Override
    public int getOrder() {
        return 519;
    }

    /**
     * Walks in from each end until the counted pixels reach the clip amount, leaving min one past
     * the last low bin counted and max one below the last high bin. Example: total 1000 with low
     * 0.02 gives lower 20; if bins 0 to 2 hold 5, 10 and 8 pixels, the sum reaches 23 after bin 2
     * and min ends at 3. With a clip of 0 neither loop runs, so min is 0, max is 255 and the table
     * is almost identity.
     */
    private void equalizeHistogram(long[] hist, int[] dst, long total, float low, float high) {
        long lower = (int) (total * low);
        long upper = (int) (total * high);

        long sum = 0;
        int min = 0;
        while (sum < lower) {
            sum += hist[min];//find first index.
            min++;
        }

        int max = 255;
        sum = 0;
        while (sum < upper) {
            sum += hist[max];
            max--;
        }

        // When min is not below max the stretch would divide by zero or invert, so the identity
        // table is used instead.
        if (min < max) {
            float scale = 255.0f / (float) (max - min);
            for (int i = 0; i < 256; i++) {
                if (i <= min) {
                    dst[i] = 0;
                } else if (i >= max) {
                    dst[i] = 255;
                } else {
                    // Example: min 10 and max 245 give scale 255/235, about 1.085, so input 128
                    // maps to (int)(1.085 * 118) = 128.
                    dst[i] = Math.min((int) (scale * (float) (i - min)), 255);
                }
            }
        } else {
            for (int i = 0; i < 256; i++) {
                dst[i] = i;
            }
        }
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        IntRangeParameter lowparam = (IntRangeParameter)this.getParameter(0);
        IntRangeParameter highparam = (IntRangeParameter)this.getParameter(1);
        int low = lowparam.getValue();
        int high = highparam.getValue();

        final long[] histR = new long[256];
        final long[] histG = new long[256];
        final long[] histB = new long[256];

        final int[] tableR = new int[256];
        final int[] tableG = new int[256];
        final int[] tableB = new int[256];

        long total = src.getWidth() * src.getHeight();
        // Stored 20 becomes 0.02, meaning 2% of the pixel count.
        float flow = low / 1000f;
        float fhigh = high / 1000f;
        LNativeFilter.getHistogramRGB(src, histR, histG, histB);

        equalizeHistogram(histR, tableR, total, flow, fhigh);
        equalizeHistogram(histG, tableG, total, flow, fhigh);
        equalizeHistogram(histB, tableB, total, flow, fhigh);

        LNativeFilter.applyColorMapRGB(src, dst, tableR, tableG, tableB);
        return null;
    }

}
