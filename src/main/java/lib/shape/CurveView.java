/*
 * Shows an editable item scaled to fit inside the view, inset by one knob radius plus one pixel on
 * each side, and draws a dashed outline of its bounds plus a dashed quadrilateral through four
 * perspective knobs. Each draw reloads the knobs from the item's perspective as fractions (0..1)
 * of the drawn rectangle and recomputes that rectangle. Touches go through onTouchEvent to select,
 * drag and release one knob, and each drag writes all four points back with setPoints. Hit testing
 * uses the rectangle stored by the last draw, so onDraw must have run before a touch can select a
 * knob.
 */
package lib.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import app.locale.LocaleManager;
import com.iuarshi.android.photo.editor.R;
import lib.ui.widget.WidgetUtils;

/**
 * Draws an object scaled into the view together with its four perspective
 * knobs and lets the user drag them. Knob positions are relative (0..1) to
 * the drawn bounds.
 */
public class CurveView extends View {

    private final Paint knobFillPaint;
    private final Paint linePaint;

    private final RectF viewBounds  = new RectF();
    private final RectF shapeBounds = new RectF();
    private final Path  path        = new Path();

    private EditableItem target;

    /**
     * Knob positions as fractions of viewBounds, refilled from the target's perspective on every
     * draw.
     */
    private final PointF[] knobs;
    /**
     * Pixel position (not fraction) of each knob at touch-down; only the active index is read.
     */
    private final PointF[] dragStartKnobs;
    /**
     * Pixels per shape unit, chosen so the whole shape fits the inset view area.
     */
    private       float    scale = 1.0f;

    private final int knobRadius, knobInColor, knobOutColor,
                      boundInColor, boundOutColor,
                      innerStrokeWidth, outerStrokeWidth;

    /**
     * -1 while no knob is being dragged, otherwise the index into knobs.
     */
    private       int    activeKnob = -1;
    private final PointF touchOrigin = new PointF();

    public CurveView(Context context) {
        super(context);

        WidgetUtils.setBackgroundCompat(this, LocaleManager.getAssetDrawable(context, null));

        knobRadius        = LocaleManager.getDimensionPx(context, R.dimen.photo_view_knob_radius);
        knobInColor       = LocaleManager.getColor(context, R.color.knob_in);
        knobOutColor      = LocaleManager.getColor(context, R.color.knob_out);
        boundInColor      = LocaleManager.getColor(context, R.color.bound_in);
        boundOutColor     = LocaleManager.getColor(context, R.color.bound_out);
        innerStrokeWidth  = LocaleManager.getDensityBucket(context);
        outerStrokeWidth  = LocaleManager.getDensityBucketAlt(context);

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setDither(false);
        p.setFilterBitmap(true);
        p.setStyle(Style.FILL);
        p.setStrokeJoin(Join.ROUND);
        p.setStrokeCap(Cap.ROUND);
        p.setStrokeWidth(0.0f);
        knobFillPaint = p;

        p = new Paint();
        p.setAntiAlias(true);
        p.setDither(false);
        p.setFilterBitmap(true);
        p.setColor(Color.WHITE);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeJoin(Join.ROUND);
        p.setStrokeCap(Cap.ROUND);
        p.setStrokeWidth(0.0f);
        // Dash pattern of 6dp drawn, 6dp gap.
        int s = LocaleManager.dpToPx(context, 6);
        p.setPathEffect(new DashPathEffect(new float[]{s, s}, 0));
        linePaint = p;

        knobs          = new PointF[4];
        dragStartKnobs = new PointF[4];
        for (int i = 0; i < 4; i++) {
            knobs[i]          = new PointF();
            dragStartKnobs[i] = new PointF();
        }
    }

    public void setObject(EditableItem object) {
        this.target = object;
        postInvalidate();
    }

    /**
     * Fits shapeBounds into the view minus a margin of knobRadius+1 per side, keeping aspect and
     * centring it. Example: view 200x120, knobRadius 9 gives w=180, h=100; a 90x100 shape gives
     * scale=min(2,1)=1, dx=(180-90)/2+10=55, dy=10, so viewBounds=(55,10,145,110). The target must
     * be non-null.
     */
    private void updateViewBounds() {
        int w = getWidth()  - (knobRadius + 1) * 2;
        int h = getHeight() - (knobRadius + 1) * 2;

        target.getPerspective().getPoints(knobs);
        target.fillSortedBounds(shapeBounds);

        float boundsW = shapeBounds.width();
        float boundsH = shapeBounds.height();
        scale = Math.min(w / boundsW, h / boundsH);
        float drawnW = boundsW * scale;
        float drawnH = boundsH * scale;
        float dx = (w - drawnW) / 2.0f + knobRadius + 1;
        float dy = (h - drawnH) / 2.0f + knobRadius + 1;
        viewBounds.set(dx, dy, dx + drawnW, dy + drawnH);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (target == null) return;

        updateViewBounds();

        float w = viewBounds.width();
        float h = viewBounds.height();
        canvas.translate(viewBounds.left, viewBounds.top);

        canvas.save();
        canvas.scale(scale, scale);
        // Transforms apply to content in reverse order: rotate by the negated angle about the
        // shape centre, mirror about that centre, shift the shape origin to zero, then scale to
        // pixels.
        canvas.translate(-shapeBounds.left, -shapeBounds.top);
        canvas.scale(
            target.isFlippedLeft()  ? -1.0f : 1.0f,
            target.isFlippedTop()   ? -1.0f : 1.0f,
            shapeBounds.centerX(), shapeBounds.centerY());
        canvas.rotate(-target.getAngle(),
            shapeBounds.centerX(), shapeBounds.centerY());
        target.drawContent(canvas, shapeBounds);
        target.drawWithTransform(canvas);
        canvas.restore();

        path.reset();
        path.moveTo(0, 0);
        path.lineTo(w, 0);
        path.lineTo(w, h);
        path.lineTo(0, h);
        path.lineTo(0, 0);
        // Each outline is stroked twice, a wider outer colour first and the inner colour on top,
        // giving a two-tone dashed line.
        linePaint.setColor(boundOutColor);
        linePaint.setStrokeWidth(outerStrokeWidth);
        canvas.drawPath(path, linePaint);
        linePaint.setColor(boundInColor);
        linePaint.setStrokeWidth(innerStrokeWidth);
        canvas.drawPath(path, linePaint);

        // Closed quadrilateral through knobs 0..3 in order.
        path.reset();
        path.moveTo(knobs[0].x * w, knobs[0].y * h);
        for (int i = 1; i < knobs.length; i++) {
            path.lineTo(knobs[i].x * w, knobs[i].y * h);
        }
        path.lineTo(knobs[0].x * w, knobs[0].y * h);
        linePaint.setColor(boundOutColor);
        linePaint.setStrokeWidth(outerStrokeWidth);
        canvas.drawPath(path, linePaint);
        linePaint.setColor(boundInColor);
        linePaint.setStrokeWidth(innerStrokeWidth);
        canvas.drawPath(path, linePaint);

        for (int i = 0; i < knobs.length; i++) {
            knobFillPaint.setColor(knobInColor);
            knobFillPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(knobs[i].x * w, knobs[i].y * h,
                knobRadius, knobFillPaint);
            knobFillPaint.setColor(knobOutColor);
            knobFillPaint.setStyle(Paint.Style.STROKE);
            knobFillPaint.setStrokeWidth(innerStrokeWidth);
            canvas.drawCircle(knobs[i].x * w, knobs[i].y * h,
                knobRadius, knobFillPaint);
        }
    }

    /**
     * Hit-tests a square of side 2*knobRadius around each knob in view pixels; the first match in
     * index order wins. Records the touch point and that knob's pixel position as the drag origin.
     */
    public boolean selectKnobAt(float x, float y) {
        touchOrigin.set(x, y);
        activeKnob = -1;

        float dx = viewBounds.left;
        float dy = viewBounds.top;
        float w  = viewBounds.width();
        float h  = viewBounds.height();
        for (int i = 0; i < knobs.length; i++) {
            float px = dx + knobs[i].x * w;
            float py = dy + knobs[i].y * h;
            if (Math.abs(px - x) < knobRadius &&
                Math.abs(py - y) < knobRadius) {
                activeKnob = i;
                dragStartKnobs[activeKnob].set(px, py);
                return true;
            }
        }
        return false;
    }

    /**
     * New position is the knob's start pixel plus the finger's offset since touch-down, converted
     * back to a fraction and clamped. Example: viewBounds left 55, width 90, knob started at
     * x=100, finger moves 60 right: rx=160, (160-55)/90≈1.17, clamped to 1.
     */
    public boolean dragKnob(float x, float y) {
        if (activeKnob == -1) return false;
        float dx = x - touchOrigin.x;
        float dy = y - touchOrigin.y;
        float rx = dx + dragStartKnobs[activeKnob].x;
        float ry = dy + dragStartKnobs[activeKnob].y;
        rx = (rx - viewBounds.left) / viewBounds.width();
        ry = (ry - viewBounds.top)  / viewBounds.height();
        rx = Math.min(Math.max(rx, 0.0f), 1.0f);
        ry = Math.min(Math.max(ry, 0.0f), 1.0f);
        knobs[activeKnob].set(rx, ry);

        if (target != null) target.getPerspective().setPoints(knobs);

        postInvalidate();
        return true;
    }

    /**
     * Release and cancel both just end the drag; the knob keeps its last position.
     */
    public boolean releaseKnob(float x, float y) {
        if (activeKnob == -1) return false;
        activeKnob = -1;
        return true;
    }

    public boolean cancelKnob(float x, float y) {
        if (activeKnob == -1) return false;
        activeKnob = -1;
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        // ACTION_MASK strips the pointer index bits; events no knob handled fall through to the
        // default handling.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (selectKnobAt(x, y)) return true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragKnob(x, y)) return true;
                break;
            case MotionEvent.ACTION_UP:
                if (releaseKnob(x, y)) return true;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (cancelKnob(x, y)) return true;
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        WidgetUtils.useSoftwareLayerIfAccelerated(this);
    }
}
