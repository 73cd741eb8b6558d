/*
 * Closed shape outline built from 4, 8, 12 or 16 points in shape coordinates, joined by straight
 * lines (type 0), smoothed quadratic curves (type 2) or a mix that keeps some corners (type 1).
 * Curve type and point count are read from ShapeSettings in onDetached, which the constructor also
 * calls, and written back in onAttached. resetPoints lays the points around the bounds' perimeter;
 * offset and scale of the bounds move the points along, and saveState/restoreState store them as a
 * comma list. Touches are mapped back through rotation and mirroring into point space, then move
 * one point or all of them, after which the bounds are recomputed so the rotation centre stays
 * consistent.
 */
package lib.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Polygon shape whose points are joined by straight lines, quadratic curves
 * or a mix of both. The number of points is a multiple of 4 (4..16).
 */
public class PolygonCurve extends ShapeView {

    // Curve interpolation type: 0=none, 1=half, 2=full
    private int curveType;
    private int pointCount;

    // Index of the point next to which the menu knob is drawn
    private int menuKnobIndex = 0;
    /**
     * Scratch point reused by touch handling and hit testing.
     */
    private final PointF tmpPoint2 = new PointF();

    /**
     * Corners top-left, top-right, bottom-right, bottom-left, then top-left again so segment+1 is
     * always a valid index.
     */
    private static final float[] CORNER_X = {0.0F, 1.0F, 1.0F, 0.0F, 0.0F};
    private static final float[] CORNER_Y = {0.0F, 0.0F, 1.0F, 1.0F, 0.0F};
    private PointF[] points;
    private final Path path2 = new Path();
    /**
     * Point positions captured at touch-down (and after each move) that drags add the finger
     * offset to.
     */
    private PointF[] savePoints;
    // -1: nothing dragged, 10000: whole polygon dragged, else index of the dragged point
    private int activeIndex = -1;
    private final PointF down = new PointF();
    private final RectF bounds3 = new RectF();

    public PolygonCurve(Context context) {
        super(context);
        this.onDetached();
        this.setHandleMasks(new int[0]);
    }

    /**
     * Normalizes to a multiple of 4 from 4 to 16: 10 gives 2*4=8, 3 gives max(0,1)*4=4, 100 gives
     * min(25,4)*4=16, negatives give 4.
     */
    private int getNumberOfPoints(int val) {
        int result = Math.max(val / 4, 1);
        return Math.min(result, 4) * 4;
    }

    @Override
    public void onAttached() {
        super.onAttached();
        String typeName = (this.curveType == 0)
                ? "none"
                : (this.curveType == 1)
                    ? "semi"
                    : "full";
        ShapeSettings.setString(this.getShapeType() + ".CurveType", typeName);
        ShapeSettings.setInt(this.getShapeType() + ".NumberOfPoints", this.pointCount);
    }

    @Override
    public void onDetached() {
        super.onDetached();
        String typeName = ShapeSettings.getString(this.getShapeType() + ".CurveType", "full");
        if ("none".equals(typeName)) {
            this.curveType = 0;
        } else if ("semi".equals(typeName)) {
            this.curveType = 1;
        } else {
            this.curveType = 2;
        }
        int numberOfPoints = this.getNumberOfPoints(
                ShapeSettings.getInt(this.getShapeType() + ".NumberOfPoints", 8));
        this.pointCount = numberOfPoints;
        this.points = new PointF[numberOfPoints];
        this.savePoints = new PointF[numberOfPoints];
        for (int i = 0; i < this.pointCount; i++) {
            this.points[i] = new PointF();
            this.savePoints[i] = new PointF();
        }
        this.menuKnobIndex = 0;
    }

    @Override
    public EditableItem createNew(Context context) {
        // A fresh instance takes over this shape's state through copyShapeFrom.
        PolygonCurve filter = new PolygonCurve(context);
        filter.copyShapeFrom(this);
        return filter;
    }

    @Override
    public String getShapeType() {
        return "PolygonCurve";
    }

    public int getCurveType() {
        return this.curveType;
    }

    /**
     * No range check; any value other than 1 or 2 draws with straight lines in fillShapePath.
     */
    public void setCurveType(int type) {
        this.curveType = type;
    }

    public int getPointCount() {
        return this.pointCount;
    }

    /**
     * Only a change of the normalized count reallocates; then points are re-laid around the
     * bounds, discarding edits, and the menu knob index recomputed.
     */
    public void setPointCount(int count) {
        int numberOfPoints = this.getNumberOfPoints(count);
        if (numberOfPoints != this.pointCount) {
            this.pointCount = numberOfPoints;
            this.points = new PointF[this.pointCount];
            this.savePoints = new PointF[this.pointCount];
            for (int i = 0; i < this.pointCount; i++) {
                this.points[i] = new PointF();
                this.savePoints[i] = new PointF();
            }
            this.resetPoints();
            this.updateHandles();
        }
    }

    @Override
    protected void fillShapePath(Path path, RectF bounds) {
        // Type 2: the path starts at the midpoint of points 0 and 1, each point acts as a control
        // with the midpoint to its neighbour as end, and point 0 closes back to the start, so the
        // curve has no corners.
        if (this.curveType == 2) {
            float startX = (this.points[0].x + this.points[1].x) / 2.0f;
            float startY = (this.points[0].y + this.points[1].y) / 2.0f;
            path.moveTo(startX, startY);
            for (int i = 1; i < this.pointCount; i++) {
                int next = (i + 1) % this.pointCount;
                path.quadTo(
                        this.points[i].x, this.points[i].y,
                        (this.points[i].x + this.points[next].x) / 2.0f,
                        (this.points[i].y + this.points[next].y) / 2.0f);
            }
            path.quadTo(this.points[0].x, this.points[0].y, startX, startY);
            path.close();
        } else if (this.curveType == 1) {
            // Type 1 depends on points per quadrant: 4 points give a plain polygon; with 8, odd
            // indices are controls between even on-curve points, which for the resetPoints layout
            // keeps the corners sharp and bows the edges.
            int segmentSize = this.pointCount / 4;
            if (segmentSize == 1) {
                path.moveTo(this.points[0].x, this.points[0].y);
                for (int i = 1; i < this.pointCount; i++) {
                    path.lineTo(this.points[i].x, this.points[i].y);
                }
                path.lineTo(this.points[0].x, this.points[0].y);
                path.close();
            } else if (segmentSize == 2) {
                int last = this.pointCount - 1;
                path.moveTo(this.points[0].x, this.points[0].y);
                for (int i = 1; i < last; i += 2) {
                    path.quadTo(this.points[i].x, this.points[i].y, this.points[i + 1].x, this.points[i + 1].y);
                }
                path.quadTo(this.points[last].x, this.points[last].y, this.points[0].x, this.points[0].y);
                path.close();
            } else {
                // 12 or 16 points: each quadrant's first point stays a sharp corner, a line runs
                // to its midpoint with the next point, the inner points smooth with midpoint
                // quads, and a line reaches the next quadrant's first point, wrapping to 0.
                path.moveTo(this.points[0].x, this.points[0].y);
                for (int quadrant = 0; quadrant < 4; quadrant++) {
                    int start = quadrant * segmentSize;
                    int end = start + segmentSize;
                    float midX = (this.points[start].x + this.points[start + 1].x) / 2.0f;
                    float midY = (this.points[start].y + this.points[start + 1].y) / 2.0f;
                    path.lineTo(midX, midY);
                    for (int i = start + 1; i < end; i++) {
                        int next = (i + 1) % this.pointCount;
                        float cpX = (this.points[i].x + this.points[next].x) / 2.0f;
                        float cpY = (this.points[i].y + this.points[next].y) / 2.0f;
                        path.quadTo(this.points[i].x, this.points[i].y, cpX, cpY);
                    }
                    int endPoint = end % this.pointCount;
                    path.lineTo(this.points[endPoint].x, this.points[endPoint].y);
                }
                path.close();
            }
        } else {
            path.moveTo(this.points[0].x, this.points[0].y);
            for (int i = 1; i < this.pointCount; i++) {
                path.lineTo(this.points[i].x, this.points[i].y);
            }
            path.lineTo(this.points[0].x, this.points[0].y);
            path.close();
        }
    }

    @Override
    protected void prepareShapePath(Path path, RectF bounds) {
        final float left = bounds.left;
        final float top = bounds.top;
        final float w = bounds.width();
        final float h = bounds.height();
        path.moveTo(left, top);
        path.quadTo(left + w * 0.5f, top + h * 0.2f, left + w, top);
        path.quadTo(left + w * 0.8f, top + h * 0.5f, left + w, top + h);
        path.quadTo(left + w * 0.5f, top + h * 0.8f, left, top + h);
        path.quadTo(left + w * 0.2f, top + h * 0.5f, left, top);
        path.close();
    }

    @Override
    public float getContentMargin() {
        return 1.0f;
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
    public void setFlipContentX(boolean flipVertical) {
        super.setFlipContentX(flipVertical);
        this.updateHandles();
    }

    @Override
    public void setFlipContentY(boolean flipHorizontal) {
        super.setFlipContentY(flipHorizontal);
        this.updateHandles();
    }

    /**
     * Picks the first point of one quadrant for the menu knob: no flip 0, X only segmentSize, X
     * and Y 2*segmentSize, Y only 3*segmentSize. With the resetPoints layout that corner shows at
     * the top-left after mirroring.
     */
    private void updateHandles() {
        this.getSortedBounds(this.bounds3);
        int segmentSize = this.pointCount / 4;
        if (this.isContentFlipX()) {
            this.menuKnobIndex = (this.isContentFlipY() ? 2 : 1) * segmentSize;
        } else {
            this.menuKnobIndex = (this.isContentFlipY() ? 3 : 0) * segmentSize;
        }
    }

    /**
     * Spaces pointCount/4 points evenly along each edge, clockwise from top-left. f=i*4/n picks
     * the edge and t the fraction along it; for n=8, i=3: f=1.5, edge 1 (top-right to
     * bottom-right), t=0.5, giving (right, top+h/2).
     */
    private void resetPoints() {
        this.getSortedBounds(this.bounds3);
        final float left = this.bounds3.left;
        final float top = this.bounds3.top;
        final float w = this.bounds3.width();
        final float h = this.bounds3.height();
        for (int i = 0; i < this.pointCount; i++) {
            float f = (i * 4.0f) / (float) this.pointCount;
            int segment = (int) f;
            float t = f - segment;
            PointF pt = this.points[i];
            pt.x = left + w * (CORNER_X[segment] * (1.0f - t) + CORNER_X[segment + 1] * t);
            pt.y = top + h * (CORNER_Y[segment] * (1.0f - t) + CORNER_Y[segment + 1] * t);
        }
    }

    @Override
    public void getRotatedBounds(RectF bounds) {
        // Sorted bounds when unrotated; otherwise the points, centre, angle and flips go to
        // rotatePointsBounds with bounds as output.
        this.getSortedBounds(bounds);
        float angle = this.getAngle();
        if (angle != 0.0f) {
            rotatePointsBounds(this.points, bounds.centerX(), bounds.centerY(),
                    angle, this.isContentFlipX(), this.isContentFlipY(), bounds);
        }
    }

    @Override
    public void setRect(int left, int top, int right, int bottom) {
        super.setRect(left, top, right, bottom);
        this.resetPoints();
    }

    @Override
    public void scaleBounds(float factor) {
        // Points are multiplied by the same factor, so they scale about the coordinate origin.
        super.scaleBounds(factor);
        for (int i = 0; i < this.pointCount; i++) {
            this.points[i].x *= factor;
            this.points[i].y *= factor;
        }
    }

    @Override
    public void onFinish() {
        super.onFinish();
        this.resetPoints();
    }

    @Override
    public void offsetBounds(float offsetX, float offsetY) {
        super.offsetBounds(offsetX, offsetY);
        for (int i = 0; i < this.pointCount; i++) {
            this.points[i].set(this.points[i].x + offsetX, this.points[i].y + offsetY);
        }
    }

    @Override
    public void onShapeCopied(ShapeView shape) {
        // Copies into freshly allocated points so the two shapes share no PointF; savePoints are
        // only allocated.
        super.onShapeCopied(shape);
        if (shape instanceof PolygonCurve) {
            PolygonCurve filter = (PolygonCurve) shape;
            this.curveType = filter.curveType;
            this.pointCount = filter.pointCount;
            this.points = new PointF[this.pointCount];
            this.savePoints = new PointF[this.pointCount];
            for (int i = 0; i < this.pointCount; i++) {
                this.points[i] = new PointF();
                this.savePoints[i] = new PointF();
            }
            for (int i = 0; i < this.pointCount; i++) {
                this.points[i].set(filter.points[i]);
            }
            this.menuKnobIndex = filter.menuKnobIndex;
        }
    }

    @Override
    protected void saveState(ParamStore state) {
        super.saveState(state);
        state.setInt("curveType", this.curveType);
        state.setInt("numberOfPoints", this.pointCount);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < this.pointCount; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(this.points[i].x);
            sb.append(",");
            sb.append(this.points[i].y);
        }
        state.setString("points", sb.toString());
    }

    @Override
    protected void restoreState(ParamStore state) {
        super.restoreState(state);
        // Out-of-range types become 2 and the count is normalized before the arrays are sized from
        // it.
        this.curveType = state.getInt("curveType", this.curveType);
        if (this.curveType != 0 && this.curveType != 1 && this.curveType != 2) {
            this.curveType = 2;
        }
        this.pointCount = this.getNumberOfPoints(state.getInt("numberOfPoints", this.pointCount));
        this.points = new PointF[this.pointCount];
        this.savePoints = new PointF[this.pointCount];
        for (int i = 0; i < this.pointCount; i++) {
            this.points[i] = new PointF();
            this.savePoints[i] = new PointF();
        }
        String[] coords = state.getString("points", "").split(",");
        // Points are read only when at least 2*pointCount values exist; otherwise all stay at
        // (0,0). An empty string splits to one element, so it is skipped too. A value that fails
        // to parse leaves that point at (0,0) and the rest still load.
        if (coords.length >= this.pointCount * 2) {
            for (int i = 0; i < this.pointCount; i++) {
                try {
                    this.points[i].set(
                            Float.parseFloat(coords[i * 2]),
                            Float.parseFloat(coords[i * 2 + 1]));
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
        this.updateHandles();
    }

    @Override
    protected boolean isStateChanged(ParamStore state) {
        if (super.isStateChanged(state)
                || this.curveType != state.getInt("curveType", this.curveType)
                || this.pointCount != state.getInt("numberOfPoints", this.pointCount)) {
            return true;
        }
        String[] coords = state.getString("points", "").split(",");
        if (coords.length < this.pointCount * 2) {
            return true;
        }
        for (int i = 0; i < this.pointCount; i++) {
            try {
                if (this.points[i].x != Float.parseFloat(coords[i * 2])
                        || this.points[i].y != Float.parseFloat(coords[i * 2 + 1])) {
                    return true;
                }
            } catch (Throwable t) {
                t.printStackTrace();
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean drawCustom(Canvas canvas, float scale, boolean ghostMode) {
        // The canvas is rotated and mirrored about the scaled centre, so points are drawn in their
        // own unrotated space.
        getSortedBounds(this.bounds3);
        float cx = this.bounds3.centerX() * scale;
        float cy = this.bounds3.centerY() * scale;
        canvas.rotate(this.getAngle(), cx, cy);
        int fx = this.isContentFlipX() ? -1 : 1;
        int fy = this.isContentFlipY() ? -1 : 1;
        if (fx != 1 || fy != 1) {
            canvas.scale(fx, fy, cx, cy);
        }
        // The outline is the straight-line polygon through all points, not the curved shape.
        this.path2.reset();
        this.path2.moveTo(this.points[0].x * scale, this.points[0].y * scale);
        for (int i = 1; i < this.pointCount; i++) {
            this.path2.lineTo(this.points[i].x * scale, this.points[i].y * scale);
        }
        this.path2.lineTo(this.points[0].x * scale, this.points[0].y * scale);
        this.drawBoundPath(canvas, this.path2);
        if (!ghostMode) {
            if (!this.isHandleDisabled(1)) {
                for (int i = 0; i < this.pointCount; i++) {
                    this.drawKnob(canvas, this.points[i].x * scale, this.points[i].y * scale);
                }
            }
            // Menu knob sits (2*radius+gap)/√2 off the point on each axis, i.e. 2*radius+gap along
            // the diagonal; e.g. radius 10, gap 8 gives about 19.8. Signs swap with the flips so
            // the mirrored canvas still puts it up-left of the point.
            float offset = this.scaledKnobRadius(1.0f) * 2.0f + this.scaledMenuGap(1.0f);
            offset /= 1.414f;
            float dx = this.isContentFlipX() ? -offset : offset;
            float dy = this.isContentFlipY() ? -offset : offset;
            this.drawMenuKnob(canvas,
                    (this.points[this.menuKnobIndex].x * scale) - dx,
                    (this.points[this.menuKnobIndex].y * scale) - dy);
        }
        return true;
    }

    /**
     * Reflects about the centre on the flipped axes: cx=50, x=70 gives x=30.
     */
    private void mirrorPoint(float cx, float cy, PointF pt) {
        if (this.isContentFlipX()) {
            pt.x = (cx * 2.0f) - pt.x;
        }
        if (this.isContentFlipY()) {
            pt.y = (cy * 2.0f) - pt.y;
        }
    }

    @Override
    public boolean containsPoint(float scale, float x, float y) {
        this.copyBounds(this.bounds3);
        float cx = this.bounds3.centerX();
        float cy = this.bounds3.centerY();
        // Undoing the rotation and then the mirroring brings the touch into point space before the
        // polygon test.
        rotatePoint(x, y, cx, cy, -this.getAngle(), this.tmpPoint2);
        this.mirrorPoint(cx, cy, this.tmpPoint2);
        return PolygonUtil.containsPoint(this.tmpPoint2.x, this.tmpPoint2.y, this.points);
    }

    @Override
    public boolean onTouchDownWithMode(float scale, float x, float y,
            float tx, float ty, int mode) {
        getSortedBounds(this.bounds3);
        float cx = this.bounds3.centerX();
        float cy = this.bounds3.centerY();
        float angle = this.getAngle();
        this.down.set(x, y);
        rotatePoint(x, y, cx, cy, -angle, this.tmpPoint2);
        this.mirrorPoint(cx, cy, this.tmpPoint2);
        float px = this.tmpPoint2.x;
        float py = this.tmpPoint2.y;
        this.activeIndex = -1;
        float hr = this.scaledKnobRadius(scale);
        float gap = this.scaledMenuGap(scale);
        if ((mode & 1) != 0) {
            float offset = (gap + 2.0f * hr) / 1.414f;
            float mx = this.isContentFlipX() ? -offset : offset;
            float my = this.isContentFlipY() ? -offset : offset;
            // Same diagonal offset as drawCustom, but with the radius and gap scaled by the given
            // scale.
            if (Math.abs(this.points[this.menuKnobIndex].x - mx - px) < hr
                    && Math.abs(this.points[this.menuKnobIndex].y - my - py) < hr) {
                this.getRotatedBounds(this.bounds3);
                this.notifyTextEdit(
                        (this.bounds3.centerX() - (x - tx / scale)) * scale,
                        (this.bounds3.bottom    - (y - ty / scale)) * scale,
                        "ObjectMenu");
                return true;
            }
            for (int i = 0; i < this.pointCount; i++) {
                if (Math.abs(this.points[i].x - px) < hr
                        && Math.abs(this.points[i].y - py) < hr) {
                    this.activeIndex = i;
                    break;
                }
            }
            if (this.isHandleDisabled(1)) this.activeIndex = -1;
        }
        if ((mode & 2) != 0 && this.activeIndex == -1
                && PolygonUtil.containsPoint(px, py, this.points)) {
            this.activeIndex = 10000;
        }
        if (this.activeIndex != -1) {
            if (this.activeIndex == 10000) {
                for (int i = 0; i < this.pointCount; i++) {
                    this.savePoints[i].set(this.points[i]);
                }
            } else {
                this.savePoints[this.activeIndex].set(this.points[this.activeIndex]);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchMove(float scale, float x, float y) {
        getSortedBounds(this.bounds3);
        float cx = this.bounds3.centerX();
        float cy = this.bounds3.centerY();
        float angle = this.getAngle();
        rotatePoint(x, y, cx, cy, -angle, this.tmpPoint2);
        this.mirrorPoint(cx, cy, this.tmpPoint2);
        float px = this.tmpPoint2.x;
        float py = this.tmpPoint2.y;
        // Both the current touch and the last one are mapped into point space, and their
        // difference is added to the saved positions.
        if (this.activeIndex == -1) return false;
        rotatePoint(this.down.x, this.down.y, cx, cy, -angle, this.tmpPoint2);
        this.mirrorPoint(cx, cy, this.tmpPoint2);
        float dx = px - this.tmpPoint2.x;
        float dy = py - this.tmpPoint2.y;
        if (this.activeIndex == 10000) {
            for (int i = 0; i < this.pointCount; i++) {
                this.points[i].set(this.savePoints[i].x + dx, this.savePoints[i].y + dy);
            }
        } else {
            this.points[this.activeIndex].set(
                    dx + this.savePoints[this.activeIndex].x,
                    dy + this.savePoints[this.activeIndex].y);
        }
        // Axis-aligned box of the moved points; the else-ifs hold because minX<=maxX at every
        // step.
        float minX = this.points[0].x, maxX = minX;
        float minY = this.points[0].y, maxY = minY;
        for (int i = 1; i < this.pointCount; i++) {
            if (this.points[i].x < minX) minX = this.points[i].x;
            else if (this.points[i].x > maxX) maxX = this.points[i].x;
            if (this.points[i].y < minY) minY = this.points[i].y;
            else if (this.points[i].y > maxY) maxY = this.points[i].y;
        }
        this.bounds3.left   = minX;
        this.bounds3.top    = minY;
        this.bounds3.right  = maxX;
        this.bounds3.bottom = maxY;
        // The new box centre is mirrored and rotated about the old centre to find where the shape
        // is drawn now; snapX/snapY shift the box and points so the new centre lands there.
        this.tmpPoint2.set(this.bounds3.centerX(), this.bounds3.centerY());
        this.mirrorPoint(cx, cy, this.tmpPoint2);
        rotatePoint(this.tmpPoint2.x, this.tmpPoint2.y, cx, cy, angle, this.tmpPoint2);
        float snapX = this.tmpPoint2.x - this.bounds3.centerX();
        float snapY = this.tmpPoint2.y - this.bounds3.centerY();
        this.bounds3.offset(snapX, snapY);
        this.setBounds(this.bounds3.left, this.bounds3.top,
                       this.bounds3.right, this.bounds3.bottom);
        for (int i = 0; i < this.pointCount; i++) {
            this.points[i].x += snapX;
            this.points[i].y += snapY;
        }
        // The current touch and positions become the next baseline, so each move applies only its
        // own offset.
        this.down.x = x;
        this.down.y = y;
        if (this.activeIndex == 10000) {
            for (int i = 0; i < this.pointCount; i++) {
                this.savePoints[i].x = this.points[i].x;
                this.savePoints[i].y = this.points[i].y;
            }
        } else {
            this.savePoints[this.activeIndex].x = this.points[this.activeIndex].x;
            this.savePoints[this.activeIndex].y = this.points[this.activeIndex].y;
        }
        // Snapping guides apply only when the whole shape is being dragged.
        if (this.activeIndex == 10000) {
            SnapGuides constraint = this.getConstraint();
            if (constraint != null && constraint.isActive()) {
                constraint.snapMove(this, scale, null);
            }
        }
        return true;
    }

    @Override
    public boolean onTouchUp(float scale, float x, float y) {
        if (this.activeIndex == -1) return false;
        this.activeIndex = -1;
        return true;
    }

    @Override
    public void cancelInteraction() {
        if (this.activeIndex != -1) {
            this.activeIndex = -1;
        }
    }
}
