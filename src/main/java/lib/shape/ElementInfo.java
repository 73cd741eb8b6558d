/*
 * Snapshot of an element's outline: the given path is copied into a new Path, the bounds are
 * stored, and the stroke width is capped at the bounds height. Only a TextItem or ShapeView source
 * also sets kind and captures its state through createState; any other source leaves both null,
 * and ImageItem.writeState then writes nothing for it.
 */
package lib.shape;

import android.graphics.Path;
import android.graphics.RectF;

public class ElementInfo {
    public String kind;
    public ParamStore properties;
    public Path path;
    public RectF bounds;
    public float strokeWidth;

    public ElementInfo(EditableItem source, Path pth, float l, float t, float r, float b, float sw) {
        if (source instanceof TextItem) {
            kind = "text";
            properties = source.createState();
        } else if (source instanceof ShapeView) {
            kind = "shape";
            properties = source.createState();
        }
        path = new Path();
        // Copying into a fresh Path means later edits to the caller's path do not change this
        // snapshot.
        path.addPath(pth);
        bounds = new RectF(l, t, r, b);
        // The cap keeps the stroke no taller than the shape, e.g. a stroke of 12 on bounds 8 high
        // is stored as 8.
        strokeWidth = Math.min(sw, bounds.height());
    }

    public ElementInfo(EditableItem source, Path pth, RectF b, float sw) {
        if (source instanceof TextItem) {
            kind = "text";
            properties = source.createState();
        } else if (source instanceof ShapeView) {
            kind = "shape";
            properties = source.createState();
        }
        path = new Path();
        path.addPath(pth);
        bounds = new RectF(b);
        strokeWidth = Math.min(sw, bounds.height());
    }
}
