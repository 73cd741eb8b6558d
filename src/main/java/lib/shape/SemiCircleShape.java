/*
 * Half-ellipse shape whose flat side lies on the left edge of the bounds, optionally hollowed into
 * a crescent by concaveLength (0 to 95, a percentage of the width). The value is copied between
 * instances and saved to and restored from ParamStore. The touch knob and object menu follow the
 * same pattern as RoundedRectShape.
 */
package lib.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

public class SemiCircleShape extends ShapeView {
	private int concaveLength = 0;
	/**
	 * Scratch rectangle shared by fillShapePath, drawExtras and acceptsDrag; each one overwrites
	 * it before use.
	 */
	private RectF arcRect = new RectF();
	private final PointF tmpPoint = new PointF();
	
	public SemiCircleShape(Context context) {
		super(context);
	}
	
	@Override
	public EditableItem createNew(Context context) {
		SemiCircleShape shape = new SemiCircleShape(context);
		shape.copyShapeFrom(this);
		return shape;
	}
	
	@Override
	public String getShapeType() {
		return "SemiCircle";
	}
	
	public int getConcaveLength() {
		return concaveLength;
	}
	
	public void setConcaveLength(int val) {
		// Capping at 95 leaves at least 5% of the width between the inner and outer arcs at the
		// middle.
		concaveLength = Math.min(Math.max(val, 0), 95);
	}
	
	@Override
	protected void fillShapePath(Path path, RectF bbox) {
		path.moveTo(bbox.left, bbox.top);
		float bboxWidth = bbox.width();

		// The ellipse box extends one width on both sides of the left edge, so sweeping 180 from
		// -90 traces its right half from (left, top) down to (left, bottom).
		arcRect.set(
				bbox.left - bboxWidth,
				bbox.top,
				bbox.left + bboxWidth,
				bbox.bottom);
		path.arcTo(arcRect, -90, 180);
		
		if (concaveLength > 0) {
			// The inner arc runs backwards from bottom to top with horizontal radius concaveWidth;
			// width 100 at concaveLength 40 cuts in to left+40. Without it, close draws the
			// straight left edge.
			float concaveWidth = concaveLength * bboxWidth / 100.0f;
			arcRect.set(
					bbox.left - concaveWidth,
					bbox.top,
					bbox.left + concaveWidth,
					bbox.bottom);
			path.arcTo(arcRect, 90, -180);
		}
		
		path.close();
	}

	@Override
	public float getContentMargin() {
		return 0.5f;
	}
	
	@Override
	public void onShapeCopied(ShapeView from) {
		super.onShapeCopied(from);
		
		if (from instanceof SemiCircleShape) {
			concaveLength = ((SemiCircleShape) from).concaveLength;
		}
	}
	
	@Override
	protected void saveState(ParamStore map) {
		super.saveState(map);
		map.setInt("concaveLength", concaveLength);
	}

	@Override
	protected void restoreState(ParamStore map) {
		super.restoreState(map);		
		// Falls back to the current value when the key is missing and clamps to 0..95.
		setConcaveLength(map.getInt("concaveLength", concaveLength));
	}

	@Override
	protected boolean isStateChanged(ParamStore map) {
		return super.isStateChanged(map)
		|| this.concaveLength != map.getInt("concaveLength", concaveLength);
	}
	
	@Override
	protected void drawExtras(Canvas canvas, float cellSize) {
		final float knobRadius = scaledKnobRadius(1.0f);
		
		getSortedBounds(arcRect);
		
		float x = arcRect.centerX();
		float y = arcRect.top;
		
		drawMenuKnob(canvas,
				x * cellSize,
				y * cellSize + knobRadius);
	}
	
	@Override
	protected boolean acceptsDrag(float cellSize, float tx, float ty, int flags) {
		getSortedBounds(arcRect);
		rotatePoint(tx, ty,
				arcRect.centerX(), arcRect.centerY(),
				-getAngle(), tmpPoint);
		tx = tmpPoint.x;
		ty = tmpPoint.y;
		
		boolean accept = false;
		final float knobRadius = scaledKnobRadius(cellSize);
			
		tx -= arcRect.centerX();
		ty -= (arcRect.top + knobRadius);
		
		if ((flags & 1) != 0
		&& Math.abs(tx) < knobRadius
		&& Math.abs(ty) < knobRadius) {
			getRotatedBounds(arcRect);
			PointF ge_touch_start = getTouchStart();
			PointF ge_touch_cur = getTouchCurrent();
			float x = ge_touch_start.x - ge_touch_cur.x / cellSize;
			float y = ge_touch_start.y - ge_touch_cur.y / cellSize;

			notifyTextEdit(
					(arcRect.centerX() - x) * cellSize,
					(arcRect.bottom - y) * cellSize,
					"ObjectMenu");
			accept = true;
		} else if ((flags & 2) != 0) {
			accept = true;
		}
		return accept;
	}
}
