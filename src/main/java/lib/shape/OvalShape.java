/*
 * ShapeView subclass that draws an ellipse inscribed in the given rectangle; createNew makes a
 * fresh OvalShape carrying this one's settings through copyShapeFrom.
 */
package lib.shape;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;

@SuppressWarnings("unused")
public class OvalShape extends ShapeView {

    public OvalShape(Context context) {
        super(context);
    }

    @Override
    public EditableItem createNew(Context context) {
        OvalShape ret = new OvalShape(context);
        ret.copyShapeFrom(this);
        return(ret);
    }

    @Override
    public String getShapeType() {
        return("Oval");
    }

    @Override
    protected void fillShapePath(Path path, RectF rect) {
        // The oval touches all four edges of rect, traced clockwise.
        path.addOval(rect, Path.Direction.CW);
    }

    @Override
    public float getContentMargin() {
        return(1.2f);
    }
}
