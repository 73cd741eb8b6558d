/*
 * Outlines a heart inside the given bounds and then enlarges it about the bounds' center.
 */
package lib.shape;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

public class HeartShape extends ShapeView {
    private final Matrix matrix;

    public HeartShape(Context context) {
        super(context);
        matrix = new Matrix();
    }

    @Override
    public EditableItem createNew(Context context) {
        HeartShape newShape = new HeartShape(context);
        newShape.copyShapeFrom(this);
        return newShape;
    }

    @Override
    public String getShapeType() {
        return "Heart";
    }

    @Override
    protected void fillShapePath(Path path, RectF bounds) {
        final float x = bounds.left;
        final float y = bounds.top;
        final float w = bounds.width();
        final float h = bounds.height();
        // Two cubic curves, mirrored about the vertical midline, run from the top notch at 30% of
        // the height down to the tip at 90% and back, all relative to the bounds' left and top.
        path.moveTo(x + 0.5f * w, y + 0.3f * h);
        path.cubicTo(x + 0.9f * w, y + 0.0f * h, x + 1.0f * w, y + 0.6f * h, x + 0.5f * w, y + 0.9f * h);
        path.cubicTo(x + 0.0f * w, y + 0.6f * h, x + 0.1f * w, y + 0.0f * h, x + 0.5f * w, y + 0.3f * h);
        path.close();
        // stretch the heart so it fills the bounds
        matrix.reset();
        // Post-concatenation applies this upward shift before the scale below, so the scaling acts
        // on the shifted path.
        matrix.postTranslate(0, -h * 0.0591f);
        matrix.postScale(1.4769f, 1.4667f, bounds.centerX(), bounds.centerY());
        path.transform(matrix);
    }

    @Override
    public float getContentMargin() {
        return 1;
    }
}
