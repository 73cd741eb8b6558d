/*
 * Models a rotatable band bounded by two lines at the same distance, outerLength, above and below
 * a centre line, with a two-stop gradient across it. setRect seeds outerLength from the rect
 * height, and scaling, copying and ParamStore save and restore keep it in step. createGradient
 * rebuilds its cached shader only when alpha, flip or outerLength has changed, and re-aims it on
 * every call. acceptsDrag picks a dragMode for the centre knob, the rotation knob or either line,
 * getDragDirection applies the movement, and onDragEnd resets the mode.
 */
package lib.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;

public class TiltShiftLineOne extends ShapeView {
    /**
     * Half-distance from the centre line to each bounding line, in unrotated shape coordinates;
     * drags keep it at least 1.
     */
    private float outerLength = 0.0F;
    private final Path guidePath = new Path();
    // 1 = center, 2 = rotation knob, 10/20 = outer lines, -1 = none
    private int dragMode = -1;
    /**
     * Angle at touch-down; a rotation drag adds the turn made since anchorPoint to it.
     */
    private float startAngle = 0.0F;
    private final PointF anchorPoint = new PointF();
    /**
     * Only y is used: the gap between the touch and the grabbed line at touch-down.
     */
    private final PointF dragOffset = new PointF();
    private final PointF tempPoint = new PointF();
    /**
     * The outerLength the cached gradient was built for, used to detect when it must be rebuilt.
     */
    private float lastOuterLength = 0.0F;
    private final float[] gradientPositions = new float[]{0.0F, 1.0F};
    /**
     * Both entries are overwritten each time the gradient is rebuilt.
     */
    private final int[] gradientColors = new int[]{0, -16777216};
    private Shader gradient = null;
    private int gradientAlpha = 255;
    private boolean flipped = false;
    private final Matrix gradientMatrix = new Matrix();

    public TiltShiftLineOne(Context context) {
        super(context);
        this.setStrokeThickness(0);
        this.setHandleMasks(new int[0]);
    }

    @Override
    public EditableItem createNew(Context context) {
        TiltShiftLineOne copy = new TiltShiftLineOne(context);
        copy.copyShapeFrom(this);
        return copy;
    }

    @Override
    public String getShapeType() {
        return "TiltShiftLineOne";
    }

    @Override
    public boolean isTransformable() {
        return true;
    }

    @Override
    public Shader createGradient(int alpha, boolean flip) {
        // When nothing has changed, the existing shader is reused and only its matrix is reset
        // below.
        if (this.gradient == null || this.gradientAlpha != alpha || this.flipped != flip || this.outerLength != this.lastOuterLength) {
            this.lastOuterLength = this.outerLength;
            this.gradientAlpha = alpha;
            this.flipped = flip;
            // Alpha in the top byte with zero RGB gives black at the requested opacity.
            int color = this.gradientAlpha << 24;
            // Unflipped, the band is transparent at the top line and fully shaded at the bottom
            // line; flipped swaps the ends.
            if (this.flipped) {
                this.gradientColors[0] = color;
                this.gradientColors[1] = 0;
            } else {
                this.gradientColors[0] = 0;
                this.gradientColors[1] = color;
            }

            // The ramp covers local y from 0 to 2 × outerLength, the full distance between the two
            // lines; CLAMP extends the end colours past them.
            this.gradient = new LinearGradient(0.0F, 0.0F, 0.0F, this.lastOuterLength * 2.0F, this.gradientColors, this.gradientPositions, Shader.TileMode.CLAMP);
        }

        this.gradientMatrix.reset();
        float centerX = this.getCenterX();
        float centerY = this.getCenterY();
        // Puts local y = 0 on the top line, then rotates about the centre by the shape angle so
        // the ramp stays across the band.
        this.gradientMatrix.postTranslate(centerX, -this.outerLength + centerY);
        this.gradientMatrix.postRotate(this.getAngle(), centerX, centerY);
        this.gradient.setLocalMatrix(this.gradientMatrix);
        return this.gradient;
    }

    @Override
    public void clearProperties() {
        this.gradient = null;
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
    public boolean supportsFlip() {
        return false;
    }

    @Override
    protected void fillShapePath(Path path, RectF rect) {
        // Unlike the two-band variant, the whole rect is filled here, not just the strip between
        // the lines.
        path.addRect(rect, Path.Direction.CW);
    }

    @Override
    protected void prepareShapePath(Path path, RectF rect) {
        float left = rect.left;
        float right = rect.right;
        // The lower line is split into five equal parts of rect width, and parts one, three and
        // five are drawn to make it dashed; the upper line is solid.
        float dash = rect.width() / 5.0F;
        float upper = rect.centerY() - rect.height() / 4.0F;
        float lower = rect.centerY() + rect.height() / 4.0F;
        path.moveTo(left, upper);
        path.lineTo(right, upper);
        path.moveTo(left, lower);
        path.lineTo(left + dash, lower);
        path.moveTo(left + dash * 2.0F, lower);
        path.lineTo(left + dash * 3.0F, lower);
        path.moveTo(left + dash * 4.0F, lower);
        path.lineTo(right, lower);
    }

    @Override
    public void setRect(int left, int top, int right, int bottom) {
        super.setRect(left, top, right, bottom);
        // A rect 120 high gives outerLength 60; the floor of 1 covers zero-height rects.
        this.outerLength = Math.max(this.getHeight() / 2.0F, 1.0F);
        float centerX = this.getCenterX();
        float centerY = this.getCenterY();
        float offsetX = this.getOffsetX();
        float offsetY = this.getOffsetY();
        // The bounds become a square around the centre with half-side twice the length of the
        // (getOffsetX, getOffsetY) vector.
        float radius = (float)Math.sqrt(offsetX * offsetX + offsetY * offsetY) * 2.0F;
        this.setBounds(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
    }

    @Override
    public void scaleBounds(float factor) {
        super.scaleBounds(factor);
        // Keeps the line spacing in proportion when the bounds are scaled.
        this.outerLength *= factor;
    }

    @Override
    public void onShapeCopied(ShapeView source) {
        super.onShapeCopied(source);
        if (source instanceof TiltShiftLineOne) {
            this.outerLength = ((TiltShiftLineOne)source).outerLength;
        }

    }

    @Override
    protected void saveState(ParamStore store) {
        super.saveState(store);
        store.setFloat("outerLength", this.outerLength);
    }

    @Override
    protected void restoreState(ParamStore store) {
        super.restoreState(store);
        // The stored value replaces outerLength without clamping; a missing key keeps the current
        // value.
        this.outerLength = store.getFloat("outerLength", this.outerLength);
    }

    @Override
    protected boolean isStateChanged(ParamStore store) {
        // Defaulting to the current value means an absent key does not count as a change.
        return super.isStateChanged(store) || this.outerLength != store.getFloat("outerLength", this.outerLength);
    }

    @Override
    protected void drawAngleIfNeeded(Canvas canvas) {
        if (this.dragMode == 2) {
            this.drawAngleLabel(canvas, this.getAngle());
        }

    }

    @Override
    protected void drawExtras(Canvas canvas, float scale) {
        // Knob radius is taken at scale 1, while the line positions below are multiplied by scale.
        float knobRadius = this.scaledKnobRadius(1.0F);
        this.guidePath.reset();
        float centerX = this.getCenterX() * scale;
        float centerY = this.getCenterY() * scale;
        float width = this.getWidth() * scale;
        float startX = centerX - width / 2.0F;
        float endX = centerX + width / 2.0F;
        float outer = this.outerLength * scale;
        float outerTop = centerY - outer;
        this.guidePath.moveTo(startX, outerTop);
        this.guidePath.lineTo(endX, outerTop);
        float outerBottom = outer + centerY;
        this.guidePath.moveTo(startX, outerBottom);
        this.guidePath.lineTo(endX, outerBottom);
        // A stub from one to three knob radii right of centre leads to the rotation knob at four
        // radii.
        this.guidePath.moveTo(centerX + knobRadius, centerY);
        this.guidePath.lineTo(centerX + knobRadius * 3.0F, centerY);
        this.drawBoundPath(canvas, this.guidePath);
        this.drawKnob(canvas, centerX, centerY);
        this.drawRotateKnob(canvas, centerX + knobRadius * 4.0F, centerY);
    }

    @Override
    protected boolean acceptsDrag(float scale, float x, float y, int flags) {
        float radius = this.scaledKnobRadius(scale);
        float centerX = this.getCenterX();
        float centerY = this.getCenterY();
        // The centre knob test needs no rotation because the centre is fixed under rotation.
        if (Math.abs(x - centerX) < radius && Math.abs(y - centerY) < radius) {
            this.dragMode = 1;
        } else {
            this.startAngle = this.getAngle();
            this.anchorPoint.set(x, y);
            // Maps the touch into the unrotated frame, where the bottom line is at localY =
            // +outerLength and the top at −outerLength.
            rotatePoint(x, y, centerX, centerY, -this.getAngle(), this.tempPoint);
            float localX = this.tempPoint.x - centerX;
            float localY = this.tempPoint.y - centerY;
            // The rotation knob is hit within one radius of local (4 × radius, 0).
            if (Math.abs(localY) < radius && Math.abs(localX - 4.0F * radius) < radius) {
                this.dragMode = 2;
            } else if (Math.abs(localY - this.outerLength) < radius) {
                this.dragMode = 10;
                // For outerLength 60 and a touch at localY 58, the offset is 2.
                this.dragOffset.set(0.0F, this.outerLength - localY);
            } else if (Math.abs(this.outerLength + localY) < radius) {
                this.dragMode = 20;
                this.dragOffset.set(0.0F, localY + this.outerLength);
            } else {
                this.dragMode = -1;
            }
        }

        // Always claims the touch, even when dragMode ends up −1.
        return true;
    }

    @Override
    protected int getDragDirection(float scale, float x, float y) {
        float centerX;
        float centerY;
        if (this.dragMode == 1) {
            // Returns 0 for centre drags without changing state, 1 after a rotation or line
            // update, and −1 when no part was grabbed.
            return 0;
        } else if (this.dragMode == 2) {
            centerX = this.getCenterX();
            centerY = this.getCenterY();
            // The angle between the anchor and current touch around the centre, in degrees, is
            // added to the start angle and normalized.
            this.setAngle(normalizeAngle((float)((Math.atan2(y - centerY, x - centerX) - Math.atan2(this.anchorPoint.y - centerY, this.anchorPoint.x - centerX)) * 180.0D / Math.PI) + this.startAngle));
            return 1;
        } else {
            centerX = this.getCenterX();
            centerY = this.getCenterY();
            rotatePoint(x, y, centerX, centerY, -this.getAngle(), this.tempPoint);
            float localX = this.tempPoint.x - centerX;
            float localY = this.tempPoint.y - centerY;
            if (this.dragMode == 10) {
                // With offset 2, dragging to localY 98 gives outerLength 100; values below 1 are
                // raised to 1.
                this.outerLength = Math.max(Math.max(localY + this.dragOffset.y, 1.0F), 0.0F);
                return 1;
            } else if (this.dragMode == 20) {
                this.outerLength = Math.max(Math.max(this.dragOffset.y - localY, 1.0F), 0.0F);
                return 1;
            } else {
                return -1;
            }
        }
    }

    @Override
    protected void onDragEnd() {
        this.dragMode = -1;
    }
}
