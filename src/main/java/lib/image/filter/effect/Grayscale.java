/*
 * Turns the image grey with a colour matrix whose three colour rows all hold the luminance
 * weights, so each output pixel gets equal red, green and blue.
 */
package lib.image.filter.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import lib.image.filter.tone.ColorMatrixFilter;

public class Grayscale  extends ColorMatrixFilter {
    public Grayscale(Context context, String name, String category) {
        super(context, name, category);
    }

    @Override
    public int getOrder() {
        return 12;
    }

    @Override
    public Rect apply(Bitmap bitmap, Bitmap output, boolean fastPreview) {
        // z is fixed at 0, so none of the original colour is kept. A pixel (255, 0, 0) becomes
        // about 54 on every channel, with alpha unchanged.
        float z = 0;
        float oz = 1 - z;
        float lumR = 0.2126f * oz;
        float lumG = 0.7152f * oz;
        float lumB = 0.0722f * oz;

        float[] matrix = new float[]{ lumR + z, lumG, lumB, 0, 0,
                                    lumR, lumG + z, lumB, 0, 0,
                                    lumR, lumG, lumB + z, 0, 0,
                                    0, 0, 0, 1, 0};
        applyColorMatrix(bitmap, output, matrix);
        return null;
    }

}
