/*
 * Samples the colour at a touched point and passes it, with a threshold and a saturation amount,
 * to the native hue splash routine; the hue slot is set to -1 and the final flag to true. Touch
 * handling matches the other touch filters. A pending touch replaces the stored point, and a fast
 * preview samples the centre pixel. An unset or out-of-range point, or a thrown exception, makes
 * apply copy the source unchanged through a SRC paint.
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
import lib.image.filter.IntRangeParameter;
import lib.image.filter.jni.LNativeFilter;

class ColorSplashSaturation extends BaseFilter {
    private final Paint paint;
    /**
     * Holds the x, y of the last touch. onInit sets them to -1, -1, so apply copies the source
     * until a touch arrives.
     */
    private int[] touchPoint = new int[2];

    public ColorSplashSaturation(Context context, String name, String category) {
        super(context, name, category);
        IntRangeParameter p = new IntRangeParameter("Tolerance", LocaleManager.getString2(context, 135), 0, 180, 50);
        p.setFormatter(new IntRangeParameter.IntFormatter() {
            @Override
            public String format(int n) {
                return "" + n;
            }
        });
        addParameter(p);

        // Saturation runs from -50 to 50 with 0 as the default; apply scales it by 10 to the range
        // -500..500.
        p = new IntRangeParameter("Saturation", LocaleManager.getString2(context, 405), -50, 50, 0);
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
        return LocaleManager.getString2(getContext(), 505);
    }

    @Override
    public Rect apply(Bitmap bitmap, Bitmap output, boolean fastPreview) {
        int threshold = ((IntRangeParameter) getParameter(0)).getValue() * 10;
        // Both values are scaled by 10: the default threshold 50 becomes 500, and a saturation of
        // -20 becomes -200.
        int saturation = ((IntRangeParameter) getParameter(1)).getValue() * 10;
        final int[] touchPoint = takePendingValues();
        if (touchPoint != null) {
            this.touchPoint[0] = touchPoint[0];
            this.touchPoint[1] = touchPoint[1];
        }
        int[] point = this.touchPoint;
        if (fastPreview) {
            point = new int[]{bitmap.getWidth() / 2, bitmap.getHeight() / 2};
        }
        if (point[0] >= 0 && point[0] < bitmap.getWidth() &&
                point[1] >= 0 && point[1] < bitmap.getHeight()) {
            try {
                int color = bitmap.getPixel(point[0], point[1]);
                // An exception from sampling or from the native call is printed and then falls
                // through to the plain copy below.
                LNativeFilter.applyColorSplashHue(bitmap, output, color, threshold, -1, saturation, true);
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
