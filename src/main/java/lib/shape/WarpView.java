/*
 * An editor view for a text warp. It draws a preview of a copy of a text item with the chosen
 * warp, and for warp type 0 it overlays a curve the user shapes by dragging its knots. Knots are
 * kept in normalized 0..1 coordinates inside a Spline, which solves a tridiagonal system for the
 * cubic Bezier control points of a smooth curve through them. Touch events go from select to drag
 * to release or cancel through dragIndex. Each knot change recomputes the controls, writes the
 * knots back to the layer's warp and schedules a redraw. setTextObject must run before the preview
 * is meaningful, since it fills the layer and measures the unwarped text bounds.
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

import com.iuarshi.android.photo.editor.R;

import app.locale.LocaleManager;
import lib.ui.widget.WidgetUtils;

public class WarpView extends View {

	/**
	 * A private copy of the edited text item, used only for the preview.
	 */
	private final TextItem layer;
	/**
	 * Unwarped text bounds measured in setTextObject, which drawWarp uses to size and centre the
	 * preview.
	 */
	private final RectF bounds = new RectF();

	private final int knobRadius;
	private final int knobInColor;
	private final int knobOutColor;
	private final int boundInColor;
	private final int boundOutColor;
	private final int innerStrokeWidth;
	private final int outerStrokeWidth;
	private final Path curvePath;
	private final Paint innerPaint;
	private final Paint knobPaint;
	private final Paint dashPaint;

	/**
	 * Index of the knot being dragged, or -1 when no drag is active.
	 */
	private int dragIndex = -1;
	/**
	 * The dragged knot's normalized position at drag start, restored on cancel.
	 */
	private final PointF dragStart = new PointF();
	private final PointF lastTouch = new PointF();
	/**
	 * Offset from the knot centre to the finger at selection, removed on every move so the knot
	 * does not jump under the finger.
	 */
	private final PointF touchOffset = new PointF();

	public WarpView(Context context) {
		super(context);

		WidgetUtils.setBackgroundCompat(this, LocaleManager.getAssetDrawable(
				context, null));

		// text
		layer = new TextItem(context);

		// spline
		spline = new Spline(3);

		knobRadius = LocaleManager.getDimensionPx(context, R.dimen.photo_view_knob_radius);
		knobInColor = LocaleManager.getColor(context, R.color.knob_in);
		knobOutColor = LocaleManager.getColor(context, R.color.knob_out);
		boundInColor = LocaleManager.getColor(context, R.color.bound_in);
		boundOutColor = LocaleManager.getColor(context, R.color.bound_out);
		innerStrokeWidth = LocaleManager.getDensityBucket(context);
		outerStrokeWidth = LocaleManager.getDensityBucketAlt(context);
		curvePath = new Path();

		innerPaint = new Paint();
		innerPaint.setAntiAlias(true);
		innerPaint.setDither(false);
		innerPaint.setFilterBitmap(true);
		innerPaint.setColor(Color.WHITE);
		innerPaint.setStyle(Style.STROKE);
		innerPaint.setStrokeJoin(Join.ROUND);
		innerPaint.setStrokeCap(Cap.ROUND);
		innerPaint.setStrokeWidth(0);

		knobPaint = new Paint();
		knobPaint.setAntiAlias(true);
		knobPaint.setDither(false);
		knobPaint.setFilterBitmap(true);
		knobPaint.setStyle(Style.FILL);
		knobPaint.setStrokeJoin(Join.ROUND);
		knobPaint.setStrokeCap(Cap.ROUND);
		knobPaint.setStrokeWidth(0);

		dashPaint = new Paint();
		dashPaint.setAntiAlias(true);
		dashPaint.setDither(false);
		dashPaint.setFilterBitmap(true);
		dashPaint.setColor(Color.WHITE);
		dashPaint.setStyle(Style.STROKE);
		dashPaint.setStrokeJoin(Join.ROUND);
		dashPaint.setStrokeCap(Cap.ROUND);
		dashPaint.setStrokeWidth(0);
		// dash
		int dashSize = LocaleManager.dpToPx(context, 6);
		// The dash and the gap are each 6 dp long.
		dashPaint.setPathEffect(new DashPathEffect(new float[] { dashSize, dashSize }, 0));
	}

	public void setTextObject(TextItem textObject) {
		// copy text
		layer.copyFrom(textObject);

		// set text paint
		layer.setAngle(0);
		layer.resetLockRatio(true);
		layer.setOrientation(0);
		layer.setPaddingX(10);
		layer.setPaddingY(10);
		layer.setLineHeight(100);
		layer.getWarp().reset();

		// set text
		String text = layer.getLongestLine();
		// Only the longest line is previewed. Blank text falls back to a localized string, with
		// default wrapping.
		if (text == null || text.trim().length() <= 0) {
			text = LocaleManager.getString(getContext(), 547);
			layer.setText(text, null, -1, false);
		} else {
			layer.setText(text, null, textObject.getWrapLength(),
					textObject.isWrapBreakWord());
		}
		layer.setTextSize(16);

		// prepare text layer
		layer.onFinish();
		layer.copyBounds(bounds);
		layer.resetLockRatio(false);

		// set warp mode
		layer.getWarp().copyFrom(textObject.getWarp());

		// update localized spline
		updateSpline();
	}

	public TextPathRenderer getWarp() {
		return layer.getWarp();
	}

	public void resetWarp() {
		layer.getWarp().reset();
		updateSpline();
	}

	public void updateSpline() {
		// When the warp has knots, the spline is rebuilt to their count. Otherwise the current
		// spline keeps its count and is reset to a straight line.
		PointF[] points = layer.getWarp().getPoints();
		if (points != null && points.length > 0) {
			spline = new Spline(points.length);
			spline.setPoints(points);
		} else {
			spline.resetPoints();
		}
		postInvalidate();
	}

	private Spline spline;

	public static class Spline {
		private final PointF[] points;
		private final PointF[] firstControls;
		private final PointF[] secondControls;

		/**
		 * At least three knots are allocated. There is one pair of control points per segment
		 * between consecutive knots.
		 */
		public Spline(int numPoints) {
			// calculate number of control points
			numPoints = Math.max(numPoints, 3);
			int numControls = numPoints - 1;

			// allocate points
			points = new PointF[numPoints];
			firstControls = new PointF[numControls];
			secondControls = new PointF[numControls];
			int i = 0;
			for (i = 0; i < points.length; i++) {
				points[i] = new PointF();
			}
			for (i = 0; i < firstControls.length; i++) {
				firstControls[i] = new PointF();
				secondControls[i] = new PointF();
			}
		}

		public void resetPoints() {
			final int last = points.length - 1;
			int i = 0;
			for (i = 0; i <= last; i++) {
				// The knots are spread evenly on a horizontal line at half height. Three knots
				// give (0, 0.5), (0.5, 0.5) and (1, 0.5).
				float x = (float) i / (float) last;
				float y = 0.5f;
				points[i].set(x, y);
			}

			updateControls();
		}

		public void setPoints(PointF[] knots) {
			// The values are copied into the spline's own PointF objects, so the caller's array
			// stays independent of the spline.
			for (int i = 0; i < knots.length; i++) {
				points[i].set(knots[i]);
			}

			updateControls();
		}

		public PointF[] getPoints() {
			return points;
		}

		public PointF[] getFirstControls() {
			return firstControls;
		}

		public PointF[] getSecondControls() {
			return secondControls;
		}

		public synchronized void updateControls() {
			// rebuild bezier spline
			computeControls();
		}

		private void computeControls() {
			final int last = points.length - 1;

			int i = 0;

			// With a single segment the controls sit at one and two thirds of the way along. For
			// P0 (0,0) and P1 (3,3) this gives (1,1) and (2,2).
			if (last == 1) {
				// special case: Bezier curve should be a straight line

				// 3P1 = 2P0 + P3
				firstControls[0].x = (2.0f * points[0].x + points[1].x) / 3.0f;
				firstControls[0].y = (2.0f * points[0].y + points[1].y) / 3.0f;

				// P2 = 2P1 - P0
				secondControls[0].x = 2.0f * firstControls[0].x - points[0].x;
				secondControls[0].y = 2.0f * firstControls[0].y - points[0].y;

				return;
			}

			// calculate first bezier control points
			// right hand side vector
			double[] rhs = new double[last];

			// set right hand side X values
			for (i = 1; i < last - 1; ++i) {
				rhs[i] = 4.0f * points[i].x + 2.0f * points[i + 1].x;
			}
			rhs[0] = points[0].x + 2.0f * points[1].x;
			rhs[last - 1] = (8.0f * points[last - 1].x + points[last].x) / 2.0;

			// solve Ax=b with the Thomas algorithm
			double[] x = solveTridiagonal(rhs);

			// set right hand side Y values
			for (i = 1; i < last - 1; ++i) {
				rhs[i] = 4.0f * points[i].y + 2.0f * points[i + 1].y;
			}
			rhs[0] = points[0].y + 2.0f * points[1].y;
			rhs[last - 1] = (8.0f * points[last - 1].y + points[last].y) / 2.0;

			// solve Ax=b with the Thomas algorithm
			double[] y = solveTridiagonal(rhs);

			float rx = 0;
			float ry = 0;

			// For three knots at x 0, 0.5 and 1, the solve gives first controls 0.1667 and 0.6667.
			// The second controls are 2*0.5-0.6667 = 0.3333 and (1+0.6667)/2 = 0.8333, which
			// evenly spaces the controls along the straight line.
			for (i = 0; i < last; ++i) {
				// first control point
				rx = (float) x[i];
				ry = (float) y[i];
				// Fresh PointF objects replace the array entries, so callers holding the arrays
				// returned by the getters see the new values.
				firstControls[i] = new PointF(rx, ry);

				// second control point
				// p2[i] = 2P[i + 1] - p1[i + 1]
				if (i < last - 1) {
					rx = (float) (2.0f * points[i + 1].x - x[i + 1]);
					ry = (float) (2.0f * points[i + 1].y - y[i + 1]);
					secondControls[i] = new PointF(rx, ry);
				} else {
					// p2[n - 1] = (P[n] + x[n - 1]) / 2
					rx = (float) ((points[last].x + x[last - 1]) / 2.0);
					ry = (float) ((points[last].y + y[last - 1]) / 2.0);
					secondControls[i] = new PointF(rx, ry);
				}
			}

		}

		private double[] solveTridiagonal(double[] rhs) {
			final int n = rhs.length;
			double[] x = new double[n]; // solution vector
			double[] tmp = new double[n]; // temporary
			// b is the current pivot, starting at the first diagonal entry of 2. tmp keeps each
			// row's elimination factor for back substitution.
			double b = 2.0;

			x[0] = rhs[0] / b;
			for (int i = 1; i < n; i++) // decomposition and forward
										// substitution
			{
				tmp[i] = 1 / b;
				// Middle rows have diagonal 4 and the last row 3.5, matching the coefficients used
				// to build the right-hand side.
				b = (i < n - 1 ? 4.0 : 3.5) - tmp[i];
				x[i] = (rhs[i] - x[i - 1]) / b;
			}
			for (int i = 1; i < n; i++) {
				x[n - i - 1] -= tmp[n - i] * x[n - i]; // backsubstitution
			}

			return x;
		}
	}// end of Spline class

	/**
	 * Builds a path through the points, given in the caller's own coordinates, using the same
	 * spline solve as the editor.
	 */
	public static void buildCurvePath(Path path, PointF[] points) {
		// A single segment is a straight line, so no padded spline is needed.
		if (points.length == 2) {
			path.moveTo(points[0].x, points[0].y);
			path.lineTo(points[1].x, points[1].y);
			return;
		}

		// spline
		Spline spline = new Spline(points.length);
		spline.setPoints(points);

		// get control points
		PointF[] controlsA = spline.getFirstControls();
		PointF[] controlsB = spline.getSecondControls();

		// build path
		path.moveTo(points[0].x, points[0].y);
		for (int i = 1; i < points.length; i++) {
			path.cubicTo(controlsA[i - 1].x, controlsA[i - 1].y, controlsB[i - 1].x, controlsB[i - 1].y,
					points[i].x, points[i].y);
		}
	}

	// ===================
	// calculate warp
	// ===================

	public synchronized void drawWarp(Canvas canvas) {
		canvas.save();

		int width = getWidth();
		int height = getHeight();

		float contentWidth = bounds.width();
		float contentHeight = bounds.height();
		// The content is scaled to fit the full width and half the height. For a 400 by 300 view
		// and 200 by 50 content, the scale is min(2, 3) = 2. That gives 400 by 100, placed at (0,
		// 100).
		float contentScale = Math.min(width / Math.max(contentWidth, 1), height / 2F
				/ Math.max(contentHeight, 1));
		float scaledWidth = contentWidth * contentScale;
		float scaledHeight = contentHeight * contentScale;
		float offsetX = (width - scaledWidth) / 2;
		float offsetY = (height - scaledHeight) / 2;

		// Type 0, or an empty warp, draws the text into the fitted centred box, while type 1 gets
		// the whole view as bounds. Any other type draws nothing here.
		if (layer.getWarp().isEmpty() || layer.getWarp().getType() == 0) {
			layer.setTextSize(scaledHeight);
			layer.setBounds(offsetX, offsetY, offsetX + scaledWidth, offsetY + scaledHeight);
			layer.drawText(canvas);
		} else if (layer.getWarp().getType() == 1) {
			layer.setTextSize(scaledHeight);
			layer.setBounds(0, 0, width, height);
			layer.drawText(canvas);
		}

		canvas.restore();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		drawWarp(canvas);
		// Only warp type 0 shows the editable curve, knots and region frame.
		if (layer.getWarp().getType() == 0) {
			int width = contentWidth();
			int height = contentHeight();

			canvas.save();

			PointF[] knots = spline.getPoints();
			PointF[] controlsA = spline.getFirstControls();
			PointF[] controlsB = spline.getSecondControls();

			// translate curve paths
			canvas.translate(knobRadius + 1, knobRadius + 1);

			// draw curve bound
			canvas.save();
			{
				// build curve path
				curvePath.reset();
				curvePath.moveTo(knots[0].x * width, knots[0].y * height);
				for (int i = 1; i < knots.length; i++) {
					curvePath.cubicTo(controlsA[i - 1].x * width, controlsA[i - 1].y * height,
							controlsB[i - 1].x * width, controlsB[i - 1].y * height, knots[i].x
									* width, knots[i].y * height);
				}

				// set clip rect
				canvas.clipRect(0, 0, width, height);

				// draw curve
				innerPaint.setColor(boundOutColor);
				innerPaint.setStrokeWidth(outerStrokeWidth);
				canvas.drawPath(curvePath, innerPaint);
				innerPaint.setColor(boundInColor);
				innerPaint.setStrokeWidth(innerStrokeWidth);
				canvas.drawPath(curvePath, innerPaint);

			}
			canvas.restore();

			// draw knobs
			knobPaint.setStyle(Style.FILL);
			knobPaint.setColor(knobInColor);
			for (int i = 0; i < knots.length; i++) {
				canvas.drawCircle(knots[i].x * width, knots[i].y * height, knobRadius, knobPaint);
			}
			knobPaint.setStyle(Style.STROKE);
			knobPaint.setColor(knobOutColor);
			knobPaint.setStrokeWidth(innerStrokeWidth);
			for (int i = 0; i < knots.length; i++) {
				canvas.drawCircle(knots[i].x * width, knots[i].y * height, knobRadius, knobPaint);
			}

			// draw region path
			dashPaint.setColor(boundOutColor);
			dashPaint.setStrokeWidth(outerStrokeWidth);
			canvas.drawRect(0, 0, width, height, dashPaint);

			dashPaint.setColor(boundInColor);
			dashPaint.setStrokeWidth(innerStrokeWidth);
			canvas.drawRect(0, 0, width, height, dashPaint);

			canvas.restore();

		}
	}

	// ===================
	// manual resizing
	// ===================
	private static void resamplePoints(PointF[] current, PointF[] result) {
		// Shrinking repeatedly removes the interior knot whose x-neighbours are closest, so the
		// end knots are kept. For x values 0, 0.25, 0.5 and 1, the sums are 0.5 at index 1 and
		// 0.75 at index 2, so index 1 goes. The result shares PointF objects with current.
		final int knotsCur = current.length;
		final int knotsNew = result.length;

		if (knotsNew < knotsCur) {
			int pos1 = knotsCur;
			PointF[] points = new PointF[knotsCur];
			for (int i = 0; i < knotsCur; i++) {
				points[i] = current[i];
			}
			for (; pos1 > knotsNew; pos1--) {
				int worstPos = 1;
				// Normalized x values make any sum at most 2, so this starting value lets the
				// first interior knot qualify.
				float distance = 2;
				for (int t = 1; t < pos1 - 1; t++) {
					float curDis = Math.abs(points[t - 1].x - points[t].x)
							+ Math.abs(points[t + 1].x - points[t].x);
					if (curDis < distance) {
						distance = curDis;
						worstPos = t;
					}
				}
				for (int t2 = worstPos; t2 < pos1 - 1; t2++) {
					points[t2] = points[t2 + 1];
				}
			}
			// new knots
			for (int i = 0; i < knotsNew; i++) {
				result[i] = points[i];
			}
		} else if (knotsNew > knotsCur) {
			int pos2 = knotsCur;
			for (int i = 0; i < knotsCur; i++) {
				result[i] = current[i];
			}
			// Growing repeatedly inserts the midpoint of the widest x gap, and the first gap wins
			// ties. For x values 0, 0.5 and 1, this inserts 0.25 at index 1.
			for (; pos2 < knotsNew; pos2++) {
				float widestGap = 0;
				int bestPos = 1;
				for (int t = 1; t < pos2; t++) {
					float curGap = Math.abs(result[t - 1].x - result[t].x);
					if (curGap > widestGap) {
						widestGap = curGap;
						bestPos = t;
					}
				}
				PointF insPt = new PointF((result[bestPos - 1].x + result[bestPos].x) / 2,
						(result[bestPos - 1].y + result[bestPos].y) / 2);
				for (int i = pos2; i > bestPos; i--) {
					result[i] = result[i - 1];
				}
				result[bestPos] = insPt;
			}
		}
	}

	/**
	 * Matching counts return at once. Otherwise the knots are resampled, a new spline replaces the
	 * old one, and the new knots are stored in the warp.
	 */
	public void setNumberOfPoints(int newKnots) {
		PointF[] knots = spline.getPoints();
		int knotsCur = knots.length;
		int knotsNew = newKnots;
		// resize if necessary
		if (knotsNew == knotsCur) {
			return;
		}
		PointF[] newPts = new PointF[knotsNew];

		// resize
		resamplePoints(knots, newPts);

		// pre-process
		Spline spline2 = new Spline(knotsNew);

		// compute new spline
		spline2.setPoints(newPts);

		spline = spline2;

		// save points
		layer.getWarp().setPoints(newPts);
		postInvalidate();
	}

	// ===================
	// Drawing
	// ===================
	private int contentWidth() {
		// This is the curve area width, the view width minus the knob margin on both sides. A
		// width of 300 with knobRadius 10 gives 278.
		return super.getWidth() - (knobRadius + 1) * 2;
	}

	private int contentHeight() {
		return super.getHeight() - (knobRadius + 1) * 2;
	}

	// ===================
	// Event Handling
	// ===================

	private boolean selectKnob(float x, float y) {
		int width = contentWidth();
		int height = contentHeight();
		boolean dragging = false;

		// Touch coordinates are shifted into the inset curve area before hit testing.
		x -= knobRadius;
		y -= knobRadius;

		dragIndex = -1;
		PointF[] knots = spline.getPoints();
		for (int i = 0; i < knots.length; i++) {
			float realX = knots[i].x * width;
			float realY = knots[i].y * height;

			// The hit area is a square of side 2*knobRadius around each knot, and the lowest index
			// wins on overlap.
			if ((x > realX - knobRadius) && (x < realX + knobRadius) && (y > realY - knobRadius)
					&& (y < realY + knobRadius)) {
				dragIndex = i;
				dragStart.set(knots[dragIndex]);
				lastTouch.set(x, y);
				touchOffset.set(x - realX, y - realY);
				break;
			}
		}

		if (dragIndex != -1) {
			dragging = true;
		}
		return dragging;
	}

	private boolean dragKnob(float x, float y) {
		if (dragIndex == -1) {
			return false;
		}

		int width = contentWidth();
		int height = contentHeight();

		x -= knobRadius;
		y -= knobRadius;

		float dx = Math.abs(lastTouch.x - x);
		float dy = Math.abs(lastTouch.y - y);

		// A move with no change is consumed, so the drag stays active without recomputing the
		// spline.
		if (dx <= 0 && dy <= 0) {
			return true; // not moved, but still needs to consume
		}

		lastTouch.set(x, y);

		x -= touchOffset.x;
		y -= touchOffset.y;

		// fix x drag
		float minX = 0, maxX = width;
		float minY = 0, maxY = height;
		PointF[] knots = spline.getPoints();
		// An inner knot can move freely in y, but its x stays between its neighbours with a
		// knobRadius gap.
		if (dragIndex > 0 && dragIndex < knots.length - 1) {
			// inner knot
			minX = knobRadius + knots[dragIndex - 1].x * width;
			maxX = knots[dragIndex + 1].x * width - knobRadius;
		} else {
			// edge knot
			if (dx > dy) {
				if (dragIndex <= 0) {
					maxX = knots[dragIndex + 1].x * width - knobRadius;
				} else {
					minX = knobRadius + knots[dragIndex - 1].x * width;
				}
				if (y < knobRadius) {
					y = minY;
				} else if (y > height - knobRadius) {
					y = maxY;
				} else {
					// cannot move
					return true;
				}
			} else {
				if (dragIndex <= 0) {
					if (x < knobRadius) {
						x = 0;
					} else {
						// cannot move
						return true;

					}
				} else {
					if (x > width - knobRadius) {
						x = width;
					} else {
						// cannot move
						return true;
					}
				}
			}
		}

		// Fix x range
		x = Math.min(Math.max(x, minX), maxX);
		// Fix y range
		y = Math.min(Math.max(y, minY), maxY);

		// The knot is stored back in normalized coordinates, and the controls and warp are updated
		// to match.
		knots[dragIndex].x = x / width;
		knots[dragIndex].y = y / height;
		spline.updateControls();

		// save points
		layer.getWarp().setPoints(knots);
		// repaint canvas
		postInvalidate();

		return true;
	}

	private boolean releaseKnob(float x, float y) {
		boolean dragging = false;
		if (dragIndex == -1) {
			return false;
		} else {
			dragIndex = -1;
			dragging = true;
		}
		return dragging;
	}

	private boolean cancelKnobDrag(float x, float y) {
		boolean dragging = false;
		if (dragIndex == -1) {
			return false;
		} else {
			PointF[] knots = spline.getPoints();
			// Cancelling puts the knot back at its drag-start position and saves that to the warp.
			knots[dragIndex].set(dragStart);
			spline.updateControls();

			// save points
			layer.getWarp().setPoints(knots);

			dragIndex = -1;
			postInvalidate();
			dragging = true;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are handled only while the curve editor is shown. Other warp types, and touches
		// that miss every knot, fall through to the default handling.
		if (layer.getWarp().getType() != 0) {
			return super.onTouchEvent(event);
		}

		float x = event.getX();
		float y = event.getY();

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {
				if (selectKnob(x, y)) {
					return true;
				}
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				if (dragKnob(x, y)) {
					return true;
				}
				break;
			}

			case MotionEvent.ACTION_UP: {
				if (releaseKnob(x, y)) {
					return true;
				}
				break;
			}

			case MotionEvent.ACTION_CANCEL: {
				if (cancelKnobDrag(x, y)) {
					return true;
				}
				break;
			}
		}

		return super.onTouchEvent(event);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		WidgetUtils.useSoftwareLayerIfAccelerated(this);
	}
}
