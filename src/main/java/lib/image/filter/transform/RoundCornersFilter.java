/*
 * Cuts the image to a rounded rectangle by filling a round-rect path with a paint that samples src
 * through a BitmapShader. The corners outside the path stay transparent.
 */
package lib.image.filter.transform;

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
import lib.image.filter.IntRangeParameter;

class RoundCornersFilter extends BaseFilter {
    private final Paint paint;

    public RoundCornersFilter(Context context, String localeClass, String name) {
        super(context, localeClass, name);

        addParameter(new IntRangeParameter("Radius",
                LocaleManager.getString2(context, 136),
                0, 1000, 100));

        paint = createPaint();
    }


    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean previewing) {
        IntRangeParameter amount = (IntRangeParameter) getParameter(0);
        int radius = amount.getValue();

        // The radius of 0 to 1000 becomes 0 to 0.5 of the shorter side. A value of 100 on an
        // 800x600 image gives 0.05 * 600 = 30 pixels, and 1000 rounds each end of the short side
        // into a full semicircle.
        float corner = radius / 2000.0f;

        Canvas c = new Canvas(dst);
        c.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

        Shader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);

        Path p = new Path();

        int width = src.getWidth();
        int height = src.getHeight();

        int side = Math.min(width, height);
        float sideRx = corner * side;
        float sideRy = corner * side;
        p.addRoundRect(new RectF(0, 0, width, height), sideRx, sideRy, Path.Direction.CW);
        c.drawPath(p, paint);

        // Drops the shader so the reused paint no longer holds src after this call.
        paint.setShader(null);

        BitmapUtils.releaseCanvas(c);
        
        return null;
    }
}
