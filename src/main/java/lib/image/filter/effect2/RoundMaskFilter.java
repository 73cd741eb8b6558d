/*
 * Crops the image to a rounded rectangle that fills dst, with a solid border of the chosen Color
 * around it. The outer rounded rect is filled with the color, then an inner one inset by the
 * thickness is filled with a bitmap shader of the source. The inner corner radius is a percentage
 * of half the inner shorter side. The outer radius is derived from it and the border width, so the
 * border corners follow the inner curve.
 */
package lib.image.filter.effect2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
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

class RoundMaskFilter extends BaseFilter {

    private final Paint paint;
    private final Path  path;

    private final RectF bounds;

    public RoundMaskFilter(Context context, String category, String subcategory) {
        super(context, category, subcategory);

        IntRangeParameter paramThickness = new IntRangeParameter("Thickness",
                LocaleManager.getString(context, 132), 1, 100, 10);
        paramThickness.setScale(100);
        addParameter(paramThickness);

        IntRangeParameter paramRadius = new IntRangeParameter("Radius",
                LocaleManager.getString(context, 137), 0, 100, 15);
        paramRadius.setScale(100);
        addParameter(paramRadius);

        IntParameter paramColor = new IntParameter("Color",
                LocaleManager.getString(context, 119), 0xFFFFFFFF, 3);
        addParameter(paramColor);

        paint = createPaint();
        paint.setStyle(Paint.Style.FILL);

        path   = new Path();
        bounds = new RectF();
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        final IntRangeParameter paramThickness = (IntRangeParameter) getParameter(0);
        final IntRangeParameter paramRadius = (IntRangeParameter) getParameter(1);
        final IntParameter      paramColor = (IntParameter)      getParameter(2);

        int thickness    = paramThickness.getValue();
        int cornerRadius = paramRadius.getValue();
        int color        = paramColor.getValue();

        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();

        int dstWidth = dst.getWidth();
        int dstHeight = dst.getHeight();

        float minSize  = Math.min(srcWidth, srcHeight);
        float size     = thickness*minSize/400f;
        // Example: a 1000x800 source with thickness 10 and radius 15 gives size 20 and radius (800
        // - 40) * 15 / 200 = 57.
        float radius   = (minSize - 2f*size) * cornerRadius / 200f;

        Canvas canvas = new Canvas(dst);
        canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

        // outer corner radius derived from the inner one and the border width
        float outerRadius = 0;
        // At 100 the angle is 0, so the outer radius is radius + size, concentric with the inner
        // corner. Lower percentages pull it in by up to tan(pi/8) ≈ 0.41 of the border. In the
        // example, angle ≈ 0.334, outerEdgeWidth ≈ 6.9 and outerRadius ≈ 70. At 0 the outer corner
        // stays square to match the square inner one.
        if (cornerRadius > 0) {
            double angle = Math.PI / 8 * (1 - cornerRadius / 100.0);
            float outerEdgeWidth = (float) (size * Math.tan(angle));

            outerRadius = radius + size - outerEdgeWidth;
        }

        path.reset();
        bounds.set(0, 0, dstWidth, dstHeight);
        path.addRoundRect(bounds, outerRadius, outerRadius, Path.Direction.CW);
        path.close();

        paint.setColor(color);
        canvas.drawPath(path, paint);

        path.reset();
        bounds.set(size, size, dstWidth - size, dstHeight - size);
        path.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        path.close();

        // The source is mapped 1:1 from dst's origin, and CLAMP repeats its edge pixels where dst
        // is larger.
        Shader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        // White resets the paint alpha left by the border color, so the shader draws opaque.
        paint.setColor(0xFFFFFFFF);
        canvas.drawPath(path, paint);
        paint.setShader(null);

        BitmapUtils.releaseCanvas(canvas);

        return null;
    }
}
