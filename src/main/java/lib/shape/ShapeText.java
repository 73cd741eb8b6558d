/*
 * Draws multi-line text as a vector path scaled into the shape's bounds. updateLines splits the
 * text, measureText measures it at a fixed 100-pixel size into per-line ink bounds, overall
 * content bounds, ascent, descent and line spacing, and fillShapePath builds each line's glyph
 * path, aligns it, stacks the lines and scales the result to the bounds. Font, source, alignment,
 * line height and aspect lock are read from ShapeSettings in onDetached and written back in
 * onAttached; saveState and restoreState keep them per item. Changing the text, font, line height
 * or aspect lock re-measures, because drawing and aspect handling read the cached measurements.
 */
package lib.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import app.locale.LocaleManager;

/**
 * Text image view
 */
public class ShapeText extends ShapeView {

	/**
	 * Parallel arrays of equal length: updateLines allocates both, and measureText fills
	 * lineBounds.
	 */
	private String[] lines;
	private Rect[] lineBounds;
	/**
	 * Horizontally the union of the lines' ink; vertically always 0 to lineSpacing times the line
	 * count, not the ink.
	 */
	private Rect contentBounds;
	/**
	 * Font metrics widened by any line ink that reaches beyond them; ascent is negative above the
	 * baseline.
	 */
	private int ascent, descent;
	/**
	 * Distance between baselines at text size 100, already scaled by lineHeight percent.
	 */
	private int lineSpacing;

	private final Paint paint;
	private Paint.FontMetricsInt fontMetrics;

	private FontEntry font;  // selected font
	private String fontSource;
	private int align = 0;  // 0 = left, 1 = center, 2 = right
	private int lineHeight = 100;  // percent of the font height used as line spacing
	/**
	 * When set, resizing follows the width-to-height ratio of contentBounds.
	 */
	private boolean keepAspectRatio = false;

	// for transforms
	private final Rect textBounds = new Rect();
	/**
	 * Reused scratch objects; textBounds is also overwritten by measureText, prepareShapePath,
	 * drawExtras and acceptsDrag, so its contents only hold until the next of these runs.
	 */
	private final Path textPath = new Path();
	private final Path linePath = new Path();
	private final PointF point = new PointF();
	private final Matrix matrix = new Matrix();

	/**
	 * May be null or blank; updateLines then substitutes display text while this field keeps the
	 * real value.
	 */
	private String text;  // drawing text

	/**
	 * Construct image view
	 * @param context
	 */
	public ShapeText(Context context) {
		super(context);

		contentBounds = new Rect();
		fontMetrics = new Paint.FontMetricsInt();

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(false);
		paint.setFilterBitmap(true);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(0xFFFFFFFF);
		// Every measurement uses this fixed size; fillShapePath later scales the path to the real
		// bounds.
		paint.setTextSize(100);
		paint.setStyle(Paint.Style.FILL);

		// Settings must be read before setText, because measuring needs the font.
		onDetached();  // load saved settings

		setText("");
	}

	/*
	 * Overrides
	 */

	@Override
	public void onAttached() {
		super.onAttached();
		// Stored under keys prefixed by the shape type, so the next new text shape starts with
		// these choices.
		ShapeSettings.setString(getShapeType() + ".Font", font.getPath());
		ShapeSettings.setString(getShapeType() + ".FontSource", fontSource);
		ShapeSettings.setInt(getShapeType() + ".Align", align);
		ShapeSettings.setInt(getShapeType() + ".LineHeight", lineHeight);
		ShapeSettings.setBoolean(getShapeType() + ".KeepAspectRatio", keepAspectRatio);
	}

	@Override
	public void onDetached() {
		super.onDetached();
		font = FontEntry.findByPath(ShapeSettings.getString(getShapeType() + ".Font", FontEntry.getDefault().getPath()));
		fontSource = ShapeSettings.getString(getShapeType() + ".FontSource", "");
		align = ShapeSettings.getInt(getShapeType() + ".Align", 0);
		// Clamped to 50..150: a stored 200 becomes 150 and 20 becomes 50.
		lineHeight = Math.min(Math.max(ShapeSettings.getInt(getShapeType() + ".LineHeight", 100), 50), 150);
		keepAspectRatio = ShapeSettings.getBoolean(getShapeType() + ".KeepAspectRatio", false);
	}

	@Override
	public EditableItem createNew(Context context) {
		ShapeText that = new ShapeText(context);
		that.copyShapeFrom(this);
		return that;
	}

	@Override
	public String getShapeType() {
		return "ShapeText";
	}

	/**
	 * Get text string drawing in this view
	 * @return
	 */
	public String getText() {
		return text;
	}

	private void updateLines() {
		String drawingText = text;
		if (drawingText == null || drawingText.trim().isEmpty()) {
			// Blank text is drawn as a LocaleManager string, so there is always at least one line
			// to measure.
			drawingText = LocaleManager.getString2(getContext(), 523);
		}
		// split drops trailing empty strings: "a\n\nb" gives three lines, "a\n\n" gives one.
		// lineBounds stays empty until measureText runs.
		lines = drawingText.split("\n");
		lineBounds = new Rect[lines.length];
	}

	/**
	 * Set text string to set as drawing target
	 * @param text  text string
	 */
	public void setText(String text) {
		this.text = text;

		// Lines must be rebuilt first, since measureText walks them.
		updateLines();
		measureText();
	}

	/**
	 * Get font entry selected
	 * @return
	 */
	public FontEntry getFont() {
		return font;
	}

	/**
	 * Set font entry as drawing target
	 * @param fontEntry  font entry
	 */
	public void setFont(FontEntry fontEntry) {
		// With no current font any entry is taken; once a font is set, fontEntry must be non-null.
		if (font == null || !fontEntry.equals(font)) {
			font = fontEntry;

			measureText();
		}
	}

	/**
	 * Get source of font of string
	 * @return  font source, or empty string if no font source is available
	 */
	public String getFontSource() {
		return fontSource;
	}

	/**
	 * Set source of font of string
	 * @param source  font source, or empty string
	 */
	public void setFontSource(String source) {
		fontSource = source;
	}

	/**
	 * Set text alignment
	 * @param align  0 = left align, 1 = center align, and 2 = right align
	 */
	public void setAlign(int align) {
		// Out-of-range values fall back to left. No re-measure is needed because alignment only
		// shifts lines in fillShapePath.
		if (align != 0 && align != 1 && align != 2) {
			align = 0;
		}
		this.align = align;
	}

	/**
	 * Get text alignment
	 * @return
	 */
	public int getAlign() {
		return align;
	}

	/**
	 * Set standard spacing between two lines
	 * @param height  height unit of the distance between two lines, from 50 to 150
	 */
	public void setLineHeight(int height) {
		if (height != lineHeight) {
			// Not clamped here; only the loaders clamp to 50..150.
			lineHeight = height;

			// change distance between two lines
			measureText();
		}
	}

	/**
	 * Get standard spacing between two lines
	 * @return  height unit of the distance between two lines: 50 to 150
	 */
	public int getLineHeight() {
		return lineHeight;
	}

	@Override
	public void resetLockRatio(boolean locked) {
		super.resetLockRatio(locked);
		if (locked != keepAspectRatio) {
			keepAspectRatio = locked;

			measureText();
		}
	}

	@Override
	public boolean isAspectFixed() {
		return keepAspectRatio;
	}

	@Override
	public float applyLockRatio(float direction, boolean affectedByX) {
		if (keepAspectRatio) {
			float w = contentBounds.width();
			float h = contentBounds.height();
			if (w <= 0 || h <= 0) {
				// skip
			} else if (affectedByX) {
				// Converts the change by the content ratio: for content 200×100, a change of 10
				// affected by X becomes 10×100/200 = 5. Zero-size content leaves it unchanged.
				direction = direction * h / w;
			} else {
				direction = direction * w / h;
			}
		} else {
			direction = super.applyLockRatio(direction, affectedByX);
		}
		return direction;
	}

	/**
	 * Each line's ink is measured at baseline 0. The first line sets contentBounds and later lines
	 * only widen left and right; a and d start at the font metrics and grow to cover any taller
	 * ink.
	 */
	private void measureText() {
		Typeface typeface = null;
		if (font != null) {
			typeface = font.getTypeface();
		}
		paint.setTypeface(typeface);
		paint.getFontMetricsInt(fontMetrics);
		int a = fontMetrics.ascent;
		int d = fontMetrics.descent;
		for (int i = 0, n = lines.length; i < n; i++) {
			String text = lines[i];

			final Rect r = textBounds;
			paint.getTextBounds(text, 0, text.length(), r);
			if (i > 0) {
				if (r.left < contentBounds.left) {
					contentBounds.left = r.left;
				}
				if (r.right > contentBounds.right) {
					contentBounds.right = r.right;
				}
			} else {
				contentBounds.set(r);
			}
			if (r.top < a) {
				a = r.top;
			}
			if (r.bottom > d) {
				d = r.bottom;
			}

			// Copied because r is the shared scratch rect.
			lineBounds[i] = new Rect(r);
		}
		ascent = a;
		descent = d;

		lineSpacing = -ascent + descent;
		// Integer math with the multiply first: ascent -93 and descent 24 give 117, and lineHeight
		// 50 turns that into 58; three lines then make contentBounds 174 high.
		lineSpacing = lineSpacing * lineHeight / 100;
		contentBounds.top = 0;
		contentBounds.bottom = contentBounds.top + lineSpacing * lines.length;
	}

	@Override
	protected void fillShapePath(final Path dest, final RectF bounds) {
		Typeface typeface = null;
		if (font != null) {
			typeface = font.getTypeface();
		}
		paint.setTypeface(typeface);

		final Path mergedPath = textPath;
		mergedPath.reset();
		float shiftY = 0;
		// Centers the full font height in each line slot; this goes negative when lineHeight is
		// under 100.
		shiftY += (lineSpacing - (-ascent + descent)) / 2.0f;
		int lineCount = lines.length;
		if (lineCount > 0) {
			// Balances the unused space above the first line's ink against that below the last
			// line's ink: top -70 with ascent -93 gives 23, bottom 0 with descent 24 gives 24, so
			// the text shifts down by 0.5.
			int actualHeight = lineBounds[0].top - ascent;
			int grd = descent - lineBounds[lineCount - 1].bottom;
			shiftY += (grd - actualHeight) / 2.0f;
		}
		for (int i = 0; i < lineCount; i++) {
			String text = lines[i];
			Rect r = lineBounds[i];
			int shiftX = 0;
			// 注意：中央・右揃え時の基点は contentBounds.right または contentBounds.left。
			if (align == 1) {
				shiftX += (contentBounds.left + contentBounds.right - r.right - r.left) / 2;
			} else if (align == 2) {
				shiftX += (contentBounds.right - r.right);
			}
			float x = shiftX;
			// The baseline goes -ascent below the slot top so the tallest ink starts at shiftY.
			float y = shiftY - ascent;

			final Path p = linePath;
			p.reset();
			paint.getTextPath(text, 0, text.length(), x, y, p);
			mergedPath.addPath(p);

			shiftY += lineSpacing;
		}

		final Matrix m = matrix;
		m.reset();
		// Moves the content origin to the bounds' top-left, then scales about that corner so
		// contentBounds fills the bounds.
		m.postTranslate(bounds.left - contentBounds.left, bounds.top - contentBounds.top);
		float sx = bounds.width() / contentBounds.width();
		float sy = bounds.height() / contentBounds.height();
		if (isDirty()) {
			sx = sy;  // keep uniform scale
		}
		m.postScale(sx, sy, bounds.left, bounds.top);
		mergedPath.transform(m);
		dest.set(mergedPath);
	}

	@Override
	protected void prepareShapePath(Path dest, RectF bounds) {
		// Previews a default-typeface "A" stretched to the bounds, whatever the text or font;
		// fillShapePath sets the font's typeface again before building.
		Typeface typeface = null;
		paint.setTypeface(typeface);

		final Path mergedPath = new Path();
		String text = "A";
		paint.getTextBounds(text, 0, text.length(), textBounds);
		paint.getTextPath(text, 0, text.length(), 0, 0, mergedPath);

		final Matrix m = matrix;
		m.reset();
		m.postTranslate(bounds.left - textBounds.left, bounds.top - textBounds.top);
		float sx = bounds.width() / textBounds.width();
		float sy = bounds.height() / textBounds.height();
		m.postScale(sx, sy, bounds.left, bounds.top);
		mergedPath.transform(m, dest);
	}

	@Override
	public void onShapeCopied(ShapeView from) {
		super.onShapeCopied(from);
		if (from instanceof ShapeText) {
			final ShapeText textFrom = (ShapeText) from;
			this.text = textFrom.text;
			// The FontEntry is shared, which its final fields allow.
			this.font = textFrom.font;
			this.fontSource = textFrom.fontSource;
			this.align = textFrom.align;
			this.lineHeight = textFrom.lineHeight;
			this.keepAspectRatio = textFrom.keepAspectRatio;
			updateLines();
			measureText();
		}
	}

	@Override
	protected void saveState(ParamStore map) {
		super.saveState(map);
		map.setString("text", text);
		map.setValue("textFont", font);
		map.setString("textFontSource", fontSource);
		map.setInt("textAlign", align);
		map.setInt("textLineHeight", lineHeight);
		map.setBoolean("textKeepAspectRatio", keepAspectRatio);
	}

	@Override
	protected void restoreState(ParamStore map) {
		super.restoreState(map);
		text = map.getString("text", text);
		font = map.getValue("textFont", font);
		fontSource = map.getString("textFontSource", fontSource);
		align = map.getInt("textAlign", align);
		lineHeight = Math.min(Math.max(map.getInt("textLineHeight", lineHeight), 50), 150);
		keepAspectRatio = map.getBoolean("textKeepAspectRatio", keepAspectRatio);
		// Lines and measurements are rebuilt after every field is restored, because both depend on
		// the text, font and line height.
		updateLines();
		measureText();
	}

	@Override
	protected boolean isStateChanged(ParamStore map) {
		return super.isStateChanged(map)
			|| (text == null ? map.getString("text", null) != null : !text.equals(map.getString("text", null)))
			|| !font.equals(map.getValue("textFont", font))
			|| align != map.getInt("textAlign", align)
			|| lineHeight != map.getInt("textLineHeight", lineHeight)
			|| keepAspectRatio != map.getBoolean("textKeepAspectRatio", keepAspectRatio)
		;
	}

	@Override
	protected void drawExtras(Canvas canvas, float scale) {
		// draw menu knob
		float radius = scaledKnobRadius(1);
		// The knob sits at the top center, one radius inside the top edge, in screen scale.
		float marginXY = radius;
		Rect r = textBounds;
		getSortedRect(r);
		float cx = r.centerX() * scale;
		float cy = r.top * scale + marginXY;
		drawMenuKnob(canvas, cx, cy);
	}

	@Override
	protected boolean acceptsDrag(float scale, float ptX, float ptY, int mode) {
		boolean processed;
		float angle = -getAngle();

		Rect r = textBounds;
		getSortedRect(r);
		float cx0 = r.centerX();
		float cy0 = r.centerY();

		// touch position in the unrotated coordinates of this view
		rotatePoint(ptX, ptY, cx0, cy0, angle, point);
		float ptX2 = point.x;
		float ptY2 = point.y;
		float radius = scaledKnobRadius(scale);

		// menu triggers
		float cx = r.centerX();
		float cy = r.top + radius;
		// Bit 1 of mode enables the menu-knob hit, a square of ±radius around the knob; otherwise
		// the drag is taken only when bit 2 is set.
		if ((mode & 1) != 0 && Math.abs(ptX2 - cx) < radius && Math.abs(ptY2 - cy) < radius) {
			// show object menu
			PointF ptMenu = getTouchCurrent();
			notifyTextEdit(ptMenu.x, ptMenu.y, "ObjectMenu");
			processed = true;
		} else {
			processed = (mode & 2) != 0;
		}
		return processed;
	}

	@Override
	protected void constrainLockedAspect(RectF result, RectF oldBounds, int anchor, boolean callerAffectedByX) {
		if (!keepAspectRatio) {
			super.constrainLockedAspect(result, oldBounds, anchor, callerAffectedByX);
		}
		else {
			float w = contentBounds.width();
			float h = contentBounds.height();
			// Zero-size content leaves result as the base constraint already gave it.
			if (w <= 0 || h <= 0) {
				// skip
			} else {
				constrainAspect(result, oldBounds, anchor, w, h);
			}
		}
	}

	@Override
	public void setRect(int x, int y, int width, int height) {
		super.setRect(x, y, width, height);
		// Re-fitted after every rect change so a locked shape keeps the content ratio.
		fitToBounds();
	}

	@Override
	public void onFinish() {
		super.onFinish();
		fitToBounds();
	}

	private void fitToBounds() {
		if (keepAspectRatio && !isDirty()) {
			float w = getWidth();
			float h = getHeight();
			int bw = contentBounds.width();
			int bh = contentBounds.height();
			// The largest size with the content ratio that fits: view 300×300 and content 600×200
			// give rate 0.5 and size 300×100.
			float rate = Math.min(w / bw, h / bh);
			float w2 = Math.max(bw * rate, 1);
			float h2 = Math.max(bh * rate, 1);
			float da = 1;
			// Differences under one pixel on both axes are ignored, so the size is not reset over
			// and over.
			if (Math.abs(w2 - getWidth()) < da && Math.abs(h2 - getHeight()) < da) {
				// fit to image size
			} else {
				setSize(w2, h2);
			}
		}
	}
}
