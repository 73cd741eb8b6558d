/*
 * Slants the image by two angles, shrinks the result so the slanted shape fits within the source
 * size, and draws it onto a cleared dst. Both parameters are tenths of a degree, covering -45 to
 * 45 degrees.
 */
package lib.image.filter.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;

import app.locale.LocaleManager;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.BaseFilter;
import lib.image.filter.IntRangeParameter;

class SkewFilter extends BaseFilter {
    private final Paint paint;
    private final Matrix skewMatrix;
    private final RectF bounds;

    public SkewFilter(Context context, String localeClass, String name) {
        super(context, localeClass, name);

        IntRangeParameter offsetX = new IntRangeParameter("AmountX",
                LocaleManager.getString2(context, 108),
                -450, 450, 0);
        offsetX.setScale(900);
        addParameter(offsetX);

        IntRangeParameter offsetY = new IntRangeParameter("AmountY",
                LocaleManager.getString2(context, 109),
                -450, 450, 0);
        offsetY.setScale(900);
        addParameter(offsetY);

        paint = createPaint();

        bounds = new RectF();
        skewMatrix = new Matrix();
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean previewing) {
        IntRangeParameter offsetX = (IntRangeParameter) getParameter(0);
        int xAngle = offsetX.getValue();

        IntRangeParameter offsetY = (IntRangeParameter) getParameter(1);
        int yAngle = offsetY.getValue();

        // A value becomes value/10 degrees, so 450 gives 45 degrees and a tangent of 1. The X
        // angle is negated, so its slant runs the opposite way.
        float xSkew = (float) Math.tan(-xAngle * Math.PI * 2.0 / 3600.0);
        float ySkew = (float) Math.tan(yAngle * Math.PI * 2.0 / 3600.0);

        int sw = src.getWidth();
        int sh = src.getHeight();

        skewMatrix.reset();
        // Skewing around the image center keeps the middle of the image in place.
        skewMatrix.postSkew(xSkew, ySkew, sw / 2.0f, sh / 2.0f);

        bounds.left = 0.0f;
        bounds.top = 0.0f;
        bounds.right = sw;
        bounds.bottom = sh;

        skewMatrix.mapRect(bounds);

        int bw = (int) bounds.width();
        int bh = (int) bounds.height();

        float sx = 1.0f;
        float sy = 1.0f;

        // If the skewed bounds outgrow the source, each axis is scaled down separately. A
        // 1000x1000 image at X 450 maps from -500 to 1500, i.e. 2000 wide, so sx becomes 0.5.
        if (bw > sw) sx = (float) sw / bw;
        if (bh > sh) sy = (float) sh / bh;

        // postScale runs after the skew and around the same center, so the slanted shape stays
        // centered while it shrinks.
        skewMatrix.postScale(sx, sy, sw / 2.0f, sh / 2.0f);

        Canvas c = new Canvas(dst);
        c.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

        c.setMatrix(skewMatrix);
        BitmapUtils.drawBitmapAt(c, src, 0.0f, 0.0f, paint, !skewMatrix.rectStaysRect());
        BitmapUtils.releaseCanvas(c);

        return null;
    }
}
