/*
 * Frames the source like a spiral notebook page. It fills a border color, draws the image shifted
 * right by half a spring width, and stacks copies of the spring drawable down the left edge.
 * Spring size comes from Amount and the drawable's intrinsic size. Everything is scaled to fit and
 * centered in dst, and the covered rect is returned.
 */
package lib.image.filter.effect2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import app.locale.LocaleManager;
import com.iuarshi.android.photo.editor.R;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.BaseFilter;
import lib.image.filter.IntParameter;
import lib.image.filter.IntRangeParameter;

class SpringNoteFilter extends BaseFilter
{
  private final Paint imagePaint;
  private final Drawable frameDrawable;
  /**
   * The drawable's intrinsic size is read once and sets the springs' aspect ratio.
   */
  private final int frameWidth, frameHeight;

  public SpringNoteFilter(Context context, String id, String name)
  {
    super(context, id, name);

    IntRangeParameter param = new IntRangeParameter("Amount", LocaleManager.getString2(context, 133), 500, 1000, 500);
    param.setScale(10000);
    addParameter(param);
    addParameter(new IntParameter("Color", LocaleManager.getString2(context, 119), Color.WHITE, 3));

    imagePaint = createPaint();
    frameDrawable = LocaleManager.getDrawable(context, R.drawable.filter_frame_spring);
    frameDrawable.setFilterBitmap(true);
    frameWidth = frameDrawable.getIntrinsicWidth();
    frameHeight = frameDrawable.getIntrinsicHeight();
  }

  @Override
  public Rect apply(Bitmap src, Bitmap dst, boolean touch)
  {
    int amount = ((IntRangeParameter) getParameter(0)).getValue();
    int color = ((IntParameter) getParameter(1)).getValue();

    int srcW = src.getWidth(), srcH = src.getHeight();
    int dstW = dst.getWidth(), dstH = dst.getHeight();

    // For example, an 800 px shorter side gives 40; the padding is never below 8.
    int padding = Math.max(8, Math.min(srcW, srcH) / 20);
    // For example, srcW 1000, drawable width 120 and amount 500 give 500*120/1000 = 60; a drawable
    // height of 80 then makes frameH = 80*60/120 = 40.
    int frameW = Math.max(amount * Math.min(srcW / 5, frameWidth) / 1000, 1);
    int frameH = Math.max(frameHeight * frameW / frameWidth, 1);

    // The extra half spring width makes room for the springs that stick out left of the image.
    int imgW = srcW + padding * 2 + frameW / 2;
    int imgH = srcH + padding * 2;

    float ratio = Math.min((float) dstW / imgW, (float) dstH / imgH);

    final int contentW = Math.max((int) (imgW * ratio), 1);
    final int contentH = Math.max((int) (imgH * ratio), 1);

    final int ox = (dstW - contentW) / 2, oy = (dstH - contentH) / 2;

    Canvas canvas = new Canvas(dst);
    canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

    canvas.translate(ox, oy);
    canvas.clipRect(0, 0, contentW, contentH);

    imagePaint.setColor(color);
    canvas.drawPaint(imagePaint);
    imagePaint.setColor(Color.WHITE);

    float srcX1 = padding * ratio, srcY1 = padding * ratio;
    float srcX2 = contentW - padding * ratio, srcY2 = contentH - padding * ratio;

    // This clip is set before scaling, so its bounds are multiplied by ratio by hand; it keeps the
    // image and springs inside the padding.
    canvas.clipRect(srcX1, srcY1, srcX2, srcY2);
    canvas.scale(ratio, ratio, 0.0f, 0.0f);

    // The image's left edge is half a spring width in, so each spring's right half overlaps the
    // image.
    BitmapUtils.drawBitmapAt(canvas, src, frameW / 2 + padding, (float) padding, imagePaint, false);

    // spring rings stacked vertically along the left edge, centered in the available height
    float frameX = padding, frameY = padding;
    float frameH2 = Math.max(contentH / ratio - padding * 2, 1.0f);
    // For example, an available height of 800 with frameH 45 gives 17 springs and 35 spare units,
    // so the first spring starts 17 units lower.
    int frameCount = (int) (frameH2 / frameH);
    frameY += (int) ((frameH2 - frameCount * frameH) / 2);

    for (int i = 0; i < frameCount; i++)
    {
      frameDrawable.setBounds((int) frameX, (int) frameY, (int) (frameX + frameW), (int) (frameY + frameH));
      frameDrawable.draw(canvas);
      frameY += frameH;
    }

    BitmapUtils.releaseCanvas(canvas);

    // Returns the centered content rect in dst coordinates.
    return new Rect(ox, oy, ox + contentW, oy + contentH);
  }
}
