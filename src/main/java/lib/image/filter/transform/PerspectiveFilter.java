/*
 * Warps the image onto a four-sided shape to give the look of a tilt. Two FloatParameters from
 * -0.25 to 0.25 shift the corners sideways and up or down, and an integer stretch from -100 to 100
 * scales back either the horizontal or the vertical share of those shifts. apply builds the four
 * destination corners in points and hands them, with the full source rectangle, to
 * PerspectiveMatrix.setPerspectiveQuad. It then draws src through the resulting matrix onto a
 * cleared dst.
 */
package lib.image.filter.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import app.locale.LocaleManager;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.BaseFilter;
import lib.image.filter.FloatParameter;
import lib.image.filter.IntRangeParameter;
import lib.image.filter.correction.PerspectiveMatrix;

class PerspectiveFilter extends BaseFilter {
    /**
     * Corner coordinates as x,y pairs, clockwise from the top-left: top-left, top-right,
     * bottom-right, bottom-left.
     */
    private final float[] points;
    private final Paint paint;
    private final Matrix matrix;

    public PerspectiveFilter(Context context, String localeClass, String name) {
        super(context, localeClass, name);

        FloatParameter.FloatFormatter formatter = new FloatParameter.FloatFormatter() {
            @Override
            public String format(float v, int p) {
                return Math.round(v * p) + "px";
            }
        };

        FloatParameter perspectiveX = new FloatParameter("AmountX",
                LocaleManager.getString2(context, 108), -0.25f, 0.25f, 0);
        perspectiveX.setFormatter(formatter);
        addParameter(perspectiveX);

        FloatParameter perspectiveY = new FloatParameter("AmountY",
                LocaleManager.getString2(context, 109), -0.25f, 0.25f, 0);
        perspectiveY.setFormatter(formatter);
        addParameter(perspectiveY);

        IntRangeParameter stretch = new IntRangeParameter("Stretch",
                LocaleManager.getString2(context, 115),
                -100, 100, 0);
        addParameter(stretch);

        matrix = new Matrix();
        paint = createPaint();
        points = new float[9];
    }

    @Override
    public int getOrder() {
        return 129;
    }


    @Override
    protected void onValueChanged(int oX, int oY) {
        FloatParameter perspectiveX = (FloatParameter) getParameter(0);
        FloatParameter perspectiveY = (FloatParameter) getParameter(1);

        perspectiveX.setStepCount(oX);
        perspectiveY.setStepCount(oY);
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean previewing) {
        FloatParameter perspectiveX = (FloatParameter) getParameter(0);
        FloatParameter perspectiveY = (FloatParameter) getParameter(1);
        IntRangeParameter stretch = (IntRangeParameter) getParameter(2);

        float perspX = perspectiveX.getCurrentValue();
        float perspY = perspectiveY.getCurrentValue();
        int stretchValue = stretch.getValue();

        Canvas c = new Canvas(dst);
        c.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

        float cx = src.getWidth();
        float cy = src.getHeight();

        float sx = 1.0f;
        float sy = 1.0f;

        // A negative stretch shrinks only the vertical corner shifts and a positive one only the
        // horizontal ones, e.g. -50 gives sy 0.5 and 50 gives sx 0.5.
        if (stretchValue < 0.0f) {
            sy += stretchValue / 100.0f;
        } else if (stretchValue > 0.0f) {
            sx -= stretchValue / 100.0f;
        }

        points[0] = 0.0f;
        points[1] = 0.0f;
        points[2] = cx;
        points[3] = 0.0f;
        points[4] = cx;
        points[5] = cy;
        points[6] = 0.0f;
        points[7] = cy;

        // A negative X amount pulls in the left edge and a positive one the right edge. For a
        // 1000x800 image at 0.25, the right corners move 250 left and 200 toward the middle,
        // leaving a right edge at x 750 that spans y 200 to 600.
        if (perspX < 0.0f) {
            float perspXX = -cx * perspX * sx;
            float perspXY = perspX * -cy * sy;

            points[0] += perspXX;
            points[1] += perspXY;
            points[6] += perspXX;
            points[7] -= perspXY;
        } else if (perspX > 0.0f) {
            float perspXX = cx * perspX * sx;
            float perspXY = perspX * cy * sy;

            points[2] -= perspXX;
            points[3] += perspXY;
            points[4] -= perspXX;
            points[5] -= perspXY;
        }

        if (perspY < 0.0f) {
            // The Y shifts use the top-edge width left by the X step, so swapping the order of
            // these two blocks changes the result.
            float perspYX = sx * (-(float) (points[2] - points[0]) * perspY);
            float perspYY = sy * (-cy * perspY);

            points[0] += perspYX;
            points[1] += perspYY;
            points[2] -= perspYX;
            points[3] += perspYY;
        } else if (perspY > 0.0f) {
            float perspYX = sx * ((float) (points[2] - points[0]) * perspY);
            float perspYY = sy * (cy * perspY);

            points[4] -= perspYX;
            points[5] -= perspYY;
            points[6] += perspYX;
            points[7] -= perspYY;
        }

        matrix.reset();
        // Destination corners are passed as top-left, top-right, bottom-left, bottom-right, which
        // is why points 6 and 7 come before points 4 and 5.
        PerspectiveMatrix.setPerspectiveQuad(matrix,
                0.0f, 0.0f, cx, cy,
                points[0], points[1], points[2], points[3],
                points[6], points[7], points[4], points[5]);

        c.setMatrix(matrix);
        // The last argument is true only when the matrix no longer maps rectangles to rectangles.
        BitmapUtils.drawBitmapAt(c, src, 0.0f, 0.0f, paint, !matrix.rectStaysRect());
        BitmapUtils.releaseCanvas(c);

        return null;
    }
}
