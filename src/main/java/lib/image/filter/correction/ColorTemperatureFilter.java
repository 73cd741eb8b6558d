/*
 * Recolors the source by temperature and green tint. apply rebuilds the ImageAdjuster from both
 * parameters on every call, then draws the source through its color filter onto a cleared result.
 * The adjuster and the paint are held for the filter's lifetime and reused.
 */
package lib.image.filter.correction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import app.locale.LocaleManager;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.BaseFilter;
import lib.image.filter.IntRangeParameter;
import lib.shape.ImageAdjuster;

class ColorTemperatureFilter extends BaseFilter {

    private final Paint paint;
    private final ImageAdjuster tintMatrix;

    public ColorTemperatureFilter(Context context, String label, String info) {
        super(context, label, info);

        IntRangeParameter temperature = new IntRangeParameter("Temperature", LocaleManager.getString(context, 406), 3000, 6500, 17000, 6500);

        temperature.setFormatter(new IntRangeParameter.IntFormatter() {
            @Override
            public String format(int value) {
                // Appends a "K" suffix, so 6500 shows "6500K".
                return value + "K";
            }
        });

        this.addParameter(temperature);

        IntRangeParameter tintGreen = new IntRangeParameter("TintGreen", LocaleManager.getString(context, 410), -100, 100, 0);

        tintGreen.setFormatter(new IntRangeParameter.IntFormatter() {
            @Override
            public String format(int value) {
                return value + "";
            }
        });

        this.addParameter(tintGreen);

        this.paint = createPaint();

        // Built before reset() is called; onInit dereferences this field, so it has to exist by
        // the time onInit can run.
        this.tintMatrix = new ImageAdjuster();
        reset();
    }

    @Override
    public int getOrder() {
        return 1;
    }

    @Override
    public void onInit() {
        tintMatrix.reset();
    }

    @Override
    public Rect apply(Bitmap bitmap, Bitmap result, boolean full) {
        // Resetting first keeps settings from a previous call from stacking with the new
        // temperature and tint.
        tintMatrix.reset();
        tintMatrix.setTemperature(((IntRangeParameter) getParameter(0)).getValue());
        tintMatrix.setTintGreen(((IntRangeParameter) getParameter(1)).getValue());


        Canvas canvas = new Canvas(result);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        this.paint.setColorFilter(tintMatrix.getFilter());
        BitmapUtils.drawBitmapAt(canvas, bitmap, 0.0f, 0.0f, this.paint, false);
        // Cleared after the draw because the same paint is reused on later calls.
        this.paint.setColorFilter(null);
        BitmapUtils.releaseCanvas(canvas);


        return null;
    }
}
