/*
 * Draws a five-pointed star of ten alternating outer and inner points, then moves and stretches it
 * so the outer tips touch the bounds edges.
 */
package lib.shape;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

public class Star extends ShapeView {
	private final Matrix matrix = new Matrix();

	public Star(Context context) {
		super(context);
	}

	@Override
	public EditableItem createNew(Context context) {
		Star that = new Star(context);
		that.copyShapeFrom(this);
		return that;
	}

	@Override
	public String getShapeType() {
		return "Star";
	}

	/*
	 * Drawing
	 */

	@Override
	protected void fillShapePath(final Path dest, final RectF bounds) {
		final Path sp = dest;
		float x1 = 0, y1 = 0, x2 = 0, y2 = 0;
		final float innerRadius = 0.25f;
		// Points lie in a unit square around (0.5, 0.5): even j on radius 0.5, odd j on 0.25, 36°
		// apart, starting straight up.
		for (int j = 0; j < 10; j++) {
			float radius;
			if ((j & 1) == 0) {
				radius = 0.5f;
			} else {
				radius = innerRadius;
			}
			float x = (float) Math.cos(-Math.PI/2 + j * (float) (Math.PI * 2 / 10)) * radius + 0.5f;
			float y = (float) Math.sin(-Math.PI/2 + j * (float) (Math.PI * 2 / 10)) * radius + 0.5f;
			if (j == 0) {
				sp.moveTo(x, y);
				x1 = x2 = x;
				y1 = y2 = y;
			} else {
				sp.lineTo(x, y);
			}
			// Only outer tips count toward the box, since the inner points lie within them.
			if (j % 2 == 0) {
				// vertex
				if (x < x1) {
					x1 = x;
				} else if (x > x2) {
					x2 = x;
				}
				if (y < y1) {
					y1 = y;
				} else if (y > y2) {
					y2 = y;
				}
			}
		}
		sp.close();

		final Matrix m = matrix;
		m.reset();
		// The box is about 0.951 wide by 0.905 high, so the star is stretched slightly more
		// vertically to fill bounds.
		final float sizeCX = x2 - x1;
		final float sizeCY = y2 - y1;
		float scaleX = bounds.width() / sizeCX;
		float scaleY = bounds.height() / sizeCY;
		final float CX = bounds.centerX();
		final float CY = bounds.centerY();
		final float centerX = (x1 + x2) / 2;
		final float centerY = (y1 + y2) / 2;
		m.postTranslate(CX - centerX, CY - centerY);
		m.postScale(scaleX, scaleY, CX, CY);
		sp.transform(m);
	}

	@Override
	public float getContentMargin() {
		return 1.0f;
	}
}
