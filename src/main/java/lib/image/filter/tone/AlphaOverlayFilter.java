/*
 * Always clears result; only while isChanged() is false does it draw the source into result at
 * alpha 96. Once changed, the output stays fully transparent.
 */
package lib.image.filter.tone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import lib.image.bitmap.BitmapUtils;
import lib.image.filter.BaseFilter;

public class AlphaOverlayFilter extends BaseFilter {

    /**
     * apply sets its alpha to 96 and nothing here puts it back, so later draws through this paint
     * keep that alpha.
     */
    private final Paint paint = this.createPaint();

    public AlphaOverlayFilter(Context context, String label, String info) {
        super(context, label, info);
    }

    @Override
    public boolean supportsPreview() {
        return true;
    }

    @Override
    public int getOrder() {
        return 6;
    }

    @Override
    public int getMaxProgress() {
        return 100;
    }

    @Override
    public Rect apply(Bitmap bitmap, Bitmap result, boolean full) {
        boolean applied = isChanged();


        Canvas canvas = new Canvas(result);
        // The clear runs in both cases, so a changed state yields an empty bitmap.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        if (!applied) {
            this.paint.setAlpha(96);
            BitmapUtils.drawBitmapAt(canvas, bitmap, 0.0f, 0.0f, this.paint, false);
        }

        BitmapUtils.releaseCanvas(canvas);

        return null;
    }
}
