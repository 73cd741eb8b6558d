/*
 * Tones the image toward sepia. apply builds a color matrix from one amount and hands it to
 * applyColorMatrix from ColorMatrixFilter, which writes the result from src into dst.
 */
package lib.image.filter.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.locale.LocaleManager;
import lib.image.filter.IntRangeParameter;
import lib.image.filter.tone.ColorMatrixFilter;

class SepiaFilter extends ColorMatrixFilter {

    public SepiaFilter(Context context, String title, String category) {
        super(context, title, category);
        addParameter(new IntRangeParameter("Amount",
                LocaleManager.getString(context, 133),
                50, 100, 100));
    }

    @Override
    public int getOrder() {
        return 7;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        int value = ((IntRangeParameter) getParameter(0)).getValue();
        // Example: an amount of 75 gives 0.75, so the first weight is 0.2126 + 0.1804 × 0.75 ≈
        // 0.348; at 100 it is 0.393.
        float scale = value / 100.0f;
        // Blends from luminance weights (scale 0) to sepia weights (scale 1)
        float[] matrix = new float[]{
                (0.393f - 0.2126f) * scale + 0.2126f,
                (0.769f - 0.7152f) * scale + 0.7152f,
                (0.189f - 0.0722f) * scale + 0.0722f,
                0, 0,
                (0.349f - 0.2126f) * scale + 0.2126f,
                (0.686f - 0.7152f) * scale + 0.7152f,
                (0.168f - 0.0722f) * scale + 0.0722f,
                0, 0,
                0.2126f + (0.272f - 0.2126f) * scale,
                0.7152f + (0.534f - 0.7152f) * scale,
                scale * (0.131f - 0.0722f) + 0.0722f,
                0, 0,
                0, 0, 0, 1, 0
        };
        // The matrix holds twenty values in four rows of five. Each of the first three rows weighs
        // the three input channels, and the last row passes the fourth channel through with weight
        // 1.
        applyColorMatrix(src, dst, matrix);
        return null;
    }
}
