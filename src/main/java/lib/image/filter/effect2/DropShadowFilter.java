/*
 * Draws the source image on a background-colored margin with a soft shadow of its shape, offset
 * toward a chosen angle. The silhouette is drawn through a color matrix, all of dst is blurred
 * natively, and then the image is drawn sharp on top. The shadow's offset and blur grow with the
 * margin. Unlike the other framing filters here, apply returns null rather than a content rect.
 */
package lib.image.filter.effect2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import app.locale.LocaleManager;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.BaseFilter;
import lib.image.filter.IntParameter;
import lib.image.filter.IntRangeParameter;
import lib.image.filter.jni.LNativeFilter;

class DropShadowFilter extends BaseFilter
{
  private final Paint imagePaint;

  public DropShadowFilter(Context context, String id, String name)
  {
    super(context, id, name);

    // Margin runs from 10 to 100; it becomes 2.5% to 25% of the shorter source side.
    addParameter(new IntRangeParameter("Margin", LocaleManager.getString2(context, 100), 10, 100, 30));
    addParameter(new IntRangeParameter("Distance", LocaleManager.getString2(context, 117), 0, 100, 80));

    IntRangeParameter param = new IntRangeParameter("Angle", LocaleManager.getString2(context, 116), 0, 360, 45);
    param.setFormatter(new IntRangeParameter.IntFormatter()
    {
      @Override
      public String format(int value)
      {
        // Shows the angle with a degree sign.
        return value + "\u00b0";
      }
    });
    addParameter(param);

    addParameter(new IntRangeParameter("Blur", LocaleManager.getString2(context, 540), 0, 100, 50));
    addParameter(new IntParameter("BackgroundColor", LocaleManager.getString2(context, 120), Color.WHITE, 3));
    addParameter(new IntParameter("ShadowColor", LocaleManager.getString2(context, 119), Color.BLACK, 3));

    imagePaint = createPaint();
  }

  @Override
  public Rect apply(Bitmap src, Bitmap dst, boolean touch)
  {
    int margin = ((IntRangeParameter) getParameter(0)).getValue();
    int distance = ((IntRangeParameter) getParameter(1)).getValue();
    int angle = ((IntRangeParameter) getParameter(2)).getValue();
    int blur = ((IntRangeParameter) getParameter(3)).getValue();
    int bgColor = ((IntParameter) getParameter(4)).getValue();
    int shadowColor = ((IntParameter) getParameter(5)).getValue();

    int srcW = src.getWidth(), srcH = src.getHeight();
    int dstW = dst.getWidth(), dstH = dst.getHeight();

    // For example, margin 30 on an 800 px shorter side gives 60; the padding is never below 1.
    int padding = Math.max(1, margin * Math.min(srcW, srcH) / 400);
    int imgW = srcW + padding * 2, imgH = srcH + padding * 2;

    float ratio = Math.min((float) dstW / imgW, (float) dstH / imgH);

    int contentW = Math.max((int) (imgW * ratio), 1);
    int contentH = Math.max((int) (imgH * ratio), 1);

    int ox = (dstW - contentW) / 2, oy = (dstH - contentH) / 2;

    // Angle 0 gives dx=0, dy=1 (straight down), 90 gives right, 180 gives up and 270 gives left,
    // because y grows downward.
    float angleR = (float) (Math.PI * (90 - angle) / 180.0);
    float dx = (float) Math.cos(angleR), dy = (float) Math.sin(angleR);
    float offsetMax = Math.max(Math.abs(dx), Math.abs(dy));
    // Dividing by the larger component makes the bigger axis shift equal distance*padding/150 at
    // any angle; for example, distance 80 with padding 60 gives 32, so at 45 degrees both axes
    // move 32.
    float offset = (float) distance * padding / 150.0f / offsetMax;

    int r0 = (int) (blur * offset / 200.0f);
    // For example, blur 50 with offset 32 gives radius 8; the radius is capped at 150.
    int radius = Math.min(r0, 150);

    Canvas canvas = new Canvas(dst);
    canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

    // There is no clipRect here, so the background fills all of dst and the later blur works on
    // the whole bitmap.
    canvas.translate(ox, oy);

    Paint imagePaint = this.imagePaint;
    imagePaint.setColor(bgColor);
    canvas.drawPaint(imagePaint);

    imagePaint.setColor(Color.WHITE);

    canvas.scale(ratio, ratio, 0.0f, 0.0f);

    // The channels are kept as 0–255 values, the range ColorMatrix uses for its offset column.
    float shadowR = shadowColor >> 16 & 0xff;
    float shadowG = shadowColor >> 8 & 0xff;
    float shadowB = shadowColor >> 0 & 0xff;
    float shadowA = (shadowColor >> 24 & 0xff) / 255.0f;

    // paints the image's shape in the shadow color, scaling its alpha by the shadow alpha
    float[] matrix = new float[]{
        0, 0, 0, 0, shadowR,
        0, 0, 0, 0, shadowG,
        0, 0, 0, 0, shadowB,
        0, 0, 0, shadowA, 0};

    imagePaint.setColorFilter(new ColorMatrixColorFilter(matrix));
    // The silhouette is drawn at the shadow offset from the image position.
    BitmapUtils.drawBitmapAt(canvas, src, padding + offset * dx, padding + offset * dy, imagePaint, false);
    // Removes the filter so the real image is drawn in its own colors.
    imagePaint.setColorFilter(null);

    // Blurs dst in place, including the background, before the sharp image is drawn over it.
    LNativeFilter.applyBlur(dst, dst, radius);
    BitmapUtils.drawBitmapAt(canvas, src, (float) padding, (float) padding, imagePaint, false);
    BitmapUtils.releaseCanvas(canvas);

    return null;
  }
}
