/*
 * Draws an isosceles triangle with its apex at the top centre of the rect and its base along the
 * bottom edge, with corners optionally rounded by roundness, a percentage clamped to 0..100.
 * Roundness is copied between shapes and saved under "round" in a ParamStore. It is also exchanged
 * with the SettingsStore from getResizeListener, under the shape type plus ".Round", on attach and
 * detach. A menu knob drawn near the top or bottom edge opens the object menu through
 * notifyTextEdit when acceptsDrag finds a touch on it.
 */
package lib.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

public class TriangleShape extends ShapeView {
    /**
     * Percentage from 0 (sharp corners) to 100 (corners as large as the incircle).
     */
    private int roundness = 0;
    private RectF bounds = new RectF();
    private final PointF tempPoint = new PointF();

    public TriangleShape(Context context) {
        super(context);
    }

    @Override
    public void onAttached() {
        super.onAttached();
        SettingsStore settings = this.getResizeListener();
        if (settings != null) {
            // The current roundness is written to the settings store under a key built from the
            // shape type.
            settings.setInt(this.getShapeType() + ".Round", this.roundness);
        }

    }

    @Override
    public void onDetached() {
        super.onDetached();
        SettingsStore settings = this.getResizeListener();
        if (settings != null) {
            // Reads the stored value back, clamped to 0..100; with no settings store, roundness
            // resets to 0.
            this.roundness = Math.min(Math.max(settings.getInt(this.getShapeType() + ".Round", 0), 0), 100);
        } else {
            this.roundness = 0;
        }

    }

    @Override
    public EditableItem createNew(Context context) {
        TriangleShape copy = new TriangleShape(context);
        copy.copyShapeFrom(this);
        return copy;
    }

    @Override
    public String getShapeType() {
        return "Triangle";
    }

    public int getRoundness() {
        return this.roundness;
    }

    public void setRoundness(int value) {
        this.roundness = Math.min(Math.max(value, 0), 100);
    }

    @Override
    protected void fillShapePath(Path path, RectF rect) {
        float centerX = rect.centerX();
        if (this.roundness <= 0) {
            path.moveTo(centerX, rect.top);
            path.lineTo(rect.right, rect.bottom);
            path.lineTo(rect.left, rect.bottom);
            path.lineTo(centerX, rect.top);
            path.close();
        } else {
            // Corners are rounded with arcs of a scaled incircle placed at each vertex.
            float top = rect.top;
            float right = rect.right;
            float bottom = rect.bottom;
            float left = rect.left;
            float leftBottom = rect.bottom;
            // The three side lengths are taken from apex to bottom-right, along the base, and from
            // bottom-left back to the apex.
            float dx = centerX - right;
            float dy = top - bottom;
            float rightSide = (float)Math.sqrt(dx * dx + dy * dy);
            dx = right - left;
            dy = bottom - leftBottom;
            float baseSide = (float)Math.sqrt(dx * dx + dy * dy);
            dx = left - centerX;
            dy = leftBottom - top;
            float leftSide = (float)Math.sqrt(dx * dx + dy * dy);
            float semiPerimeter = (baseSide + rightSide + leftSide) / 2.0F;
            // Each tangent length is the semi-perimeter minus the side opposite that vertex, which
            // gives the distance from the vertex to where the incircle touches its sides.
            float apexTangent = semiPerimeter - baseSide;
            float leftTangent = semiPerimeter - rightSide;
            float rightTangent = semiPerimeter - leftSide;
            // Inradius comes from Heron's formula. For a rect 120 wide and 80 high the sides are
            // 100, 120 and 100, s = 160, tangents 40, 60 and 60, and r = √(40·60·60/160) = 30.
            float inRadius = (float)Math.sqrt(apexTangent * leftTangent * rightTangent / semiPerimeter);
            // Each tangent point lies along a side at its vertex's tangent length from that
            // vertex.
            float rightPointX = right - (right - centerX) * rightTangent / rightSide;
            float rightPointY = bottom - (bottom - top) * rightTangent / rightSide;
            float basePointX = left - (left - right) * leftTangent / baseSide;
            float basePointY = leftBottom - (leftBottom - bottom) * leftTangent / baseSide;
            float leftPointX = centerX - (centerX - left) * apexTangent / leftSide;
            float leftPointY = top - (top - leftBottom) * apexTangent / leftSide;
            // The triangle is symmetric and the incircle touches the base, so the incentre is at
            // (centreX, bottom − r); in the example that is (60, 50).
            float inCenterY = rect.bottom - inRadius;
            // atan2(tangent, r) is the angle at the incentre between the vertex direction and a
            // tangent point, converted to degrees; twice it is the arc that faces that vertex.
            float apexHalfAngle = (float)Math.atan2(apexTangent, inRadius) * 57.29578F;
            float apexStart = 270.0F - apexHalfAngle;
            float apexSweep = apexHalfAngle * 2.0F;
            float rightHalfAngle = (float)Math.atan2(rightTangent, inRadius) * 57.29578F;
            float leftSweep = (float)Math.atan2(leftTangent, inRadius) * 57.29578F * 2.0F;
            // Each corner uses the incircle scaled about its vertex by this ratio, which stays
            // tangent to both adjoining sides. At 100 all three arcs join into the full incircle.
            float ratio = (float)this.roundness / 100.0F;
            float cornerRadius = inRadius * ratio;
            path.moveTo(rightPointX, rightPointY);
            path.lineTo((rightPointX - right) * ratio + right, (rightPointY - bottom) * ratio + bottom);
            // At roundness 50 in the example, the bottom-right arc has radius 15 and centre (120 +
            // (60 − 120)·0.5, 80 + (50 − 80)·0.5) = (90, 65).
            float arcCenterX = right + (centerX - right) * ratio;
            float arcCenterY = bottom + (inCenterY - bottom) * ratio;
            this.bounds.set(arcCenterX - cornerRadius, arcCenterY - cornerRadius, arcCenterX + cornerRadius, arcCenterY + cornerRadius);
            // Android arc angles run clockwise from +x with y down, so 90° points at the base.
            // This arc ends at the base tangent point after starting at the right-side one.
            path.arcTo(this.bounds, 90.0F - 2.0F * rightHalfAngle, rightHalfAngle * 2.0F);
            path.lineTo((basePointX - left) * ratio + left, (basePointY - leftBottom) * ratio + leftBottom);
            arcCenterX = (centerX - left) * ratio + left;
            arcCenterY = (inCenterY - leftBottom) * ratio + leftBottom;
            this.bounds.set(arcCenterX - cornerRadius, arcCenterY - cornerRadius, arcCenterX + cornerRadius, arcCenterY + cornerRadius);
            // The bottom-left arc starts at the base tangent point (90°) and sweeps clockwise
            // toward the left side.
            path.arcTo(this.bounds, 90.0F, leftSweep);
            path.lineTo((leftPointX - centerX) * ratio + centerX, (leftPointY - top) * ratio + top);
            arcCenterX = centerX + (centerX - centerX) * ratio;
            arcCenterY = top + (inCenterY - top) * ratio;
            this.bounds.set(arcCenterX - cornerRadius, arcCenterY - cornerRadius, arcCenterX + cornerRadius, arcCenterY + cornerRadius);
            // The apex arc is centred on 270°, straight up, and spans both sloped sides; close
            // then draws the edge back to the starting point.
            path.arcTo(this.bounds, apexStart, apexSweep);
            path.close();
        }
    }

    @Override
    protected void prepareShapePath(Path path, RectF rect) {
        // The outline is always the sharp triangle, whatever the roundness.
        float centerX = rect.centerX();
        path.moveTo(centerX, rect.top);
        path.lineTo(rect.right, rect.bottom);
        path.lineTo(rect.left, rect.bottom);
        path.lineTo(centerX, rect.top);
        path.close();
    }

    @Override
    public float getContentMargin() {
        return equilateralRatio();
    }

    public static float equilateralRatio() {
        return 1.1547F;
    }

    @Override
    public void onShapeCopied(ShapeView source) {
        super.onShapeCopied(source);
        if (source instanceof TriangleShape) {
            this.roundness = ((TriangleShape)source).roundness;
        }

    }

    @Override
    protected void saveState(ParamStore store) {
        super.saveState(store);
        store.setInt("round", this.roundness);
    }

    @Override
    protected void restoreState(ParamStore store) {
        super.restoreState(store);
        // Passing through setRoundness applies the 0..100 clamp to stored values.
        this.setRoundness(store.getInt("round", this.roundness));
    }

    @Override
    protected boolean isStateChanged(ParamStore store) {
        // A missing key defaults to the current value, so it counts as unchanged.
        return super.isStateChanged(store) || this.roundness != store.getInt("round", this.roundness);
    }

    @Override
    protected void drawExtras(Canvas canvas, float scale) {
        float radius = this.scaledKnobRadius(1.0F);
        this.getSortedBounds(this.bounds);
        // The knob goes to the top edge when exactly one of isFlippedTop and isContentFlipY is
        // true; otherwise it goes to the bottom edge.
        boolean knobAtTop = this.isFlippedTop();
        if (this.isContentFlipY()) {
            knobAtTop = !knobAtTop;
        }

        float knobX = this.bounds.centerX() * scale;
        float knobY;
        if (knobAtTop) {
            // The knob is inset one knob radius from the chosen edge, at the horizontal centre.
            knobY = this.bounds.top * scale + radius;
        } else {
            knobY = this.bounds.bottom * scale - radius;
        }

        this.drawMenuKnob(canvas, knobX, knobY);
    }

    @Override
    protected boolean acceptsDrag(float scale, float x, float y, int flags) {
        boolean handled = true;
        this.getSortedBounds(this.bounds);
        // Rotates the touch by −angle about the bounds centre so it can be compared with the
        // unrotated knob position.
        rotatePoint(x, y, this.bounds.centerX(), this.bounds.centerY(), -this.getAngle(), this.tempPoint);
        float localX = this.tempPoint.x;
        float localY = this.tempPoint.y;
        float radius = this.scaledKnobRadius(scale);
        float dx = localX - this.bounds.centerX();
        boolean knobAtTop = this.isFlippedTop();
        if (this.isContentFlipY()) {
            knobAtTop = !knobAtTop;
        }

        float dy = localY - (knobAtTop ? this.bounds.top + radius : this.bounds.bottom - radius);
        // The knob is only hit-tested when flag bit 1 is set; the hit area is a square of
        // half-side one knob radius.
        if ((flags & 1) != 0 && Math.abs(dx) < radius && Math.abs(dy) < radius) {
            this.getRotatedBounds(this.bounds);
            PointF touchStart = this.getTouchStart();
            PointF touchCurrent = this.getTouchCurrent();
            float originX = touchStart.x - touchCurrent.x / scale;
            float originY = touchStart.y - touchCurrent.y / scale;
            // The menu anchor is the rotated bounds' bottom centre, shifted by the origin derived
            // from getTouchStart and getTouchCurrent and then multiplied by scale.
            this.notifyTextEdit((this.bounds.centerX() - originX) * scale, (this.bounds.bottom - originY) * scale, "ObjectMenu");
        } else if ((flags & 2) == 0) {
            // When the knob is not hit, the touch is still accepted if flag bit 2 is set.
            handled = false;
        }

        return handled;
    }
}
