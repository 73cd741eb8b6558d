/*
 * Draws a draggable anchor circle whose position is kept as a fraction from 0 to 1 of the guide's
 * frame, starting at the middle. A touch-down inside the anchor's hit square starts a drag, each
 * move converts the finger position back to fractions clamped to the frame, and touch-up ends the
 * drag; setCenter applies the same clamping from code.
 */
package lib.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

public class CenterGuide extends ShapeView {
    private final Path guidePath;
    private final PointF center;
    private final RectF frame;
    /**
     * True only between a touch-down that hit the anchor and the next touch-up.
     */
    private boolean dragging;
    /**
     * Finger position minus anchor position at touch-down, so the anchor keeps its offset under
     * the finger instead of jumping to it.
     */
    private final PointF dragOffset;

    public CenterGuide(Context context) {
        super(context);
        guidePath = new Path();
        center = new PointF(0.5f, 0.5f);
        frame = new RectF();
        dragOffset = new PointF();
        setDrawBorder(false);
        setHandleMasks(new int[0]);
    }

    @Override
    public EditableItem createNew(Context context) {
        CenterGuide newShape = new CenterGuide(context);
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
        if (shape instanceof CenterGuide) {
            CenterGuide other = (CenterGuide) shape;
            center.set(other.center);
        }
    }


    @Override
    protected void fillShapePath(Path path, RectF bounds) {
        path.addRect(bounds, Path.Direction.CW);
    }

    @Override
    public void setRect(int l, int t, int r, int b) {
        // Ignores the passed rectangle and spans from the origin to getOffsetX by getOffsetY, so
        // the frame's left and top are 0 in the touch maths below.
        setBounds(0, 0, getOffsetX(), getOffsetY());
    }

    @Override
    protected void drawInner(Canvas canvas) {
    }

    @Override
    protected boolean drawCustom(final Canvas canvas, final float scale, final boolean selected) {
        copyBounds(frame);
        guidePath.reset();
        final float anchorRadius = scaledKnobRadius(1);
        guidePath.addCircle(frame.left + frame.width() * center.x * scale, frame.top + frame.height() * center.y * scale,
                anchorRadius, Path.Direction.CW);
        drawBoundPath(canvas, guidePath);
        return true;
    }

    @Override
    public boolean onTouchDownWithMode(final float scale, final float x, final float y, final float p, final float s, final int mode) {
        copyBounds(frame);
        dragging = false;
        final float anchorRadius = scaledKnobRadius(scale);
        final float centerX = frame.left + frame.width() * center.x;
        final float centerY = frame.top + frame.height() * center.y;
        // The hit area is a square of half-side anchorRadius around the anchor, not a circle.
        if ((Math.abs(x - centerX) < anchorRadius) && (Math.abs(y - centerY) < anchorRadius)) {
            dragging = true;
            dragOffset.set(x - centerX, y - centerY);
        }
        return dragging;
    }

    @Override
    public boolean onTouchMove(final float scale, final float x, final float y) {
        boolean dirty = false;
        if (dragging) {
            dirty = true;
            // Example: frame width 200 and anchor at 0.5 put it at x 100; a touch at 104 stores
            // offset 4, and moving to 154 gives (154 - 4) / 200 = 0.75. The frame captured at
            // touch-down is reused here.
            center.x = (x - dragOffset.x) / frame.width();
            center.y = (y - dragOffset.y) / frame.height();
            // Clamping keeps the anchor inside the frame even when the finger leaves it.
            center.x = Math.min(Math.max(0, center.x), 1);
            center.y = Math.min(Math.max(0, center.y), 1);
        }
        return dirty;
    }

    @Override
    public boolean onTouchUp(final float scale, final float x, final float y) {
        boolean dirty = false;
        if (dragging) {
            dirty = true;
            dragging = false;
        }
        return dirty;
    }

    public float getX() {
        return center.x;
    }

    public float getY() {
        return center.y;
    }

    public void setCenter(float cx, float cy) {
        center.x = Math.min(Math.max(cx, 0), 1);
        center.y = Math.min(Math.max(cy, 0), 1);
    }
}
