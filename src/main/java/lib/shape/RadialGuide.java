/*
 * Edits a circle guide given by a center, stored as fractions 0..1 of the frame, and a radius
 * stored as a fraction of the frame's shorter side and kept within a settable range. A knob drawn
 * four knob radii right of the center moves the center, and a touch near the circle resizes it;
 * the knob test runs first. Touch-down records which drag applies and the finger's offset, moves
 * convert the finger back to fractions and clamp them, and touch-up ends the drag.
 */
package lib.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

public class RadialGuide extends ShapeView {
    private final Path guidePath;
    private final PointF center;
    private final RectF frame;
    private float radius;
    private float minRadius;
    private float maxRadius;
    /**
     * 0 for none, 1 for moving the center through the knob, 2 for resizing at the ring.
     */
    private int dragMode;
    /**
     * For a knob drag, finger minus center with the knob's offset included; for a ring drag, x
     * holds the finger's distance outside the ring.
     */
    private final PointF dragOffset;

    public RadialGuide(Context context) {
        super(context);
        guidePath = new Path();
        center = new PointF(0.5f, 0.5f);
        radius = 0.5f;
        minRadius = 0;
        maxRadius = 1;
        frame = new RectF();
        dragOffset = new PointF();
        setDrawBorder(false);
        setHandleMasks(new int[0]);
    }

    @Override
    public EditableItem createNew(Context context) {
        RadialGuide newShape = new RadialGuide(context);
        newShape.copyShapeFrom(this);
        return newShape;
    }

    @Override
    public String getShapeType() {
        return "GuideCenter";
    }

    @Override
    public void onShapeCopied(ShapeView shape) {
        super.onShapeCopied(shape);
        if (shape instanceof RadialGuide) {
            RadialGuide other = (RadialGuide) shape;
            center.set(other.center);
            radius = other.radius;
        }
    }

    @Override
    protected void fillShapePath(Path path, RectF bounds) {
        path.addRect(bounds, Path.Direction.CW);
    }

    @Override
    public void setRect(int l, int t, int r, int b) {
        // Ignores the passed rectangle and spans from the origin to getOffsetX by getOffsetY, so
        // the frame's left and top are 0.
        setBounds(0, 0, getOffsetX(), getOffsetY());
    }

    @Override
    protected void drawInner(Canvas canvas) {
    }

    @Override
    protected boolean drawCustom(final Canvas canvas, final float scale, final boolean selected) {
        copyBounds(frame);
        final float anchorRadius = scaledKnobRadius(1);
        final float centerX = frame.left + frame.width() * center.x * scale;
        final float centerY = frame.top + frame.height() * center.y * scale;
        // radius knob sits to the right of the center
        final float knobX = centerX + anchorRadius * 4;
        drawKnob(canvas, knobX, centerY);
        guidePath.reset();
        guidePath.moveTo(centerX, centerY);
        // A spoke from the center stops at the knob's edge, then the circle is added to the same
        // path.
        guidePath.lineTo(knobX - anchorRadius, centerY);
        guidePath.addCircle(centerX, centerY, Math.min(frame.width(), frame.height()) * radius * scale, Path.Direction.CW);
        drawBoundPath(canvas, guidePath);
        return true;
    }

    @Override
    public boolean onTouchDownWithMode(final float scale, final float x, final float y, final float p, final float s, final int mode) {
        copyBounds(frame);
        dragMode = 0;
        final float anchorRadius = scaledKnobRadius(scale);
        final float centerX = frame.left + frame.width() * center.x;
        final float centerY = frame.top + frame.height() * center.y;
        // The knob is hit inside a square of half-side anchorRadius around (centerX + 4 *
        // anchorRadius, centerY).
        if ((Math.abs(x - centerX - anchorRadius * 4) < anchorRadius) && (Math.abs(y - centerY) < anchorRadius)) {
            dragMode = 1;
            dragOffset.set(x - centerX, y - centerY);
        }
        else {
            final float distance = Math.min(frame.width(), frame.height()) * radius;
            // Otherwise the ring is hit when the finger's distance from the center is within
            // anchorRadius of the radius in pixels, inside or outside.
            final float touchDistance = (float) Math.sqrt((x - centerX) * (x - centerX) + (y - centerY) * (y - centerY));
            if (Math.abs(touchDistance - distance) < anchorRadius) {
                dragMode = 2;
                dragOffset.set(touchDistance - distance, 0);
            }
        }
        return (dragMode > 0);
    }

    @Override
    public boolean onTouchMove(final float scale, final float x, final float y) {
        boolean dirty = true;
        if (dragMode == 1) {
            // Example: width 200, center 0.5 (x 100) and anchorRadius 10 put the knob at 140; a
            // touch at 141 stores offset 41, and moving to 161 gives (161 - 41) / 200 = 0.6.
            center.x = (x - dragOffset.x) / frame.width();
            center.y = (y - dragOffset.y) / frame.height();
            center.x = Math.min(Math.max(0, center.x), 1);
            center.y = Math.min(Math.max(0, center.y), 1);
        }
        else if (dragMode == 2) {
            final float centerX = frame.left + frame.width() * center.x;
            final float centerY = frame.top + frame.height() * center.y;
            // Example: shorter side 200 and radius 0.5 give a 100 pixel ring; a touch at distance
            // 104 stores 4, and moving to distance 124 gives 120 / 200 = 0.6. Math.max with 1
            // keeps the divisor at least 1 for an empty frame.
            radius = ((float) Math.sqrt((x - centerX) * (x - centerX) + (y - centerY) * (y - centerY))
                    - dragOffset.x) / Math.max(Math.min(frame.width(), frame.height()), 1);
            radius = Math.min(Math.max(minRadius, radius), maxRadius);
        }
        else {
            dirty = false;
        }
        return dirty;
    }

    @Override
    public boolean onTouchUp(final float scale, final float x, final float y) {
        boolean dirty = false;
        if (dragMode > 0) {
            dirty = true;
            dragMode = 0;
        }
        return dirty;
    }

    public float getX() {
        return center.x;
    }

    public float getY() {
        return center.y;
    }

    public float getRadius() {
        return radius;
    }

    public void setCenter(float cx, float cy) {
        center.x = Math.min(Math.max(cx, 0), 1);
        center.y = Math.min(Math.max(cy, 0), 1);
    }

    public void setRadius(float value) {
        radius = Math.min(Math.max(value, minRadius), maxRadius);
    }

    public void setRange(float minValue, float maxValue) {
        // Only stores the limits; the current radius is clamped to them at the next setRadius or
        // ring drag.
        minRadius = minValue;
        maxRadius = maxValue;
    }
}
