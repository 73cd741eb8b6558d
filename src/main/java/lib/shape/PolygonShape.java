/*
 * Draws a regular polygon of 3 to 24 vertices, optionally turned into a star by adding an inward
 * point between each pair of neighbouring vertices. fillShapePath builds the path from the current
 * sides and concave settings, while prepareShapePath always uses a plain pentagon. Both settings
 * are clamped by their setters, copied by onShapeCopied and stored under the keys numberOfSides
 * and concaveLength. A menu knob at the top centre of the bounds is drawn in drawExtras and
 * hit-tested in acceptsDrag.
 */
package lib.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * A regular polygon shape with configurable number of sides (3-24)
 * and optional star/concave variation.
 */
public class PolygonShape extends ShapeView {

    private int sides = 5;
    private int concaveLength = 0;

    private final Matrix matrix = new Matrix();
    private final RectF tmpBounds = new RectF();
    private final PointF point = new PointF();

    /**
     * Create a polygon shape.
     */
    public PolygonShape(Context context) {
        super(context);
    }

    @Override
    public EditableItem createNew(Context context) {
        PolygonShape shape = new PolygonShape(context);
        shape.copyShapeFrom(this);
        return shape;
    }

    @Override
    public String getShapeType() {
        return "Polygon";
    }

    /**
     * @return the number of sides
     */
    public int getSides() {
        return sides;
    }

    /**
     * @param sides the number of sides (3-24)
     */
    public void setSides(int sides) {
        // Clamps into 3..24; three or more vertices keep the bounding box in buildPolygon from
        // having zero width or height.
        this.sides = Math.min(Math.max(sides, 3), 24);
    }

    /**
     * @return the concave length (0-95)
     */
    public int getConcaveLength() {
        return concaveLength;
    }

    /**
     * @param concaveLength the concave length (0-95)
     */
    public void setConcaveLength(int concaveLength) {
        this.concaveLength = Math.min(Math.max(concaveLength, 0), 95);
    }

    /**
     * Builds the outline in a unit square, with the circumscribed circle centred at (0.5, 0.5) and
     * the first vertex at the top. It then stretches the result so the vertices' bounding box
     * exactly fills rect: for a pentagon the vertices span y from 0 to about 0.905, so the shape
     * is stretched vertically to reach both rect edges. matrix is a shared field overwritten on
     * each call.
     */
    private void buildPolygon(Path shapePath, RectF rect, int polySides, int concave) {
        // For concave 40 the ratio is 0.6, so each inserted point sits at 60 percent of its edge
        // midpoint's distance from the centre; concave 0 adds no points.
        float ratio = (100 - concave) / (float) 100;

        // Start at the top of the unit circle (-90 degrees, float precision)
        float firstX = 0.5f + (float) (0.5 * Math.cos(-1.5707963705062866));
        float firstY = 0.5f + (float) (0.5 * Math.sin(-1.5707963705062866));

        float minX = 0, maxX = 0, minY = 0, maxY = 0;
        float px0 = firstX, py0 = firstY;

        // Each pass emits vertex i (px0) and, for star shapes, the pulled-in midpoint toward
        // vertex i+1; on the last pass px1 is vertex 0 again, which closes the star.
        for (int i = 0; i < polySides; i++) {
            float px1 = (float) (0.5 * Math.cos(-1.5707963705062866 + 2 * Math.PI * (i + 1) / polySides)) + 0.5f;
            float py1 = 0.5f + (float) (0.5 * Math.sin(-1.5707963705062866 + 2 * Math.PI * (i + 1) / polySides));

            if (i == 0) {
                shapePath.moveTo(firstX, firstY);
                // Only outer vertices feed the bounding box; inserted points lie nearer the
                // centre, so they never extend it.
                minX = maxX = px0;
                minY = maxY = py0;
            } else {
                shapePath.lineTo(px0, py0);
                if (px0 < minX) minX = px0;
                else if (px0 > maxX) maxX = px0;
                if (py0 < minY) minY = py0;
                else if (py0 > maxY) maxY = py0;
            }

            if (concave > 0) {
                float midX = (px0 + px1) / 2, midY = (py0 + py1) / 2;
                midX = (midX - 0.5f) * ratio + 0.5f;
                midY = (midY - 0.5f) * ratio + 0.5f;
                shapePath.lineTo(midX, midY);
            }

            px0 = px1;
            py0 = py1;
        }

        shapePath.close();

        matrix.reset();
        float sx = rect.width() / (maxX - minX), sy = rect.height() / (maxY - minY);
        float cx = rect.centerX(), cy = rect.centerY();
        // The translation first moves the box centre onto the rect centre, so the following scale
        // about that centre enlarges the box to the rect's width and height.
        matrix.postTranslate(cx - (maxX + minX) / 2, cy - (maxY + minY) / 2);
        matrix.postScale(sx, sy, cx, cy);
        shapePath.transform(matrix);
    }

    @Override
    protected void fillShapePath(Path path, RectF bounds) {
        buildPolygon(path, bounds, sides, concaveLength);
    }

    @Override
    protected void prepareShapePath(Path path, RectF bounds) {
        buildPolygon(path, bounds, 5, 0);
    }

    @Override
    public float getContentMargin() {
        return 1.0f;
    }

    // --- Persistence ---

    @Override
    public void onShapeCopied(ShapeView sv) {
        super.onShapeCopied(sv);
        if (sv instanceof PolygonShape) {
            PolygonShape ps = (PolygonShape) sv;
            sides = ps.sides;
            concaveLength = ps.concaveLength;
        }
    }

    @Override
    protected void saveState(ParamStore settings) {
        super.saveState(settings);
        settings.setInt("numberOfSides", sides);
        settings.setInt("concaveLength", concaveLength);
    }

    @Override
    protected void restoreState(ParamStore settings) {
        super.restoreState(settings);
        // Stored values pass through the setters, so out-of-range numbers are clamped; missing
        // keys keep the current values.
        setSides(settings.getInt("numberOfSides", sides));
        setConcaveLength(settings.getInt("concaveLength", concaveLength));
    }

    @Override
    protected boolean isStateChanged(ParamStore settings) {
        // Compares raw stored numbers, so a stored value outside the clamped range counts as a
        // change.
        return super.isStateChanged(settings)
                || sides != settings.getInt("numberOfSides", sides)
                || concaveLength != settings.getInt("concaveLength", concaveLength);
    }

    // --- Drawing ---

    @Override
    protected void drawExtras(Canvas canvas, float sc) {
        float radius = scaledKnobRadius(1.0f);
        copyBounds(tmpBounds);
        // The knob sits one radius below the top edge at the horizontal centre, in canvas units
        // scaled by sc.
        drawMenuKnob(canvas, sc * tmpBounds.centerX(), radius + sc * tmpBounds.top);
    }

    // --- Touch ---

    @Override
    protected boolean acceptsDrag(float zoom, float tx, float ty, int widgetSelection) {
        copyBounds(tmpBounds);
        // The touch is rotated back by the shape angle so the knob test works in the unrotated
        // frame; the hit area is a square of side twice the knob radius.
        rotatePoint(tx, ty, tmpBounds.centerX(), tmpBounds.centerY(), -getAngle(), point);
        float px = point.x, py = point.y;
        float radius = scaledKnobRadius(zoom);

        float rx = px - tmpBounds.centerX(), ry = py - (tmpBounds.top + radius);
        // On a knob hit with bit 1 of widgetSelection set, the menu is requested at the bottom
        // centre of the rotated bounds, shifted by the touch movement and scaled by zoom.
        // Otherwise a drag is accepted only when bit 2 is set.
        if ((widgetSelection & 1) != 0 && Math.abs(rx) < radius && Math.abs(ry) < radius) {
            getRotatedBounds(tmpBounds);
            PointF s = getTouchStart(), c = getTouchCurrent();
            float bx = s.x - c.x / zoom, by = s.y - c.y / zoom;
            notifyTextEdit(zoom * (tmpBounds.centerX() - bx), zoom * (tmpBounds.bottom - by), "ObjectMenu");
            return true;
        }
        return (widgetSelection & 2) != 0;
    }
}
