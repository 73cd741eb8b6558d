/*
 * Accumulates one painting or erasing stroke as an Android Path plus its colour, width,
 * fill-or-stroke style and hardness, and draws it with one of two caller-supplied paints. Whenever
 * thickness, style or hardness change, a blur mask filter is rebuilt so softer brushes draw
 * blurred edges. With recording on, each move, line and quad is mirrored into a PathData string,
 * so toSettings and applySettings can round-trip the stroke through a ParamStore. Mode 0 paints
 * and 1 erases; style 0 fills and 1 strokes.
 */
package lib.shape;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.MaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import app.locale.LocaleManager;

public class Brush {
	private final Path path;
	private int mode;
	private int color;
	private int style;
	private float thickness;
	private int hardness;
	private boolean hasPoint;
	private int pointCount;
	private float pointX;
	private float pointY;
	private float lastX;
	private float lastY;
	private int maxThickness;
	private MaskFilter blurFilter;
	private MaskFilter maskFilter;
	private PathData pathData;

	public Brush(Context context, int col, float size, int softness) {

		this(context, new Path(), null, col, size, softness);
	}

	/**
	 * A path is recorded only when a stroke string is given. That string is kept as text, while
	 * the drawn path is the passed-in tool.
	 */
	public Brush(Context context, Path tool, String stroke, int col, float size, int softness) {

		path = tool;
		mode = 0;
		color = col;
		style = 1;
		thickness = size;
		hardness = softness;
		hasPoint = false;
		pointCount = 0;
		pointX = 0.0f;
		pointY = 0.0f;
		lastX = 0.0f;
		lastY = 0.0f;
		maxThickness = getMaxThickness(context);
		blurFilter = createBlurFilter(maxThickness, style == 1 ? thickness : maxThickness, hardness);
		maskFilter = null;
		if (stroke != null) {
			pathData = new PathData();
			pathData.setPath(stroke, false);
		}
		else {
			pathData = null;
		}
	}

	/**
	 * Copies the geometry into a new Path and copies the recording; the filter objects are shared
	 * with the source.
	 */
	public Brush(Brush brush) {

		path = new Path();
		path.addPath(brush.path);
		mode = brush.mode;
		style = brush.style;
		color = brush.color;
		thickness = brush.thickness;
		hardness = brush.hardness;
		hasPoint = brush.hasPoint;
		pointCount = brush.pointCount;
		pointX = brush.pointX;
		pointY = brush.pointY;
		lastX = brush.lastX;
		lastY = brush.lastY;
		maxThickness = brush.maxThickness;
		blurFilter = brush.blurFilter;
		maskFilter = brush.maskFilter;
		if (brush.pathData != null) {
			pathData = new PathData(brush.pathData);
		}
	}

	/**
	 * Turning recording on starts an empty record and drops anything recorded before.
	 */
	public void setRecordPath(boolean value) {

		if (value) {
			pathData = new PathData();
		}
		else {
			pathData = null;
		}
	}

	// =========================================================================
	// Editing=

	public ParamStore toSettings() {

		ParamStore store = new ParamStore();
		if (pathData != null) {
			store.setString("path", pathData.toString());
		}
		else {
			store.setString("path", "");
		}
		store.setString("mode", mode == 1 ? "erase" : "paint");
		store.setString("style", style == 0 ? "fill" : "stroke");
		store.setInt("color", color);
		store.setFloat("thickness", thickness);
		store.setInt("hardness", hardness);
		if (hasPoint) {
			// Coordinates are cut toward zero to two decimals, so 12.345 is written as 12.34.
			store.setString("point", ((int) (pointX * 100.0f)) / 100.0f + "," + ((int) (pointY * 100.0f)) / 100.0f);
		}
		return store;
	}

	public void applySettings(Context context, ParamStore store) {

		path.reset();
		// The drawn path is rebuilt from the stored text only while recording; otherwise it stays
		// empty.
		if (pathData != null) {
			pathData.setPath(store.getString("path", ""), false);
			path.addPath(pathData.toPath());
		}
		// Any mode other than "erase" paints, and any style other than "fill" strokes.
		mode = store.getString("mode", "paint").equals("erase") ? 1 : 0;
		style = store.getString("style", "stroke").equals("fill") ? 0 : 1;
		color = store.getInt("color", 0xffffffff);
		thickness = store.getFloat("thickness", 1.0f);
		hardness = Math.min(Math.max(store.getInt("hardness", 100), 0), 100);
		String point = store.getString("point", "");
		if (!point.isEmpty()) {
			String[] items = point.split(",");
			// A point string with fewer than two items leaves hasPoint as it was. An unparseable
			// coordinate becomes 0.
			if (items.length >= 2) {
				hasPoint = true;
				try {
					pointX = Float.parseFloat(items[0]);
				}
				catch (Throwable e) {

					e.printStackTrace();
					pointX = 0.0f;
				}
				try {
					pointY = Float.parseFloat(items[1]);
				}
				catch (Throwable e) {

					e.printStackTrace();
					pointY = 0.0f;
				}
			}
		}
		else {
			hasPoint = false;
		}

		maxThickness = getMaxThickness(context);
		thickness = Math.max(thickness, 0.0f);
		blurFilter = createBlurFilter(maxThickness, style == 1 ? thickness : maxThickness, hardness);
		maskFilter = null;
	}

	public void scale(float scale) {

		Matrix transform = new Matrix();
		transform.setScale(scale, scale);
		path.transform(transform);
		pointX *= scale;
		pointY *= scale;
		if (pathData != null) {
			pathData.scale(scale);
		}
		// Scales about the origin. setThickness rebuilds the blur only when the width actually
		// changes.
		setThickness(thickness * scale);
	}

	// =========================================================================
	// Painting=

	public void reset() {

		path.reset();
		hasPoint = false;
		pointCount = 0;
		pointX = 0.0f;
		pointY = 0.0f;
		lastX = 0.0f;
		lastY = 0.0f;
		if (pathData != null) {
			pathData.clear();
		}
	}

	public int getMode() {

		return mode;
	}

	public int getColor() {

		return color;
	}

	public void setColor(int col) {

		color = col;
	}

	public void setMaskFilter(MaskFilter mask) {

		maskFilter = mask;
	}

	public float getThickness() {

		return thickness;
	}

	public void setThickness(float size) {

		if (size != thickness) {
			thickness = size;
			blurFilter = createBlurFilter(maxThickness, style == 1 ? thickness : maxThickness, hardness);
		}
	}

	public void setStyle(int value) {

		if (value != style) {
			style = value;
			blurFilter = createBlurFilter(maxThickness, style == 1 ? thickness : maxThickness, hardness);
		}
	}

	public void configure(int mode, int color, int style, float thickness, int hardness) {

		path.reset();
		this.mode = mode;
		this.color = color;
		this.style = style;
		this.thickness = thickness;
		this.hardness = hardness;
		blurFilter = createBlurFilter(maxThickness, this.style == 1 ? this.thickness : maxThickness, this.hardness);
		if (pathData != null) {
			pathData.clear();
		}
	}

	public void startStroke(int mode, float x, float y, int color, float thickness, int hardness) {

		path.reset();
		path.moveTo(x, y);
		this.mode = mode;
		this.color = color;
		this.thickness = thickness;
		this.hardness = hardness;
		pointX = x;
		pointY = y;
		lastX = x;
		lastY = y;
		blurFilter = createBlurFilter(maxThickness, style == 1 ? thickness : maxThickness, hardness);
		if (pathData != null) {
			pathData.moveTo(x, y);
		}
	}

	public void touchAt(float x, float y) {

		if (x == lastX && y == lastY) {
			// A touch that has not moved marks a single-point stroke only while no segment has
			// been added since the last reset(), the only place pointCount is zeroed.
			hasPoint = pointCount <= 0;
		}
		else {
			lineTo(x, y);
			hasPoint = false;
		}
	}

	public void quadTo(float cx, float cy, float x, float y) {

		path.quadTo(cx, cy, x, y);
		lastX = x;
		lastY = y;
		pointCount++;
		if (pathData != null) {
			pathData.quadTo(cx, cy, x, y);
		}
	}

	public void lineTo(float x, float y) {

		path.lineTo(x, y);
		lastX = x;
		lastY = y;
		pointCount++;
		if (pathData != null) {
			pathData.lineTo(x, y);
		}
	}

	public void addDot(float x, float y, float radius) {

		// The circle is added to the drawn path only and is not recorded in pathData.
		path.addCircle(x, y, radius, Path.Direction.CW);
		pointCount++;
	}

	public boolean isEmpty() {

		return path.isEmpty();
	}

	public void draw(Canvas canvas, Paint paint, Paint erase, boolean highQuality) {

		// A lone point is drawn only in stroke style; drawPoint sizes it by the stroke width set
		// below.
		final boolean isPoint = style == 1 && hasPoint;
		if (!path.isEmpty() || isPoint) {
			final Paint data = mode == 0 ? paint : erase;
			data.setColor(color);
			data.setStrokeWidth(thickness);
			data.setStyle(style == 1 ? Paint.Style.STROKE : Paint.Style.FILL);
			// An explicit mask filter wins. The computed blur is used only for high-quality
			// drawing.
			if (maskFilter != null) {
				data.setMaskFilter(maskFilter);
			}
			else {
				data.setMaskFilter(highQuality ? blurFilter : null);
			}
			if (isPoint) {
				canvas.drawPoint(pointX, pointY, data);
			}
			else {
				canvas.drawPath(path, data);
			}
			// The paints belong to the caller, so the filter is cleared to keep it off later
			// draws.
			data.setMaskFilter(null);
		}
	}

	// =========================================================================
	// Properties=

	public static int getScale() {

		return 100;
	}

	public static int getMaxThickness(Context context) {

		// The largest brush width is 100 dp in pixels, which also caps the thickness fed to the
		// blur.
		return LocaleManager.dpToPx(context, getScale());
	}

	private static BlurMaskFilter createBlurFilter(float maxThickness, float thickness, int hardness) {

		thickness = Math.min(Math.max(0.0f, thickness), maxThickness);
		// Blur radius grows with width and softness: thickness 50 at hardness 50 gives 64 × 0.5 ×
		// 0.5 = 16, and hardness 100 gives 0. Fill style passes maxThickness instead, so fills
		// blur by the full size.
		final float blur = 64.0f * thickness / (float) getScale() * (100 - hardness) / 100.0f;
		// Radii under 2 get no filter at all.
		return blur >= 2.0f ? new BlurMaskFilter((int) blur, BlurMaskFilter.Blur.NORMAL) : null;
	}

	public static BlurMaskFilter createBlurFilterFor(Context context, float thickness, int hardness) {

		return createBlurFilter(getMaxThickness(context), thickness, hardness);
	}
}
