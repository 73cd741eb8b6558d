/*
 * Shared renderer that draws a character range into a fixed 256x256 offscreen bitmap, scaled to
 * fit and centred horizontally. It then stretches that bitmap into the caller's rectangle with a
 * given alpha and transfer mode. The bitmap and its canvas are created on the first drawText and
 * freed by release, which also clears initialized so the next draw builds them again. drawText and
 * freeBitmap are synchronized because they share the bitmap, canvas and paint.
 */
package lib.shape;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import lib.log.Logger;
import lib.error.CodedException;
import lib.image.bitmap.BitmapUtils;

public class TextBitmapRenderer {
    private final static int TEXT_SIZE = 256;
    private Paint textPaint;
    private Bitmap bitmap;
    private Canvas canvas;
    private boolean initialized;
    private Paint.FontMetrics fontMetrics;
    private Rect textBounds;
    private Rect bitmapSource;
    private RectF destRect;

    private static TextBitmapRenderer instance;

    protected TextBitmapRenderer() {
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(false);
        textPaint.setFilterBitmap(true);

        textPaint.setTextSize(TEXT_SIZE);
        textPaint.setColor(0xFFFFFFFF);
        fontMetrics = textPaint.getFontMetrics();

        textBounds = new Rect();
        bitmapSource = new Rect(0, 0, TEXT_SIZE, TEXT_SIZE);
        destRect = new RectF();
    }

    public static TextBitmapRenderer getInstance() {
        if (instance == null) {
            instance = new TextBitmapRenderer();
        }
        return instance;
    }

    public void release() {
        freeBitmap();
    }

    private void createBitmap() {
        Logger.log(getClass(), "createBitmap");
        try {
            bitmap = BitmapUtils.createBitmap(TEXT_SIZE, TEXT_SIZE, Bitmap.Config.ARGB_8888);
        } catch (CodedException ex) {
            ex.printStackTrace();
        }
        // If the bitmap could not be created no Canvas is built and drawing is skipped.
        if (bitmap != null) {
            canvas = new Canvas(bitmap);
        }
    }

    private synchronized void freeBitmap() {
        Logger.log(getClass(), "freeBitmap");
        if (canvas != null) {
            BitmapUtils.releaseCanvas(canvas);
            canvas = null;
        }

        bitmap = BitmapUtils.recycleBitmap(bitmap);
        initialized = false;
    }

    public synchronized void drawText(Canvas c, String text, int start, int end, float x, float y, float width,
            float height, int alpha, PorterDuffXfermode xfermode) {
        if (!initialized) {
            // Set before creating, so a failed allocation is not retried on every call until
            // release resets the flag.
            initialized = true;
            createBitmap();
        }

        if (bitmap != null && canvas != null) {
            // Clears the previous text, because each call reuses the same bitmap.
            canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
            canvas.save();
            textPaint.getTextBounds(text, start, end, textBounds);
            // Line height runs from ascent to bottom, and one scale fits both width and height.
            // E.g. a width of 128 and a height of 300 give scales 2 and 0.853, so 0.853 is used
            // and xf is a left margin of about 86 unscaled units.
            float textHeight = -fontMetrics.ascent + fontMetrics.bottom;
            float scaleX = ((float) TEXT_SIZE / textBounds.width());
            float scaleY = ((float) TEXT_SIZE / textHeight);
            float scale = Math.min(scaleX, scaleY);
            float xf = (TEXT_SIZE - textBounds.width() * scale) / 2 / scale;
            canvas.scale(scale, scale);
            canvas.drawText(text, start, end, xf - textBounds.left, -fontMetrics.ascent, textPaint);
            canvas.restore();
            destRect.set(x, y, x + width, y + height);
            // Alpha and mode are restored afterwards so the shared paint draws text opaque and
            // with no mode on the next call.
            textPaint.setAlpha(alpha);
            textPaint.setXfermode(xfermode);
            c.drawBitmap(bitmap, bitmapSource, destRect, textPaint);
            textPaint.setXfermode(null);
            textPaint.setAlpha(255);
        }
    }
}
