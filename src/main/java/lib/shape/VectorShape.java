/*
 * Draws a shape whose outline comes from a vector asset, which the constructor loads by resource
 * id and fillShapePath stretches into the given rect.
 */
package lib.shape;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;

public class VectorShape extends ShapeView {
    private int vectorResId;
    private VectorLoader vectorAsset;

    public VectorShape(Context context, int resId) {
        super(context);
        this.vectorResId = resId;
        this.vectorAsset = new VectorLoader();
        this.vectorAsset.load(context, resId, false);
    }

    @Override
    public EditableItem createNew(Context context) {
        // The copy loads its own asset again from the same resource id.
        VectorShape copy = new VectorShape(context, this.vectorResId);
        copy.copyShapeFrom(this);
        return copy;
    }

    @Override
    public String getShapeType() {
        return "Vector:" + this.vectorAsset.getName();
    }

    @Override
    protected void fillShapePath(Path path, RectF rect) {
        this.vectorAsset.applyTo(path, rect.left, rect.top, rect.right, rect.bottom);
    }

    @Override
    public float getContentMargin() {
        // The content margin is the asset's width divided by its height.
        return this.vectorAsset.getWidth() / this.vectorAsset.getHeight();
    }
}
