/*
 * Blends each pixel toward its luminance with a colour matrix, with Amount setting how far the
 * blend goes.
 */
package lib.image.filter.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.locale.LocaleManager;
import lib.image.filter.IntRangeParameter;
import lib.image.filter.tone.ColorMatrixFilter;

class Desaturate extends ColorMatrixFilter {
    public Desaturate(Context context, String name, String category) {
        super(context, name, category);
        addParameter(new IntRangeParameter("Amount", LocaleManager.getString2(context, 133), 0, 100, 100));
    }

    @Override
    public int getOrder() {
        return 7;
    }

    @Override
    public Rect apply(Bitmap bitmap, Bitmap output, boolean fastPreview) {
        int amount = ((IntRangeParameter) getParameter(0)).getValue();
        // z is the share of the original colour kept. Amount 100 gives z 0, which is pure
        // luminance. Amount 30 gives z 0.7, so red's own weight is 0.2126*0.3+0.7 ≈ 0.764.
        float z = (100 - amount) / 100.0f;
        float oz = 1 - z;
        float lumR = 0.2126f * oz;
        float lumG = 0.7152f * oz;
        float lumB = 0.0722f * oz;

        // The three luminance weights sum to 1, so every colour row sums to 1 and greys stay
        // unchanged. The fourth row passes alpha through.
        float[] matrix = new float[]{ lumR + z, lumG, lumB, 0, 0,
                                    lumR, lumG + z, lumB, 0, 0,
                                    lumR, lumG, lumB + z, 0, 0,
                                    0, 0, 0, 1, 0};
        applyColorMatrix(bitmap, output, matrix);
        return null;
    }

}
