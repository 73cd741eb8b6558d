/*
 * Edits a four-corner quadrilateral guide that starts as the frame's rectangle and is reshaped by
 * dragging corners. Variant 0 adds a center knob that moves all corners together, and a touch
 * inside the quad grabs the nearest corner; variant 1 instead draws three lines each way between
 * opposite edges and reports itself as text-editable. Touch-down picks and snapshots what is
 * dragged, each move applies the total finger travel to that snapshot and refits the bounds around
 * the corners, and touch-up or cancelInteraction clears the selection.
 */
package lib.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

public class PerspectiveGuide extends ShapeView {
    private final Path outline;
    /**
     * Ordered top-left, top-right, bottom-right, bottom-left when reset from the frame; the grid
     * drawing relies on this order for its edges.
     */
    private final PointF[] corners;
    private final PointF center;
    /**
     * 0 or 1, fixed at construction and passed on by createNew; it decides the shape type, the
     * center knob, the grid and text editability.
     */
    private final int variant;
    /**
     * Position of the corner last grabbed or dragged, reported as the content width and height.
     */
    private final PointF lastTouch;
    /**
     * -1 when nothing is dragged, 0 to 3 for a corner, 10000 for the whole quad.
     */
    private int activeIndex;
    private final PointF dragStart;
    /**
     * Positions at touch-down, so moves are applied from a fixed start rather than step by step.
     */
    private final PointF[] cornerStart;
    private final PointF startCenter;
    private final RectF frame;

    public PerspectiveGuide(Context context, final int type) {
        super(context);
        center = new PointF();
        lastTouch = new PointF();
        outline = new Path();
        activeIndex = -1;
        dragStart = new PointF();
        startCenter = new PointF();
        frame = new RectF();
        variant = type;
        corners = new PointF[4];
        cornerStart = new PointF[4];
        for (int i = 0; i < 4; ++i) {
            corners[i] = new PointF();
            cornerStart[i] = new PointF();
        }
        setHandleMasks(new int[0]);
    }

    @Override
    public EditableItem createNew(Context context) {
        PerspectiveGuide newShape = new PerspectiveGuide(context, variant);
        newShape.copyShapeFrom(this);
        return newShape;
    }

    @Override
    public String getShapeType() {
        return (variant == 0) ? "GuidePerspective" : "GuidePerspective2";
    }

    @Override
    protected void fillShapePath(Path path, RectF bounds) {
        // Traces the corners instead of the given bounds, so the shape path follows the edited
        // quad.
        path.moveTo(corners[0].x, corners[0].y);
        for (int i = 1; i < 4; ++i) {
            path.lineTo(corners[i].x, corners[i].y);
        }
        path.lineTo(corners[0].x, corners[0].y);
        path.close();
    }

    /**
     * Resets the corners to the current frame's rectangle, discarding any dragged shape; the
     * center is recentred only for variant 0.
     */
    private void updateCorners() {
        copyBounds(frame);
        corners[0].x = frame.left;
        corners[0].y = frame.top;

        corners[1].x = frame.right;
        corners[1].y = frame.top;

        corners[2].x = frame.right;
        corners[2].y = frame.bottom;

        corners[3].x = frame.left;
        corners[3].y = frame.bottom;

        if (variant == 0) {
            center.set(frame.centerX(), frame.centerY());
        }
    }

    @Override
    public void setRect(int l, int t, int r, int b) {
        setBounds(0, 0, getOffsetX(), getOffsetY());
        updateCorners();
    }

    @Override
    public void onFinish() {
        super.onFinish();
        updateCorners();
    }

    @Override
    public void offsetBounds(float dx, float dy) {
        // Corners and center move with the frame so they stay in the same coordinates as the
        // bounds.
        super.offsetBounds(dx, dy);
        for (int i = 0; i < 4; ++i) {
            corners[i].set(corners[i].x + dx, corners[i].y + dy);
        }
        center.set(center.x + dx, center.y + dy);
    }

    @Override
    public void onShapeCopied(ShapeView shape) {
        super.onShapeCopied(shape);
        // Rotation is reset to 0 before the corners and center are copied.
        setAngle(0);
        if (shape instanceof PerspectiveGuide) {
            PerspectiveGuide other = (PerspectiveGuide) shape;
            for (int i = 0; i < 4; ++i) {
                corners[i].set(other.corners[i]);
            }
            center.set(other.center);
        }
    }

    @Override
    public boolean isTextEditable() {
        return (variant == 1);
    }

    @Override
    public float getContentWidth() {
        // Reports the last dragged corner's x, not a size taken from the frame.
        return lastTouch.x;
    }

    @Override
    public float getContentHeight() {
        return lastTouch.y;
    }

    @Override
    public void drawInner(final Canvas canvas) {
    }

    @Override
    protected boolean drawCustom(final Canvas canvas, final float scale, final boolean selected) {
        outline.reset();
        outline.moveTo(corners[0].x * scale, corners[0].y * scale);
        for (int i = 1; i < 4; ++i) {
            outline.lineTo(corners[i].x * scale, corners[i].y * scale);
        }
        outline.lineTo(corners[0].x * scale, corners[0].y * scale);
        drawBoundPath(canvas, outline);
        for (int i = 0; i < 4; ++i) {
            drawKnob(canvas, corners[i].x * scale, corners[i].y * scale);
        }
        if (variant == 0) {
            drawKnob(canvas, center.x * scale, center.y * scale);
        }
        else if (variant == 1) {
            // 4x4 grid lines between opposite edges
            final float dx1 = (corners[1].x - corners[0].x) / 4.0f;
            final float dy1 = (corners[1].y - corners[0].y) / 4.0f;
            final float dx2 = (corners[2].x - corners[1].x) / 4.0f;
            final float dy2 = (corners[2].y - corners[1].y) / 4.0f;
            final float dx3 = (corners[2].x - corners[3].x) / 4.0f;
            final float dy3 = (corners[2].y - corners[3].y) / 4.0f;
            final float dx4 = (corners[3].x - corners[0].x) / 4.0f;
            final float dy4 = (corners[3].y - corners[0].y) / 4.0f;
            // Steps are quarters of the top (0 to 1), right (1 to 2), bottom (3 to 2) and left (0
            // to 3) edges; line i joins the i-th quarter points of top and bottom, then of right
            // and left. Example: a 400 by 400 square at the origin gives, for i = 1, a line from
            // (100, 0) to (100, 400) and one from (400, 100) to (0, 100).
            for (int i = 1; i <= 3; ++i) {
                final float startX = corners[0].x + i * dx1;
                final float startY = corners[0].y + i * dy1;
                final float endX = corners[1].x + i * dx2;
                final float endY = corners[1].y + i * dy2;
                final float startX2 = corners[3].x + i * dx3;
                final float startY2 = corners[3].y + i * dy3;
                final float endX2 = corners[0].x + i * dx4;
                final float endY2 = corners[0].y + i * dy4;
                outline.reset();
                outline.moveTo(startX * scale, startY * scale);
                outline.lineTo(startX2 * scale, startY2 * scale);
                outline.moveTo(endX * scale, endY * scale);
                outline.lineTo(endX2 * scale, endY2 * scale);
                drawBoundPath(canvas, outline);
            }
        }
        return true;
    }

    public PointF getCenter() {
        return center;
    }

    public void setCenter(final float x, final float y) {
        center.set(x, y);
    }

    public PointF[] getCorners() {
        // Returns the live array, so edits to its points reshape the guide without refitting the
        // bounds.
        return corners;
    }

    public void setCorners(final PointF[] newCorners) {
        // Arrays shorter than four are ignored; longer ones give only their first four points,
        // whose values are copied into the existing PointF objects.
        if (newCorners.length >= corners.length) {
            for (int i = 0, limit = corners.length; i < limit; ++i) {
                corners[i].set(newCorners[i]);
            }
        }
    }

    @Override
    public boolean onTouchDownWithMode(final float scale, final float x, final float y, final float p, final float s, final int mode) {
        dragStart.set(x, y);
        activeIndex = -1;
        final float anchorRadius = scaledKnobRadius(scale);
        // Only bit 1 of mode enables grabbing; without it the touch is declined.
        if ((mode & 1) != 0) {
            for (int i = 0; i < 4; ++i) {
                // Corners are tested first, in index order, each with a square hit area of
                // half-side anchorRadius; the first match wins.
                if ((Math.abs(corners[i].x - x) < anchorRadius) && (Math.abs(corners[i].y - y) < anchorRadius)) {
                    activeIndex = i;
                    break;
                }
            }
            if ((activeIndex == -1) && (variant == 0)) {
                // 10000 marks dragging the whole quad by its center
                if ((Math.abs(center.x - x) < anchorRadius) && (Math.abs(center.y - y) < anchorRadius)) {
                    activeIndex = 10000;
                }
                else {
                    // A touch inside the quad but away from every knob grabs the nearest corner by
                    // squared distance, with corner 0 seeding the minimum.
                    if (PolygonUtil.containsPoint(x, y, corners)) {
                        int startIndex = 0;
                        float minDistance = 0;
                        for (int i = 0; i < 4; ++i) {
                            final float dx = corners[i].x - x;
                            final float dy = corners[i].y - y;
                            final float distance = dx * dx + dy * dy;
                            if (i == 0 || distance < minDistance) {
                                minDistance = distance;
                                startIndex = i;
                            }
                        }
                        activeIndex = startIndex;
                    }
                }
            }
        }
        if (activeIndex == -1) {
            return false;
        }
        if (activeIndex == 10000) {
            // A whole-quad drag snapshots all corners and the center; a corner drag snapshots only
            // that corner.
            for (int i = 0; i < 4; ++i) {
                cornerStart[i].set(corners[i]);
            }
            startCenter.set(center);
        }
        else {
            cornerStart[activeIndex].set(corners[activeIndex]);
            lastTouch.set(cornerStart[activeIndex]);
        }
        return true;
    }

    @Override
    public boolean onTouchMove(final float scale, final float x, final float y) {
        boolean dirty = false;
        if (activeIndex != -1) {
            dirty = true;
            // Travel is measured from the touch-down point and added to the snapshot. Example:
            // corner at (50, 50), touch-down at (52, 48) and a move to (72, 58) give dx 20, dy 10
            // and the corner at (70, 60).
            final float dx = x - dragStart.x;
            final float dy = y - dragStart.y;
            if (activeIndex == 10000) {
                for (int i = 0; i < 4; ++i) {
                    corners[i].set(cornerStart[i].x + dx, cornerStart[i].y + dy);
                }
                center.set(startCenter.x + dx, startCenter.y + dy);
            }
            else {
                corners[activeIndex].set(cornerStart[activeIndex].x + dx, cornerStart[activeIndex].y + dy);
                lastTouch.set(corners[activeIndex]);
            }
            // Refits the bounds to the corners' bounding box after every move.
            float l = corners[0].x;
            float t = corners[0].y;
            float r = l;
            float b = t;
            for (int i = 1; i < 4; ++i) {
                if (corners[i].x < l) {
                    l = corners[i].x;
                }
                else if (corners[i].x > r) {
                    r = corners[i].x;
                }
                if (corners[i].y < t) {
                    t = corners[i].y;
                }
                else if (corners[i].y > b) {
                    b = corners[i].y;
                }
            }
            setBounds(l, t, r, b);
        }
        return dirty;
    }

    @Override
    public boolean onTouchUp(final float scale, final float x, final float y) {
        boolean dirty = false;
        if (activeIndex != -1) {
            activeIndex = -1;
            dirty = true;
        }
        return dirty;
    }

    @Override
    public void cancelInteraction() {
        // Drops the drag without reporting a change; the corners stay where the last move left
        // them.
        if (activeIndex != -1) {
            activeIndex = -1;
        }
    }
}
