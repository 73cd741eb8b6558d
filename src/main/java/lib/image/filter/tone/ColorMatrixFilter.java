/*
 * Base for filters that recolor a bitmap with a 4x5 color matrix. Subclasses pass 20 floats to
 * applyColorMatrix, which clears result and draws the source through that matrix.
 */
package lib.image.filter.tone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import lib.image.bitmap.BitmapUtils;
import lib.image.filter.BaseFilter;

public abstract class ColorMatrixFilter extends BaseFilter {
    private final Paint paint = this.createPaint();

    public ColorMatrixFilter(Context context, String label, String info) {
        super(context, label, info);
    }

    protected void applyColorMatrix(Bitmap bitmap, Bitmap result, float[] matrix) {
        System.currentTimeMillis();
        Canvas canvas = new Canvas(result);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        this.paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        BitmapUtils.drawBitmapAt(canvas, bitmap, 0.0f, 0.0f, this.paint, false);
        // Removed after the draw because this one paint is shared by every call.
        this.paint.setColorFilter(null);
        BitmapUtils.releaseCanvas(canvas);
    }
}
