/*
 * Applies a fixed color matrix with no parameters. Each channel is scaled mostly from itself, with
 * small negative cross terms and a constant offset, and alpha passes through unchanged.
 */
package lib.image.filter.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import lib.image.filter.tone.ColorMatrixFilter;

class LightFilter extends ColorMatrixFilter {

    public LightFilter(Context context, String name, String displayName) {
        super(context, name, displayName);
    }

    @Override
    public int getOrder() {
        return 7;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        // Each row's weights sum to about 1.3, so a neutral gray gains roughly 30% before the
        // per-channel offsets tint it.
        final float[] matrix = new float[] {
                1.438f,  -0.122f, -0.016f, 0, -7.6499996f,
                -0.062f, 1.378f,  -0.016f, 0, 12.75f,
                -0.062f, -0.122f, 1.483f,  0, -5.1f,
                0, 0, 0, 1, 0
        };
        applyColorMatrix(src, dst, matrix);
        return null;
    }
}
