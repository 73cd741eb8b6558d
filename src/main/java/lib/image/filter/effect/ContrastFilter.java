/*
 * Makes a high-contrast grayscale image in one color-matrix pass. Every output channel gets the
 * same weighted sum of R, G and B, multiplied by 1 plus the Contrast value and shifted down by 128
 * times that value. Contrast is stored as 0 to 3000 with scale 1000 and defaults to 1000.
 */
package lib.image.filter.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.locale.LocaleManager;

import lib.image.filter.IntRangeParameter;
import lib.image.filter.tone.ColorMatrixFilter;

class ContrastFilter extends ColorMatrixFilter {

    public ContrastFilter(Context context, String name, String displayName) {
        super(context, name, displayName);
        IntRangeParameter param = new IntRangeParameter("Contrast", LocaleManager.getString2(context, 409), 0, 3000, 1000);
        param.setScale(1000);
        this.addParameter(param);
    }

    @Override
    public int getOrder() {
        return 7;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        IntRangeParameter param = (IntRangeParameter)this.getParameter(0);
        // Example: stored 1000 gives c = 1.0, so the weighted sum is doubled and 128 is
        // subtracted; since the weights sum to 1, mid gray 128 stays at 128 and other tones move
        // away from it.
        float c = param.getValue() / 1000.f;
        float t = -128.f * c;
        final float[] matrix = new float[] {
                .2126f*(1+c), .7152f*(1+c), .0722f*(1+c), 0, t,
                .2126f*(1+c), .7152f*(1+c), .0722f*(1+c), 0, t,
                .2126f*(1+c), .7152f*(1+c), .0722f*(1+c), 0, t,
                0, 0, 0, 1, 0
        };
        applyColorMatrix(src, dst, matrix);
        return null;
    }

}
