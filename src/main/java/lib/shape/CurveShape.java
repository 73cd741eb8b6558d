/*
 * Draws a stroked curve through 3 to 9 control points and lets the user drag single points or the
 * whole curve. The shape path is the filled outline of the stroke, so line cap and dash pattern
 * become part of the shape. Points live in unrotated shape coordinates, and setRect lays them out
 * along a fixed profile. Touch handling maps screen touches back through the shape's rotation and
 * flip before it moves points and re-derives bounds from them. Line style and point count default
 * from shared shape settings, which onDetached loads and onAttached writes back, and
 * saveState/restoreState keep the points as a comma list.
 */
package lib.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

public class CurveShape extends ShapeView {
	/**
	 * Vertical profile as fractions of height, sampled at t from 0 to 4 and linearly interpolated
	 * between neighbours; the repeated final 1 keeps index t+1 in range when t is exactly 4.
	 */
	private static final float[]	CURVE_POSITIONS	= { 0f, 0.05f, 0.5f, 0.95f, 1f, 1f };

	private int						pointCount;
	private PointF[]				points;

	/**
	 * Stroke paint used only to turn P1 into an outline via getFillPath; its width, cap and dash
	 * effect are refreshed on every fillShapePath call.
	 */
	private final Paint				paint3			= new Paint();
	private final Path				P1				= new Path();
	/**
	 * Caches the dash intervals so the effect is rebuilt only when thickness, pattern or interval
	 * changes.
	 */
	private DashPattern				pattern2		= new DashPattern();

	/**
	 * Scratch objects reused by geometry and touch code to avoid allocations; R1 is overwritten by
	 * most methods, so no value in it survives between calls.
	 */
	private final PointF			T0				= new PointF();
	private final RectF				R1				= new RectF();

	// interaction
	private int						nearestCorner	= 0;
	private int						dragIndex		= -1;	// -1=none, >=0 point index, 10000=move all
	/**
	 * Point positions at the last touch event, one per point and always the same length as points;
	 * moves are applied as a delta from these.
	 */
	private PointF[]				dragStartPoints;
	/**
	 * Previous touch in screen coordinates, reset after each move so that deltas are incremental.
	 */
	private final PointF			dragStartTouch	= new PointF();

	public CurveShape( Context context ) {
		super( context );

		paint3.setAntiAlias( true );
		paint3.setDither( false );
		paint3.setFilterBitmap( true );
		paint3.setColor( 0xFFFFFFFF );
		paint3.setStyle( Paint.Style.STROKE );
		paint3.setStrokeJoin( Paint.Join.ROUND );
		paint3.setStrokeCap( Paint.Cap.ROUND );
		paint3.setStrokeWidth( 1f );

		// Loads line style and point count from settings and allocates points and dragStartPoints;
		// without this call the arrays would stay null until a later reallocation.
		onDetached();

		setHandleMasks( new int[] {} );
	}

	/**
	 * Limits the count to 3..9, e.g. 12 becomes 9 and 1 becomes 3, so every path builder can index
	 * points[0] to points[2].
	 */
	private int clampPointCount( int count ) {
		return Math.min( Math.max( count, 3 ), 9 );
	}

	@Override
	public void onAttached() {
		super.onAttached();
		// Persists this shape's current style and point count as the defaults for the next curve,
		// under keys prefixed with the shape type, e.g. "Curve.LineCap".
		String prefix = getShapeType();
		ShapeSettings.setString( prefix + ".LineCap", isLineCapRound() ? "Round" : "Square" );
		ShapeSettings.setString( prefix + ".LinePattern", getLinePattern() );
		ShapeSettings.setInt( prefix + ".LinePatternInterval", getLinePatternInterval() );
		ShapeSettings.setInt( prefix + ".NumberOfPoints", pointCount );
	}

	@Override
	public void onDetached() {
		super.onDetached();
		String prefix = getShapeType();
		// Any stored cap other than "Square", including a missing one, selects round caps.
		setLineCapRound( !"Square".equals( ShapeSettings.getString( prefix + ".LineCap", "Round" ) ) );
		setLinePattern( ShapeSettings.getString( prefix + ".LinePattern", "" ) );
		setLinePatternInterval( ShapeSettings.getInt( prefix + ".LinePatternInterval", 100 ) );
		pointCount = clampPointCount( ShapeSettings.getInt( prefix + ".NumberOfPoints", 5 ) );
		// Arrays are reallocated at the loaded count; coordinates start at 0,0 until setRect or a
		// restore positions them.
		points = new PointF[pointCount];
		dragStartPoints = new PointF[pointCount];
		for (int i = 0; i < pointCount; i++) {
			points[i] = new PointF();
			dragStartPoints[i] = new PointF();
		}
		nearestCorner = 0;
	}

	private void updateScale( boolean ignoreCurrent ) {
		// Derives a default thickness of max(width, height)/15, kept within 1..200; e.g. a 300x150
		// rect gives 20. With ignoreCurrent false, an existing positive thickness is kept.
		if (ignoreCurrent || getLineThickness() <= 0) {
			float bigDiameter = Math.max( getWidth(), getHeight() );
			float diameter = Math.max( bigDiameter / 15f, 1f );
			setLineThickness( (int) Math.min( diameter, 200 ) );
		}
	}

	@Override
	public boolean applyHandleMask() {
		return true;
	}

	@Override
	public EditableItem createNew( Context context ) {
		CurveShape shape = new CurveShape( context );
		shape.copyShapeFrom( this );
		return shape;
	}

	@Override
	public String getShapeType() {
		return "Curve";
	}

	public int getPointCount() {
		return pointCount;
	}

	/**
	 * A different count discards the current point positions and lays them out again along the
	 * default profile inside the current bounds; the same count does nothing.
	 */
	public void setPointCount( int count ) {
		int nc = clampPointCount( count );
		if (nc != pointCount) {
			pointCount = nc;
			points = new PointF[pointCount];
			dragStartPoints = new PointF[nc];
			for (int i = 0; i < pointCount; i++) {
				points[i] = new PointF();
				dragStartPoints[i] = new PointF();
			}
			recomputePoints();
		}
	}

	@Override
	protected void fillShapePath( Path path, RectF bounds11 ) {
		// Builds the centre line in P1 and hands its stroked outline to path, so path ends up
		// holding a filled region rather than a line.
		P1.reset();

		float lineThickness = getLineThickness();
		paint3.setStrokeCap( isLineCapRound() ? Paint.Cap.ROUND : Paint.Cap.SQUARE );
		paint3.setStrokeWidth( lineThickness );
		pattern2.setPattern( lineThickness, getLinePattern(), getLinePatternInterval() );
		paint3.setPathEffect( pattern2.getEffect() );

		// After clamping only three points can reach here: one quadratic from the first point to
		// the last, with the middle point as control.
		if (pointCount <= 3) {
			P1.moveTo( points[0].x, points[0].y );
			P1.quadTo( points[1].x, points[1].y, points[2].x, points[2].y );
		} else {
			// Longer curves run straight to the first midpoint. Each interior point then controls
			// a quadratic that ends at the midpoint to its next neighbour, which keeps joins
			// smooth, and a straight run reaches the last point. E.g. 5 points: line to mid(0,1),
			// quads via points 1, 2 and 3 ending at mid(1,2), mid(2,3) and mid(3,4), then a line
			// to point 4.
			int n = pointCount - 1;
			P1.moveTo( points[0].x, points[0].y );
			float mx = (points[0].x + points[1].x) / 2;
			float my = (points[0].y + points[1].y) / 2;
			P1.lineTo( mx, my );
			for (int i = 1; i < n; i++)
				P1.quadTo( points[i].x, points[i].y, (points[i].x + points[i + 1].x) / 2, (points[i].y + points[i + 1].y) / 2 );
			P1.lineTo( points[n].x, points[n].y );
		}

		// getFillPath applies the paint's width, cap, join and dash effect, so the outline already
		// contains the gaps of the dash pattern.
		paint3.getFillPath( P1, path );
	}

	@Override
	protected void prepareShapePath( Path path, RectF bounds ) {
		// Traces a fixed five-node preview of the default curve inside bounds, whatever pointCount
		// is: nodes sit at x = 0, 0.25, 0.5, 0.75 and 1 of the width, with y from
		// CURVE_POSITIONS[0..4], joined by the same midpoint scheme as fillShapePath.
		float left = bounds.left;
		float top = bounds.top;
		float width = bounds.width();
		float height = bounds.height();

		float t0 = 0f;
		float ind0 = t0 - (int) t0;
		float x0 = left + width * 0 * 0.25f;
		float y0 = top + (CURVE_POSITIONS[(int) t0] * (1f - ind0) + CURVE_POSITIONS[(int) t0 + 1] * ind0) * height;
		float t1 = 1f;
		float ind1 = t1 - (int) t1;
		float x1 = left + width * 1 * 0.25f;
		float y1 = top + (CURVE_POSITIONS[(int) t1] * (1f - ind1) + CURVE_POSITIONS[(int) t1 + 1] * ind1) * height;
		path.moveTo( x0, y0 );
		path.lineTo( (x0 + x1) / 2, (y0 + y1) / 2 );
		x0 = x1;
		y0 = y1;

		float t = 2f;
		// t advances by exactly 1 per step, so it takes the values 2, 3 and 4 and ind0 stays 0; at
		// t = 4 the profile reads entries 4 and 5.
		for (int i = 1; i < 4; i++, t += 0.25f * 4f) {
			ind0 = t - (int) t;
			x1 = left + width * (i + 1) * 0.25f;
			y1 = top + (CURVE_POSITIONS[(int) t] * (1f - ind0) + CURVE_POSITIONS[(int) t + 1] * ind0) * height;
			path.quadTo( x0, y0, (x0 + x1) / 2, (y0 + y1) / 2 );
			x0 = x1;
			y0 = y1;
		}
		path.lineTo( x1, y1 );
	}

	@Override
	public boolean isFreeAspect() {
		return false;
	}

	@Override
	public boolean isInteractive() {
		return false;
	}

	private void updateNearestCorner() {
		// For each corner of the bounds, finds the squared distance to the closest point, then
		// picks the corner whose closest point is farthest away. Ties keep the lower index, where
		// 0 to 3 mean top-left, top-right, bottom-right and bottom-left.
		getSortedBounds( R1 );
		// -1 marks that no distance is known yet, since real squared distances are never negative.
		float dl = -1, dr = -1, dt = -1, db = -1;
		for (int i = 0; i < pointCount; i++) {
			float px = points[i].x;
			float py = points[i].y;
			float d = (px - R1.left) * (px - R1.left) + (py - R1.top) * (py - R1.top);
			if (dt == -1 || d < dt) dt = d;
			d = (px - R1.right) * (px - R1.right) + (py - R1.top) * (py - R1.top);
			if (dr == -1 || d < dr) dr = d;
			d = (px - R1.right) * (px - R1.right) + (py - R1.bottom) * (py - R1.bottom);
			if (db == -1 || d < db) db = d;
			d = (px - R1.left) * (px - R1.left) + (py - R1.bottom) * (py - R1.bottom);
			if (dl == -1 || d < dl) dl = d;
		}
		nearestCorner = 0;
		float d = dt;
		if (dr > d) { nearestCorner = 1; d = dr; }
		if (db > d) { nearestCorner = 2; d = db; }
		if (dl > d) { nearestCorner = 3; }
	}

	private void recomputePoints() {
		// Bounds are shrunk by the stroke allowance so that the stroked curve, not just its centre
		// line, fits in the rect.
		getSortedBounds( R1 );
		expandBounds( R1, false );
		final float left = R1.left;
		final float top = R1.top;
		final float width = R1.width();
		final float height = R1.height();

		// Point i sits at x fraction i*dt and samples the profile at t = 4*i*dt. E.g. with 4
		// points, i = 1 gives t = 1.333, so y = 0.05*0.667 + 0.5*0.333 = 0.2 of the height.
		float ind, t, dt = 1f / (pointCount - 1);
		for (int i = 0; i < pointCount; i++) {
			t = i * dt * 4f;
			ind = t - (int) t;
			PointF T = points[i];
			float x = left + (i * width * dt);
			float y = top + (CURVE_POSITIONS[(int) t] * (1f - ind) + CURVE_POSITIONS[(int) t + 1] * ind) * height;
			T.set( x, y );
		}
		// The nearest corner depends on the new positions, so it is recomputed last.
		updateNearestCorner();
	}

	private void expandBounds( RectF R, boolean out ) {
		// Half the thickness times about sqrt(2), the reach of a cap at a diagonal; e.g. thickness
		// 20 moves each edge by 14.14, outward when out is true and inward otherwise.
		float dXY = (float) (out ? 1 : -1) * getLineThickness() / 2 * 1.414f;
		R.left -= dXY;
		R.top -= dXY;
		R.right += dXY;
		R.bottom += dXY;
	}

	@Override
	public void setRect( int x1, int y1, int x2, int y2 ) {
		super.setRect( x1, y1, x2, y2 );
		// A new rect forces a thickness based on its size, then lays the points out again,
		// discarding any edits.
		updateScale( true );
		recomputePoints();
	}

	@Override
	public void scaleBounds( float scale ) {
		// Thickness truncates but never drops below 1, e.g. 3 scaled by 0.25 gives 1. Points are
		// scaled about the origin, and the bounds are rebuilt from them.
		setLineThickness( Math.max( (int) (getLineThickness() * scale), 1 ) );
		for (int i = 0; i < pointCount; i++) {
			points[i].x *= scale;
			points[i].y *= scale;
		}
		updateBounds();
	}

	@Override
	public void onFinish() {
		super.onFinish();
		// Keeps any thickness already set and derives one only when it is not positive, then lays
		// out the points in the final rect.
		updateScale( false );
		recomputePoints();
	}

	/**
	 * Sets the view bounds to the points' bounding box, grown by the stroke allowance from
	 * expandBounds.
	 */
	public void updateBounds() {
		float xf, xt;
		float yf, yt;
		xt = xf = points[0].x;
		yt = yf = points[0].y;
		for (int i = 1; i < pointCount; i++) {
			if (points[i].x < xf)
				xf = points[i].x;
			else if (points[i].x > xt) xt = points[i].x;
			if (points[i].y < yf)
				yf = points[i].y;
			else if (points[i].y > yt) yt = points[i].y;
		}
		R1.left = xf;
		R1.top = yf;
		R1.right = xt;
		R1.bottom = yt;
		expandBounds( R1, true );
		setBounds( R1.left, R1.top, R1.right, R1.bottom );
	}

	@Override
	public void offsetBounds( float dx, float dy ) {
		// Points are shifted along with the bounds so they keep the same place relative to the
		// frame.
		super.offsetBounds( dx, dy );
		for (int i = 0; i < pointCount; i++)
			points[i].set( points[i].x + dx, points[i].y + dy );
	}

	@Override
	public void onShapeCopied( ShapeView src ) {
		super.onShapeCopied( src );
		// Copies positions into freshly allocated PointF objects, so the copy never shares point
		// instances with the source.
		if (src instanceof CurveShape) {
			CurveShape c = (CurveShape) src;
			pointCount = c.pointCount;
			points = new PointF[pointCount];
			dragStartPoints = new PointF[pointCount];
			for (int i = 0; i < pointCount; i++) {
				points[i] = new PointF();
				dragStartPoints[i] = new PointF();
			}
			for (int i = 0; i < pointCount; i++)
				points[i].set( c.points[i] );
			nearestCorner = c.nearestCorner;
		}
	}

	@Override
	protected void saveState( ParamStore savedState ) {
		super.saveState( savedState );
		savedState.setInt( "numberOfPoints", pointCount );
		// Stored as x0,y0,x1,y1,... in Float's string form, which parseFloat reads back to the
		// same value, so isStateChanged can compare exactly.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pointCount; i++) {
			if (i > 0) sb.append( ',' );
			sb.append( points[i].x );
			sb.append( ',' );
			sb.append( points[i].y );
		}
		savedState.setString( "points", sb.toString() );
	}

	@Override
	protected void restoreState( ParamStore savedState ) {
		super.restoreState( savedState );
		// A stored count outside 3..9 is clamped, and the current count is kept if none was saved.
		pointCount = clampPointCount( savedState.getInt( "numberOfPoints", pointCount ) );
		points = new PointF[pointCount];
		dragStartPoints = new PointF[pointCount];
		for (int i = 0; i < pointCount; i++) {
			points[i] = new PointF();
			dragStartPoints[i] = new PointF();
		}
		String[] ps = savedState.getString( "points", "" ).split( "," );
		// With too few values, every point stays at 0,0. A single unparsable value leaves only
		// that point at 0,0, and the rest are still read.
		if (ps.length >= pointCount * 2) {
			for (int i = 0; i < pointCount; i++) {
				try {
					points[i].set( Float.parseFloat( ps[i * 2] ), Float.parseFloat( ps[i * 2 + 1] ) );
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
		}
		updateNearestCorner();
	}

	@Override
	protected boolean isStateChanged( ParamStore savedState ) {
		// Counts as changed when the base state or point count differs, when the saved list is too
		// short, or when any coordinate differs exactly or fails to parse.
		boolean changed = super.isStateChanged( savedState )
				|| pointCount != savedState.getInt( "numberOfPoints", pointCount );
		if (!changed) {
			String[] ps = savedState.getString( "points", "" ).split( "," );
			if (ps.length < pointCount * 2) {
				changed = true;
			} else {
				for (int i = 0; i < pointCount; i++) {
					try {
						if (points[i].x != Float.parseFloat( ps[i * 2 + 0] )
								|| points[i].y != Float.parseFloat( ps[i * 2 + 1] )) {
							changed = true;
							break;
						}
					} catch (Throwable ex) {
						ex.printStackTrace();
						changed = true;
						break;
					}
				}
			}
		}
		return changed;
	}

	@Override
	protected boolean drawCustom( Canvas canvas, float zoom, boolean export ) {
		// Rotation and flip are applied about the zoomed centre of the bounds, so the frame and
		// knobs below can be drawn in unrotated shape coordinates times zoom.
		getSortedBounds( R1 );
		float centerX = R1.centerX() * zoom;
		float centerY = R1.centerY() * zoom;
		float angle = getAngle();
		canvas.rotate( angle, centerX, centerY );

		int flipX = isContentFlipX() ? -1 : 1;
		int flipY = isContentFlipY() ? -1 : 1;
		if (flipX != 1 || flipY != 1) {
			canvas.scale( flipX, flipY, centerX, centerY );
		}

		// bounds
		P1.reset();
		P1.moveTo( R1.left * zoom, R1.top * zoom );
		P1.lineTo( R1.right * zoom, R1.top * zoom );
		P1.lineTo( R1.right * zoom, R1.bottom * zoom );
		P1.lineTo( R1.left * zoom, R1.bottom * zoom );
		P1.close();
		drawBoundPath( canvas, P1 );

		// When export is true only drawBoundPath runs; the knobs and the menu knob are skipped.
		if (!export) {
			// knobs
			if (!isHandleDisabled( 1 ))
				for (int i = 0; i < pointCount; i++)
					drawKnob( canvas, points[i].x * zoom, points[i].y * zoom );

			// menu
			float r = (scaledKnobRadius( 1f ) + scaledMenuGap( 1f )) / 1.414f;
			// The menu knob sits diagonally off the top-left corner, or the mirrored corner when
			// flipped, at knob radius plus gap along the diagonal, hence the division by 1.414.
			float mx = isContentFlipX() ? R1.right * zoom + r : R1.left * zoom - r;
			float my = isContentFlipY() ? R1.bottom * zoom + r : R1.top * zoom - r;
			drawMenuKnob( canvas, mx, my );
		}

		return true;
	}

	private void mirrorPoint( float px, float py, PointF point ) {
		// Reflects the point about the centre lines when the content is flipped, e.g. a centre x
		// of 100 maps 130 to 70; applying it twice restores the point.
		if (isContentFlipX()) point.x = px * 2f - point.x;
		if (isContentFlipY()) point.y = py * 2f - point.y;
	}

	@Override
	public boolean onTouchDownWithMode( float zoom, float x, float y, float cx, float cy, int mouseMode ) {
		// The touch is turned into unrotated, unflipped shape coordinates so it can be compared
		// directly with points and bounds.
		getSortedBounds( R1 );
		float centerX = R1.centerX();
		float centerY = R1.centerY();

		float angle = getAngle();
		dragStartTouch.set( x, y );
		rotatePoint( x, y, centerX, centerY, -angle, T0 );
		mirrorPoint( centerX, centerY, T0 );
		float px = T0.x;
		float py = T0.y;

		dragIndex = -1;
		float r1 = scaledKnobRadius( zoom );
		float r2 = scaledMenuGap( zoom );

		// Bit 1 enables knob and menu hits, and bit 2 enables dragging the whole curve from
		// anywhere inside the bounds.
		if ((mouseMode & 1) != 0) {
			// knobs
			for (int i = 0; i < pointCount; i++) {
				// The hit test is a square of half-size r1 around each knob, and the first match
				// in index order wins.
				if (Math.abs( points[i].x - px ) < r1 && Math.abs( points[i].y - py ) < r1) {
					dragIndex = i;
					break;
				}
			}
			// A disabled handle 1 cancels any knob hit, leaving only the menu and body checks.
			if (isHandleDisabled( 1 )) {
				dragIndex = -1;
			}

			// menu
			if (dragIndex == -1) {
				r2 = (r1 + r2) / 1.414f;
				float mx = isContentFlipX() ? R1.right + r2 : R1.left - r2;
				float my = isContentFlipY() ? R1.bottom + r2 : R1.top - r2;
				if (Math.abs( mx - px ) < r1 && Math.abs( my - py ) < r1) {
					getRotatedBounds( R1 );
					notifyTextEdit( (R1.centerX() - (x - cx / zoom)) * zoom, (R1.bottom - (y - cy / zoom)) * zoom,
							"ObjectMenu" );
					return true;
				}
			}
		}

		if ((mouseMode & 2) != 0) {
			if (dragIndex == -1 && R1.contains( px, py ))
				dragIndex = 10000;
		}

		// Snapshots the positions being dragged; onTouchMove applies its deltas to these copies.
		if (dragIndex != -1) {
			if (dragIndex == 10000)
				for (int i = 0; i < pointCount; i++)
					dragStartPoints[i].set( points[i] );
			else
				dragStartPoints[dragIndex].set( points[dragIndex] );
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchMove( float zoom, float x, float y ) {
		getSortedBounds( R1 );
		float centerX = R1.centerX();
		float centerY = R1.centerY();
		float angle = getAngle();
		// The current and previous touches are both mapped into shape space, so the delta is
		// measured along the unrotated axes.
		rotatePoint( x, y, centerX, centerY, -angle, T0 );
		mirrorPoint( centerX, centerY, T0 );
		float px = T0.x;
		float py = T0.y;
		if (dragIndex != -1) {

			rotatePoint( dragStartTouch.x, dragStartTouch.y, centerX, centerY, -angle, T0 );
			mirrorPoint( centerX, centerY, T0 );
			float dx = px - T0.x;
			float dy = py - T0.y;
			if (dragIndex == 10000) {
				for (int i = 0; i < pointCount; i++)
					points[i].set( dragStartPoints[i].x + dx, dragStartPoints[i].y + dy );
			} else {
				points[dragIndex].set( dx + dragStartPoints[dragIndex].x, dy + dragStartPoints[dragIndex].y );
			}

			// Bounds are rebuilt from the moved points. Rotation pivots on the bounds centre, so
			// moving the centre would otherwise make the whole curve jump on screen.
			float xf, xt;
			float yf, yt;
			xt = xf = points[0].x;
			yt = yf = points[0].y;
			for (int i = 1; i < pointCount; i++) {
				if (points[i].x < xf)
					xf = points[i].x;
				else if (points[i].x > xt) xt = points[i].x;
				if (points[i].y < yf)
					yf = points[i].y;
				else if (points[i].y > yt) yt = points[i].y;
			}
			R1.left = xf;
			R1.top = yf;
			R1.right = xt;
			R1.bottom = yt;
			// Maps the new centre through flip and rotation about the old centre. Offsetting the
			// bounds and points by the difference keeps unmoved points at the same screen position
			// under the new pivot.
			T0.set( R1.centerX(), R1.centerY() );
			mirrorPoint( centerX, centerY, T0 );
			rotatePoint( T0.x, T0.y, centerX, centerY, angle, T0 );
			float offsetX = T0.x - R1.centerX();
			float offsetY = T0.y - R1.centerY();
			R1.offset( offsetX, offsetY );
			expandBounds( R1, true );
			setBounds( R1.left, R1.top, R1.right, R1.bottom );
			for (int i = 0; i < pointCount; i++) {
				points[i].x += offsetX;
				points[i].y += offsetY;
			}
			// The current touch and positions become the new baseline, so each move applies only
			// the change since the previous event.
			dragStartTouch.x = x;
			dragStartTouch.y = y;
			if (dragIndex == 10000) {
				for (int i = 0; i < pointCount; i++) {
					dragStartPoints[i].x = points[i].x;
					dragStartPoints[i].y = points[i].y;
				}
			} else {
				dragStartPoints[dragIndex].x = points[dragIndex].x;
				dragStartPoints[dragIndex].y = points[dragIndex].y;
			}

			// Snapping applies only to whole-curve moves, never to single-point drags.
			if (dragIndex == 10000) {
				SnapGuides snap = getConstraint();
				if (snap != null && snap.isActive()) {
					snap.snapMove( this, zoom, null );
				}
			}

			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchUp( float zoom, float x, float y ) {
		if (dragIndex != -1) {
			// Ending a drag refreshes the nearest corner from the final positions; false is
			// returned when no drag was active.
			dragIndex = -1;
			updateNearestCorner();
			return true;
		}
		return false;
	}

	@Override
	public void cancelInteraction() {
		if (dragIndex != -1) {
			// Same cleanup as onTouchUp, without reporting whether a drag was active.
			dragIndex = -1;
			updateNearestCorner();
		}
	}
}
