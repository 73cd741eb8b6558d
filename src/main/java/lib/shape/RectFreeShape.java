/*
 * Draws a four-point outline whose vertices are kept in corners; each can be dragged alone, or all
 * move together when the touch lands inside the outline. corners live in the same coordinate space
 * as the bounds, before rotation and mirroring. Touch handlers map each touch into that space by
 * undoing rotation and then mirroring, and after every move the bounds are rebuilt from the
 * corners' bounding box. setRect and onFinish reset the corners to the default layout shared with
 * prepareShapePath. The corners persist as eight comma-separated numbers under the key points.
 */
package lib.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Free-form quadrilateral shape with 4 independently movable corners.
 * Each corner is individually draggable; dragging inside the shape moves it as a whole.
 */
public class RectFreeShape extends ShapeView {

    private final PointF tmp = new PointF();

    /**
     * Encodes the flip state: 0 none, 1 horizontal only, 2 both, 3 vertical only.
     */
    private int mode = 0;

    private final Path outlinePath = new Path();

    /**
     * -1 when idle, 0..3 for the dragged corner, 10000 for moving the whole outline.
     */
    private int activeCorner = -1;
    /**
     * Raw touch position of the previous event, before any rotation or mirroring is undone.
     */
    private final PointF lastTouch = new PointF();

    private final RectF tmpBounds = new RectF();
    private final PointF[] corners = new PointF[4];
    /**
     * Corner positions at the previous event; moves add the touch delta to these.
     */
    private final PointF[] startCorners = new PointF[4];

    /**
     * Create a free-form rectangle shape.
     */
    public RectFreeShape(Context context) {
        super(context);
        for (int i = 0; i < 4; i++) {
            corners[i] = new PointF();
            startCorners[i] = new PointF();
        }
        setHandleMasks(new int[0]);
    }

    @Override
    public EditableItem createNew(Context context) {
        RectFreeShape shape = new RectFreeShape(context);
        shape.copyShapeFrom(this);
        return shape;
    }

    @Override
    public String getShapeType() {
        return "RectFree";
    }

    /**
     * bounds is ignored: the path always follows the stored corners, even when they lie outside
     * it.
     */
    @Override
    protected void fillShapePath(Path path, RectF bounds) {
        // Use actual corner positions
        float startX = corners[0].x, startY = corners[0].y;
        path.moveTo(corners[0].x, corners[0].y);
        for (int i = 1; i < 4; i++)
            path.lineTo(corners[i].x, corners[i].y);
        path.lineTo(startX, startY);
        path.close();
    }

    @Override
    protected void prepareShapePath(Path path, RectF bounds) {
        // Same layout as updateCorners: top-left, top middle, bottom-right, bottom-left.
        float left = bounds.left, top = bounds.top;
        float w = bounds.width(), h = bounds.height();

        // Default quadrilateral whose top edge ends at the horizontal middle
        path.moveTo(left, top);
        path.lineTo(left + w * 0.5f, top);
        path.lineTo(left + w, top + h);
        path.lineTo(left, top + h);
        path.close();
    }

    @Override
    public float getContentMargin() {
        return 1;
    }

    @Override
    public boolean isFreeAspect() {
        return false;
    }

    @Override
    public boolean isInteractive() {
        return false;
    }

    @Override
    public void setFlipContentX(boolean value) {
        super.setFlipContentX(value);
        updateMode();
    }

    @Override
    public void setFlipContentY(boolean value) {
        super.setFlipContentY(value);
        updateMode();
    }

    private void updateMode() {
        copyBounds(tmpBounds);
        mode = isContentFlipX() ? (isContentFlipY() ? 2 : 1) : (isContentFlipY() ? 3 : 0);
    }

    /**
     * Resets all corners to the default layout within the current bounds, discarding any dragged
     * positions.
     */
    private void updateCorners() {
        copyBounds(tmpBounds);
        corners[0].x = tmpBounds.left;
        corners[0].y = tmpBounds.top;
        corners[1].x = tmpBounds.centerX();
        corners[1].y = tmpBounds.top;
        corners[2].x = tmpBounds.right;
        corners[2].y = tmpBounds.bottom;
        corners[3].x = tmpBounds.left;
        corners[3].y = tmpBounds.bottom;
    }

    @Override
    public void setRect(int x, int y, int width, int height) {
        super.setRect(x, y, width, height);
        updateCorners();
    }

    @Override
    public void scaleBounds(float sc) {
        // Corners are multiplied by the same factor, which scales them about the coordinate
        // origin.
        super.scaleBounds(sc);
        for (int i = 0; i < 4; i++) {
            corners[i].x *= sc;
            corners[i].y *= sc;
        }
    }

    @Override
    public void onFinish() {
        super.onFinish();
        // Finishing the item resets the corners to the default layout inside the final bounds.
        updateCorners();
    }

    @Override
    public void offsetBounds(float dx, float dy) {
        super.offsetBounds(dx, dy);
        for (int i = 0; i < 4; i++)
            corners[i].set(corners[i].x + dx, corners[i].y + dy);
    }

    // --- Persistence ---

    @Override
    public void onShapeCopied(ShapeView sv) {
        super.onShapeCopied(sv);
        if (sv instanceof RectFreeShape) {
            RectFreeShape rs = (RectFreeShape) sv;
            for (int i = 0; i < 4; i++)
                corners[i].set(rs.corners[i]);
            mode = rs.mode;
        }
    }

    @Override
    protected void saveState(ParamStore settings) {
        super.saveState(settings);
        // Written as x0,y0,x1,y1,x2,y2,x3,y3 in corner order, the format that restoreState and
        // isStateChanged read.
        StringBuilder ps = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            if (i > 0) ps.append(",");
            ps.append(corners[i].x).append(",").append(corners[i].y);
        }
        settings.setString("points", ps.toString());
    }

    @Override
    protected void restoreState(ParamStore settings) {
        super.restoreState(settings);
        String[] arr = settings.getString("points", "").split(",");
        // Fewer than eight fields leave all corners as they were. A pair that fails to parse
        // leaves only its own corner unchanged, because both numbers are parsed before set is
        // called.
        if (arr.length >= 8) {
            for (int i = 0; i < 4; i++) {
                try {
                    corners[i].set(Float.parseFloat(arr[i * 2]), Float.parseFloat(arr[i * 2 + 1]));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        updateMode();
    }

    @Override
    protected boolean isStateChanged(ParamStore settings) {
        // Uses exact float comparison with the stored text; a short or unparsable value counts as
        // changed.
        if (super.isStateChanged(settings)) return true;
        String[] arr = settings.getString("points", "").split(",");
        if (arr.length >= 8) {
            for (int i = 0; i < 4; i++) {
                try {
                    if (!(corners[i].x == Float.parseFloat(arr[i * 2])
                            && corners[i].y == Float.parseFloat(arr[i * 2 + 1])))
                        return true;
                } catch (Throwable e) {
                    e.printStackTrace();
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    // --- Drawing ---

    @Override
    protected boolean drawCustom(Canvas canvas, float sc, boolean inner) {
        // Rotates, then mirrors around the scaled bounds centre, so corners held in local
        // coordinates appear where touches were mapped from.
        copyBounds(tmpBounds);
        float cx = sc * tmpBounds.centerX(), cy = sc * tmpBounds.centerY();
        canvas.rotate(getAngle(), cx, cy);
        int scaleX = isContentFlipX() ? -1 : 1, scaleY = isContentFlipY() ? -1 : 1;
        if (scaleX != 1 || scaleY != 1) canvas.scale(scaleX, scaleY, cx, cy);

        outlinePath.reset();
        outlinePath.moveTo(sc * corners[0].x, sc * corners[0].y);
        for (int i = 1; i < 4; i++)
            outlinePath.lineTo(sc * corners[i].x, sc * corners[i].y);
        outlinePath.lineTo(sc * corners[0].x, sc * corners[0].y);
        drawBoundPath(canvas, outlinePath);

        // Corner knobs appear only on the outer pass and when handle 1 is enabled, matching the
        // corner hit test in onTouchDownWithMode.
        if (!inner && !isHandleDisabled(1))
            for (int i = 0; i < 4; i++)
                drawKnob(canvas, corners[i].x * sc, corners[i].y * sc);

        return true;
    }

    /**
     * Reflects across the centre on each flipped axis. A reflection is its own inverse, so the
     * same call maps both from screen to local and back.
     */
    private void mirrorPoint(float cx, float cy, PointF p) {
        if (isContentFlipX()) p.x = cx * 2 - p.x;
        if (isContentFlipY()) p.y = cy * 2 - p.y;
    }

    // --- Touch ---

    @Override
    public boolean onTouchDownWithMode(float zoom, float startX, float startY, float x, float y, int tag) {
        copyBounds(tmpBounds);
        float cx = tmpBounds.centerX(), cy = tmpBounds.centerY(), angle = getAngle();
        lastTouch.set(startX, startY);
        // Undo rotation first, then mirroring, the reverse of the order in which drawCustom
        // applies them.
        rotatePoint(startX, startY, cx, cy, -angle, tmp);
        mirrorPoint(cx, cy, tmp);
        float px = tmp.x, py = tmp.y;

        activeCorner = -1;
        float radius = scaledKnobRadius(zoom);

        // Corners are tested in index order within a square of side twice the knob radius; the
        // first hit wins.
        if ((tag & 1) != 0) {
            for (int i = 0; i < 4; i++) {
                if (Math.abs(corners[i].x - px) < radius && Math.abs(corners[i].y - py) < radius) {
                    activeCorner = i;
                    break;
                }
            }
            if (isHandleDisabled(1))
                activeCorner = -1;
        }

        // 10000 marks a drag of the whole shape
        if ((tag & 2) != 0 && activeCorner == -1
                && PolygonUtil.containsPoint(px, py, corners))
            activeCorner = 10000;

        // Snapshot the corners that will move so onTouchMove can add deltas to them.
        if (activeCorner != -1) {
            if (activeCorner == 10000) {
                for (int i = 0; i < 4; i++)
                    startCorners[i].set(corners[i]);
            } else {
                startCorners[activeCorner].set(corners[activeCorner]);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchMove(float zoom, float x, float y) {
        copyBounds(tmpBounds);
        float cx = tmpBounds.centerX(), cy = tmpBounds.centerY(), angle = getAngle();
        rotatePoint(x, y, cx, cy, -angle, tmp);
        mirrorPoint(cx, cy, tmp);
        float px = tmp.x, py = tmp.y;

        if (activeCorner != -1) {
            // The previous touch goes through the same mapping, so dx and dy are the movement in
            // local coordinates.
            rotatePoint(lastTouch.x, lastTouch.y, cx, cy, -angle, tmp);
            mirrorPoint(cx, cy, tmp);
            float dx = px - tmp.x, dy = py - tmp.y;

            if (activeCorner == 10000) {
                for (int i = 0; i < 4; i++)
                    corners[i].set(startCorners[i].x + dx, startCorners[i].y + dy);
            } else {
                corners[activeCorner].set(startCorners[activeCorner].x + dx,
                        startCorners[activeCorner].y + dy);
            }

            // Recalculate bounding rect
            float minX = corners[0].x, maxX = corners[0].x;
            // The new bounds are the corners' bounding box in local coordinates.
            float minY = corners[0].y, maxY = corners[0].y;
            for (int i = 1; i < 4; i++) {
                if (corners[i].x < minX) minX = corners[i].x;
                else if (corners[i].x > maxX) maxX = corners[i].x;
                if (corners[i].y < minY) minY = corners[i].y;
                else if (corners[i].y > maxY) maxY = corners[i].y;
            }
            tmpBounds.left = minX; tmpBounds.top = minY;
            tmpBounds.right = maxX; tmpBounds.bottom = maxY;

            // Maintain visual center position
            tmp.set(tmpBounds.centerX(), tmpBounds.centerY());
            // Rotation and mirroring pivot on the bounds centre, so a new centre would shift the
            // whole drawing. Mapping the new centre through the old transform and offsetting
            // bounds and corners by the difference keeps the outline in place. With horizontal
            // flip only, old centre x 50 and new box centre x 60, the mirrored centre is 40, so
            // everything shifts by -20. A corner at 70 moves to 50, which mirrors about 40 to 30,
            // the same spot as 70 mirrored about 50.
            mirrorPoint(cx, cy, tmp);
            rotatePoint(tmp.x, tmp.y, cx, cy, angle, tmp);
            float offX = tmp.x - tmpBounds.centerX(), offY = tmp.y - tmpBounds.centerY();
            tmpBounds.offset(offX, offY);
            setBounds(tmpBounds.left, tmpBounds.top, tmpBounds.right, tmpBounds.bottom);

            for (int i = 0; i < 4; i++) {
                corners[i].x += offX;
                corners[i].y += offY;
            }

            // Storing the raw touch and the current corners makes the next move add only the
            // movement since this event.
            lastTouch.x = x;
            lastTouch.y = y;
            if (activeCorner == 10000) {
                for (int i = 0; i < 4; i++) {
                    startCorners[i].x = corners[i].x;
                    startCorners[i].y = corners[i].y;
                }
            } else {
                startCorners[activeCorner].x = corners[activeCorner].x;
                startCorners[activeCorner].y = corners[activeCorner].y;
            }

            // Snapping applies only to whole-outline moves, after bounds and corners have been
            // updated.
            if (activeCorner == 10000) {
                SnapGuides constraint = getConstraint();
                if (constraint != null && constraint.isActive()) constraint.snapMove(this, zoom, null);
            }

            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchUp(float zoom, float x, float y) {
        // Returns true only when a drag was in progress, consuming the touch-up.
        if (activeCorner != -1) {
            activeCorner = -1;
            return true;
        }
        return false;
    }

    @Override
    public void cancelInteraction() {
        if (activeCorner != -1)
            activeCorner = -1;
    }
}
