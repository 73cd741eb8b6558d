/*
 * Holds a perspective quad as four corners in unit-box coordinates (top-left, top-right,
 * bottom-right, bottom-left, starting as the unit square) and builds a Matrix that maps a box onto
 * it. save() and restore() keep one snapshot in a second array, and serialize()/deserialize() turn
 * the points into preset text. getScaledMatrix refills and returns the same Matrix on every call,
 * so a caller that keeps it must copy it.
 */
package lib.shape;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;

public class PerspectiveQuad
{
	private float[] pts; // points of quad (size 8)
	private float[] spt; // saved copy of the points (size 8)
	private Matrix matrix; // mapping matrix
	private Matrix tempm;

	public PerspectiveQuad()
	{
		this.pts = new float[8];
		this.spt = new float[8];
		this.matrix = new Matrix();
		this.tempm = new Matrix();

		reset();
	}
	
	public void copyFrom(PerspectiveQuad src)
	{
		// The snapshot is copied too, so restore() on this quad then yields the saved state of
		// src.
		System.arraycopy(src.pts,0,this.pts,0,this.pts.length);
		System.arraycopy(src.spt,0,this.spt,0,this.spt.length);
	}

	public void reset()
	{
		pts[0] = 0f; pts[1] = 0f;
		pts[2] = 1f; pts[3] = 0f;
		pts[4] = 1f; pts[5] = 1f;
		pts[6] = 0f; pts[7] = 1f;
	}

	public boolean isIdentity()
	{
		return pts[0] == 0f && pts[1] == 0f &&
			pts[2] == 1f && pts[3] == 0f &&
			pts[4] == 1f && pts[5] == 1f &&
			pts[6] == 0f && pts[7] == 1f;
	}

	public void getPoints(PointF[] pt)
	{
		pt[0].x = pts[0]; pt[0].y = pts[1];
		pt[1].x = pts[2]; pt[1].y = pts[3];
		pt[2].x = pts[4]; pt[2].y = pts[5];
		pt[3].x = pts[6]; pt[3].y = pts[7];
	}

	public void setPoints(PointF[] pt)
	{
		pts[0] = pt[0].x; pts[1] = pt[0].y;
		pts[2] = pt[1].x; pts[3] = pt[1].y;
		pts[4] = pt[2].x; pts[5] = pt[2].y;
		pts[6] = pt[3].x; pts[7] = pt[3].y;
	}

	public void save()
	{
		System.arraycopy(pts,0,spt,0,pts.length);
	}

	public void restore()
	{
		System.arraycopy(spt,0,pts,0,pts.length);
	}

	public String serialize()
	{
		StringBuilder res = new StringBuilder();
		res.append("v0:");
		res.append(pts[0]).append(":").append(pts[1]).append(",");
		res.append(pts[2]).append(":").append(pts[3]).append(",");
		res.append(pts[4]).append(":").append(pts[5]).append(",");
		res.append(pts[6]).append(":").append(pts[7]);
		return res.toString();
	}

	public void deserialize(String line)// version 0
	{
		// Resetting first leaves the unit square for null, empty, non-v0 or under-four-group
		// input; only text before the first '|' is read, groups past the fourth are ignored, and a
		// pair without a colon or an unparseable number gives 0.
		reset();
		if(line == null || line.length() <= 0)return;
		String lines[] = line.split("\\|");
		line = lines[0];
		if(line.startsWith("v0:")) {
			lines = line.substring(3).split(",");
			if(lines.length >= 4) {
				for(int i = 0; i < 4; ++i) {
					String[] pts = lines[i].split(":");
					float v1 = 0, v2 = 0;
					if(pts.length >= 2) {
						try {
							v1 = Float.parseFloat(pts[0]);
						} catch(Exception e) {
						}
						try {
							v2 = Float.parseFloat(pts[1]);
						} catch(Exception e) {
						}
					}
					this.pts[i * 2]     = v1;
					this.pts[i * 2 + 1] = v2;
				}
			}
		}
	}

	// w/h is the box width/height
	public Matrix getScaledMatrix(float x,float y,float w,float h)
	{
		return getScaledMatrix(
			x,y,w,h,
			pts[0] * w,pts[1] * h,
			pts[2] * w,pts[3] * h,
			pts[6] * w,pts[7] * h,
			pts[4] * w,pts[5] * h
		);
	}

	// x/y/w/h you can use to move the final result around
	public Matrix getScaledMatrix(float x,float y,float w,float h,
	                               float x0,float y0,float x1,float y1,float x3,float y3,float x2,float y2)
	{
		// Moves the box origin x,y to zero and divides by w and h (1 if not positive), then
		// applies the unit-square-to-quad projection built below.
		matrix.reset();

		// scale down to 1x1 unit box
		float scaleW = w > 0 ? 1f / w : 1f;
		float scaleH = h > 0 ? 1f / h : 1f;
		matrix.postTranslate(-x,-y);
		matrix.postScale(scaleW,scaleH);

		// x0,y0 is top left
		// x1,y1 is top right
		// x2,y2 is bottom right
		// x3,y3 is bottom left
		float[] dst = new float[9];
		// Parallelogram test: for the unit square scaled to 100x50, dx3 = 0-100+100-0 = 0 and dy3
		// = 0, so the affine branch gives scaleX 100 and scaleY 50, and a point at (x+10, y+5)
		// maps to (10, 5).
		float dx1 = x1 - x2;
		float dx2 = x3 - x2;
		float dx3 = x0 - x1 + x2 - x3;
		float dy1 = y1 - y2;
		float dy2 = y3 - y2;
		float dy3 = y0 - y1 + y2 - y3;
		if(dx3 == 0 && dy3 == 0) { // affine transform
			dst[0] = x1 - x0; dst[1] = x2 - x1; dst[2] = x0;
			dst[3] = y1 - y0; dst[4] = y2 - y1; dst[5] = y0;
			dst[6] = 0; dst[7] = 0;
		} else { // non-affine transform
			float d = dx1 * dy2 - dx2 * dy1;
			// A zero d sets both perspective terms to 1 instead of dividing by it.
			dst[6] = (d == 0) ? 1 : (dx3 * dy2 - dy3 * dx2) / d;
			dst[7] = (d == 0) ? 1 : (dx1 * dy3 - dy1 * dx3) / d;
			dst[0] = x1 - x0 + dst[6] * x1; dst[1] = x3 - x0 + dst[7] * x3; dst[2] = x0;
			dst[3] = y1 - y0 + dst[6] * y1; dst[4] = y3 - y0 + dst[7] * y3; dst[5] = y0;
		}
		dst[8] = 1;

		tempm.setValues(dst);
		matrix.postConcat(tempm);

		return matrix;
	}

	public static void showPerspectiveDialog(final Context context, final EditableItem ip, final EditableItem sip, final TextObjectCallback scb)
	{
		PerspectiveDialog.show(context,ip,sip,scb);
	}
}
