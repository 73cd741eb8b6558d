/*
 * A circular tilt-shift mask with an inner and an outer radius around the shape centre. It builds
 * a radial gradient that is clear inside the inner radius and ramps to black at the given alpha at
 * the outer radius; when inverted, the ramp runs the other way. setRect derives the radii and
 * scaleBounds scales them. The drag methods let the user resize either ring or grab the centre,
 * and copy, save and restore carry the radii along with the base shape state. The gradient is
 * cached and rebuilt only when its inputs change, but its centre translation is reapplied on every
 * call.
 */
package lib.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

public class CircleTiltShiftEffect extends ShapeView {

	private float innerRadius = 0;
	private float outerRadius = 0;
	private final Path ringPath = new Path();
	/**
	 * Records what the current drag grabbed: 1 is the outer ring, 2 the inner ring, 3 the centre
	 * and -1 nothing. acceptsDrag sets it, getDragDirection reads it and onDragEnd clears it.
	 */
	private int dragHandle = -1;
	/**
	 * Distance between the touch and the grabbed ring at drag start. It is subtracted on every
	 * move so the ring keeps its distance from the finger instead of jumping to it.
	 */
	private float dragOffset = 0;
	/**
	 * The radii the cached shader was built for, compared on each createGradient call to detect a
	 * resize.
	 */
	private final float[] gradientPos = new float[2];
	private final float[] gradientStops = new float[] { 0, 0.5f, 1.0f };
	private final int[] gradientColors = new int[] { Color.TRANSPARENT, Color.TRANSPARENT,
			Color.BLACK };
	private Shader shader = null;
	/**
	 * Together with inverted, this holds the arguments the cached shader was built with, so a
	 * change in either forces a rebuild.
	 */
	private int alpha2 = 255;
	private boolean inverted = false;
	private final Matrix shaderMatrix = new Matrix();

	public CircleTiltShiftEffect(Context context) {
		super(context);

		setFillEnabled(false);
		setHandleMasks(new int[0]);
		setStrokeThickness(0);
	}

	@Override
	public EditableItem createNew(Context context) {
		CircleTiltShiftEffect biv = new CircleTiltShiftEffect(context);
		biv.copyShapeFrom(this);
		return biv;
	}

	@Override
	public String getShapeType() {
		return "TiltShiftCircle";
	}

	//===================
	// Gradient
	//===================
	@Override
	public boolean isTransformable() {
		return true;
	}

	@Override
	public Shader createGradient(int alpha, boolean inverted) {
		if (shader == null || alpha2 != alpha || this.inverted != inverted
				|| gradientPos[0] != innerRadius || gradientPos[1] != outerRadius) {
			gradientPos[0] = innerRadius;
			gradientPos[1] = outerRadius;
			// The middle stop is the inner radius as a fraction of the outer one, so inner 25 and
			// outer 50 give 0.5. When the rings nearly coincide it is held at 0.99 so it stays
			// below the final stop of 1.0.
			gradientStops[1] = innerRadius / outerRadius;
			if (1.0f - gradientStops[1] < 0.01f) {
				gradientStops[1] = 0.99f;
			}

			this.alpha2 = alpha;
			this.inverted = inverted;
			// Shifting the alpha into the top byte gives black at that alpha with zero RGB, so 128
			// becomes 0x80000000. The value 0 used for the other stops is fully transparent.
			alpha = alpha2 << 24;
			if (inverted) {
				gradientColors[0] = alpha;
				gradientColors[1] = alpha;
				gradientColors[2] = 0;
			} else {
				gradientColors[0] = 0;
				gradientColors[1] = 0;
				gradientColors[2] = alpha;
			}

			// The gradient is centred on the origin, and the local matrix set below moves it to
			// the shape centre.
			shader = new RadialGradient(0, 0, outerRadius, gradientColors, gradientStops,
					Shader.TileMode.CLAMP);
		}

		// transform
		shaderMatrix.reset();
		// This runs on every call, not only on a rebuild, so moving the shape without changing its
		// radii still recentres the cached gradient.
		shaderMatrix.postTranslate(getCenterX(), getCenterY());
		shader.setLocalMatrix(shaderMatrix);

		return shader;
	}

	@Override
	public void clearProperties() {
		// Dropping the cached shader forces the next createGradient call to rebuild it.
		shader = null;
	}

	//===================
	// ShapeView
	//===================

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
	protected void fillShapePath(Path path, RectF bounds) {
		path.addCircle(bounds.centerX(), bounds.centerY(), outerRadius, Path.Direction.CW);
	}

	@Override
	protected void prepareShapePath(Path path, RectF bounds) {
		float centerX = bounds.centerX();
		float centerY = bounds.centerY();
		// The value is the smaller side of the bounds, so the guide circles have diameters of the
		// full smaller side and half of it.
		float average = Math.min(bounds.width(), bounds.height());

		path.addCircle(centerX, centerY, average / 2, Path.Direction.CW);
		path.addCircle(centerX, centerY, average / 4, Path.Direction.CW);
	}

	//===================
	// Resize
	//===================

	@Override
	public void setRect(int left, int top, int width, int height) {
		super.setRect(left, top, width, height);

		// set radii
		outerRadius = Math.max(Math.min(getWidth(), getHeight()) / 2.0f, 1);
		innerRadius = Math.max(outerRadius / 2, 1);

		// update bounds
		final float x = getCenterX();
		final float y = getCenterY();
		final float offsetX = getOffsetX();
		final float offsetY = getOffsetY();

		// The bounds become a square centred on the shape centre, with a half side twice the
		// length of the (getOffsetX, getOffsetY) vector.
		float newRadius = (float) Math.sqrt(offsetX * offsetX + offsetY * offsetY) * 2;
		setBounds(x - newRadius, y - newRadius, x + newRadius, y + newRadius);
	}

	@Override
	public void scaleBounds(float scale) {
		super.scaleBounds(scale);

		// resize radius
		outerRadius = outerRadius * scale;
		innerRadius = innerRadius * scale;
	}

	//===================
	// save & restore state
	//===================

	@Override
	public void onShapeCopied(ShapeView source) {
		super.onShapeCopied(source);
		if (source instanceof CircleTiltShiftEffect) {
			CircleTiltShiftEffect in = (CircleTiltShiftEffect) source;
			innerRadius = in.innerRadius;
			outerRadius = in.outerRadius;
		}
	}

	@Override
	protected void saveState(ParamStore store) {
		super.saveState(store);

		store.setFloat("innerRadius", innerRadius);
		store.setFloat("outerRadius", outerRadius);
	}

	@Override
	protected void restoreState(ParamStore store) {
		super.restoreState(store);

		innerRadius = store.getFloat("innerRadius", innerRadius);
		outerRadius = store.getFloat("outerRadius", outerRadius);

		// safety
		innerRadius = Math.max(Math.min(innerRadius, outerRadius), 1);
	}

	@Override
	protected boolean isStateChanged(ParamStore store) {
		// Missing keys default to the current values, so an absent radius counts as unchanged.
		return super.isStateChanged(store) || innerRadius != store.getFloat("innerRadius", innerRadius)
				|| outerRadius != store.getFloat("outerRadius", outerRadius);
	}

	//===================
	// Drawing
	//===================

	@Override
	protected void drawExtras(Canvas canvas, float scaleX) {

		// prepare path
		ringPath.reset();
		// Both coordinates and both radii use scaleX, so this drawing assumes the same scale on
		// both axes.
		float centerX = getCenterX() * scaleX;
		float centerY = getCenterY() * scaleX;
		ringPath.addCircle(centerX, centerY, innerRadius * scaleX, Path.Direction.CW);
		ringPath.addCircle(centerX, centerY, outerRadius * scaleX, Path.Direction.CW);

		drawBoundPath(canvas, ringPath);
	}

	//===================
	// Transforming
	//===================

	@Override
	protected boolean acceptsDrag(float scale, float touchX, float touchY, int multiCount) {
		float dx = touchX - getCenterX();
		float dy = touchY - getCenterY();

		final float dragRadius = (float) Math.sqrt(dx * dx + dy * dy);
		float threshold = scaledKnobRadius(scale);

		// The outer ring is tested first, so when both rings are within the threshold the outer
		// one wins. A touch inside the outer ring but away from both rings grabs the centre. The
		// method returns true even when nothing was grabbed.
		if (Math.abs(dragRadius - outerRadius) < threshold) {
			dragHandle = 1; // outer ring
			dragOffset = dragRadius - outerRadius;
		} else if (Math.abs(dragRadius - innerRadius) < threshold) {
			dragHandle = 2; // inner ring
			dragOffset = dragRadius - innerRadius;
		} else if (dragRadius < outerRadius) {
			dragHandle = 3; // center
		} else {
			dragHandle = -1;
		}

		return true;
	}

	@Override
	protected int getDragDirection(float scaleX, float touchX, float touchY) {
		// check drag direction
		int dragDirection = 1;
		if (dragHandle == 1) {
			float dx = touchX - getCenterX();
			float dy = touchY - getCenterY();
			// For example, a touch 120 from the centre with dragOffset 5 gives 115. The outer
			// radius is then kept no smaller than the inner one.
			float dragRadius = (float) Math.sqrt(dx * dx + dy * dy) - dragOffset;

			// update outer radius
			outerRadius = Math.max(dragRadius, innerRadius);
		} else if (dragHandle == 2) {
			float dx = touchX - getCenterX();
			float dy = touchY - getCenterY();
			float dragRadius = (float) Math.sqrt(dx * dx + dy * dy) - dragOffset;

			// update inner radius
			innerRadius = Math.max(Math.min(dragRadius, outerRadius), 1);
		} else {
			// The result is 1 when a ring was resized, 0 for a centre drag and -1 when nothing was
			// grabbed.
			dragDirection = (dragHandle == 3) ? 0 : -1;
		}

		return dragDirection;
	}

	@Override
	protected void onDragEnd() {
		dragHandle = -1;
	}
}
