/*
 * Records a drawing path as compact text of M, l and q commands. It keeps the last recorded point
 * so each line and quad is written relative to it. Coordinates are cut toward zero to two
 * decimals, and the text can be turned back into an Android Path or scaled in place.
 */
package lib.shape;

import android.graphics.Path;
import android.graphics.PathMeasure;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PathData {
	private StringBuilder builder = new StringBuilder();
	private float lastX;
	private float lastY;

	public PathData() {
	}

	public PathData(PathData data) {

		builder.delete(0, builder.length());
		builder.append(data.toString());
		lastX = data.lastX;
		lastY = data.lastY;
	}

	/**
	 * With appendToTail, the end of the parsed path becomes the reference for later relative
	 * commands; otherwise the reference is the origin.
	 */
	public void setPath(String data, boolean appendToTail) {

		builder.delete(0, builder.length());
		builder.append(data);
		if (appendToTail) {
			final Path path = PathDataParser.parsePath(data);
			if (path != null) {
				PathMeasure measure = new PathMeasure(path, false);
				float[] point = new float[2];
				measure.getPosTan(measure.getLength(), point, null);
				lastX = point[0];
				lastY = point[1];
			}
			else {
				lastX = 0.0f;
				lastY = 0.0f;
			}
		}
		else {
			lastX = 0.0f;
			lastY = 0.0f;
		}
	}

	public Path toPath() {

		// Text that is unparseable or empty yields an empty Path, never null.
		Path path = PathDataParser.parsePath(builder.toString());
		if (path == null) {
			path = new Path();
		}
		return path;
	}

	public void clear() {

		// Keeps lastX and lastY; a following moveTo resets them.
		builder.delete(0, builder.length());
	}

	public void moveTo(float x, float y) {

		// 1.239 is stored as 1.23, and -1.239 as -1.23.
		x = ((int) (x * 100.0f)) / 100.0f;
		y = ((int) (y * 100.0f)) / 100.0f;
		lastX = x;
		lastY = y;
		builder.append('M');
		builder.append(x);
		builder.append(',');
		builder.append(y);
	}

	public void lineTo(float x, float y) {

		x = ((int) ((x - lastX) * 100.0f)) / 100.0f;
		y = ((int) ((y - lastY) * 100.0f)) / 100.0f;
		// Adding the cut offset keeps lastX on the position a reader would rebuild from the text,
		// so cut-off error does not pile up. After M1.5,2.25, lineTo(4, 3) writes l2.5,0.75.
		lastX += x;
		lastY += y;
		builder.append('l');
		builder.append(x);
		builder.append(',');
		builder.append(y);
	}

	public void quadTo(float cx, float cy, float x, float y) {

		cx = ((int) ((cx - lastX) * 100.0f)) / 100.0f;
		cy = ((int) ((cy - lastY) * 100.0f)) / 100.0f;
		x = ((int) ((x - lastX) * 100.0f)) / 100.0f;
		y = ((int) ((y - lastY) * 100.0f)) / 100.0f;
		lastX += x;
		lastY += y;
		builder.append('q');
		builder.append(cx);
		builder.append(',');
		builder.append(cy);
		builder.append(',');
		builder.append(x);
		builder.append(',');
		builder.append(y);
	}

	/**
	 * M holds a point and l and q hold offsets, so every number of the text scales alike.
	 */
	public void scale(float factor) {

		Matcher matcher = Pattern.compile("[-0-9.E]+").matcher(builder.toString());
		StringBuffer scaled = new StringBuffer();
		while (matcher.find()) {
			matcher.appendReplacement(scaled, String.valueOf(Float.parseFloat(matcher.group()) * factor));
		}
		matcher.appendTail(scaled);
		builder.delete(0, builder.length());
		builder.append(scaled);
		lastX *= factor;
		lastY *= factor;
	}

	@Override
	public String toString() {

		return builder.toString();
	}
}
