/*
 * Shrinks the source into dst together with a border of shadowSize pixels on every side, so that
 * both fit, and paints that border with translucent gradient strips. It then draws the image over
 * the middle. The border width is the Amount parameter taken as a fraction of the shorter source
 * side. The returned rect marks the part of dst that was painted.
 */
package lib.image.filter.effect2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;

import app.locale.LocaleManager;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.BaseFilter;
import lib.image.filter.IntRangeParameter;

class EdgeFadeFilter extends BaseFilter {

    private final Paint paint;

    public EdgeFadeFilter(Context context, String category, String subcategory) {
        super(context, category, subcategory);

        IntRangeParameter paramAmount = new IntRangeParameter("Amount",
                LocaleManager.getString(context, 133), 50, 1000, 200);
        // Scale 10000 matches the divisor in apply. The range 50..1000 is therefore 0.5% to 10% of
        // the shorter source side, and the default 200 is 2%.
        paramAmount.setScale(10000);
        addParameter(paramAmount);

        paint = createPaint();
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        final IntRangeParameter paramAmount = (IntRangeParameter) getParameter(0);

        int amount = paramAmount.getValue();

        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();

        int dstWidth = dst.getWidth();
        int dstHeight = dst.getHeight();

        int srcMinSize = Math.min(srcWidth, srcHeight);
        // Example: a 1000x800 source at amount 200 gives 200*800/10000 = 16 px. With a 516x416
        // dst, the padded size 1032x832 scales by 0.5 to exactly 516x416, so left and top are 0.
        int shadowSize = amount * srcMinSize / 10000;

        // fit the image plus its shadow border into dst
        int dstSrcWidth = srcWidth + 2*shadowSize;
        int dstSrcHeight = srcHeight + 2*shadowSize;

        float factor = Math.min((float) dstWidth / dstSrcWidth, (float) dstHeight / dstSrcHeight);
        int scaledWidth = (int) (dstSrcWidth * factor);
        int scaledHeight = (int) (dstSrcHeight * factor);

        int left   = (dstWidth  - scaledWidth )/2;
        int top    = (dstHeight - scaledHeight)/2;

        Canvas canvas = new Canvas(dst);
        canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

        canvas.translate(left, top);
        // Clipping to the scaled area keeps the strips and the image inside the rect that is
        // returned.
        canvas.clipRect(0, 0, scaledWidth, scaledHeight);

        float scaledShadowSize = shadowSize*factor;
        // Each gradient covers half the strip and MIRROR reflects it, so a strip goes black,
        // white, black across its width. The bottom, left and right strips repeat this, each
        // anchored at its own outer edge.
        paint.setShader(new LinearGradient(0, 0, 0, scaledShadowSize/2, 0x80000000, 0x80FFFFFF, Shader.TileMode.MIRROR));
        canvas.drawRect(0, 0, scaledWidth, scaledShadowSize, paint);

        paint.setShader(new LinearGradient(0, scaledHeight, 0, scaledHeight - scaledShadowSize/2, 0x80000000, 0x80FFFFFF, Shader.TileMode.MIRROR));
        canvas.drawRect(0, scaledHeight - scaledShadowSize, scaledWidth, scaledHeight, paint);

        paint.setShader(new LinearGradient(0, 0, scaledShadowSize/2, 0, 0x80000000, 0x80FFFFFF, Shader.TileMode.MIRROR));
        canvas.drawRect(0, 0, scaledShadowSize, scaledHeight, paint);

        paint.setShader(new LinearGradient(scaledWidth, 0, scaledWidth - scaledShadowSize/2, 0, 0x80000000, 0x80FFFFFF, Shader.TileMode.MIRROR));
        canvas.drawRect(scaledWidth - scaledShadowSize, 0, scaledWidth, scaledHeight, paint);

        // After this scale the image is placed in source units, so the offset shadowSize lands at
        // scaledShadowSize inside the translated area, just past the strips.
        canvas.scale(factor, factor, 0, 0);

        // Cleared so the last strip's gradient stays off the paint used for the bitmap.
        paint.setShader(null);
        BitmapUtils.drawBitmapAt(canvas, src, shadowSize, shadowSize, paint, false);

        BitmapUtils.releaseCanvas(canvas);
        return new Rect(left, top, left + scaledWidth, top + scaledHeight);
    }
}
