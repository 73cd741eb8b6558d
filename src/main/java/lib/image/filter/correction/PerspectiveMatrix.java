/*
 * Appends to matrix a map from a box to a quadrilateral. It translates the box's corner to the
 * origin, scales the box to the unit square, then post-concatenates a projective map sending
 * (0,0), (1,0), (0,1) and (1,1) to the four given points in that order. Because it
 * post-concatenates, the callers reset the matrix first.
 */
package lib.image.filter.correction;

import android.graphics.Matrix;

public class PerspectiveMatrix {
    public static void setPerspectiveQuad(Matrix matrix, float left, float top, float width, float height,
                                          float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3)
    {
        float denom, m30, m31;

        Matrix stM = new Matrix();

        // Scale to be in the range 0.0 -> 1.0
        float sx = 1.0f;
        float sy = 1.0f;

        // A zero or negative size leaves that axis unscaled instead of dividing by it.
        if (width > 0)
        {
            sx = 1.0f / width;
        }

        if (height > 0)
        {
            sy = 1.0f / height;
        }

        matrix.postTranslate(-left, -top);
        matrix.postScale(sx, sy);

        float[] mapped = new float[9];
        float dx3 = x1 - x3;
        float dy3 = y1 - y3;
        float dx4 = x2 - x3;
        float dy4 = y2 - y3;
        float sx3 = x0 - x1 + x3 - x2;
        float sy3 = y0 - y1 + y3 - y2;

        // Zero sums mean a parallelogram, so no perspective terms are needed. For example, (0,0),
        // (100,0), (0,50) and (100,50) give scales of 100 and 50 with no skew.
        if (sx3 == 0 && sy3 == 0)
        {
            mapped[0] = x1 - x0;
            mapped[1] = x3 - x1;
            mapped[2] = x0;

            mapped[3] = y1 - y0;
            mapped[4] = y3 - y1;
            mapped[5] = y0;

            m30 = m31 = 0.0f;
        }
        else
        {
            denom = dx3 * dy4 - dy3 * dx4;

            // A degenerate quad falls back to 1.0
            m30 = denom == 0 ? 1.0f : (sx3 * dy4 - sy3 * dx4) / denom;
            m31 = denom == 0 ? 1.0f : (dx3 * sy3 - dy3 * sx3) / denom;

            mapped[0] = x1 - x0 + m30 * x1;
            mapped[1] = x2 - x0 + m31 * x2;
            mapped[2] = x0;

            mapped[3] = y1 - y0 + m30 * y1;
            mapped[4] = y2 - y0 + m31 * y2;
            mapped[5] = y0;
        }

        mapped[6] = m30;
        mapped[7] = m31;
        mapped[8] = 1.0f;
        stM.setValues(mapped);

        matrix.postConcat(stM);
    }

}
