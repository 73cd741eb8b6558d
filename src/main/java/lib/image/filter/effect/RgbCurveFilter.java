/*
 * Shifts the red, green and blue levels independently. buildCurves fills six 256-entry shape
 * curves once, in the constructor. apply writes each channel's slider into that channel's stage
 * array, and buildTables walks every input level through the stages to fill one lookup table per
 * channel. Native code then maps src into dst through the three tables. The stage arrays, curves
 * and tables are fields shared by these methods, and each apply rewrites the stages and tables.
 */
package lib.image.filter.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.locale.LocaleManager;
import lib.image.filter.BaseFilter;
import lib.image.filter.IntRangeParameter;
import lib.image.filter.jni.LNativeFilter;

public class RgbCurveFilter extends BaseFilter {
    /**
     * Holds the output level for each input level 0 to 255; buildTables fills it and it is handed
     * to the native mapping.
     */
    private final int[] redLut;
    private final int[] greenLut;
    private final int[] blueLut;
    /**
     * Shape curves indexed by level; buildTables picks the Up or Down variant by the sign of a
     * stage value.
     */
    private final float[] blueUp = new float[256];
    private final float[] greenUp = new float[256];
    private final float[] redUp = new float[256];
    private final float[] blueDown = new float[256];
    private final float[] greenDown = new float[256];
    private final float[] redDown = new float[256];
    /**
     * Three stage strengths per channel, where stage k of a channel uses the k-th curve family
     * (red, green, blue) in buildTables. apply writes only index 1, so the others stay at the 0
     * set by resetStages.
     */
    private final float[] redStages = new float[3];
    private final float[] greenStages = new float[3];
    private final float[] blueStages = new float[3];

    public RgbCurveFilter(Context context, String title, String category) {
        super(context, title, category);
        redLut = new int[256];
        greenLut = new int[256];
        blueLut = new int[256];
        buildCurves();
        resetStages();

        IntRangeParameter.IntFormatter formatter = new IntRangeParameter.IntFormatter() {

            @Override
            public String format(int value) {
                // Shows tenths, so a stored 250 reads "25.0", matching the division by 10 in
                // apply.
                return (value / 10.0f) + "";
            }
        };
        IntRangeParameter c1 = new IntRangeParameter("Red",
                LocaleManager.getString(context, 83),
                -1000, 1000, 0);
        c1.setFormatter(formatter);
        addParameter(c1);

        IntRangeParameter c2 = new IntRangeParameter("Green",
                LocaleManager.getString(context, 84),
                -1000, 1000, 0);
        c2.setFormatter(formatter);
        addParameter(c2);

        IntRangeParameter c3 = new IntRangeParameter("Blue",
                LocaleManager.getString(context, 85),
                -1000, 1000, 0);
        c3.setFormatter(formatter);
        addParameter(c3);
    }

    @Override
    public int getOrder() {
        return 7;
    }

    private void buildCurves() {
        for (int i = 0; i < 256; i++) {
            // Rises with the level: 0.075 at 0, 0.575 at 16 and about 1.016 at 255.
            float case1 = 1.075f - 1 / ((i / 16.0f) + 1);
            // A parabola that peaks at 1 for level 127, is 0 at level 0 and dips slightly below 0
            // at 255.
            float case3 = 1 - ((i - 127) / 127.0f) * ((i - 127) / 127.0f);
            // The parabola scaled to a peak of 0.667 at level 127; greenUp and greenDown both
            // receive these same values.
            float case2 = case3 * 0.667f;

            redUp[i] = case1;
            // Writing at 255 - i mirrors the curve, so redDown and blueUp fall as the level rises
            // while redUp and blueDown rise.
            redDown[255 - i] = case1;
            greenUp[i] = case2;
            greenDown[i] = case2;
            blueUp[255 - i] = case1;
            blueDown[i] = case1;
        }
    }

    private void resetStages() {
        for (int i = 0; i <= 2; i++) {
            redStages[i] = 0;
            greenStages[i] = 0;
            blueStages[i] = 0;
        }
    }

    private void buildTables() {
        float[][] currentCurves = new float[3][];
        float[][] currentLUT = null;
        // A stage above 0 picks the Up curve and any other value picks Down. At 0 the choice has
        // no effect, because the stage strength multiplies the curve value.
        currentCurves[0] = redStages[0] > 0 ? redUp : redDown;
        currentCurves[1] = redStages[1] > 0 ? greenUp : greenDown;
        currentCurves[2] = redStages[2] > 0 ? blueUp : blueDown;
        float[][] currentCurves2 = new float[3][];
        currentCurves2[0] = greenStages[0] > 0 ? redUp : redDown;
        currentCurves2[1] = greenStages[1] > 0 ? greenUp : greenDown;
        currentCurves2[2] = greenStages[2] > 0 ? blueUp : blueDown;
        float[][] currentCurves3 = new float[3][];
        currentCurves3[0] = blueStages[0] > 0 ? redUp : redDown;
        currentCurves3[1] = blueStages[1] > 0 ? greenUp : greenDown;
        currentCurves3[2] = blueStages[2] > 0 ? blueUp : blueDown;
        int r;
        int g;
        int b;
        // Each stage adds strength times the curve value at the current level, then clamps to 0 to
        // 255 so the next stage can index its curve without going out of bounds.
        for (int i = 0; i < 256; i++) {
            currentLUT = currentCurves;
            // Red channel
            r = (int) (i + (redStages[0] * currentLUT[0][i]));
            r = Math.min(Math.max(r, 0), 255);
            // Example with a red slider of 500, so redStages[1] is 50.0. At input 127, stages 0
            // and 2 add nothing and this stage adds 50 × 0.667 = 33.35, giving 160 after the int
            // cast truncates.
            r = (int) (r + (redStages[1] * currentLUT[1][r]));
            r = Math.min(Math.max(r, 0), 255);
            r = (int) (r + (redStages[2] * currentLUT[2][r]));
            r = Math.min(Math.max(r, 0), 255);

            // Green channel
            currentLUT = currentCurves2;
            g = (int) (i + (greenStages[0] * currentLUT[0][i]));
            g = Math.min(Math.max(g, 0), 255);
            g = (int) (g + (greenStages[1] * currentLUT[1][g]));
            g = Math.min(Math.max(g, 0), 255);
            g = (int) (g + (greenStages[2] * currentLUT[2][g]));
            g = Math.min(Math.max(g, 0), 255);

            // Blue channel
            currentLUT = currentCurves3;
            b = (int) (i + (blueStages[0] * currentLUT[0][i]));
            b = Math.min(Math.max(b, 0), 255);
            b = (int) (b + (blueStages[1] * currentLUT[1][b]));
            b = Math.min(Math.max(b, 0), 255);
            b = (int) (b + (blueStages[2] * currentLUT[2][b]));
            b = Math.min(Math.max(b, 0), 255);

            redLut[i] = r;
            greenLut[i] = g;
            blueLut[i] = b;
        }
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        // The sliders store -1000 to 1000, so strengths run from -100.0 to 100.0; at level 127 the
        // extremes shift the level by ±66.7.
        float red = ((IntRangeParameter) getParameter(0)).getValue() / 10.0f;
        float green = ((IntRangeParameter) getParameter(1)).getValue() / 10.0f;
        float blue = ((IntRangeParameter) getParameter(2)).getValue() / 10.0f;
        // Only the middle stage is driven, so every channel uses its green-family parabola, which
        // is strongest in the midtones and near zero at the ends.
        redStages[1] = red;
        greenStages[1] = green;
        blueStages[1] = blue;
        buildTables();
        LNativeFilter.applyColorMapRGB(src, dst, redLut, greenLut, blueLut);
        return null;
    }
}
