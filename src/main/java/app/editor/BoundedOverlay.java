/*
 * Snap guides limited to a rectangle from (0,0) to the width and height given to setSize. Both
 * hooks rebuild that rectangle on each call. setSize must be called first, or the rectangle is
 * empty.
 */
package app.editor;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import lib.shape.EditableItem;
import lib.shape.SnapGuides;

public class BoundedOverlay extends SnapGuides {
    
    private int width, height;
    private RectF bounds = new RectF();
    private RectF viewport = new RectF();
    
    public BoundedOverlay(Context context) {
        super(context);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
    
    @Override
    protected void applyOffset(EditableItem item, float offset) {
        // Uses the item's rotated bounds, so a rotated item snaps by its visible extent. The
        // rectangle is reused to avoid allocating on every move.
        item.getRotatedBounds(bounds);
        viewport.set(0f, 0f, width, height); 
        snapRect(bounds, viewport, offset);
    }

    @Override
    protected void applyOffsetPoint(EditableItem item, PointF point, float offset) {
        viewport.set(0f, 0f, width, height); 
        snapPoint(point.x, point.y, viewport, offset);
    }   
}
