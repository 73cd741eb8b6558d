/*
 * Blurs outward from a chosen centre. Four parameters hold the amount, the centre as fractions of
 * width and height, and a radius as a fraction of the shorter side. createControlPanel makes an
 * on-screen RadialGuide that mirrors the centre and radius: getCombinedValue copies the guide's
 * values back into the parameters, and apply pushes the parameters out to the guide. apply then
 * draws a radial mask into dst and calls the native zoom blur with src, that dst and the centre in
 * pixels.
 */
package lib.image.filter.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;

import app.locale.LocaleManager;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.BaseFilter;
import lib.image.filter.FloatParameter;
import lib.image.filter.IntRangeParameter;
import lib.image.filter.jni.LNativeFilter;
import lib.shape.EditableItem;
import lib.shape.RadialGuide;

class ZoomBlurFilter extends BaseFilter {
    /**
     * Stops and colours for the mask: transparent (0) out to half the radius, then a ramp to -1 at
     * the full radius. -1 sets every ARGB bit, giving opaque white.
     */
    private final float[] gradientStops = {0, 0.5f, 1.0f};
    private final int[] gradientColors = {0, 0, -1};
    private final Paint paint;
    /**
     * Stays null until createControlPanel runs.
     */
    private RadialGuide guide;

    public ZoomBlurFilter(Context context, String title, String category) {
        super(context, title, category);
        IntRangeParameter param = new IntRangeParameter("Amount",
                LocaleManager.getString(context, 133),
                1, 100, 50);
        param.setScale(100);
        addParameter(param);

        // Turns a fraction into pixels for the given size; for example, 0.5 of an 800-pixel width
        // shows "400px".
        FloatParameter.FloatFormatter formatter = new FloatParameter.FloatFormatter() {
            @Override
            public String format(float percent, int size) {
                return Math.round(size * percent) + "px";
            }
        };
        FloatParameter x = new FloatParameter("CenterX",
                LocaleManager.getString(context, 93) + "(X)",
                0, 1.0f, 0.5f);
        x.setFormatter(formatter);
        addParameter(x);

        FloatParameter y = new FloatParameter("CenterY",
                LocaleManager.getString(context, 93) + "(Y)",
                0, 1.0f, 0.5f);
        y.setFormatter(formatter);
        addParameter(y);

        // The radius is a fraction of the shorter side, capped at 0.5, which is half that side.
        FloatParameter radius = new FloatParameter("Radius",
                LocaleManager.getString(context, 136),
                0.0f, 0.5f, 0.1f);
        radius.setFormatter(formatter);
        addParameter(radius);
        paint = createPaint();
    }

    @Override
    public int getOrder() {
        // Returns 1, where every other filter here returns 7.
        return 1;
    }

    @Override
    public EditableItem createControlPanel(Context context) {
        guide = new RadialGuide(context);

        float x = ((FloatParameter) getParameter(1)).getCurrentValue();
        float y = ((FloatParameter) getParameter(2)).getCurrentValue();
        FloatParameter size = (FloatParameter) getParameter(3);
        float radius = size.getCurrentValue();
        guide.setCenter(x, y);
        guide.setRadius(radius);
        guide.setRange(size.getMinimum(), size.getMaximum());
        return guide;
    }

    @Override
    public int getCombinedValue(int width, int height) {
        FloatParameter x = (FloatParameter) getParameter(1);
        FloatParameter y = (FloatParameter) getParameter(2);
        FloatParameter size = (FloatParameter) getParameter(3);
        // Reads guide without a null check, so this method must only run after createControlPanel
        // has set it.
        float cx = guide.getX();
        float cy = guide.getY();
        float cr = guide.getRadius();
        // Returns 0 when the guide still matches the parameters. Otherwise it copies the guide's
        // centre and radius into them and returns 2.
        if ((cx == x.getCurrentValue()) && (cy == y.getCurrentValue()) && (cr == size.getCurrentValue())) {
            return 0;
        }
        x.setCurrentValue(cx);
        y.setCurrentValue(cy);
        size.setCurrentValue(cr);
        return 2;
    }

    /**
     * Gives one step per pixel: width steps for X, height steps for Y, and steps equal to the
     * shorter side for the radius.
     */
    @Override
    protected void onValueChanged(int width, int height) {
        ((FloatParameter) getParameter(1)).setStepCount(width);
        ((FloatParameter) getParameter(2)).setStepCount(height);
        ((FloatParameter) getParameter(3)).setStepCount(Math.min(width, height));
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        int level = ((IntRangeParameter) getParameter(0)).getValue();
        float x = ((FloatParameter) getParameter(1)).getCurrentValue();
        float y = ((FloatParameter) getParameter(2)).getCurrentValue();
        float radius = ((FloatParameter) getParameter(3)).getCurrentValue();
        // Keeps an open guide in step with the parameters; without a guide, the render still goes
        // ahead.
        if (guide != null) {
            guide.setCenter(x, y);
            guide.setRadius(radius);
        }
        int cx = (int) (src.getWidth() * x);
        int cy = (int) (src.getHeight() * y);
        // Example: a 1000×600 image with centre 0.5, 0.5 and radius 0.1 gives cx 500, cy 300 and a
        // radius of 60 pixels.
        int algoRadius = (int) (radius * Math.min(src.getWidth(), src.getHeight()));
        // A radius of 0 would give 0, which RadialGradient rejects, so it is raised to 1.
        algoRadius = Math.max(algoRadius, 1);

        // Draw a radial mask into dst that the native zoom blur uses
        Canvas canvas = new Canvas(dst);
        // Clears dst so the mask starts from fully transparent pixels.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        // CLAMP extends the outer colour past the radius, so everything beyond it is opaque white.
        paint.setShader(new RadialGradient(cx, cy, algoRadius, gradientColors, gradientStops, Shader.TileMode.CLAMP));
        canvas.drawPaint(paint);
        // Drops the shader so the shared paint does not keep this gradient for later calls.
        paint.setShader(null);
        BitmapUtils.releaseCanvas(canvas);
        // The native call gets src, the masked dst, the centre in pixels, and the amount as read,
        // from 1 to 100.
        LNativeFilter.applyZoomBlur(src, dst, cx, cy, level, true);
        return null;
    }
}
