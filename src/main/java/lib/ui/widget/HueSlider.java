/*
 * Horizontal slider over a fixed rainbow of 360 full-saturation hues, with a framed marker at the
 * current hue. A touch maps its x position to a hue from 0 to 359 and reports it to the listener,
 * either on every move or only on release. setHue moves the marker from code and reports with
 * fromUser false. The gradient and marker both span the width minus a padding on each side, so the
 * marker frame fits at either end.
 */
package lib.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import app.locale.LocaleManager;

public class HueSlider extends View {
    private int hue = 180;
    int padding;
    private int height;
    private int[] hueColors;
    private LinearGradient hueGradient;

    private Paint strokePaint, fillPaint;
    private int cachedWidth;
    private boolean tracking;

    private OnHueChangeListener listener;

    public HueSlider(Context context) {
        super(context);
        hueColors = new int[360];
        // Tracking is on by default, so every move is reported, not just the release.
        tracking = true;
        init(context);
    }

    private void init(Context context) {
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
        strokePaint.setStrokeWidth(LocaleManager.dpToPx(context, 2));

        padding = LocaleManager.dpToPx(context, 10);
        height = LocaleManager.dpToPx(context, 40);
        // One color per whole degree, at full saturation and value.
        for (int i = 0; i < hueColors.length; ++i) {
            hueColors[i] = Color.HSVToColor(new float[]{i, 1, 1});
        }
    }

    public int getHue() {
        return hue;
    }

    /**
     * Changes made from code are always reported, with fromUser false.
     */
    public void setHue(int hue) {
        updateHue(hue, true, false);
    }

    public void setTracking(boolean tracking) {
        this.tracking = tracking;
    }

    public void setOnSliderChangeListener(OnHueChangeListener l) {
        listener = l;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // Rebuilt only when the width changes, since its end points depend on it; null positions
        // spread the 360 colors evenly from padding to width minus padding.
        if (hueGradient == null || cachedWidth != w) {
            cachedWidth = w;
            hueGradient = new LinearGradient(padding, 0,
                    cachedWidth - padding, 0, hueColors, null, Shader.TileMode.CLAMP);
        }
        fillPaint.setShader(hueGradient);
        // drawPaint fills the whole canvas, and CLAMP extends the end colors across the padding
        // strips.
        canvas.drawPaint(fillPaint);
        fillPaint.setShader(null);
        // Marker center; e.g. width 220, padding 10 and hue 180 give 10 + 200 * 180 / 359 ≈ 110.3.
        float x = padding + (float) (w - padding * 2) * hue / 359;
        float inset = strokePaint.getStrokeWidth() / 2;
        // The frame is 2*padding wide and centered on x, pulled in by half a pixel and half the
        // stroke so its outline stays inside the marker box and the view.
        canvas.drawRect(x - padding + 0.5f + inset, 0.5f + inset, x + padding - 0.5f - inset,
                h - 0.5f - inset, strokePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int size = MeasureSpec.getSize(widthMeasureSpec);
        switch (mode) {
            case MeasureSpec.EXACTLY:
                break;
            case MeasureSpec.AT_MOST:
                // Without an exact width the slider asks for 64px plus horizontal padding; the
                // height is always the fixed 40dp.
                size = Math.min(getPaddingLeft() + 64 + getPaddingRight(), size);
                break;
            default:
                size = getPaddingLeft() + 64 + getPaddingRight();
                break;
        }
        setMeasuredDimension(size, this.height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Inverse of the marker formula; e.g. a touch at 110 on a 220px view with padding
                // 10 gives x 100 of 200 and hue (int)(100 * 359 / 200) = 179.
                float x = event.getX() - padding;
                float w = getWidth() - padding * 2;
                x = Math.min(Math.max(x, 0), w);
                // With tracking off, only the release is reported, though the marker still follows
                // the finger.
                updateHue((int) (x * 359 / w),
                        tracking || action == MotionEvent.ACTION_UP,
                        true);
                break;
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    private void updateHue(int hue, boolean broadcast, boolean changedByTouch) {
        // Values passed to setHue are clamped to 0..359 as well.
        this.hue = Math.min(Math.max(hue, 0), 359);
        // postInvalidate allows this to be called from any thread.
        postInvalidate();
        if (broadcast && listener != null) {
            try {
                listener.onHueChanged(this, this.hue, changedByTouch);
            } catch (Exception e) {
                // Listener failures are logged so they don't escape into touch handling.
                e.printStackTrace();
            }
        }
    }

    public static interface OnHueChangeListener {
        public void onHueChanged(HueSlider slider, int hue, boolean fromUser);
    }
}
