/*
 * Squeezes the image along one axis, centers it in dst, and returns the rectangle it covers. The
 * amount runs from -0.5 to 0.5: a negative value narrows the width, and a positive value flattens
 * the height rather than widening the image past the source.
 */
package lib.image.filter.transform;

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

class StretchFilter extends BaseFilter {
    private final Paint paint;

    public StretchFilter(Context context, String localeClass, String name) {
        super(context, localeClass, name);

        IntRangeParameter amount = new IntRangeParameter("Amount",
                LocaleManager.getString2(context, 133),
                -500, 500, 0);
        amount.setScale(1000);
        addParameter(amount);

        paint = createPaint();
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean previewing) {
        IntRangeParameter amount = (IntRangeParameter) getParameter(0);
        float reflSize = amount.getValue() / 1000.0f;

        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();

        int dstWidth = dst.getWidth();
        int dstHeight = dst.getHeight();

        float sx = 1.0f, sy = 1.0f;

        int bitmapWidth = srcWidth + (int) (reflSize * srcWidth);
        int bitmapHeight = srcHeight;

        // For example, 1000x800 at 0.25 gives 1250, so sy becomes 0.8, the width stays 1000 and
        // the height becomes 640. At -0.25 the width is 750 and sx is 0.75. The height is never
        // allowed below 1.
        if (bitmapWidth > srcWidth) {
            sy = (float) srcWidth / bitmapWidth;
            bitmapWidth = srcWidth;
            bitmapHeight = Math.max((int) (srcHeight * sy), 1);
        } else {
            sx = (float) bitmapWidth / srcWidth;
        }

        // The offsets center the scaled block in dst, and the returned Rect uses the same numbers.
        int offsetX = (dstWidth - bitmapWidth) / 2;
        int offsetY = (dstHeight - bitmapHeight) / 2;

        Canvas c = new Canvas(dst);
        c.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

        c.translate(offsetX, offsetY);
        c.save();
        c.scale(sx, sy, 0, 0);
        BitmapUtils.drawBitmapAt(c, src, 0, 0, paint, false);
        c.restore();

        BitmapUtils.releaseCanvas(c);
        
        return new Rect(offsetX, offsetY, offsetX + bitmapWidth, offsetY + bitmapHeight);
    }
}
