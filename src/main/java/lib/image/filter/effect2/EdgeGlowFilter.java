/*
 * Draws the source unchanged into dst, then lays a glow of the chosen Color over the whole dst.
 * The glow is opaque at the edges and fades to transparent inward, over a depth set by Amount.
 * drawGlow handles the geometry: it works on a square of the area's longer side, fills the inside
 * and four edge strips with linear gradients and the four corners with radial quarter pies, then
 * scales the square back onto the area. shapePaint carries the shader between draws, so each step
 * sets its own shader.
 */
package lib.image.filter.effect2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import app.locale.LocaleManager;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.BaseFilter;
import lib.image.filter.IntParameter;
import lib.image.filter.IntRangeParameter;

class EdgeGlowFilter extends BaseFilter {

    private final Paint paint;
    /**
     * Reused by every drawGlow call. Its shader is cleared at the start and the end of each call.
     */
    private final Paint shapePaint;

    public EdgeGlowFilter(Context context, String category, String subcategory) {
        super(context, category, subcategory);

        // apply divides Amount by 1000, so the default 200 makes the glow reach 0.2 of half the
        // working square's side from each edge.
        addParameter(new IntRangeParameter("Amount",
                LocaleManager.getString(context, 133), 0, 1000, 200));
        addParameter(new IntParameter("Color",
                LocaleManager.getString(context, 119), 0xFF000000, 1));

        paint = createPaint();

        shapePaint = new Paint();
        shapePaint.setAntiAlias(false);
        shapePaint.setDither(false);
        shapePaint.setFilterBitmap(true);
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        final IntRangeParameter paramAmount = (IntRangeParameter) getParameter(0);
        final IntParameter      paramColor  = (IntParameter)      getParameter(1);

        int amount  = paramAmount.getValue();
        final int color = paramColor.getValue();

        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        int dstWidth = dst.getWidth();
        int dstHeight = dst.getHeight();

        Canvas canvas = new Canvas(dst);
        canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

        BitmapUtils.drawBitmapAt(canvas, src, 0, 0, paint, false);

        // Masking with 0xFFFFFF gives the inner color alpha 0, and OR-ing in 0xFF000000 makes the
        // border fully opaque. The glow therefore fades from solid color at the edge to nothing
        // inside, and it covers the whole dst.
        drawGlow(canvas, 0, 0, dstWidth, dstHeight, amount/1000f, color & 0xFFFFFF, 0xFF000000 | (color & 0xFFFFFF));

        BitmapUtils.releaseCanvas(canvas);
        return null;
    }

    /**
     * Draws a glow that fades from the border of the area towards its inside.
     *
     * @param canvas Canvas to draw on.
     * @param left Left coordinate of the glow.
     * @param top Top coordinate of the glow.
     * @param width Width of the glow.
     * @param height Height of the glow.
     * @param amount Amount of the glow, clamped to 0.0 - 1.0.
     * @param color Alpha-less color of the glow.
     * @param borderColor Color of the glow border.
     */
    public void drawGlow(Canvas canvas, int left, int top, int width, int height, float amount, int color, int borderColor) {
        // Clamped first, so an amount of 0 or below returns early and anything above 1 acts as 1.
        // At 1, w becomes half the square and the center rect is empty.
        amount = Math.min(Math.max(amount, 0), 1f);
        if (amount <= 0f) {
            return;
        }

        float scaleX;
        float scaleY;
        float halfSize;

        // draw on a square of the longer side, scaled back to the area
        if (width > height) {
            // Example: an 800x400 area gives scaleX 1, scaleY 0.5, halfSize 400 and an 800x800
            // working square. With amount 0.2, w = 80, which the scale turns into 80 px at the
            // sides and 40 px at top and bottom. width / 2 is integer division, so an odd side
            // loses half a pixel.
            scaleX   = 1f;
            scaleY   = height / (float) width;
            halfSize = width / 2;
            height   = width;
        } else {
            scaleX   = width / (float) height;
            scaleY   = 1f;
            halfSize = height / 2;
            width    = height;
        }

        int w = (int) (halfSize * amount);

        // A small area or amount can truncate w to 0. The gradients would then have zero length,
        // so nothing is drawn.
        if (w <= 0) {
            return;
        }

        canvas.save();
        canvas.translate(left, top);
        canvas.scale(scaleX, scaleY);

        // The center is filled with the plain inner color, with no shader; this color is
        // transparent when called from apply.
        shapePaint.setShader(null);
        shapePaint.setColor(color);
        canvas.drawRect(w, w, width - w, height - w, shapePaint);

        // setColor left the inner color's alpha on the paint, and paint alpha multiplies shader
        // output, so alpha is reset to opaque before the gradient draws.
        shapePaint.setAlpha(0xFF);

        // Each edge strip runs only between the corners, from w to width - w. Its gradient starts
        // at borderColor on the outer edge and reaches the inner color at depth w, and CLAMP holds
        // the end colors beyond that.
        shapePaint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, w, borderColor, color, Shader.TileMode.CLAMP));
        canvas.drawRect(w, 0, width - w, w, shapePaint);

        shapePaint.setShader(new LinearGradient(0.0f, height, 0, height - w, borderColor, color, Shader.TileMode.CLAMP));
        canvas.drawRect(w, height - w, width - w, height, shapePaint);

        shapePaint.setShader(new LinearGradient(0.0f, 0.0f, w, 0, borderColor, color, Shader.TileMode.CLAMP));
        canvas.drawRect(0, w, w, height - w, shapePaint);

        shapePaint.setShader(new LinearGradient(width, 0.0f, width - w, 0, borderColor, color, Shader.TileMode.CLAMP));
        canvas.drawRect(width - w, w, width, height - w, shapePaint);

        // Each corner is a 90-degree pie of radius 2w centred on the inner corner point, so it
        // covers the whole w by w corner square. The radial gradient runs from the inner color at
        // that point to borderColor at distance w, which rounds the glow's inner edge. Arc angles
        // start at 3 o'clock and run clockwise, so 180..270 is the top-left quadrant.
        shapePaint.setShader(new RadialGradient(w, w, w, color, borderColor, Shader.TileMode.CLAMP));
        canvas.drawArc(new RectF(-w, -w, 3 * w, 3 * w), 180, 90, true, shapePaint);
        shapePaint.setShader(new RadialGradient(w, height - w, w, color, borderColor, Shader.TileMode.CLAMP));
        canvas.drawArc(new RectF(-w, height - 3 * w, 3 * w, height + w), 90, 90, true, shapePaint);
        shapePaint.setShader(new RadialGradient(width - w, w, w, color, borderColor, Shader.TileMode.CLAMP));
        canvas.drawArc(new RectF(width - 3 * w, -w, width + w, 3 * w), 270, 90, true, shapePaint);
        shapePaint.setShader(new RadialGradient(width - w, height - w, w, color, borderColor, Shader.TileMode.CLAMP));
        canvas.drawArc(new RectF(width - 3 * w, height - 3 * w, width + w, height + w), 0, 90, true, shapePaint);

        shapePaint.setShader(null);
        // Undoes the translate and scale, so the caller's canvas matrix is left as it was.
        canvas.restore();
    }
}
