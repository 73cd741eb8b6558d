/*
 * Builds an arrow outline whose head, neck and tapered, optionally dashed shaft are all sized from
 * one line thickness capped at an eighth of the box diagonal. The outline is laid out
 * horizontally, as long as the diagonal, around the box centre with the tip on the right, then
 * passed through createSnapMatrix. The tail thickness is a 0–100 percent of the neck half
 * thickness. It is loaded from and stored to ShapeSettings, copied between arrows and kept in
 * saved editing state.
 */
package lib.shape;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;

public class ArrowShape extends BaseLineShape {
	private RectF tmpRect;
	private int tailThickness;

	/**
	 * onDetached loads the stored tail thickness here, with a default of 10.
	 */
	public ArrowShape(Context context) {

		super(context);
		tmpRect = new RectF();
		onDetached();
	}

	@Override
	public void onAttached() {

		super.onAttached();
		// Stores the current tail thickness as the default that later arrows load.
		ShapeSettings.setInt(getShapeType() + ".TailThickness", tailThickness);
	}

	@Override
	public void onDetached() {

		super.onDetached();
		// Clamped to 0..100; fillShapePath treats it as a percentage.
		tailThickness = Math.min(Math.max(ShapeSettings.getInt(getShapeType() + ".TailThickness", 10), 0), 100);
	}

	// =========================================================================
	// Shape=

	@Override
	public EditableItem createNew(Context context) {

		final ArrowShape shape = new ArrowShape(context);
		shape.copyShapeFrom(this);
		return shape;
	}

	@Override
	public String getShapeType() {

		return "Arrow";
	}

	@Override
	protected float getThickness() {

		final float w = getWidth();
		final float h = getHeight();
		final float diag = (float) Math.sqrt(w * w + h * h);
		final float size = getLineThickness();
		// Returns the full head height, four times the capped thickness. An 80 by 60 box has
		// diagonal 100, so a thickness of 20 caps at 12.5 and this returns 50.
		return (diag / 8.0f < size ? diag / 8.0f : size) * 4.0f;
	}

	@Override
	protected void fillShapePath(Path path, RectF rect) {

		final float w = rect.width();
		final float h = rect.height();
		final float diag = (float) Math.sqrt(w * w + h * h);
		final float size = getLineThickness();
		final float lineThickness = diag / 8.0f < size ? diag / 8.0f : size;
		final float halfDiag = diag / 2.0f;
		final float cx = rect.centerX();
		final float cy = rect.centerY();
		float left = cx - halfDiag;
		final float right = cx + halfDiag;
		// With lineThickness 10, the head reaches back 45 with barbs 20 either side, and the neck
		// sits 37.5 back with half thickness 5, so the barbs sweep backward.
		final float headLength = lineThickness * 4.5f;
		final float neckLength = lineThickness * 3.75f;
		final float headThickness = lineThickness * 2.0f;
		final float neckThickness = lineThickness * 0.5f;
		// A neck half thickness of 5 with tail 10 gives 0.5.
		final float tailRadius = tailThickness * neckThickness / 100.0f;
		final boolean isRoundCap = isLineCapRound();
		final DashPattern pattern = getPattern();
		pattern.setPattern(lineThickness, getLinePattern(), getLinePatternInterval());
		final float[] sections = pattern.getIntervals();
		final float neckX = right - neckLength;
		if (isRoundCap) {
			// leave room for the round cap at the tail
			left += tailRadius;
		}
		// half thickness of the shaft shrinks linearly from the neck to the tail
		final float taper = (neckThickness - tailRadius) / (neckX - left);
		float end;
		// The first shaft piece ends one dash length, sections[0], behind the neck, but never past
		// the tail; without a pattern it reaches the tail.
		if (sections == null) {
			end = left;
		}
		else {
			end = neckX - sections[0];
			if (end < left) {
				end = left;
			}
		}

		path.moveTo(right, cy);
		path.lineTo(right - headLength, cy + headThickness);
		path.lineTo(right - neckLength, cy + neckThickness);
		if (isRoundCap) {
			float radius = neckThickness - (neckX - end) * taper;
			path.lineTo(end, cy + radius);
			tmpRect.set(end - radius, cy - radius, end + radius, radius + cy);
			// Arc angles run clockwise, so starting at 90 and sweeping 180 rounds the piece's tail
			// end through its far left.
			path.arcTo(tmpRect, 90.0f, 180.0f);
		}
		else {
			// A square end reaches past the piece by the shaft's half thickness, as far as a round
			// cap would.
			float cut = end - neckThickness;
			if (cut < left) {
				cut = left;
			}
			float radius = neckThickness - (neckX - cut) * taper;
			path.lineTo(cut, cy + radius);
			path.lineTo(cut, cy - radius);
		}
		path.lineTo(right - neckLength, cy - neckThickness);
		path.lineTo(right - headLength, cy - headThickness);
		path.close();

		if (sections != null) {
			// dashes of the shaft: sections alternate gap and dash lengths
			int index = 1;
			while (true) {
				// With sections {30, 10}, each step takes a gap of 10 and then a dash of 30; the
				// loop ends when a gap would pass the tail.
				float start = end - sections[index];
				if (start < left) {
					break;
				}
				index++;
				int next = index % sections.length;
				end = start - sections[next];
				if (end < left) {
					end = left;
				}
				next++;
				index = next % sections.length;
				if (isRoundCap) {
					float startRadius = neckThickness - (neckX - start) * taper;
					path.moveTo(start, cy - startRadius);
					tmpRect.set(start - startRadius, cy - startRadius, start + startRadius, startRadius + cy);
					// This arc rounds the dash's end nearer the head.
					path.arcTo(tmpRect, -90.0f, 180.0f);
					float endRadius = neckThickness - (neckX - end) * taper;
					path.lineTo(end, cy + endRadius);
					tmpRect.set(end - endRadius, cy - endRadius, end + endRadius, endRadius + cy);
					path.arcTo(tmpRect, 90.0f, 180.0f);
					path.close();
				}
				else {
					float startRadius = neckThickness - (neckX - (start + neckThickness)) * taper;
					path.moveTo(start + neckThickness, cy - startRadius);
					path.lineTo(start + neckThickness, startRadius + cy);
					float cut = end - neckThickness;
					if (cut < left) {
						cut = left;
					}
					float endRadius = neckThickness - (neckX - cut) * taper;
					path.lineTo(cut, cy + endRadius);
					path.lineTo(cut, cy - endRadius);
					path.close();
				}
			}
		}

		path.transform(createSnapMatrix(rect.left, rect.top, rect.right, rect.bottom));
	}

	@Override
	protected void prepareShapePath(Path path, RectF rect) {

		// Traces a plain open arrow: a centre line, then barbs reaching back half the width and a
		// third of the height above and below.
		final float l = rect.left;
		final float r = rect.right;
		final float cy = rect.centerY();
		final float ox = rect.width() / 2.0f;
		final float oy = rect.height() / 3.0f;
		path.moveTo(l, cy);
		path.lineTo(r, cy);
		path.lineTo(r - ox, cy - oy);
		path.lineTo(r, cy);
		path.lineTo(r - ox, cy + oy);
	}

	public int getTailThickness() {

		return tailThickness;
	}

	public void setTailThickness(int thickness) {

		thickness = Math.min(Math.max(thickness, 0), 100);
		this.tailThickness = thickness;
	}

	@Override
	public void onShapeCopied(ShapeView src) {

		super.onShapeCopied(src);
		if (src instanceof ArrowShape) {
			tailThickness = ((ArrowShape) src).tailThickness;
		}
	}

	// =========================================================================
	// Editing=

	@Override
	protected void saveState(ParamStore settings) {

		super.saveState(settings);
		settings.setInt("tailThickness", tailThickness);
	}

	@Override
	protected void restoreState(ParamStore settings) {

		super.restoreState(settings);
		// The setter clamps a stored value; a missing key keeps the current one.
		setTailThickness(settings.getInt("tailThickness", tailThickness));
	}

	@Override
	protected boolean isStateChanged(ParamStore settings) {

		return super.isStateChanged(settings) || tailThickness != settings.getInt("tailThickness", tailThickness);
	}
}
