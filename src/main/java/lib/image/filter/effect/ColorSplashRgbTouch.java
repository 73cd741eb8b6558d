/*
 * Replaces colours close to a touched pixel with a chosen new colour. apply takes any pending
 * touch, keeps it in touchPoint for later runs and samples the pixel there. It passes that colour,
 * the raw tolerance and the new colour to the native RGB splash routine. With no valid point, or
 * if sampling or the native call throws, the source is copied unchanged through the SRC paint.
 */
package lib.image.filter.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import app.locale.LocaleManager;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.BaseFilter;
import lib.image.filter.IntParameter;
import lib.image.filter.IntRangeParameter;
import lib.image.filter.jni.LNativeFilter;

class ColorSplashRgbTouch extends BaseFilter {
    private final Paint paint;
    /**
     * Holds the last touched x, y. onInit sets them to -1, -1, so until a touch arrives the bounds
     * check fails and apply copies the source.
     */
    private int[] touchPoint = new int[2];

    public ColorSplashRgbTouch(Context context, String name, String category) {
        super(context, name, category);
        addParameter(new IntParameter("Color", LocaleManager.getString2(context, 119), -1, 3));
        IntRangeParameter p = new IntRangeParameter("Tolerance", LocaleManager.getString2(context, 135), 0, 255, 50);
        p.setFormatter(new IntRangeParameter.IntFormatter() {
            @Override
            public String format(int n) {
                return "" + n;
            }
        });
        addParameter(p);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        // With SRC the fallback draw overwrites output pixels, alpha included, instead of
        // compositing over what the output already held.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        this.paint = paint;
        reset();
    }

    @Override
    public boolean requiresRecompute() {
        return true;
    }

    @Override
    public int getOrder() {
        return 1;
    }

    @Override
    public void onInit() {
        touchPoint[0] = -1;
        touchPoint[1] = -1;
    }

    @Override
    public String getCategory() {
        return LocaleManager.getString2(getContext(), 506);
    }

    @Override
    public Rect apply(Bitmap bitmap, Bitmap output, boolean fastPreview) {
        int newColor = ((IntParameter) getParameter(0)).getValue();
        int tolerance = ((IntRangeParameter) getParameter(1)).getValue();
        // A null result leaves the stored point in place; a non-null one overwrites it with its
        // first two entries.
        final int[] touchPoint = takePendingValues();
        if (touchPoint != null) {
            this.touchPoint[0] = touchPoint[0];
            this.touchPoint[1] = touchPoint[1];
        }
        // Fast preview always samples the centre pixel, overriding any touch for that pass only.
        int sampleX = this.touchPoint[0];
        int sampleY = this.touchPoint[1];
        if (fastPreview) {
            sampleX = bitmap.getWidth() / 2;
            sampleY = bitmap.getHeight() / 2;
        }
        // Negative coordinates and points past the edge, such as x 640 on a 640-wide bitmap, skip
        // sampling and drop to the copy below.
        if (sampleX >= 0 && sampleX < bitmap.getWidth() &&
                sampleY >= 0 && sampleY < bitmap.getHeight()) {
            try {
                int color = bitmap.getPixel(sampleX, sampleY);
                LNativeFilter.applyColorSplashRgb(bitmap, output, color, tolerance, newColor);
                return null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Canvas canvas = new Canvas(output);
        BitmapUtils.drawBitmapAt(canvas, bitmap, 0.0f, 0.0f, paint, false);
        BitmapUtils.releaseCanvas(canvas);
        return null;
    }
}
