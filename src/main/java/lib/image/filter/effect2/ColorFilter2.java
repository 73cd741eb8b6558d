/*
 * Places the source image on a solid border whose width is a fraction of the shorter source side,
 * scales the result to fit, centers it in dst, and returns the dst rect it covers.
 */
package lib.image.filter.effect2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import app.locale.LocaleManager;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.BaseFilter;
import lib.image.filter.IntParameter;
import lib.image.filter.IntRangeParameter;

class ColorFilter2 extends BaseFilter
{
  private final Paint colorPaint;

  public ColorFilter2(Context context, String id, String name)
  {
    super(context, id, name);

    // Thickness runs from 0 to 5000 with scale 10000, so the border is 0% to 50% of the shorter
    // source side.
    IntRangeParameter param = new IntRangeParameter("Thickness", LocaleManager.getString2(context, 132), 0, 5000, 1000);
    param.setScale(10000);
    addParameter(param);

    addParameter(new IntParameter("Color", LocaleManager.getString2(context, 119), Color.WHITE, 3));
    colorPaint = createPaint();
  }

  @Override
  public Rect apply(Bitmap src, Bitmap dst, boolean touch)
  {
    int thickness = ((IntRangeParameter) getParameter(0)).getValue();
    int color = ((IntParameter) getParameter(1)).getValue();

    int srcW = src.getWidth(), srcH = src.getHeight();
    int dstW = dst.getWidth(), dstH = dst.getHeight();

    // For example, thickness 1000 on an 800 px shorter side gives an 80 px border; thickness 0
    // gives the image with no border.
    int padding = thickness * Math.min(srcW, srcH) / 10000;
    int imgW = srcW + padding * 2, imgH = srcH + padding * 2;

    float ratio = Math.min((float) dstW / imgW, (float) dstH / imgH);

    final int contentW = Math.max((int) (imgW * ratio), 1);
    final int contentH = Math.max((int) (imgH * ratio), 1);

    final int ox = (dstW - contentW) / 2, oy = (dstH - contentH) / 2;

    Canvas canvas = new Canvas(dst);
    canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

    canvas.translate(ox, oy);
    canvas.clipRect(0, 0, contentW, contentH);

    colorPaint.setColor(color);
    canvas.drawPaint(colorPaint);

    // Resets the paint to opaque white, because drawing a bitmap applies the paint's alpha, and
    // the border color's alpha would otherwise fade the image.
    colorPaint.setColor(Color.WHITE);
    canvas.scale(ratio, ratio, 0.0f, 0.0f);
    BitmapUtils.drawBitmapAt(canvas, src, padding, padding, colorPaint, false);
    BitmapUtils.releaseCanvas(canvas);

    return new Rect(ox, oy, ox + contentW, oy + contentH);
  }
}
