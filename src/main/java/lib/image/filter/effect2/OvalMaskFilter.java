/*
 * Crops the image to an ellipse that fills dst, with a solid ring of the chosen Color around it.
 * The full dst oval is first filled with the color. An oval inset by the thickness is then filled
 * with a bitmap shader of the source, so the area outside the outer oval stays cleared. path,
 * bounds and paint are fields reused and reset on each call.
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

class OvalMaskFilter extends BaseFilter {

    private final Paint paint;
    private final Path  path;

    private final RectF bounds;

    public OvalMaskFilter(Context context, String category, String subcategory) {
        super(context, category, subcategory);

        IntRangeParameter paramThickness = new IntRangeParameter("Thickness",
                LocaleManager.getString(context, 132), 1, 100, 10);
        // apply divides this value by 400, so the 1..100 range makes the ring 0.25% to 25% of the
        // shorter source side.
        paramThickness.setScale(100);
        addParameter(paramThickness);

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
        final IntParameter paramColor = (IntParameter) getParameter(1);

        int thickness = paramThickness.getValue();
        int color     = paramColor.getValue();

        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();

        int dstWidth = dst.getWidth();
        int dstHeight = dst.getHeight();

        int minSize  = Math.min(srcWidth, srcHeight);
        // Example: thickness 10 on a 1000x800 source gives 10*800/400 = 20 px. The inset is
        // measured from the source size but applied in dst coordinates.
        float size = (float) thickness*minSize/400f;

        Canvas canvas = new Canvas(dst);
        canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

        path.reset();
        bounds.set(0, 0, dstWidth, dstHeight);
        path.addOval(bounds, Path.Direction.CW);
        path.close();

        paint.setColor(color);
        canvas.drawPath(path, paint);

        path.reset();
        bounds.set(size, size, dstWidth - size, dstHeight - size);
        path.addOval(bounds, Path.Direction.CW);
        path.close();

        // The shader maps source pixels 1:1 from dst's origin; it does not scale them to the oval.
        // CLAMP repeats the edge pixels wherever dst is larger than the source.
        Shader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        // Opaque white so the ring color's alpha, still set on the paint, does not fade the shaded
        // pixels.
        paint.setColor(0xFFFFFFFF);
        canvas.drawPath(path, paint);
        paint.setShader(null);

        BitmapUtils.releaseCanvas(canvas);
        return null;
    }
}
