/*
 * Builds a caption card: the source image on a background-colored border, with the Description
 * text centered underneath, one row per line. Text size and border width follow the shorter source
 * side. The whole card is scaled to fit and centered in dst, and the dst rect it covers is
 * returned. apply changes the shared paints and the bounds rect on each call, so calls on one
 * instance must not overlap.
 */
package lib.image.filter.effect2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;

import app.locale.LocaleManager;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.BaseFilter;
import lib.image.filter.IntParameter;
import lib.image.filter.IntRangeParameter;
import lib.image.filter.ObjectParameter;
import lib.image.filter.StringParameter;
import lib.shape.FontEntry;

class ColorTextFilter extends BaseFilter
{
  private final TextPaint textPaint;
  private final Paint imagePaint;
  /**
   * A scratch rect that is reused for the ink bounds of each text line.
   */
  private final Rect textBounds = new Rect();

  public ColorTextFilter(Context context, String id, String name)
  {
    super(context, id, name);

    addParameter(new StringParameter("Description", LocaleManager.getString2(context, 430), "", false));
    addParameter(new IntRangeParameter("TextSize", LocaleManager.getString2(context, 558), 10, 100, 30));
    addParameter(new ObjectParameter("Font", LocaleManager.getString2(context, 76), FontEntry.getDefault()));
    addParameter(new IntParameter("TextColor", LocaleManager.getString2(context, 119), Color.BLACK, 3));
    addParameter(new IntParameter("BackgroundColor", LocaleManager.getString2(context, 120), Color.WHITE, 3));

    // Thickness runs from 0 to 2000 with scale 10000, so the border is 0% to 20% of the shorter
    // source side.
    IntRangeParameter param = new IntRangeParameter("Thickness", LocaleManager.getString2(context, 132), 0, 2000, 500);
    param.setScale(10000);
    addParameter(param);

    imagePaint = createPaint();

    TextPaint tp = new TextPaint();
    tp.setAntiAlias(true);
    tp.setDither(false);
    tp.setFilterBitmap(true);
    this.textPaint = tp;
  }

  @Override
  public Rect apply(Bitmap src, Bitmap dst, boolean touch)
  {
    String txt = ((StringParameter) getParameter(0)).getValue();
    int fontSize = ((IntRangeParameter) getParameter(1)).getValue();
    FontEntry fontEntry = ((ObjectParameter) getParameter(2)).getValue();
    int textColor = ((IntParameter) getParameter(3)).getValue();
    int bgColor = ((IntParameter) getParameter(4)).getValue();
    int thickness = ((IntRangeParameter) getParameter(5)).getValue();

    int srcW = src.getWidth(), srcH = src.getHeight();
    int dstW = dst.getWidth(), dstH = dst.getHeight();

    // Empty text still yields one empty line, so one row of height is always reserved; split drops
    // trailing empty lines.
    String[] txtLines = txt.split("\n");
    final int txtCount = txtLines.length;

    Rect textBounds = this.textBounds;
    int padding = thickness * Math.min(srcW, srcH) / 10000;

    TextPaint textPaint = this.textPaint;
    // Text size is the shorter side times fontSize/500; for example, 800 px with size 30 gives 48
    // px.
    textPaint.setTextSize(Math.min(srcW, srcH) * fontSize / 500.0f);
    textPaint.setTypeface(fontEntry == null || !fontEntry.hasName() ? null : fontEntry.getTypeface());
    textPaint.setColor(textColor);

    Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();
    // Row height spans the font's full top-to-bottom extent, so every row has the same height
    // whatever its glyphs are.
    int textHeight = -metrics.top + metrics.bottom;

    int imgW = srcW + padding * 2;
    // Three paddings go into the height: above the image, between the image and the text, and
    // below the text.
    int imgH = srcH + padding * 3 + textHeight * txtCount;

    float ratio = Math.min((float) dstW / imgW, (float) dstH / imgH);

    int contentW = Math.max((int) (imgW * ratio), 1);
    int contentH = Math.max((int) (imgH * ratio), 1);

    int ox = (dstW - contentW) / 2, oy = (dstH - contentH) / 2;

    Canvas canvas = new Canvas(dst);
    canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

    canvas.translate(ox, oy);
    canvas.clipRect(0, 0, contentW, contentH);

    Paint imagePaint = this.imagePaint;
    imagePaint.setColor(bgColor);
    canvas.drawPaint(imagePaint);
    imagePaint.setColor(Color.WHITE);

    canvas.scale(ratio, ratio, 0.0f, 0.0f);

    // Text starts one padding below the image.
    float txtX = padding, txtY = padding + srcH + padding;

    for (int i = 0; i < txtCount; i++)
    {
      String line = txtLines[i];
      textPaint.getTextBounds(line, 0, line.length(), textBounds);
      // A line wider than the image is shortened with an ending ellipsis to fit srcW, and its
      // bounds are measured again.
      if (textBounds.width() > srcW)
      {
        line = TextUtils.ellipsize(line, textPaint, srcW, TextUtils.TruncateAt.END).toString();
        textPaint.getTextBounds(line, 0, line.length(), textBounds);
      }
      float txtWidth = textBounds.width();
      // Centers the ink bounds under the image; subtracting textBounds.left cancels the glyph's
      // side bearing.
      float lineX = txtX - textBounds.left + (srcW - txtWidth) / 2.0f;
      // The baseline sits -top below the row's top, so the tallest glyphs stay inside the row.
      float lineY = txtY - metrics.top;
      canvas.drawText(line, lineX, lineY, textPaint);
      txtY += textHeight;
    }

    // Drops the font from the shared paint; the next call sets it again.
    textPaint.setTypeface(null);
    BitmapUtils.drawBitmapAt(canvas, src, (float) padding, (float) padding, imagePaint, false);
    BitmapUtils.releaseCanvas(canvas);

    return new Rect(ox, oy, ox + contentW, oy + contentH);
  }
}
