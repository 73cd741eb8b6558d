/*
 * Draws one straight guide line, vertical or horizontal, whose position across the frame is stored
 * as a ratio from 0 to 1. Touch-down near the line starts a drag, each move sets the ratio from
 * the total finger travel since touch-down, and touch-up ends it; the orientation is fixed per
 * instance and carried over when copied.
 */
package lib.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

public class MirrorGuide extends ShapeView {
    private final Path guidePath;
    /**
     * True means the line runs top to bottom and the ratio is measured along the frame width;
     * false measures it along the height.
     */
    private boolean vertical;
    private float ratio;
    private final RectF frame;
    private boolean dragging;
    private final PointF touchPoint;
    /**
     * Ratio at touch-down; moves add the finger's total travel to it.
     */
    private float startRatio;

    public MirrorGuide(Context context, final boolean isVertical) {
        super(context);
        guidePath = new Path();
        frame = new RectF();
        touchPoint = new PointF();
        vertical = isVertical;
        ratio = 0.5f;
        setDrawBorder(false);
        setHandleMasks(new int[0]);
    }

    @Override
    public EditableItem createNew(Context context) {
        MirrorGuide newShape = new MirrorGuide(context, vertical);
        newShape.copyShapeFrom(this);
        return newShape;
    }

    @Override
    public String getShapeType() {
        return "GuideMirror";
    }

    @Override
    public void onShapeCopied(ShapeView shape) {
        super.onShapeCopied(shape);
        if (shape instanceof MirrorGuide) {
            MirrorGuide other = (MirrorGuide) shape;
            vertical = other.vertical;
            ratio = other.ratio;
        }
    }

    @Override
    protected void fillShapePath(Path path, RectF bounds) {
        path.addRect(bounds, Path.Direction.CW);
    }

    @Override
    public void setRect(int l, int t, int r, int b) {
        final int w = getOffsetX();
        final int h = getOffsetY();
        // extend the guide 10% beyond the edges along its line
        if (vertical) {
            // Example: h 500 gives expandY 50, so the bounds run from -50 to 550 vertically across
            // the full width.
            final int expandY = (int) (h * 0.1f);
            setBounds(0, -expandY, getOffsetX(), h + expandY);
        }
        else {
            final int expandX = (int) (w * 0.1f);
            setBounds(-expandX, 0, w + expandX, h);
        }
    }

    @Override
    protected void drawInner(Canvas canvas) {
    }

    @Override
    protected boolean drawCustom(final Canvas canvas, final float scale, final boolean selected) {
        copyBounds(frame);
        guidePath.reset();
        if (vertical) {
            guidePath.moveTo(frame.left + frame.width() * ratio * scale, frame.top * scale);
            guidePath.lineTo(frame.left + frame.width() * ratio * scale, frame.bottom * scale);
        }
        else {
            guidePath.moveTo(frame.left * scale, frame.top + frame.height() * ratio * scale);
            guidePath.lineTo(frame.right * scale, frame.top + frame.height() * ratio * scale);
        }
        drawBoundPath(canvas, guidePath);
        return true;
    }

    @Override
    public boolean onTouchDownWithMode(final float scale, final float x, final float y, final float p, final float s, final int mode) {
        copyBounds(frame);
        dragging = false;
        touchPoint.set(x, y);
        startRatio = ratio;
        final float anchorRadius = scaledKnobRadius(scale);
        if (vertical) {
            // Only the distance across the line is tested, so a touch anywhere along its length
            // within anchorRadius grabs it.
            if (Math.abs(frame.left + frame.width() * ratio - x) < anchorRadius) {
                dragging = true;
            }
        }
        else {
            if (Math.abs(frame.top + frame.height() * ratio - y) < anchorRadius) {
                dragging = true;
            }
        }
        return dragging;
    }

    @Override
    public boolean onTouchMove(final float scale, final float x, final float y) {
        boolean dirty = false;
        if (dragging) {
            dirty = true;
            if (vertical) {
                // Example: width 400, startRatio 0.5 and touch-down at x 200; moving to 300 gives
                // (100 + 200) / 400 = 0.75. Working from the start values keeps the result
                // independent of how many move events arrive.
                ratio = (x - touchPoint.x + startRatio * frame.width()) / frame.width();
                ratio = Math.min(Math.max(0, ratio), 1);
            }
            else {
                ratio = (y - touchPoint.y + startRatio * frame.height()) / frame.height();
                ratio = Math.min(Math.max(0, ratio), 1);
            }
        }
        return dirty;
    }

    @Override
    public boolean onTouchUp(final float scale, final float x, final float y) {
        // Returns true only when a drag was active, so only the end of a drag is reported as a
        // change.
        boolean dirty = false;
        if (dragging) {
            dirty = true;
            dragging = false;
        }
        return dirty;
    }

    public float getRatio() {
        return ratio;
    }

    public void setRatio(final float newValue) {
        // Clamps to 0..1 as a drag does.
        ratio = Math.max(0, Math.min(newValue, 1));
    }
}
