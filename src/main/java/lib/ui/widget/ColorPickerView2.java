/*
 * Builds a colour picker from a hue/saturation wheel and a brightness slider laid out side by
 * side, and keeps an opaque ARGB colour in step with them. A touch on either child goes through
 * that child's listener to onSlidersChanged, which reads hue, saturation and value back from both
 * children, packs them into color with full alpha and passes it to dispatch. In the other
 * direction, setLevel stores an incoming colour and reset pushes its HSV parts into the children.
 * The wheel and the slider each hold their own value and redraw themselves; the outer view only
 * reads and writes those values.
 */
package lib.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.locale.LocaleManager;

import com.iuarshi.android.photo.editor.R;

class ColorPickerView2 extends ActionItem {

    /**
     * Both setLevel and onSlidersChanged store this with its alpha byte forced to 0xff.
     */
    private int color;
    /**
     * Scratch HSV triple shared by reset and onSlidersChanged: [0] is hue in degrees 0..360, [1]
     * is saturation 0..1 and [2] is value 0..1.
     */
    private float[] hsv = new float[3];

    private HueSatWheel wheel;
    private BrightnessSlider brightnessBar;

    public ColorPickerView2(Context ctx) {
        super(ctx);

        setOrientation(HORIZONTAL);
        wheel = new HueSatWheel(ctx);
        brightnessBar = new BrightnessSlider(ctx);

        // Zero widths with weights 9 and 1 split the horizontal space 9:1 between the wheel and
        // the slider, with a margin between them.
        LinearLayout.LayoutParams params = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 9.0F);
        params.rightMargin = LocaleManager.dpToPx(ctx, 8);
        addView(wheel, params);
        addView(brightnessBar, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F));

        wheel.setListener(new HueSatWheel.HueSatListener() {
            @Override
            public void onHueSaturationChanged(float hue, float saturation) {
                onSlidersChanged();
            }
        });

        brightnessBar.setListener(new BrightnessSlider.ValueListener() {
            @Override
            public void onValueChanged(float value) {
                onSlidersChanged();
            }
        });

        // Runs while color is still 0, so both children start at hue 0, saturation 0 and value 0
        // (black).
        reset();
    }

    /**
     * Runs after any touch on either child. Both children are read back, so dragging the wheel
     * keeps the slider's brightness, and dragging the slider keeps the wheel's hue and saturation.
     */
    private void onSlidersChanged() {
        hsv[0] = wheel.getHue();
        hsv[1] = wheel.getSaturation();
        hsv[2] = brightnessBar.getValue();

        // Example: hue 120, saturation 1 and value 1 give 0xff00ff00.
        color = Color.HSVToColor(hsv) | 0xff000000;
        dispatch(color);
    }

    @Override
    public void reset() {
        // colorToHSV ignores alpha, so only the RGB part of color decides where the wheel and
        // slider sit. A grey colour yields saturation 0, which puts the wheel marker at the centre
        // with hue 0.
        Color.colorToHSV(color, hsv);
        wheel.setHueSaturation(hsv[0], hsv[1]);
        brightnessBar.setValue(hsv[2]);
    }

    @Override
    public void setLevel(int c) {
        // Alpha is forced opaque before the children are synced, so a translucent input loses its
        // transparency.
        color = c | 0xff000000;
        reset();
    }

    @Override
    public String getTitle() {
        return "Wheel";
    }

    @Override
    public Drawable getIcon() {
        return LocaleManager.getDrawable(getContext(), R.drawable.ic_color_picker_wheel);
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    /**
     * Draws a colour disc in which the angle gives hue and the distance from the centre gives
     * saturation, and turns touches back into those two values.
     */
    private static class HueSatWheel extends View {

        private HueSatListener listener;
        private SweepGradient sweepGradient;
        private RadialGradient radialGradient;
        /**
         * Half of the smaller of width and height. ensureShaders recomputes it on each draw, and
         * it is 0 before the first draw.
         */
        private int radius;

        private float hue = 0;
        private float saturation = 1.0F;
        /**
         * Inset of the selectable disc from the drawn edge, and also the size of the marker ring.
         * Touches are clamped to radius - padding.
         */
        private final int padding;

        private Paint fillPaint;
        private Paint strokePaint;

        public HueSatWheel(Context ctx) {
            super(ctx);
            padding = LocaleManager.dpToPx(ctx, 10);

            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setDither(false);
            fillPaint.setColor(0xFFFFFFFF);
            fillPaint.setStyle(Paint.Style.FILL);

            strokePaint = new Paint();
            strokePaint.setAntiAlias(true);
            strokePaint.setDither(false);
            strokePaint.setColor(0x80000000);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(LocaleManager.dpToPx(ctx, 2));
        }

        /**
         * Builds both shaders lazily. They are dropped whenever the size-derived radius changes
         * and recreated while null. They are centred at (radius, radius), so onDraw has to
         * translate the canvas to put that point at the view's centre.
         */
        private void ensureShaders() {
            int smallerSize = Math.min(getWidth(), getHeight());
            int hypotenuse = smallerSize / 2;
            if (hypotenuse != radius) {
                radius = hypotenuse;
                sweepGradient = null;
                radialGradient = null;
            }

            if (sweepGradient == null) {
                int[] colors = new int[13];
                float[] hsv = new float[]{0.0F, 1.0F, 1.0F};

                for (int i = 0; i < colors.length; i++) {
                    // Hue steps down by 30 degrees: 0, 330, 300, ..., 30, then 0 again at index
                    // 12. Running the sweep in falling hue matches the 360 - hue angle mapping
                    // used by onDraw and onTouchEvent.
                    hsv[0] = (360 - i * 30) % 360;
                    colors[i] = Color.HSVToColor(hsv);
                }

                // The last colour equals the first, so the sweep wraps with no seam at angle 0.
                colors[12] = colors[0];
                sweepGradient = new SweepGradient(radius, radius, colors, null);
            }

            // White at the centre fades to transparent white at radius - padding. Laid over the
            // sweep, it makes saturation fall toward the middle.
            if (radialGradient == null)
                radialGradient = new RadialGradient(radius, radius, radius - padding, 0xFFFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
        }

        public void setListener(HueSatListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float cx = getWidth() / 2.0F;
            float cy = getHeight() / 2.0F;
            ensureShaders();

            canvas.save();
            // Moves the shader origin (radius, radius) onto the view centre, so the disc stays
            // centred even when the view is not square.
            canvas.translate(cx - radius, cy - radius);
            fillPaint.setShader(sweepGradient);
            canvas.drawCircle(radius, radius, radius, fillPaint);
            fillPaint.setShader(radialGradient);
            canvas.drawCircle(radius, radius, radius, fillPaint);
            fillPaint.setShader(null);
            canvas.restore();

            // Inverse of the touch mapping. Hue 90 gives an angle of 270 degrees, which, with y
            // pointing down, places the marker straight above the centre.
            double angle = ((360.0 - hue) * Math.PI) / 180.0;
            float distance = (radius - padding) * saturation;
            float px = cx + (float) (distance * Math.cos(angle));
            float py = cy + (float) (distance * Math.sin(angle));

            // Shrinks the ring by half the stroke plus half a pixel, so its outer edge stays
            // within padding of the marker point.
            float half = strokePaint.getStrokeWidth() / 2.0F + 0.5F;
            canvas.drawCircle(px, py, padding - half, strokePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean res = true;
            // Down, move and up all update the selection; any other action is left unhandled and
            // returns false.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    float x = event.getX();
                    float y = event.getY();
                    float cx = getWidth() / 2.0F;
                    float cy = getHeight() / 2.0F;
                    float dx = x - cx;
                    float dy = y - cy;
                    float distance = (float) Math.sqrt(dx * dx + dy * dy);
                    // Touches outside the disc are clamped to its rim, which keeps saturation at
                    // most 1.
                    distance = Math.min(distance, radius - padding);
                    // atan2 is measured with y pointing down, so subtracting it from 360 flips its
                    // direction, and % 360 folds the result into [0, 360). Example: a touch
                    // straight above the centre gives atan2 = -90, so hue = 450 % 360 = 90. A
                    // touch exactly at the centre gives hue 0.
                    hue = (float) (360.0 - Math.toDegrees(Math.atan2(dy, dx))) % 360.0F;
                    // Distance as a fraction of the usable radius: 1 at the rim and 0 at the
                    // centre.
                    saturation = Math.max(0.0F, Math.min(1.0F, distance / (radius - padding)));

                    if (listener != null) {
                        // Listener exceptions are printed and swallowed, so the redraw below still
                        // happens.
                        try {
                            listener.onHueSaturationChanged(hue, saturation);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    postInvalidate();
                    break;
                default:
                    res = false;
            }
            return res;
        }

        public float getHue() {
            return hue;
        }

        public float getSaturation() {
            return saturation;
        }

        /**
         * Only stores the values and redraws, without calling the listener, so reset can sync the
         * wheel without triggering onSlidersChanged.
         */
        public void setHueSaturation(float hue, float saturation) {
            this.hue = hue;
            this.saturation = saturation;
            postInvalidate();
        }

        public interface HueSatListener {

            void onHueSaturationChanged(float hue, float saturation);

        }
    }

    /**
     * Vertical bar whose value runs from 1 at the top to 0 at the bottom, drawn as a
     * white-to-black gradient with a rectangular handle.
     */
    private static class BrightnessSlider extends View {

        private ValueListener listener;
        private Paint fillPaint;
        private Paint strokePaint;
        private LinearGradient gradient;
        private float value;
        /**
         * Height the gradient was built for; a different height makes onDraw build a new gradient.
         */
        private int lastHeight;
        private final int padding;

        public BrightnessSlider(Context ctx) {
            super(ctx);
            padding = LocaleManager.dpToPx(ctx, 10);

            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setDither(false);
            fillPaint.setColor(0xFFFFFFFF);
            fillPaint.setStyle(Paint.Style.FILL);

            strokePaint = new Paint();
            strokePaint.setAntiAlias(true);
            strokePaint.setDither(false);
            strokePaint.setColor(0xFFFFFFFF);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(LocaleManager.dpToPx(ctx, 2));
        }

        public void setListener(ValueListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth();
            int height = getHeight();

            if (gradient == null || lastHeight != height) {
                lastHeight = height;
                // The gradient spans only the inset track, from padding to height - padding. CLAMP
                // fills the top inset with pure white and the bottom inset with pure black.
                gradient = new LinearGradient(0.0F, padding, 0.0F, lastHeight - padding, 0xFFFFFFFF, 0xFF000000, Shader.TileMode.CLAMP);
            }

            fillPaint.setShader(gradient);
            canvas.drawPaint(fillPaint);
            fillPaint.setShader(null);

            // Maps value back to a y coordinate: value 1 puts the handle centre at padding and
            // value 0 puts it at height - padding. With height 220 and padding 10, value 0.25
            // gives y = 200 * 0.75 + 10 = 160.
            float y = (height - padding * 2) * (1.0F - value) + padding;
            float w = strokePaint.getStrokeWidth() / 2.0F + 0.5F;
            // The handle is white over the dark lower half and black over the light upper half, so
            // it stays visible.
            strokePaint.setColor(value < 0.5F ? 0xFFFFFFFF : 0xFF000000);
            // The rectangle is 2 * padding tall around y and is inset by half the stroke width, so
            // the outline is not clipped at the view edges.
            canvas.drawRect(w, y - padding + w, width - w, y + padding - w, strokePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean res = true;
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    // Inverse of the mapping in onDraw: y is clamped into the track and flipped so
                    // the top gives 1. With height 220 and padding 10, a touch at y 60 gives (200
                    // - 50) / 200 = 0.75.
                    float y = event.getY() - padding;
                    float height = getHeight() - padding * 2;
                    y = Math.min(Math.max(y, 0.0F), height);
                    y = height - y;
                    value = y / height;

                    if (listener != null) {
                        try {
                            listener.onValueChanged(value);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    postInvalidate();
                    break;
                default:
                    res = false;
            }
            return res;
        }

        public float getValue() {
            return value;
        }

        /**
         * Stores the value without notifying the listener, as setHueSaturation does for the wheel.
         */
        public void setValue(float val) {
            value = val;
            postInvalidate();
        }

        public interface ValueListener {

            void onValueChanged(float value);
        }
    }
}
