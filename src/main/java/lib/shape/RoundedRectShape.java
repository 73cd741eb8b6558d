/*
 * Rectangle shape whose corners can be rounded one by one: a roundness of 0 to 100 and a bit mask
 * of corners drive the outline built in fillShapePath. The two values travel three ways: through
 * the settings store on attach and detach, through ParamStore on save and restore, and by direct
 * copying between instances. A menu knob drawn at the top centre of the bounds opens an object
 * menu when touched.
 */
package lib.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

public class RoundedRectShape extends ShapeView {
	/**
	 * Corner bits are combined with |. CORNER_ALL also sets bits beyond these four, while the
	 * string form keeps only the four.
	 */
	public static int CORNER_TOP_LEFT = 0x1;
	public static int CORNER_TOP_RIGHT = 0x2;
	public static int CORNER_BOTTOM_LEFT = 0x4;
	public static int CORNER_BOTTOM_RIGHT = 0x8;
	public static int CORNER_ALL = 0xff;
	
	private int roundness = 0;
	private int corners = CORNER_ALL;
	private final RectF bounds = new RectF();
	private final PointF tmpPoint = new PointF();
	private final RectF arcRect = new RectF();

	public RoundedRectShape(Context context) {
		super(context);
	}

	private static String cornersToString(int val) {
		String ret = "";
		if ((val & CORNER_TOP_LEFT) != 0)
			ret += "tl,";
		if ((val & CORNER_TOP_RIGHT) != 0)
			ret += "tr,";
		if ((val & CORNER_BOTTOM_LEFT) != 0)
			ret += "bl,";
		if ((val & CORNER_BOTTOM_RIGHT) != 0)
			ret += "br,";
		return ret;
	}

	/**
	 * Unknown or empty tokens are skipped, so "" gives 0, and "tl, br" gives 0x9 after trimming.
	 */
	private static int parseCorners(String val) {
		int ret = 0;
		String[] corners = val.split(",");
		if (corners != null && corners.length > 0) {
			for (String c : corners) {
				c = c.trim();
				if (c.equals("tl"))
					ret |= CORNER_TOP_LEFT;
				else if (c.equals("tr"))
					ret |= CORNER_TOP_RIGHT;
				else if (c.equals("bl"))
					ret |= CORNER_BOTTOM_LEFT;
				else if (c.equals("br"))
					ret |= CORNER_BOTTOM_RIGHT;
			}
		}
		return ret;
	}

	@Override
	public void onAttached() {
		super.onAttached();
		// The resize listener serves as the per-type settings store, so roundness goes under
		// "Rect.Round" while corners go to the static ShapeSettings.
		SettingsStore settings = getResizeListener();

		if(settings != null) {
			settings.setInt(getShapeType() + ".Round", roundness);
		}
		
		ShapeSettings.setString(
				getShapeType() + ".RoundCorners", cornersToString(corners));
	}

	@Override
	public void onDetached() {
		super.onDetached();
		SettingsStore settings = getResizeListener();

		if (settings != null) {
			// Stored values are clamped to 0..100 as in setRoundness. With no store, roundness
			// resets to 0, and corners still fall back to all four.
			int round = settings.getInt(getShapeType() + ".Round", 0);
			roundness = Math.min(Math.max(round, 0), 100);
		} else {
			roundness = 0;
		}

		corners = parseCorners(ShapeSettings.getString(getShapeType()
				+ ".RoundCorners", "tl,tr,bl,br"));
	}

	@Override
	public EditableItem createNew(Context context) {
		RoundedRectShape shape = new RoundedRectShape(context);
		shape.copyShapeFrom(this);
		return shape;
	}

	@Override
	public String getShapeType() {
		return "Rect";
	}

	public int getRoundness() {
		return roundness;
	}

	public void setRoundness(int val) {
		roundness = Math.min(Math.max(val, 0), 100);
	}

	public int getCorners() {
		return this.corners;
	}

	public void setCorners(int corners) {
		this.corners = corners;
	}

	@Override
	protected void fillShapePath(Path path, RectF bbox) {
		// The radius is the roundness percentage of half the shorter side. A 200x100 box at
		// roundness 50 gives 100*50/200 = 25 and a 50-unit arc box; at 100 the arcs on the shorter
		// sides meet in the middle.
		float cornerRadius = Math.min(bbox.width(), bbox.height())
				* roundness / 200.0f;
		float cornerSize = 2.0f * cornerRadius;
		
		// With no rounding it emits a plain clockwise rectangle and skips the corner logic.
		if (cornerRadius <= 0) {
			path.moveTo(bbox.left, bbox.top);
			path.lineTo(bbox.right, bbox.top);
			path.lineTo(bbox.right, bbox.bottom);
			path.lineTo(bbox.left, bbox.bottom);
			path.close();
			return;
		}
		
		// The outline runs clockwise from the top edge. Each straight edge stops one radius short
		// of a corner, so a sharp corner takes two lineTo calls: one to the corner and one to
		// where the next edge begins.
		if ((corners & CORNER_TOP_LEFT) != 0) {
			path.moveTo(bbox.left + cornerRadius, bbox.top);
		} else {
			path.moveTo(bbox.left, bbox.top);
		}
		
		path.lineTo(bbox.right - cornerRadius, bbox.top);

		if ((corners & CORNER_TOP_RIGHT) != 0) {
			arcRect.set(bbox.right - cornerSize, bbox.top, bbox.right, bbox.top + cornerSize);
			// Android measures arc angles clockwise from the positive x axis with y pointing down,
			// so -90 starts at the top and the 90 sweep ends on the right edge. arcTo joins from
			// the current point, which already equals the arc start.
			path.arcTo(arcRect, -90, 90);
		} else {
			path.lineTo(bbox.right, bbox.top);
			path.lineTo(bbox.right, bbox.top + cornerRadius);
		}
		
		path.lineTo(bbox.right, bbox.bottom - cornerRadius);		
		
		if ((corners & CORNER_BOTTOM_RIGHT) != 0) {
			arcRect.set(bbox.right - cornerSize, bbox.bottom - cornerSize, bbox.right, bbox.bottom);
			path.arcTo(arcRect, 0, 90);
		} else {
			path.lineTo(bbox.right, bbox.bottom);
			path.lineTo(bbox.right - cornerRadius, bbox.bottom);
		}
		
		path.lineTo(bbox.left + cornerRadius, bbox.bottom);
		
		if ((corners & CORNER_BOTTOM_LEFT) != 0) {
			arcRect.set(bbox.left, bbox.bottom - cornerSize, bbox.left + cornerSize, bbox.bottom);
			path.arcTo(arcRect, 90, 90);
		} else {
			path.lineTo(bbox.left, bbox.bottom);
			path.lineTo(bbox.left, bbox.bottom - cornerRadius);
		}
		
		path.lineTo(bbox.left, bbox.top + cornerRadius);
		
		// A rounded top-left ends at (left+radius, top), the moveTo point, so close adds no
		// segment. A sharp top-left instead closes from (left, top+radius) back to (left, top).
		if ((corners & CORNER_TOP_LEFT) != 0) {
			arcRect.set(bbox.left, bbox.top,  bbox.left + cornerSize,  bbox.top + cornerSize);
			path.arcTo(arcRect, 180, 90);
		}
		
		path.close();
	}

	@Override
	protected void prepareShapePath(Path path, RectF bbox) {
		path.addRect(bbox, Path.Direction.CW);
	}

	@Override
	public float getContentMargin() {
		return 1.0f;
	}

	@Override
	public void onShapeCopied(ShapeView from) {
		super.onShapeCopied(from);
		
		// Only another RoundedRectShape carries roundness and corners; copying from any other
		// shape keeps this instance's values.
		if (from instanceof RoundedRectShape) {
			RoundedRectShape rectShape = (RoundedRectShape) from;
			roundness = rectShape.roundness;
			corners = rectShape.corners;
		}
	}

	@Override
	protected void saveState(ParamStore map) {
		super.saveState(map);
		map.setInt("round", roundness);
		map.setString("roundCorners", cornersToString(corners));
	}

	@Override
	protected void restoreState(ParamStore map) {
		super.restoreState(map);
		// Missing keys default to the current values, so an absent entry leaves state as it is;
		// roundness still passes through the 0..100 clamp.
		setRoundness(map.getInt("round", roundness));
		corners = parseCorners(map.getString("roundCorners", cornersToString(corners)));
	}

	@Override
	protected boolean isStateChanged(ParamStore map) {
		return super.isStateChanged(map) || roundness != map.getInt("round", roundness)
				|| corners != parseCorners(map.getString("roundCorners", cornersToString(corners)));
	}

	@Override
	protected void drawExtras(Canvas canvas, float cellSize) {
		final float knobRadius = scaledKnobRadius(1.0f);
		
		getSortedBounds(bounds);

		float x = bounds.centerX();
		float y = bounds.top;

		drawMenuKnob(canvas, 
				x * cellSize,
				y * cellSize + knobRadius);
	}

	@Override
	protected boolean acceptsDrag(float cellSize, float tx, float ty, int flags) {
		getSortedBounds(bounds);
		
		// The touch point is rotated by the negative shape angle about the box centre, so the knob
		// test can use unrotated bounds.
		rotatePoint(tx, ty, bounds.centerX(), bounds.centerY(), -getAngle(), tmpPoint);
		tx = tmpPoint.x;
		ty = tmpPoint.y;

		boolean accept = false;
		final float knobRadius = scaledKnobRadius(cellSize);
		tx -= bounds.centerX();
		ty -= (bounds.top + knobRadius);
		// Bit 1 of flags enables the knob hit test, a square of half-size knobRadius around the
		// knob centre. Failing that, bit 2 alone accepts the drag.
		if ((flags & 1) != 0
				&& Math.abs(tx) < knobRadius
				&& Math.abs(ty) < knobRadius) {
			getRotatedBounds(bounds);
			PointF ge_touch_start = getTouchStart();
			PointF ge_touch_cur = getTouchCurrent();
			float x = ge_touch_start.x - ge_touch_cur.x / cellSize;
			float y = ge_touch_start.y - ge_touch_cur.y / cellSize;
			
			notifyTextEdit((bounds.centerX()
					- x) * cellSize, (bounds.bottom - y)
					* cellSize, "ObjectMenu");
			accept = true;
		} else if ((flags & 2) != 0) {
			accept = true;
		}
		return accept;
	}
}
