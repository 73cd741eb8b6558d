/*
 * Splits the source into a grid of rounded cells separated by gutters of a solid color. The result
 * is drawn at the source's own size from dst's origin, without scaling or centering. All cells are
 * gathered into one path, which is filled with a bitmap shader of src, so each cell shows the part
 * of the image beneath it. apply returns null.
 */
package lib.image.filter.effect2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import app.locale.LocaleManager;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.BaseFilter;
import lib.image.filter.IntParameter;
import lib.image.filter.IntRangeParameter;

class GridFilter extends BaseFilter
{
  private final Paint fillPaint;
  private final Path gridPath;
  private final RectF cellRect;

  public GridFilter(Context context, String id, String name)
  {
    super(context, id, name);

    // Shows row and column counts as plain integers.
    IntRangeParameter.IntFormatter intFmt = new IntRangeParameter.IntFormatter()
    {
      @Override
      public String format(int value)
      {
        return "" + value;
      }
    };

    IntRangeParameter param;

    param = new IntRangeParameter("Rows", LocaleManager.getString2(context, 138), 1, 10, 3);
    param.setFormatter(intFmt);
    addParameter(param);

    param = new IntRangeParameter("Columns", LocaleManager.getString2(context, 139), 1, 10, 2);
    param.setFormatter(intFmt);
    addParameter(param);

    // Thickness runs from 1 to 100 with scale 100; it sets the gutter width.
    param = new IntRangeParameter("Thickness", LocaleManager.getString2(context, 132), 1, 100, 30);
    param.setScale(100);
    addParameter(param);

    param = new IntRangeParameter("Round", LocaleManager.getString2(context, 137), 0, 100, 15);
    param.setScale(100);
    addParameter(param);

    addParameter(new IntParameter("Color", LocaleManager.getString2(context, 119), Color.WHITE, 11));

    Paint pFill = createPaint();
    pFill.setStyle(Paint.Style.FILL);
    fillPaint = pFill;

    gridPath = new Path();
    cellRect = new RectF();
  }

  @Override
  public int getOrder()
  {
    return 1;
  }

  @Override
  public Rect apply(Bitmap src, Bitmap dst, boolean touch)
  {
    int rows = ((IntRangeParameter) getParameter(0)).getValue();
    int columns = ((IntRangeParameter) getParameter(1)).getValue();
    int thickness = ((IntRangeParameter) getParameter(2)).getValue();
    int round = ((IntRangeParameter) getParameter(3)).getValue();
    int color = ((IntParameter) getParameter(4)).getValue();

    int srcW = src.getWidth(), srcH = src.getHeight();
    // Gutter width is thickness times the shorter side / 200 / the larger count; for example, 30,
    // 800 px and 3 rows give 40.
    float grid = (float) thickness * Math.min(srcW, srcH) / 200.0f / Math.max(rows, columns);

    Canvas canvas = new Canvas(dst);
    // SRC fills all of dst with the gutter color and replaces old pixels, including their alpha.
    canvas.drawColor(color, PorterDuff.Mode.SRC);

    Path path = gridPath;
    path.reset();

    float left = grid;
    float top = grid;
    // Cell size is what remains after subtracting the count+1 gutters; for example, srcW 600 with
    // 2 columns and a 40 gutter gives (600-120)/2 = 240.
    float width = (srcW - (columns + 1) * grid) / columns;
    float height = (srcH - (rows + 1) * grid) / rows;
    // Corner radius is round/200 of the smaller cell side, so 100 gives half-round ends; for
    // example, 15 with a 213 side gives about 16.
    float ra = round * Math.min(width, height) / 200;
    RectF cellRect = this.cellRect;

    for (int j = 0; j < rows; j++)
    {
      float x = left;

      for (int i = 0; i < columns; i++)
      {
        cellRect.set(x, top, x + width, top + height);
        path.addRoundRect(cellRect, ra, ra, Path.Direction.CW);
        x += width + grid;
      }

      top += height + grid;
    }

    Paint fillPaint = this.fillPaint;
    // The shader maps src pixel (x,y) to canvas (x,y), so each cell shows the image at its own
    // position.
    fillPaint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    canvas.drawPath(path, fillPaint);
    fillPaint.setShader(null);
    BitmapUtils.releaseCanvas(canvas);

    return null;
  }
}
