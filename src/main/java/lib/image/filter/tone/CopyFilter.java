package lib.image.filter.tone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import lib.image.bitmap.BitmapUtils;
import lib.image.filter.BaseFilter;

/**
 * The identity filter listed first by every factory: out becomes an exact copy of in.
 */
public class CopyFilter extends BaseFilter {
    private final Paint paint = this.createPaint();

    public CopyFilter(Context context, String name, String label) {
        super(context, name, label);
    }

    /** The identity is the page's starting choice: nothing to apply, filter list shown. */
    @Override
    public boolean isInteractive() {
        return true;
    }

    @Override
    public Rect apply(Bitmap in, Bitmap out, boolean preview) {
        Canvas canvas = new Canvas(out);
        // Clears out to fully transparent first, so the result never depends on what out held
        // before, even where in is transparent.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        BitmapUtils.drawBitmapAt(canvas, in, 0.0f, 0.0f, paint, false);
        BitmapUtils.releaseCanvas(canvas);
        return null;
    }
}
