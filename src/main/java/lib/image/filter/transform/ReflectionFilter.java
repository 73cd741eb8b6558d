/*
 * Draws the image with an upside-down, fading copy beneath it, scaled and centered so both fit
 * inside dst. The amount sets the reflection height as a fraction of dst height, from 0.05 to 0.5.
 * apply returns the rectangle the drawing occupies.
 */
package lib.image.filter.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;

import app.locale.LocaleManager;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.BaseFilter;
import lib.image.filter.IntRangeParameter;

class ReflectionFilter extends BaseFilter {
    private final Paint paint;
    private final Paint gradientPaint;

    public ReflectionFilter(Context context, String localeClass, String name) {
        super(context, localeClass, name);

        IntRangeParameter amount = new IntRangeParameter("Amount",
                LocaleManager.getString2(context, 133),
                500, 5000, 2500);
        amount.setScale(10000);
        addParameter(amount);

        paint = createPaint();

        gradientPaint = new Paint();
        gradientPaint.setAntiAlias(false);
        gradientPaint.setDither(false);
        gradientPaint.setFilterBitmap(true);
        gradientPaint.setColor(0xffffffff);
        gradientPaint.setStyle(Paint.Style.FILL);
        gradientPaint.setShader(null);
        // DST_IN keeps the pixels already drawn and multiplies their alpha by the shader's alpha,
        // so this paint can only fade what is there.
        gradientPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean previewing) {
        IntRangeParameter amount = (IntRangeParameter) getParameter(0);
        int reflSize = amount.getValue();

        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();

        int dstWidth = dst.getWidth();
        int dstHeight = dst.getHeight();

        int reflHeight = dstHeight * reflSize / 10000;

        // One extra row separates the image from its reflection. For example, an 800x600 source in
        // an 800x1000 dst at 2500 gives reflHeight 250 and a total of 851. fit is then 1,
        // producing an 800x851 block offset 74 rows down.
        int srcTotalHeight = srcHeight + 1 + reflHeight;

        float fit = Math.min(
                (float) (dstWidth) / srcWidth,
                (float) (dstHeight) / (srcTotalHeight));

        int bitmapWidth = Math.max((int) (srcWidth * fit), 1);
        int bitmapHeight = Math.max((int) (srcTotalHeight * fit), 1);

        int offsetX = (dstWidth - bitmapWidth) / 2;
        int offsetY = (dstHeight - bitmapHeight) / 2;

        Canvas c = new Canvas(dst);
        c.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

        c.translate(offsetX, offsetY);
        c.save();
        c.scale(fit, fit, 0, 0);
        BitmapUtils.drawBitmapAt(c, src, 0, 0, paint, false);
        // Restore returns to the translate-only state, so the flip below starts from the block's
        // top-left corner.
        c.restore();


        c.scale(fit, -fit, 0, 0);
        // After scale(fit, -fit) and this translate, source row y lands at fit*(2*srcHeight - y) +
        // 1. The flipped copy therefore sits just under the original, with its bottom row on top.
        c.translate(0, (-srcHeight * 2) - 1 / fit);

        BitmapUtils.drawBitmapAt(c, src, 0, 0, paint, false);
        // In flipped coordinates, alpha runs from 0x80 at the seam down to 0 after reflHeight
        // rows, and CLAMP holds it at 0 beyond that. The rect covers only the reflection, leaving
        // the original untouched.
        Shader s = new LinearGradient(0, srcHeight, 0, srcHeight - reflHeight,
                0x80ffffff, 0x00000000, Shader.TileMode.CLAMP);
        gradientPaint.setShader(s);
        c.drawRect(0, 0, srcWidth, srcHeight, gradientPaint);
        gradientPaint.setShader(null);

        BitmapUtils.releaseCanvas(c);
        
        return new Rect(offsetX, offsetY, offsetX + bitmapWidth, offsetY + bitmapHeight);
    }
}
