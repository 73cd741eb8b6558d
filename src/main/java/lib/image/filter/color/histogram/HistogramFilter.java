/*
 * Applies per-channel RGB curves and predicts the resulting histograms. Callers pass the curves,
 * and optionally a request to re-measure the input, through temp values. apply composes each
 * channel curve with a master curve and runs the native mapping. It then rebuilds the red, green,
 * blue and averaged output histograms that onInit published.
 */
package lib.image.filter.color.histogram;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import lib.image.filter.BaseFilter;
import lib.image.filter.jni.LNativeFilter;

public class HistogramFilter extends BaseFilter {

    private boolean mapped = false;
    /**
     * Red, green and blue input counts, refreshed only when "initHistogram" is true.
     */
    private long[][] inputHistograms = new long[][]{new long[256], new long[256], new long[256]};
    private long[][] outputHistograms = new long[][]{new long[256], new long[256], new long[256], new long[256]};

    public HistogramFilter(Context context, String name, String description) {
        super(context, name, description);
        reset();
    }

    @Override
    public int getOrder() {
        return 65;
    }

    @Override
    public boolean hasChanges() {
        return mapped;
    }

    @Override
    public void onInit() {
        mapped = false;
        // Publishes the array object itself, so later apply calls update what
        // getValue("histogram") returns without putting it again.
        putValue("histogram", outputHistograms);
    }

    @Override
    public Rect apply(Bitmap in, Bitmap out, boolean preview) {
        Boolean bIn = (Boolean) getTempValue("initHistogram");
        if (bIn != null && bIn) {
            LNativeFilter.getHistogramRGB(in, inputHistograms[0], inputHistograms[1], inputHistograms[2]);
        }
        int[][] colorMap = (int[][]) getTempValue("colorMap");
        if (colorMap == null) {
            colorMap = new int[][]{new int[256], new int[256], new int[256], new int[256]};
            for (int k = 0; k < colorMap.length; k++) {
                for (int i = 0; i < colorMap[k].length; i++) {
                    colorMap[k][i] = i;
                }
            }
        }
        boolean mapped = false;
        for (int i = 0; i < 256; i++) {
            // Feeds each channel result through the master curve in row 3 and writes it back into
            // the same array. For example, if red maps 50 to 100 and the master maps 100 to 120,
            // red[50] becomes 120.
            colorMap[0][i] = colorMap[3][colorMap[0][i]];
            colorMap[1][i] = colorMap[3][colorMap[1][i]];
            colorMap[2][i] = colorMap[3][colorMap[2][i]];
            if (!mapped) {
                if (colorMap[0][i] != i || colorMap[1][i] != i || colorMap[2][i] != i) {
                    mapped = true;
                }
            }
        }
        LNativeFilter.applyColorMapRGB(in, out, colorMap[0], colorMap[1], colorMap[2]);
        this.mapped = mapped;
        for (int i = 0; i < 3; i++) {
            for (int k = 0; k < 256; k++) {
                outputHistograms[i][k] = 0;
            }
        }
        for (int i = 0; i < 3; i++) {
            for (int k = 0; k < 256; k++) {
                // Moves each input bin's count to the bin its value maps to, so two inputs that
                // map to the same output add together.
                outputHistograms[i][colorMap[i][k]] = outputHistograms[i][colorMap[i][k]] + inputHistograms[i][k];
            }
        }
        for (int k = 0; k < 256; k++) {
            // Integer average of the three channels, truncated: 10, 11 and 11 give 10.
            outputHistograms[3][k] = (outputHistograms[0][k] + outputHistograms[1][k] + outputHistograms[2][k]) / 3;
        }
        return null;
    }
}
