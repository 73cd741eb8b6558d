/*
 * Builds a straight line shape as a filled outline. fillShapePath lays a horizontal segment as
 * long as the bounds' diagonal through their centre, transforms it with createSnapMatrix, and lets
 * the stroke paint turn it, with cap, width and dash pattern, into a fill path in dst.
 * prepareShapePath adds a plain line across the bounds' middle.
 */
package lib.shape;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * 直線シェイプ。BaseLineShape の fillShapePath を実装してストロークペイントを構築する。
 */
public class LineShape extends BaseLineShape {

    private final Path      pathBuffer   = new Path();
    private final Paint     strokePaint3 = new Paint();

    public LineShape(Context context) {
        super(context);
        strokePaint3.setAntiAlias(true);
        strokePaint3.setDither(false);
        strokePaint3.setFilterBitmap(true);
        strokePaint3.setColor(Color.WHITE);
        strokePaint3.setStyle(Paint.Style.STROKE);
        strokePaint3.setStrokeJoin(Paint.Join.ROUND);
        strokePaint3.setStrokeCap(Paint.Cap.ROUND);
        strokePaint3.setStrokeWidth(1.0F);
        onDetached();
    }

    @Override
    public EditableItem createNew(Context context) {
        LineShape newShape = new LineShape(context);
        newShape.copyShapeFrom(this);
        return newShape;
    }

    @Override
    public String getShapeType() {
        return "Line";
    }

    // ── BaseLineShape overrides ───────────────────────────────────────────────

    @Override
    protected float getThickness() {
        return getLineThickness();
    }

    @Override
    protected void fillShapePath(Path dst, RectF bounds) {
        float w    = bounds.width();
        float h    = bounds.height();
        // The segment length is the bounds' diagonal, e.g. 30x40 bounds give 50.
        float diag = (float) Math.sqrt(w * w + h * h);
        float half = diag / 2.0F;
        float cx   = bounds.centerX();
        float cy   = bounds.centerY();
        float strokeWidth = getLineThickness();
        // A stroke thicker than the line is reduced to just under its length, e.g. length 5 with
        // thickness 8 uses 4.5.
        if (diag < strokeWidth) {
            strokeWidth = Math.max(diag - 0.5F, 0);
        }
        // Ends are pulled in by half the stroke so the caps stay within the diagonal, e.g. length
        // 50 and stroke 10 span cx-20 to cx+20.
        float x0 = cx - half + strokeWidth / 2.0F;
        float x1 = cx + half - strokeWidth / 2.0F;
        pathBuffer.reset();
        pathBuffer.moveTo(x0, cy);
        pathBuffer.lineTo(x1, cy);
        pathBuffer.transform(createSnapMatrix(bounds.left, bounds.top, bounds.right, bounds.bottom));
        strokePaint3.setStrokeCap(isLineCapRound() ? Paint.Cap.ROUND : Paint.Cap.SQUARE);
        strokePaint3.setStrokeWidth(strokeWidth);
        DashPattern dashPattern = getPattern();
        dashPattern.setPattern(strokeWidth, getLinePattern(), getLinePatternInterval());
        strokePaint3.setPathEffect(dashPattern.getEffect());
        // getFillPath writes the stroked and dashed outline into dst as a fillable path.
        strokePaint3.getFillPath(pathBuffer, dst);
    }

    @Override
    protected void prepareShapePath(Path dst, RectF bounds) {
        dst.moveTo(bounds.left, bounds.centerY());
        dst.lineTo(bounds.right, bounds.centerY());
    }
}
