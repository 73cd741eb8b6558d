/*
 * Copies the source into dst at one uniform alpha taken from the Opacity setting, which runs from
 * 0 to 255 and defaults to 128.
 */
package lib.image.filter.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import app.locale.LocaleManager;

import lib.image.bitmap.BitmapUtils;
import lib.image.filter.BaseFilter;
import lib.image.filter.IntRangeParameter;

class OpacityFilter extends BaseFilter {

    private final Paint paint;

    public OpacityFilter(Context context, String name, String displayName) {
        super(context, name, displayName);
        this.addParameter(new IntRangeParameter("Opacity", LocaleManager.getString2(context, 133), 0, 255, 128));
        paint = createPaint();
    }

    @Override
    public int getOrder() {
        return 7;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        int value = ((IntRangeParameter)this.getParameter(0)).getValue();
        Canvas canvas = new Canvas(dst);
        // dst is cleared to transparent first so its previous contents cannot show through the
        // partly transparent copy.
        canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
        // The Paint is kept per instance and its alpha is reset on every call; 128 draws the
        // source at about half strength.
        paint.setAlpha(value);
        BitmapUtils.drawBitmapAt(canvas, src, 0.f, 0.f, paint, false);
        BitmapUtils.releaseCanvas(canvas);
        return null;
    }
}
