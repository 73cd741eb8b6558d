/*
 * Draws the source image on a solid border, scaled to fit and centered in dst, then cuts the
 * top-right and bottom-left corners of the picture with triangles in the border color. Each
 * triangle has a translucent diagonal line along its long edge. apply reads Amount (the corner
 * size) and Color, works out padding, fit ratio and clip size, and returns the rect of dst that it
 * painted.
 */
package lib.image.filter.effect2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import app.locale.LocaleManager;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.BaseFilter;
import lib.image.filter.IntParameter;
import lib.image.filter.IntRangeParameter;

class ClipFilter extends BaseFilter
{
  private final Paint imagePaint;
  /**
   * fillPaint uses SRC mode, so the border and the corner triangles replace pixels instead of
   * blending; strokePaint draws the translucent black 4-unit diagonal.
   */
  private final Paint fillPaint, strokePaint;

  public ClipFilter(Context context, String id, String name)
  {
    super(context, id, name);

    // Amount runs from 500 to 2500 with scale 10000, so it means 5% to 25% of the shorter content
    // side.
    IntRangeParameter param = new IntRangeParameter("Amount", LocaleManager.getString2(context, 133), 500, 2500, 500);
    param.setScale(10000);
    addParameter(param);
    addParameter(new IntParameter("Color", LocaleManager.getString2(context, 119), Color.WHITE, 3));
    imagePaint = createPaint();

    Paint pFill = new Paint();
    pFill.setAntiAlias(true);
    pFill.setDither(false);
    pFill.setFilterBitmap(true);
    pFill.setStyle(Paint.Style.FILL);
    pFill.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    fillPaint = pFill;

    Paint pStroke = new Paint();
    pStroke.setAntiAlias(true);
    pStroke.setDither(false);
    pStroke.setFilterBitmap(true);
    pStroke.setColor(0x40000000);
    pStroke.setStyle(Paint.Style.STROKE);
    pStroke.setStrokeJoin(Paint.Join.ROUND);
    pStroke.setStrokeCap(Paint.Cap.ROUND);
    pStroke.setStrokeWidth(4);
    strokePaint = pStroke;
  }

  @Override
  public Rect apply(Bitmap src, Bitmap dst, boolean touch)
  {
    int amount = ((IntRangeParameter) getParameter(0)).getValue();
    int color = ((IntParameter) getParameter(1)).getValue();

    int srcW = src.getWidth(), srcH = src.getHeight();
    int dstW = dst.getWidth(), dstH = dst.getHeight();

    // Padding is a tenth of the shorter source side but never below 8 px; for example, a 1000x800
    // source gives 80.
    int padding = Math.max(8, Math.min(srcW, srcH) / 10);
    int imgW = srcW + padding * 2, imgH = srcH + padding * 2;

    // The fit ratio keeps the aspect of the padded image; for example, a 1160x960 image in a
    // 580x600 dst gives min(0.5, 0.625) = 0.5.
    float ratio = Math.min((float) dstW / imgW, (float) dstH / imgH);

    final int contentW = Math.max((int) (imgW * ratio), 1);
    final int contentH = Math.max((int) (imgH * ratio), 1);

    final int ox = (dstW - contentW) / 2, oy = (dstH - contentH) / 2;
    // The size is in dst pixels and is multiplied before dividing; for example, content 580x480
    // with amount 500 gives 480*500/10000 = 24.
    final int clipW = Math.min(contentW, contentH) * amount / 10000;
    final int clipH = clipW;

    Canvas canvas = new Canvas(dst);
    // Clears dst first, so everything outside the centered content stays transparent.
    canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

    canvas.translate(ox, oy);
    canvas.clipRect(0, 0, contentW, contentH);

    fillPaint.setColor(color);
    canvas.drawPaint(fillPaint);
    // Scaling comes after drawPaint, so the fill covers the whole clip; from here on, coordinates
    // are in padded-image units.
    canvas.scale(ratio, ratio, 0.0f, 0.0f);
    BitmapUtils.drawBitmapAt(canvas, src, (float) padding, (float) padding, imagePaint, false);

    // Converts the content size and clip size back to padded-image units for the corner geometry.
    float imgW2 = contentW / ratio, imgH2 = contentH / ratio;
    float clipW2 = clipW / ratio, clipH2 = clipH / ratio;

    // top-right corner clip
    float ra = padding / 4.0f;
    // Each triangle's box is pushed out by a quarter of the padding on every side, so it reaches
    // past the image corner into the border.
    float x1 = imgW2 - padding - clipW2 - ra, y1 = padding - ra;
    float x2 = imgW2 - padding + ra, y2 = padding + clipH2 + ra;

    Path path = new Path();
    // Vertices are the box's top-left, top-right and bottom-right, which fills the upper-right
    // half of the box.
    path.moveTo(x1, y1); path.lineTo(x2, y1); path.lineTo(x2, y2); path.close();
    canvas.drawPath(path, fillPaint);

    // The stroke runs along the triangle's hypotenuse and marks the cut edge.
    canvas.drawLine(x1, y1, x2, y2, strokePaint);

    // bottom-left corner clip
    float x3 = padding - ra, y3 = imgH2 - padding - clipH2 - ra;
    float x4 = padding + clipW2 + ra, y4 = imgH2 - padding + ra;

    path.reset();
    // Vertices are top-left, bottom-left and bottom-right, which fills the lower-left half of the
    // box.
    path.moveTo(x3, y3); path.lineTo(x3, y4); path.lineTo(x4, y4); path.close();
    canvas.drawPath(path, fillPaint);

    canvas.drawLine(x3, y3, x4, y4, strokePaint);

    BitmapUtils.releaseCanvas(canvas);

    // The rect is in dst coordinates and covers only the centered content, not the transparent
    // margins.
    return new Rect(ox, oy, ox + contentW, oy + contentH);
  }
}
