/*
 * Models a rotatable tilt-shift band with two outer and two inner guide lines placed symmetrically
 * about a centre line, and builds the shader that shades it. The band is described by innerLength
 * and outerLength, which are half-distances measured along the band's local y axis. setRect seeds
 * them from the rect height, and scaleBounds, copying and the ParamStore methods keep them in
 * step. createGradient turns the two lengths into a cached four-stop linear gradient and places it
 * at the current centre and angle. acceptsDrag sorts a touch into a dragMode, getDragDirection
 * applies movement for that mode, and onDragEnd clears it.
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

public class TiltShiftLine extends ShapeView {
    /**
     * Half-distance from the centre line to each inner line, in unrotated shape coordinates;
     * dragging keeps it between 1 and outerLength.
     */
    private float innerLength = 0.0F;
    /**
     * Half-distance from the centre line to each outer line; dragging keeps it at least 1 and
     * never below innerLength.
     */
    private float outerLength = 0.0F;
    private final Path guidePath = new Path();
    // 1 = center, 2 = rotation knob, 10/20 = outer lines, 30/40 = inner lines, -1 = none
    private int dragMode = -1;
    /**
     * Angle at touch-down; a rotation drag adds the turn made since anchorPoint to this value.
     */
    private float startAngle = 0.0F;
    private final PointF anchorPoint = new PointF();
    /**
     * Only y is used: the gap between the touch and the grabbed line, so the line keeps that gap
     * instead of jumping under the finger.
     */
    private final PointF dragOffset = new PointF();
    private final PointF tempPoint = new PointF();
    // inner and outer length the current gradient was built for
    private final float[] endpoints = new float[]{0.0F, 0.0F};
    /**
     * Stops 1 and 2 are recomputed whenever the gradient is rebuilt; the two ends stay at 0 and 1.
     */
    private final float[] gradientStops = new float[]{0.0F, 0.5F, 0.5F, 1.0F};
    /**
     * These starting values are overwritten every time createGradient rebuilds the shader.
     */
    private final int[] gradientColors = new int[]{-16777216, 0, 0, -16777216};
    private Shader gradient = null;
    private int gradientAlpha = 255;
    private boolean flipped = false;
    private final Matrix gradientMatrix = new Matrix();

    public TiltShiftLine(Context context) {
        super(context);
        this.setStrokeThickness(0);
        this.setHandleMasks(new int[0]);
    }

    @Override
    public EditableItem createNew(Context context) {
        TiltShiftLine copy = new TiltShiftLine(context);
        copy.copyShapeFrom(this);
        return copy;
    }

    @Override
    public String getShapeType() {
        return "TiltShiftLine";
    }

    @Override
    public boolean isTransformable() {
        return true;
    }

    @Override
    public Shader createGradient(int alpha, boolean flip) {
        // The shader is rebuilt only when alpha, flip or either length differs from what it was
        // built with; otherwise only its matrix is updated.
        if (this.gradient == null || this.gradientAlpha != alpha || this.flipped != flip || this.innerLength != this.endpoints[0] || this.outerLength != this.endpoints[1]) {
            this.endpoints[0] = this.innerLength;
            this.endpoints[1] = this.outerLength;
            float span = this.outerLength * 2.0F;
            // For outer 100 and inner 50 the span is 200, so stop 1 is 50/200 = 0.25 and stop 2 is
            // 150/200 = 0.75.
            this.gradientStops[1] = (this.outerLength - this.innerLength) / span;
            // When inner equals outer, stop 1 is 0 and stop 2 is 1; the clamps turn them into 0.01
            // and 0.99, leaving a ramp of at least 1% at each end.
            if (this.gradientStops[1] < 0.01F) {
                this.gradientStops[1] = 0.01F;
            }

            this.gradientStops[2] = (this.outerLength + this.innerLength) / span;
            if (1.0F - this.gradientStops[2] < 0.01F) {
                this.gradientStops[2] = 0.99F;
            }

            this.gradientAlpha = alpha;
            this.flipped = flip;
            // Alpha goes in the top byte with RGB left at zero, so the colour is black at the
            // requested opacity.
            int color = this.gradientAlpha << 24;
            // Unflipped, the space between the inner lines is transparent and the shading grows
            // toward the outer lines; flipped reverses this.
            if (this.flipped) {
                this.gradientColors[0] = 0;
                this.gradientColors[1] = color;
                this.gradientColors[2] = color;
                this.gradientColors[3] = 0;
            } else {
                this.gradientColors[0] = color;
                this.gradientColors[1] = 0;
                this.gradientColors[2] = 0;
                this.gradientColors[3] = color;
            }

            // The gradient runs down local y from 0 to 2 × outerLength; CLAMP repeats the end
            // colours beyond the outer lines.
            this.gradient = new LinearGradient(0.0F, 0.0F, 0.0F, span, this.gradientColors, this.gradientStops, Shader.TileMode.CLAMP);
        }

        this.gradientMatrix.reset();
        float centerX = this.getCenterX();
        float centerY = this.getCenterY();
        // Local y = 0 is moved onto the top outer line (centreY − outerLength), then the whole
        // gradient is turned by the shape angle about the centre.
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
        float left = rect.left;
        // Fills only the strip between the outer lines, across the full rect width.
        float top = rect.centerY() - this.outerLength;
        float right = rect.right;
        float centerY = rect.centerY();
        path.addRect(left, top, right, this.outerLength + centerY, Path.Direction.CW);
    }

    @Override
    protected void prepareShapePath(Path path, RectF rect) {
        float left = rect.left;
        float right = rect.right;
        float top = rect.top;
        // These four lines use fixed fractions of the rect and ignore innerLength and outerLength.
        float upper = rect.centerY() - rect.height() / 5.0F;
        float lower = rect.centerY() + rect.height() / 5.0F;
        float bottom = rect.bottom;
        path.moveTo(left, top);
        path.lineTo(right, top);
        path.moveTo(left, upper);
        path.lineTo(right, upper);
        path.moveTo(left, lower);
        path.lineTo(right, lower);
        path.moveTo(left, bottom);
        path.lineTo(right, bottom);
    }

    @Override
    public void setRect(int left, int top, int right, int bottom) {
        super.setRect(left, top, right, bottom);
        // A rect 200 high gives inner 50 and outer 100; the floor of 1 keeps both positive for
        // flat rects.
        this.innerLength = Math.max(this.getHeight() / 4.0F, 1.0F);
        this.outerLength = Math.max(this.getHeight() / 2.0F, 1.0F);
        float centerX = this.getCenterX();
        float centerY = this.getCenterY();
        float offsetX = this.getOffsetX();
        float offsetY = this.getOffsetY();
        // The bounds become a square centred on the shape with half-side equal to twice the length
        // of the (getOffsetX, getOffsetY) vector.
        float radius = (float)Math.sqrt(offsetX * offsetX + offsetY * offsetY) * 2.0F;
        this.setBounds(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
    }

    @Override
    public void scaleBounds(float factor) {
        super.scaleBounds(factor);
        // Both lengths scale by the same factor, so their ratio is kept.
        this.outerLength *= factor;
        this.innerLength *= factor;
    }

    @Override
    public void onShapeCopied(ShapeView source) {
        super.onShapeCopied(source);
        if (source instanceof TiltShiftLine) {
            this.innerLength = ((TiltShiftLine)source).innerLength;
            this.outerLength = ((TiltShiftLine)source).outerLength;
        }

    }

    @Override
    protected void saveState(ParamStore store) {
        super.saveState(store);
        store.setFloat("innerLength", this.innerLength);
        store.setFloat("outerLength", this.outerLength);
    }

    @Override
    protected void restoreState(ParamStore store) {
        super.restoreState(store);
        this.innerLength = store.getFloat("innerLength", this.innerLength);
        this.outerLength = store.getFloat("outerLength", this.outerLength);
        // Inner is first capped at outer and then raised to at least 1, so the floor of 1 wins
        // when outer is below 1.
        this.innerLength = Math.max(Math.min(this.innerLength, this.outerLength), 1.0F);
    }

    @Override
    protected boolean isStateChanged(ParamStore store) {
        // Missing keys default to the current values, so they count as unchanged.
        return super.isStateChanged(store) || this.innerLength != store.getFloat("innerLength", this.innerLength) || this.outerLength != store.getFloat("outerLength", this.outerLength);
    }

    @Override
    protected void drawAngleIfNeeded(Canvas canvas) {
        if (this.dragMode == 2) {
            this.drawAngleLabel(canvas, this.getAngle());
        }

    }

    @Override
    protected void drawExtras(Canvas canvas, float scale) {
        // The knob radius is taken at scale 1 while the positions below are multiplied by scale.
        float knobRadius = this.scaledKnobRadius(1.0F);
        this.guidePath.reset();
        float centerX = this.getCenterX() * scale;
        float centerY = this.getCenterY() * scale;
        float width = this.getWidth() * scale;
        float startX = centerX - width / 2.0F;
        float endX = centerX + width / 2.0F;
        float outer = this.outerLength * scale;
        float inner = this.innerLength * scale;
        float outerTop = centerY - outer;
        float innerTop = centerY - inner;
        float innerBottom = centerY + inner;
        float outerBottom = outer + centerY;
        this.guidePath.moveTo(startX, outerTop);
        this.guidePath.lineTo(endX, outerTop);
        this.guidePath.moveTo(startX, innerTop);
        this.guidePath.lineTo(endX, innerTop);
        this.guidePath.moveTo(startX, innerBottom);
        this.guidePath.lineTo(endX, innerBottom);
        this.guidePath.moveTo(startX, outerBottom);
        this.guidePath.lineTo(endX, outerBottom);
        // A short stub from one to three knob radii right of centre joins the centre knob to the
        // rotation knob drawn at four radii.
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
        // The centre knob is tested in unrotated coordinates, because the centre does not move
        // when the shape rotates.
        if (Math.abs(x - centerX) < radius && Math.abs(y - centerY) < radius) {
            this.dragMode = 1;
        } else {
            this.startAngle = this.getAngle();
            this.anchorPoint.set(x, y);
            // Turns the touch by −angle about the centre, so the checks below work on the
            // unrotated band, where positive localY lies below the centre line.
            rotatePoint(x, y, centerX, centerY, -this.getAngle(), this.tempPoint);
            float localX = this.tempPoint.x - centerX;
            float localY = this.tempPoint.y - centerY;
            // The rotation knob sits at local (4 × radius, 0), which matches where drawExtras
            // places it.
            if (Math.abs(localY) < radius && Math.abs(localX - 4.0F * radius) < radius) {
                this.dragMode = 2;
            } else if (Math.abs(localY - this.outerLength) < radius) {
                this.dragMode = 10;
                // For outer 100 and a touch at localY 95, the offset is 5.
                this.dragOffset.set(0.0F, this.outerLength - localY);
            } else if (Math.abs(this.outerLength + localY) < radius) {
                this.dragMode = 20;
                this.dragOffset.set(0.0F, localY + this.outerLength);
            } else if (Math.abs(localY - this.innerLength) < radius) {
                this.dragMode = 30;
                this.dragOffset.set(0.0F, this.innerLength - localY);
            } else if (Math.abs(this.innerLength + localY) < radius) {
                this.dragMode = 40;
                this.dragOffset.set(0.0F, localY + this.innerLength);
            } else {
                this.dragMode = -1;
            }
        }

        // Returns true even when nothing was hit; dragMode is then −1.
        return true;
    }

    @Override
    protected int getDragDirection(float scale, float x, float y) {
        float centerX;
        float centerY;
        if (this.dragMode == 1) {
            // Centre drags return 0 and change nothing here; rotation and line drags return 1
            // after updating state; an unmatched mode returns −1.
            return 0;
        } else if (this.dragMode == 2) {
            centerX = this.getCenterX();
            centerY = this.getCenterY();
            // Adds the turn between the anchor and current touch, as seen from the centre and
            // converted to degrees, to the start angle. A touch that moves from right of centre to
            // straight below adds 90.
            this.setAngle(normalizeAngle((float)((Math.atan2(y - centerY, x - centerX) - Math.atan2(this.anchorPoint.y - centerY, this.anchorPoint.x - centerX)) * 180.0D / Math.PI) + this.startAngle));
            return 1;
        } else {
            centerX = this.getCenterX();
            centerY = this.getCenterY();
            rotatePoint(x, y, centerX, centerY, -this.getAngle(), this.tempPoint);
            float localX = this.tempPoint.x - centerX;
            float localY = this.tempPoint.y - centerY;
            if (this.dragMode == 10) {
                // Continuing the offset example, dragging to localY 145 gives outer 150; the
                // result is never below 1 or innerLength.
                this.outerLength = Math.max(Math.max(localY + this.dragOffset.y, 1.0F), this.innerLength);
                return 1;
            } else if (this.dragMode == 20) {
                this.outerLength = Math.max(Math.max(this.dragOffset.y - localY, 1.0F), this.innerLength);
                return 1;
            } else if (this.dragMode == 30) {
                // Inner follows the same offset rule but is capped at outerLength instead of being
                // raised to it.
                this.innerLength = Math.min(Math.max(localY + this.dragOffset.y, 1.0F), this.outerLength);
                return 1;
            } else if (this.dragMode == 40) {
                this.innerLength = Math.min(Math.max(this.dragOffset.y - localY, 1.0F), this.outerLength);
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
