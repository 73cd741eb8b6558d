/*
 * Exchanges the red and blue channels by passing one fixed 4x5 colour matrix to the inherited
 * applyColorMatrix, which writes into output.
 */
package lib.image.filter.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import lib.image.filter.tone.ColorMatrixFilter;

/**
 * Swaps the red and blue channels; green and alpha are kept.
 */
class SwapFilter extends ColorMatrixFilter {
    public SwapFilter(Context context, String name, String category) {
        super(context, name, category);
    }

    @Override
    public int getOrder() {
        return 7;
    }

    @Override
    public Rect apply(Bitmap bitmap, Bitmap output, boolean fastPreview) {
        // The red row reads the blue column and the blue row reads the red column, with no
        // offsets, so a pixel (10, 20, 30) becomes (30, 20, 10).
        float[] matrix = new float[]{ 0, 0, 1, 0, 0,
                                    0, 1, 0, 0, 0,
                                    1, 0, 0, 0, 0,
                                    0, 0, 0, 1, 0};
        applyColorMatrix(bitmap, output, matrix);
        return null;
    }
}
