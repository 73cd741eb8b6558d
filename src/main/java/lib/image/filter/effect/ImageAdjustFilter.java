/*
 * Applies exposure, brightness, contrast, saturation, temperature, green tint and hue in one pass.
 * apply loads the seven parameter values into an ImageAdjuster, takes the color filter it
 * produces, and draws src into dst through a shared paint carrying that filter. The adjuster and
 * paint live as long as the filter and are reused on every call. The adjuster is reset before each
 * load so no setting carries over from an earlier call.
 */
package lib.image.filter.effect;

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

public class ImageAdjustFilter extends BaseFilter {
    private final Paint paint;
    private final ImageAdjuster adjuster;

    public ImageAdjustFilter(Context context, String title, String category) {
        super(context, title, category);
        // One formatter is shared by every parameter and shows the raw integer with no unit.
        IntRangeParameter.IntFormatter formatter = new IntRangeParameter.IntFormatter() {

            @Override
            public String format(int value) {
                return value + "";
            }
        };
        // apply reads the parameters back by index 0 to 6, so the order of these addParameter
        // calls must match the order of the setters there.
        IntRangeParameter param = new IntRangeParameter("Exposure",
                LocaleManager.getString(context, 407),
                -127,
                127,
                0);
        param.setFormatter(formatter);
        addParameter(param);

        param = new IntRangeParameter("Brightness",
                LocaleManager.getString(context, 408),
                -127,
                127,
                0);
        param.setFormatter(formatter);
        addParameter(param);

        param = new IntRangeParameter("Contrast",
                LocaleManager.getString(context, 409),
                -127,
                127,
                0);
        param.setFormatter(formatter);
        addParameter(param);

        // The default of 100 sits at the middle of 0 to 200, while the other signed sliders centre
        // on 0.
        param = new IntRangeParameter("Saturation",
                LocaleManager.getString(context, 405),
                0,
                200,
                0 + 100);
        param.setFormatter(formatter);
        addParameter(param);

        param = new IntRangeParameter("Temperature",
                LocaleManager.getString(context, 406),
                3000, 6500,
                17000,
                6500);
        param.setFormatter(formatter);
        addParameter(param);

        param = new IntRangeParameter("TintGreen",
                LocaleManager.getString(context, 410),
                -100,
                100,
                0);
        param.setFormatter(formatter);
        addParameter(param);

        param = new IntRangeParameter("Hue",
                LocaleManager.getString(context, 404),
                -180,
                180,
                0);
        param.setFormatter(formatter);
        addParameter(param);
        paint = createPaint();
        // Held for the filter's lifetime and reused by every apply.
        adjuster = new ImageAdjuster();
        reset();
    }

    @Override
    public int getOrder() {
        return 7;
    }

    @Override
    public void onInit() {
        // Returns the adjuster to its starting state; apply also resets it itself, so results do
        // not depend on this having run.
        adjuster.reset();
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        // Clears the previous call's values before the seven setters below fill them again from
        // the parameters.
        adjuster.reset();
        adjuster.setExposure(((IntRangeParameter) getParameter(0)).getValue());
        adjuster.setBrightness(((IntRangeParameter) getParameter(1)).getValue());
        adjuster.setContrast(((IntRangeParameter) getParameter(2)).getValue());
        adjuster.setSaturation(((IntRangeParameter) getParameter(3)).getValue());
        adjuster.setTemperature(((IntRangeParameter) getParameter(4)).getValue());
        adjuster.setTintGreen(((IntRangeParameter) getParameter(5)).getValue());
        adjuster.setHue(((IntRangeParameter) getParameter(6)).getValue());
        Canvas canvas = new Canvas(dst);
        // Clears dst to transparent first, so pixels from an earlier result cannot show through
        // where src is transparent.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        paint.setColorFilter(adjuster.getFilter());
        BitmapUtils.drawBitmapAt(canvas, src, 0, 0, paint, false);
        // Detaches the filter so the shared paint does not carry it into later drawing.
        paint.setColorFilter(null);
        BitmapUtils.releaseCanvas(canvas);
        return null;
    }
}
