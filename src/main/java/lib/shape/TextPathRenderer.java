/*
 * Holds the settings for laying a line of text along either a curve built from control points
 * (type 0) or a named preset shape (type 1), and converts them to and from a compact "curve:..."
 * or "shape:..." string. layoutText rebuilds the source path only after a setter, parse, reset or
 * copyFrom marks it dirty, fits it to the layout box, and writes the result into the BidiLine's
 * outline. In tilt mode 2 that outline is the path itself, and drawOn later draws the text along
 * it; in other modes it is the union of every glyph outline placed on the path. measureScale must
 * run after layoutText and before transform and drawOn, because it fills the scale and translate
 * fields that both read. The Path, PathMeasure, Matrix and RectF fields are scratch objects reused
 * by every call.
 */
package lib.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * 根据文本路径参数生成最终的路径结果
 */
public class TextPathRenderer {
	
	/**
	 * sourcePath is the unscaled curve or preset, scaledPath is its copy fitted to the box, and
	 * glyphPath receives one glyph outline at a time.
	 */
	private final Path sourcePath = new Path();
	private final Path scaledPath = new Path();
	private final Path glyphPath = new Path();
	private final PathMeasure measure = new PathMeasure();
	private final RectF bounds = new RectF();
	private final Matrix matrix = new Matrix();
	
	// 路径类型：0 为曲线，1 为形状
	private int type = 0;
	
	/**
	 * Control points for type 0; null means no curve, and setPoints and copyFrom store fresh
	 * copies.
	 */
	private PointF[] points;
	// 倾斜模式：1 为沿切线旋转每个字形，2 为直接沿路径绘制文字
	private int tilt = 1;
	private boolean ltrText = true;
	
	/**
	 * Preset key passed to ShapeFactory; an empty string means no shape.
	 */
	private String shape = "";
	private int shapeTilt = 1;
	private boolean shapeLtr = true;
	private boolean pathClockwise = true;
	/**
	 * offset, length and spacing are percentages where 100 means a factor of 1.0.
	 */
	private int offset = 0;
	private int length = 100;
	private int spacing = 100;
	
	/**
	 * Cleared by updatePath, so sourcePath is rebuilt only after some setting changed.
	 */
	private boolean dirty = true;
	
	public TextPathRenderer() {
		
	}
	
	/** 获取曲线路径类型 */
	public int getType() {
		return type;
	}
	/** 设置曲线路径类型 */
	public void setType(int type) {
		this.type = type;
		dirty = true;
	}
	
	/**
	 * Any type other than 0 or 1 counts as empty.
	 */
	public boolean isEmpty() {
		if (type == 0) {
			return points == null || points.length <= 0;
		}
		else if (type == 1) {
			return shape.length() <= 0;
		}
		return true;
	}
	
	/**
	 * Example: points (1,2) and (3,4) with default options give
	 * "curve:1.0:2.0,3.0:4.0|tilt=1&textdir=ltr"; an empty curve, an empty shape or an unknown
	 * type gives "".
	 */
	public String serialize() {
		String s = "";
		if (type == 0) {
			if (points == null || points.length <= 0) {
				return s;
			}
			s = "curve:";
			for (int i = 0; i < points.length; i++) {
				s += (i > 0 ? "," : "") + points[i].x + ":" + points[i].y;
			}
			s += "|tilt=" + tilt + "&textdir=" + (ltrText ? "ltr" : "rtl");
		}
		else if (type == 1) {
			if (shape.length() <= 0) {
				return s;
			}
			s = "shape:" + shape + "|tilt=" + shapeTilt + "&textdir=" + (shapeLtr ? "ltr" : "rtl")
					+ "&pathdir=" + (pathClockwise ? "cw" : "ccw") + "&offset=" + offset
					+ "&length=" + length + "&spacing=" + spacing;
		}
		return s;
	}
	
	/**
	 * A value that is not an integer becomes 0, not the field's default.
	 */
	private int parseInt(String s) {
		int v = 0;
		try {
			v = Integer.parseInt(s);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return v;
	}
	
	/**
	 * Entries without '=' or with an empty key are skipped, and unknown keys are ignored. Any
	 * textdir other than "rtl" means left to right. pathdir, offset, length and spacing only apply
	 * to shapes.
	 */
	private void parseOptions(int type, String s) {
		String[] kvs = s.split("&");
		for (String kv : kvs) {
			kv = kv.trim();
			if (kv.length() <= 0) {
				continue;
			}
			int p = kv.indexOf("=");
			if (p <= 0) {
				continue;
			}
			String k = kv.substring(0, p).trim();
			String v = kv.substring(p + 1).trim();
			if (k.equals("tilt")) {
				if (type == 1) {
					shapeTilt = parseInt(v);
				}
				else {
					tilt = parseInt(v);
				}
			}
			else if (k.equals("textdir")) {
				if (type == 1) {
					shapeLtr = !v.equals("rtl");
				}
				else {
					ltrText = !v.equals("rtl");
				}
			}
			else if (k.equals("pathdir")) {
				if (type == 1) {
					pathClockwise = !v.equals("ccw");
				}
			}
			else if (k.equals("offset")) {
				if (type == 1) {
					offset = parseInt(v);
				}
			}
			else if (k.equals("length")) {
				if (type == 1) {
					length = parseInt(v);
				}
			}
			else if (k.equals("spacing")) {
				if (type == 1) {
					spacing = parseInt(v);
				}
			}
		}
	}
	
	/**
	 * reset runs first, so options missing from the string keep their defaults. A string starting
	 * with neither prefix leaves an empty curve.
	 */
	public void parse(String v) {
		type = 0;
		
		reset();
		
		if (v == null || v.length() <= 0) {
			return;
		}
		
		String[] parts = v.split("\\|");
		if (parts[0].startsWith("curve:")) {
			// 曲线路径
			type = 0;
			
			// Drops the "curve:" prefix; each point is "x:y", and a missing or non-numeric
			// coordinate becomes 0. For example "5:abc" gives (5,0), and a bare "curve:" still
			// yields one point at (0,0) because splitting an empty string returns one element.
			String[] splitStrings = parts[0].substring(6).split(",");
			if (splitStrings.length > 0) {
				int n = splitStrings.length;
				PointF[] pp = new PointF[n];
				for (int i = 0; i < n; i++) {
					String[] pps = splitStrings[i].split(":");
					float x = 0;
					float y = 0;
					if (pps.length >= 2) {
						try {
							x = Float.parseFloat(pps[0]);
						} catch (Exception e) {
						}
						try {
							y = Float.parseFloat(pps[1]);
						} catch (Exception e) {
						}
					}
					pp[i] = new PointF(x, y);
				}
				points = pp;
			}
			
			if (parts.length >= 2) {
				parseOptions(type, parts[1]);
			}
		}
		else if (parts[0].startsWith("shape:")) {
			// 形状路径
			type = 1;
			// The key is everything after "shape:" up to the first '|'.
			shape = parts[0].substring(6);
			
			if (parts.length >= 2) {
				parseOptions(type, parts[1]);
			}
		}
	}
	
	/** 获取所有的控制点 */
	public PointF[] getPoints() {
		return points;
	}
	/** 设置所有的控制点（保存副本） */
	public void setPoints(PointF[] pp) {
		if (pp != null && pp.length > 0) {
			points = new PointF[pp.length];
			for (int i = 0; i < pp.length; i++) {
				points[i] = new PointF(pp[i].x, pp[i].y);
			}
		}
		else {
			points = null;
		}
		dirty = true;
	}
	
	/** 获取曲线做字时的倾斜模式 */
	public int getTilt() {
		return tilt;
	}
	/** 设置曲线做字时的倾斜模式 */
	public void setTilt(int tilt) {
		this.tilt = tilt;
		dirty = true;
	}
	
	/** 获取是否从左往右绘制 */
	public boolean isLtrText() {
		return ltrText;
	}
	/** 设置是否从左往右绘制 */
	public void setLtrText(boolean ltrText) {
		this.ltrText = ltrText;
		dirty = true;
	}

	/** 获取形状路径的标识 */
	public String getShape() {
		return shape;
	}
	/** 设置形状路径的标识 */
	public void setShape(String shape) {
		this.shape = shape;
		dirty = true;
	}
	
	/** 获取文字沿形状弯曲的模式 */
	public int getShapeTilt() {
		return shapeTilt;
	}
	/** 设置文字沿形状弯曲的模式 */
	public void setShapeTilt(int shapeTilt) {
		this.shapeTilt = shapeTilt;
		dirty = true;
	}
	
	/** 获取是否从左往右绘制 */
	public boolean isShapeLtr() {
		return shapeLtr;
	}
	/** 设置是否从左往右绘制 */
	public void setShapeLtr(boolean shapeLtr) {
		this.shapeLtr = shapeLtr;
		dirty = true;
	}
	
	public boolean isPathClockwise() {
		return pathClockwise;
	}
	public void setPathClockwise(boolean pathLtr) {
		this.pathClockwise = pathLtr;
		dirty = true;
	}

	/** 获取文字沿形状弯曲时的偏移比例 */
	public int getOffset() {
		return offset;
	}
	/** 设置文字沿形状弯曲时的偏移比例 */
	public void setOffset(int offset) {
		this.offset = offset;
		dirty = true;
	}

	/** 获取文字沿形状弯曲时的整体长度比例 */
	public int getLength() {
		return length;
	}
	/** 设置文字沿形状弯曲时的整体长度比例 */
	public void setLength(int length) {
		this.length = length;
		dirty = true;
	}

	/** 获取文字沿形状弯曲时的单字间隔比例 */
	public int getSpacing() {
		return spacing;
	}
	/** 设置文字沿形状弯曲时的单字间隔比例 */
	public void setSpacing(int spacing) {
		this.spacing = spacing;
		dirty = true;
	}
	
	/**
	 * With no points, sourcePath stays empty. The shape is copied into sourcePath, so later
	 * transforms leave the preset's path untouched.
	 */
	private void updatePath(Context context) {
		if (!dirty) {
			return;
		}
		dirty = false;
		
		sourcePath.reset();
		
		if (type == 0) {
			if (points != null && points.length > 0) {
				WarpView.buildCurvePath(sourcePath, points);
			}
		}
		else if (type == 1) {
			ShapeFactory.WarpPreset preset = ShapeFactory.getInstance(context).getWarpPreset(context, shape);
			Path path = pathClockwise ? preset.path : preset.counterPath;
			sourcePath.set(path);
		}
	}
	
	/**
	 * Reused output arrays for PathMeasure.getPosTan.
	 */
	private float[] pos = new float[2];
	private float[] tan = new float[2];
	
	/**
	 * Writes into line.outline and line.ascent; an unknown type clears both.
	 */
	public void layoutText(Context context, BidiLine line, float width, float height, float hscale, float vscale, int flipx, int flipy, int align, Paint paint) {
		updatePath(context);
		
		int tiltMode = 0;
		boolean ltrMode = true;
		boolean pathLtr = true;
		float lengthScale = 1;
		float charOffset = 0;
		float charScale = 1;
		
		if (type == 0) {
			tiltMode = tilt;
			ltrMode = ltrText;
			
			sourcePath.computeBounds(bounds, false);
			matrix.reset();
			// X is scaled so the curve's bounds span width, while y is multiplied by height
			// directly and no translation is applied.
			matrix.postScale(width / bounds.width(), height);
			sourcePath.transform(matrix, scaledPath);
			if (tiltMode == 2) {
				// 缩放路径，使其长度等于宽度
				measure.setPath(scaledPath, false);
				float factor = width / measure.getLength();
				matrix.reset();
				matrix.postScale(factor, factor);
				scaledPath.transform(matrix);
			}

			float dx = 0;
			if (align == 1) {
				dx = (width - line.bounds.width()) / 2;
			}
			else if (align == 2) {
				dx = width - line.bounds.width();
			}
			// Example: width 200, text width 120 and align 1 give dx 40, so charOffset is 0.2.
			charOffset = dx / width;
		}
		else if (type == 1) {
			tiltMode = shapeTilt;
			ltrMode = shapeLtr;
			pathLtr = pathClockwise;
			lengthScale = length / 100f;
			charOffset = offset / 100f;
			charScale = spacing / 100f;
			
			// Mode 2 ignores the offset and spacing settings.
			if (shapeTilt == 2) {
				charOffset = 0;
				charScale = 1;
			}

			float dx = 0;
			if (align == 1) {
				dx = (width - line.bounds.width()) / 2;
			}
			else if (align == 2) {
				dx = width - line.bounds.width();
			}
			
			charOffset += dx / width;
			// Wraps to the fractional part, so 1.3 becomes 0.3, while exactly 1 is kept.
			if (charOffset > 1) {
				charOffset -= (int)charOffset;
			}
			
			float pathWidth = width * hscale;
			float pathHeight = height * vscale;
			
			// 按照最终的参数生成转换路径
			sourcePath.computeBounds(bounds, false);
			matrix.reset();
			// Moves the preset's bounds to the origin, then stretches them to width*hscale by
			// height*vscale.
			matrix.postTranslate(-bounds.left, -bounds.top);
			float factorX = pathWidth / bounds.width();
			float factorY = pathHeight / bounds.height();
			matrix.postScale(factorX, factorY);
			sourcePath.transform(matrix, scaledPath);
			measure.setPath(scaledPath, false);
			// A uniform scale chosen so that path length times lengthScale equals charScale*width.
			// Example: width 200, spacing 100, length 50 and measured length 800 give a scale of
			// 0.5, so the new length is 400, of which 200 is used for text.
			float scale = charScale * width / (measure.getLength() * lengthScale);
			matrix.reset();
			matrix.postScale(scale, scale);
			scaledPath.transform(matrix);
		}
		else {
			line.outline.reset();
			line.ascent = 0;
			return;
		}
		
		measure.setPath(scaledPath, false);
		float pathLength = measure.getLength();
		// pathWidth is the stretch the text occupies, and offset is where that stretch starts
		// along the path.
		float pathWidth = pathLength * lengthScale;
		float offset = pathWidth * charOffset;
		
		if (tiltMode == 2) {
			line.outline.set(scaledPath);
			// In mode 2, ascent carries the start distance that drawOn passes as the horizontal
			// offset.
			line.ascent = offset;
		}
		else {
			// 按原有字间距和宽度等比例缩放并绘制文字
			float calcFactor = line.bounds.width() / line.textWidth;
			line.outline.reset();
			float advance = 0;
			int count = line.segmentCount;
			for (int j = 0; j < count; j++) {
				// Right-to-left mode walks the segments from last to first.
				int k = ltrMode ? j : (count - 1 - j);
				float charWidth = line.glyphAdvances[k];
				float dx = charWidth / 2;
				// Centers the glyph horizontally on the origin, so its center lands on the path
				// point. The vertical origin comes from flipy for clockwise paths and from flipx
				// otherwise.
				paint.getTextPath(line.visualText,
						line.mapOffset(k),
						line.mapOffset(k + 1),
						-dx,
						pathLtr ? -flipy : -flipx, glyphPath);
				// 取字符中心在路径上的位置
				float p = Math.min(calcFactor * (advance + dx) / width, 1) * pathWidth + offset;
				if (p > pathLength) p -= pathLength;
				measure.getPosTan(p, pos, tan);
				
				// 旋转文字，使其沿着曲线绘制
				matrix.reset();
				// Only mode 1 follows the tangent; other modes keep glyphs upright.
				if (tiltMode == 1) {
					float degrees = (float)Math.toDegrees(Math.atan2(tan[1], tan[0]));
					matrix.postRotate(degrees);
				}
				matrix.postTranslate(pos[0], pos[1]);
				glyphPath.transform(matrix);
				line.outline.addPath(glyphPath);
				advance += charWidth;
			}
		}
	}

	/**
	 * Unknown types return 0, which counts as a per-glyph mode.
	 */
	private int getTiltMode() {
		if (type == 0) {
			return tilt;
		}
		else if (type == 1) {
			return shapeTilt;
		}
		return 0;
	}

	/** 是否是从左往右绘制文字 */
	private boolean isLtrActive() {
		if (type == 0) {
			return ltrText;
		}
		else if (type == 1) {
			return shapeLtr;
		}
		return true;
	}
	
	private float scaleX = 0;
	private float scaleY = 0;
	private float translateX = 0;
	private float translateY = 0;
	
	/**
	 * 根据字符路径的边界计算缩放和平移参数，使其适应指定区域
	 */
	public void measureScale(BidiLine line, float width, float height, float ascent, float descent) {
		line.outline.computeBounds(bounds, false);

		// Maps the outline bounds exactly onto width by height, and stores their top-left in
		// scaled units for transform.
		if (getTiltMode() != 2) {
			scaleX = width / bounds.width();
			scaleY = height / bounds.height();
			translateX = bounds.left * scaleX;
			translateY = bounds.top * scaleY;
		}
		else if (type == 1) {
			// Glyphs drawn along a shape stick out on both sides, so a margin of descent is added
			// on every edge; clockwise paths use -ascent instead.
			if (pathClockwise) {
				descent = -ascent;
			}
			scaleX = width / (bounds.width() + descent * 2);
			scaleY = height / (bounds.height() + descent * 2);
			translateX = (bounds.left - descent) * scaleX;
			translateY = (bounds.top - descent) * scaleY;
		}
		else {
			scaleX = width / bounds.width();
			scaleY = height / (bounds.height() + (-ascent) + descent);
			translateX = bounds.left * scaleX;
			translateY = (bounds.top - (-ascent)) * scaleY;
		}
	}
	
	/**
	 * 获取x方向的调整系数，沿路径绘制文字时为1
	 */
	public float getScaleX() {
		if (getTiltMode() != 2) {
			return scaleX;
		}
		else {
			return 1;
		}
	}
	
	/**
	 * 获取y方向的调整系数，沿路径绘制文字时为1
	 */
	public float getScaleY() {
		if (getTiltMode() != 2) {
			return scaleY;
		} else {
			return 1;
		}
	}
	
	/**
	 * 沿路径绘制文字时x方向的缩放系数，其它模式为1
	 */
	public float getTranslateX() {
		if (getTiltMode() == 2) {
			return scaleX;
		} else {
			return 1;
		}
	}
	
	/**
	 * 沿路径绘制文字时y方向的缩放系数，其它模式为1
	 */
	public float getTranslateY() {
		if (getTiltMode() == 2) {
			return scaleY;
		} else {
			return 1;
		}
	}
	
	/**
	 * 将字符路径变换到指定位置并进行指定的缩放
	 */
	public void transform(BidiLine line, float dx, float dy) {
		// In mode 2 the offset is divided by the scale because drawOn applies canvas.scale
		// afterwards. Otherwise the scale is baked in, and the bounds' top-left, which is at
		// (translateX, translateY) after scaling, is moved to (dx, dy).
		if (getTiltMode() == 2) {
			matrix.reset();
			matrix.postTranslate((dx - translateX) / scaleX, (dy - translateY) / scaleY);
			line.outline.transform(matrix);
		}
		else {
			matrix.reset();
			matrix.postScale(scaleX, scaleY);
			matrix.postTranslate(dx - translateX, dy - translateY);
			line.outline.transform(matrix);
		}
	}
	
	public void drawOn(Canvas canvas, BidiLine line, Paint paint) {
		// save and restore keep the scale from leaking to later drawing on the canvas;
		// right-to-left text is drawn reversed.
		if (getTiltMode() == 2) {
			canvas.save();
			canvas.scale(scaleX, scaleY);
			if (isLtrActive()) {
				canvas.drawTextOnPath(line.text, line.outline, line.ascent, 0, paint);
			}
			else {
				canvas.drawTextOnPath(line.getReversedText(), line.outline, line.ascent, 0, paint);
			}
			canvas.restore();
		}
		else {
			canvas.drawPath(line.outline, paint);
		}
	}
	
	/**
	 * type is left as it is; parse sets it separately.
	 */
	public void reset() {
		points = null;
		tilt = 1;
		ltrText = true;
		
		shape = "";
		shapeTilt = 1;
		shapeLtr = true;
		pathClockwise = true;
		offset = 0;
		length = 100;
		spacing = 100;
		
		dirty = true;
	}
	
	/**
	 * Points are deep-copied, and dirty forces this instance to rebuild its own path; the scale
	 * and translate results are not copied.
	 */
	public void copyFrom(TextPathRenderer from) {
		this.type = from.type;
		if (from.points == null) {
			points = null;
		}
		else {
			points = new PointF[from.points.length];
			for (int i = 0; i < from.points.length; i++) {
				points[i] = new PointF(from.points[i].x, from.points[i].y);
			}
		}
		
		this.tilt = from.tilt;
		this.ltrText = from.ltrText;

		this.shape = from.shape;
		this.shapeTilt = from.shapeTilt;
		this.shapeLtr = from.shapeLtr;
		this.pathClockwise = from.pathClockwise;
		this.offset = from.offset;
		this.length = from.length;
		this.spacing = from.spacing;
		
		this.dirty = true;
	}
	
	/**
	 * Delegates straight to TextWarpDialog.
	 */
	public static void show(Context context, TextItem textItem, TextObjectCallback callback) {
		TextWarpDialog.show(context, textItem, callback);
	}

}
