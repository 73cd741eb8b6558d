/*
 * Snaps a moved item to nearby reference rectangles and draws guide lines showing the match. A
 * subclass supplies applyOffset or applyOffsetPoint, which feed candidate edges and centres
 * through snapRect or snapPoint; checkCandidate keeps the nearest candidate per axis in xSnap and
 * ySnap. snapMove then shifts the item by the winning offsets and turns the results into guide
 * segments, while snapMoveRelative only adjusts the requested movement. draw renders the segments,
 * dashed for outlines and solid for matched edges and centres. The edge and centre flags, set from
 * a comma-separated string, control which snaps run.
 */
package lib.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import app.locale.LocaleManager;

import com.iuarshi.android.photo.editor.R;

public abstract class SnapGuides {
	/**
	 * Holds the best match on one axis. offset is the shift to apply, value the matched coordinate
	 * and bounds the matched rectangle. kind is -1 for a left or top edge, 1 for right or bottom,
	 * and 0 for a centre.
	 */
	private static class SnapResult {
		public boolean found;
		public float distance;
		public float offset;
		public float value;
		public RectF bounds = new RectF();
		public int kind;

		public SnapResult() {

			reset();
		}

		public void reset() {

			found = false;
			distance = 0.0f;
			offset = 0.0f;
			value = 0.0f;
			bounds.set(0.0f, 0.0f, 0.0f, 0.0f);
			kind = 0;
		}
	}

	/**
	 * One guide line in content coordinates; kind 0 is drawn dashed, and 1 or above solid.
	 */
	private static class GuideSegment {
		public float startX;
		public float startY;
		public float endX;
		public float endY;
		public int kind;

		public GuideSegment() {

			startX = 0.0f;
			startY = 0.0f;
			endX = 0.0f;
			endY = 0.0f;
			kind = 0;
		}

		public void set(float startX, float startY, float endX, float endY, int kind) {

			this.startX = startX;
			this.startY = startY;
			this.endX = endX;
			this.endY = endY;
			this.kind = kind;
		}
	}

	/**
	 * Snap distance in screen pixels, 8 dp; snapMove divides it by the zoom factor.
	 */
	private final float threshold;
	private final int innerColor;
	private final int outerColor;
	private final int thickWidth;
	private final int thinWidth;
	private final Paint guidePaint;
	private final Paint centerPaint;
	private final Path guidePath = new Path();
	private final Path centerGuidePath = new Path();
	private boolean edgeSnap;
	private boolean centerSnap;
	private SnapResult xSnap = new SnapResult();
	private SnapResult ySnap = new SnapResult();
	/**
	 * Ten slots, enough for the most buildSegments can add: five per axis.
	 */
	private GuideSegment[] segments;
	private int guideCount;

	public SnapGuides(Context context) {

		segments = new GuideSegment[] {
				new GuideSegment(), new GuideSegment(),
				new GuideSegment(), new GuideSegment(),
				new GuideSegment(), new GuideSegment(),
				new GuideSegment(), new GuideSegment(),
				new GuideSegment(), new GuideSegment()
		};
		threshold = LocaleManager.dpToPx(context, 8);
		innerColor = LocaleManager.getColor(context, R.color.guide_in);
		outerColor = LocaleManager.getColor(context, R.color.guide_out);
		thickWidth = LocaleManager.getDensityBucket(context);
		thinWidth = LocaleManager.getDensityBucketAlt(context);

		final Paint guide = new Paint();
		guide.setAntiAlias(true);
		guide.setDither(false);
		guide.setFilterBitmap(true);
		guide.setColor(0xffffffff);
		guide.setStyle(Paint.Style.STROKE);
		guide.setStrokeJoin(Paint.Join.ROUND);
		guide.setStrokeCap(Paint.Cap.ROUND);
		guide.setStrokeWidth(0.0f);
		int length = LocaleManager.dpToPx(context, 6);
		// Dashes and gaps are each 6 dp long.
		guide.setPathEffect(new DashPathEffect(new float[] {length, length}, 0.0f));
		guidePaint = guide;

		final Paint center = new Paint();
		center.setAntiAlias(true);
		center.setDither(false);
		center.setFilterBitmap(true);
		center.setColor(0xffffffff);
		center.setStyle(Paint.Style.STROKE);
		center.setStrokeJoin(Paint.Join.ROUND);
		center.setStrokeCap(Paint.Cap.ROUND);
		center.setStrokeWidth(0.0f);
		centerPaint = center;
	}

	public final String getGuideString() {

		// Writes "edge,center," with both flags on, which setGuideString reads back; there, null
		// clears both flags and unknown items are ignored.
		String data = "";
		if (edgeSnap) {
			data += "edge,";
		}
		if (centerSnap) {
			data += "center,";
		}
		return data;
	}

	public final void setGuideString(String str) {

		edgeSnap = false;
		centerSnap = false;
		if (str != null) {
			for (String item : str.split(",")) {
				if (item.equals("edge")) {
					edgeSnap = true;
				}
				else if (item.equals("center")) {
					centerSnap = true;
				}
			}
		}
	}

	private void buildSegments() {

		guideCount = 0;
		boolean sameCursor = false;
		if (xSnap.found) {
			if (ySnap.found) {
				// When both axes matched the same rectangle, the x guides give its left and right
				// sides and the y guides its top and bottom, so the outline is not drawn twice.
				sameCursor = xSnap.bounds.left == ySnap.bounds.left && xSnap.bounds.top == ySnap.bounds.top && xSnap.bounds.right == ySnap.bounds.right
						&& xSnap.bounds.bottom == ySnap.bounds.bottom;
			}
			// The side that matched is marked kind 1 so it draws solid; the other side stays
			// dashed. A centre match adds a solid middle line of kind 2.
			segments[guideCount++].set(xSnap.bounds.left, xSnap.bounds.top, xSnap.bounds.left, xSnap.bounds.bottom, xSnap.kind < 0 ? 1 : 0);
			segments[guideCount++].set(xSnap.bounds.right, xSnap.bounds.top, xSnap.bounds.right, xSnap.bounds.bottom, xSnap.kind > 0 ? 1 : 0);
			if (xSnap.kind == 0) {
				float x = (xSnap.bounds.left + xSnap.bounds.right) / 2.0f;
				segments[guideCount++].set(x, xSnap.bounds.top, x, xSnap.bounds.bottom, 2);
			}
			if (!sameCursor) {
				// The top and bottom sides close the outline of the matched rectangle.
				segments[guideCount++].set(xSnap.bounds.left, xSnap.bounds.top, xSnap.bounds.right, xSnap.bounds.top, 0);
				segments[guideCount++].set(xSnap.bounds.left, xSnap.bounds.bottom, xSnap.bounds.right, xSnap.bounds.bottom, 0);
			}
		}
		if (ySnap.found) {
			segments[guideCount++].set(ySnap.bounds.left, ySnap.bounds.top, ySnap.bounds.right, ySnap.bounds.top, ySnap.kind < 0 ? 1 : 0);
			segments[guideCount++].set(ySnap.bounds.left, ySnap.bounds.bottom, ySnap.bounds.right, ySnap.bounds.bottom, ySnap.kind > 0 ? 1 : 0);
			if (ySnap.kind == 0) {
				float y = (ySnap.bounds.top + ySnap.bounds.bottom) / 2.0f;
				segments[guideCount++].set(ySnap.bounds.left, y, ySnap.bounds.right, y, 2);
			}
			if (!sameCursor) {
				segments[guideCount++].set(ySnap.bounds.left, ySnap.bounds.top, ySnap.bounds.left, ySnap.bounds.bottom, 0);
				segments[guideCount++].set(ySnap.bounds.right, ySnap.bounds.top, ySnap.bounds.right, ySnap.bounds.bottom, 0);
			}
		}
	}

	private void checkCandidate(SnapResult result, float cachedValue, float anchorValue, float tolerance, RectF bounds, int kind) {

		// Only a distance strictly below tolerance counts, and a tie keeps the earlier candidate.
		// offset is the first value minus the second: anchor left 100 and cached left 95 with
		// tolerance 8 give distance 5 and offset +5.
		final float distance = Math.abs(cachedValue - anchorValue);
		if (distance < tolerance && (!result.found || distance < result.distance)) {
			result.found = true;
			result.distance = distance;
			result.offset = cachedValue - anchorValue;
			result.value = cachedValue;
			if (bounds != null) {
				result.bounds.set(bounds);
			}
			else {
				result.bounds.set(0.0f, 0.0f, 0.0f, 0.0f);
			}
			result.kind = kind;
		}
	}

	/**
	 * Each cached edge is tried against both anchor edges on its axis, so edges that abut snap as
	 * well as edges that align.
	 */
	protected final void snapRect(RectF cachedRect, RectF anchorRect, float tolerance) {

		if (edgeSnap) {

			checkCandidate(xSnap, anchorRect.left, cachedRect.left, tolerance, anchorRect, -1);
			checkCandidate(xSnap, anchorRect.right, cachedRect.left, tolerance, anchorRect, 1);

			checkCandidate(xSnap, anchorRect.left, cachedRect.right, tolerance, anchorRect, -1);
			checkCandidate(xSnap, anchorRect.right, cachedRect.right, tolerance, anchorRect, 1);

			checkCandidate(ySnap, anchorRect.top, cachedRect.top, tolerance, anchorRect, -1);
			checkCandidate(ySnap, anchorRect.bottom, cachedRect.top, tolerance, anchorRect, 1);

			checkCandidate(ySnap, anchorRect.top, cachedRect.bottom, tolerance, anchorRect, -1);
			checkCandidate(ySnap, anchorRect.bottom, cachedRect.bottom, tolerance, anchorRect, 1);
		}

		if (centerSnap) {

			checkCandidate(xSnap, anchorRect.centerX(), cachedRect.centerX(), tolerance, anchorRect, 0);
			checkCandidate(ySnap, anchorRect.centerY(), cachedRect.centerY(), tolerance, anchorRect, 0);
		}
	}

	/**
	 * Tests one point against the anchor's four edges; unlike snapRect, it ignores the edge and
	 * centre flags.
	 */
	protected final void snapPoint(float cachedX, float cachedY, RectF anchorRect, float tolerance) {

		checkCandidate(xSnap, anchorRect.left, cachedX, tolerance, anchorRect, -1);
		checkCandidate(xSnap, anchorRect.right, cachedX, tolerance, anchorRect, 1);
		checkCandidate(ySnap, anchorRect.top, cachedY, tolerance, anchorRect, -1);
		checkCandidate(ySnap, anchorRect.bottom, cachedY, tolerance, anchorRect, 1);
	}

	protected abstract void applyOffset(EditableItem shape, float value);

	protected abstract void applyOffsetPoint(EditableItem shape, PointF point, float threshold);

	public final boolean isActive() {

		return edgeSnap || centerSnap;
	}

	public final boolean snapMove(EditableItem shape, float factor, PointF amount) {

		boolean changed = false;

		guideCount = 0;
		xSnap.reset();
		ySnap.reset();

		// Tolerance in content units: at zoom factor 2, a 16 px threshold becomes 8.
		applyOffset(shape, threshold / factor);
		float offX = 0.0f;
		float offY = 0.0f;
		if (xSnap.found) {
			offX = xSnap.offset;
			changed = true;
		}
		if (ySnap.found) {
			offY = ySnap.offset;
			changed = true;
		}

		buildSegments();
		if (amount != null) {
			amount.set(offX, offY);
		}
		// The item is always offset, by zero on an axis with no match.
		shape.offsetBounds(offX, offY);
		return changed;
	}

	public final boolean snapMoveRelative(EditableItem shape, float factor, PointF amount) {

		boolean changed = false;

		guideCount = 0;
		xSnap.reset();
		ySnap.reset();

		// amount carries the intended move in and gains the snap offsets; no guide segments are
		// built here.
		applyOffsetPoint(shape, amount, threshold / factor);
		if (xSnap.found) {

			amount.x += xSnap.offset;
			changed = true;
		}
		if (ySnap.found) {

			amount.y += ySnap.offset;
			changed = true;
		}

		return changed;
	}

	public final boolean releaseSnap(EditableItem shape, boolean block, boolean allowX) {

		// x results are kept only when block is true, and y results only when allowX is true; the
		// guides are rebuilt from what remains.
		if (!block) {
			xSnap.found = false;
		}
		if (!allowX) {
			ySnap.found = false;
		}
		buildSegments();
		return true;
	}

	public final void clearGuides() {

		// Hides the guides without clearing the snap results.
		guideCount = 0;
	}

	public final void draw(Canvas canvas, float scale, float offsetX, float offsetY) {

		if (guideCount <= 0) {
			return;
		}

		canvas.save();
		// Segments are scaled from content to screen units, and the offset is scaled before
		// translating.
		canvas.translate(offsetX * scale, offsetY * scale);
		guidePath.reset();
		centerGuidePath.reset();
		for (int i = 0; i < guideCount; i++) {
			final GuideSegment segment = segments[i];
			float x1 = segment.startX * scale;
			float y1 = segment.startY * scale;
			float x2 = segment.endX * scale;
			float y2 = segment.endY * scale;
			if (segment.kind >= 1) {
				centerGuidePath.moveTo(x1, y1);
				centerGuidePath.lineTo(x2, y2);
			}
			else {
				guidePath.moveTo(x1, y1);
				guidePath.lineTo(x2, y2);
			}
		}

		// Each path is stroked twice: first in outerColor at thinWidth, then in innerColor at
		// thickWidth on top.
		guidePaint.setColor(outerColor);
		guidePaint.setStrokeWidth(thinWidth);
		canvas.drawPath(guidePath, guidePaint);
		guidePaint.setColor(innerColor);
		guidePaint.setStrokeWidth(thickWidth);
		canvas.drawPath(guidePath, guidePaint);

		centerPaint.setColor(outerColor);
		centerPaint.setStrokeWidth(thinWidth);
		canvas.drawPath(centerGuidePath, centerPaint);
		centerPaint.setColor(innerColor);
		centerPaint.setStrokeWidth(thickWidth);
		canvas.drawPath(centerGuidePath, centerPaint);

		canvas.restore();
	}
}
