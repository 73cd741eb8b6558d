/*
 * Warps the whole image by a perspective matrix built from four PerspectiveGuide corners, with
 * undo and redo. getCombinedValue recomputes the matrix, pushes a Snapshot of corners, center and
 * matrix onto undoStack, and empties redoStack. Options 0 and 1 move snapshots between the stacks
 * and restore the guide and the matrix. The bottom snapshot is the starting state pushed by apply;
 * undo never pops it, so labels and availability count one less. quadTool exists only after
 * createControlPanel, which must run before apply or getCombinedValue.
 */
package lib.image.filter.correction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import com.iuarshi.android.photo.editor.R;

import java.util.ArrayList;

import lib.image.bitmap.BitmapUtils;
import lib.image.filter.BaseFilter;
import lib.shape.EditableItem;
import lib.shape.PerspectiveGuide;

public class PerspectiveLegacyCorrectionFilter extends BaseFilter {

    private PerspectiveGuide quadTool;
    private final ArrayList<Snapshot> undoStack = new ArrayList<>();
    private final ArrayList<Snapshot> redoStack = new ArrayList<>();

    private Matrix matrix;
    private final Paint paint;

    public PerspectiveLegacyCorrectionFilter(Context context, String label, String info) {
        super(context, label, info);

        this.matrix = new Matrix();

        this.paint = this.createPaint();
        reset();
    }

    @Override
    public boolean supportsPreview() {
        return true;
    }

    @Override
    public int getOrder() {
        return 449;
    }

    @Override
    public EditableItem createControlPanel(Context context) {
        this.quadTool = new PerspectiveGuide(context, 0);

        return quadTool;
    }

    @Override
    protected void onInit() {
        this.matrix.reset();
        this.undoStack.clear();
        this.redoStack.clear();
    }


    private void updateQuadMatrix(int width, int height) {
        matrix.reset();
        PointF[] points = quadTool.getCorners();

        // Unlike the other perspective filter, the source box here is always the full width and
        // height, not the corners' extent.
        PerspectiveMatrix.setPerspectiveQuad(matrix, 0, 0, width, height,
                points[0].x, points[0].y, points[1].x, points[1].y, points[3].x, points[3].y, points[2].x, points[2].y);

        //update center
        float[] center = new float[]{width / 2.0f, height / 2.0f};
        matrix.mapPoints(center);
        quadTool.setCenter(center[0], center[1]);

    }

    @Override
    public boolean hasChanges() {
        return !matrix.isIdentity();
    }

    @Override
    public Rect apply(Bitmap bitmap, Bitmap result, boolean full) {
        boolean drawBackground = isChanged();


        // Records the starting state once, on the first apply while isChanged() is false and the
        // stack is empty, so undo has a base to return to.
        if (!drawBackground && undoStack.size() <= 0)
            undoStack.add(new Snapshot(quadTool.getCorners(), quadTool.getCenter(), this.matrix));

        Canvas canvas = new Canvas(result);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);


        // While isChanged() is false, a copy of the source at alpha 96 is drawn first, under the
        // warped image.
        if (!drawBackground){
            paint.setAlpha(96);

            BitmapUtils.drawBitmapAt(canvas, bitmap, 0, 0, paint, false);

            // Restored to opaque because the same paint draws the warped image next.
            paint.setAlpha(255);
        }



        canvas.setMatrix(this.matrix);
        // The last argument is true exactly when the matrix no longer maps rectangles to
        // rectangles.
        BitmapUtils.drawBitmapAt(canvas, bitmap, 0, 0, paint, !matrix.rectStaysRect());

        BitmapUtils.releaseCanvas(canvas);

        return null;
    }

    @Override
    public int getCombinedValue(int width, int height) {
        this.updateQuadMatrix(width, height);

        Snapshot snapshot = new Snapshot(quadTool.getCorners(), quadTool.getCenter(), matrix);
        undoStack.add(snapshot);

        this.redoStack.clear();

        return 2;
    }

    @Override
    public int getOutputType() {
        return 2;
    }

    @Override
    public String getLabel(Context context, int optionIndex) {
        if (optionIndex == 0)
            return " " + (undoStack.size() - 1) + " ";
        else if (optionIndex == 1)
            return " " + redoStack.size() + " ";
        else
            return "";
    }

    @Override
    public int getStepValue(int optionIndex) {
        if (optionIndex == 0)
            return R.drawable.ic_undo;
        else if (optionIndex == 1)
            return R.drawable.ic_redo;

        return 0;
    }

    @Override
    public boolean supportsValue(int optionIndex) {
        if (optionIndex == 0)
            return undoStack.size() > 1;
        else if (optionIndex == 1)
            return redoStack.size() > 0;
        else
            return false;
    }

    @Override
    public int getOptionIconRes(int optionIndex) {
        if (optionIndex == 0) {
            if (undoStack.size() <= 1)
                return 0;

            // Moves the top snapshot to redoStack and restores the one now on top. For example,
            // undo [base, A, B] with redo [] becomes [base, A] and [B], and both labels read " 1
            // ".
            redoStack.add(undoStack.remove(undoStack.size() - 1));
            Snapshot snapshot = undoStack.get(undoStack.size() - 1);

            quadTool.setCorners(snapshot.points);
            quadTool.setCenter(snapshot.center.x, snapshot.center.y);
            this.matrix.set(snapshot.matrix);

            return 2;
        } else if (optionIndex == 1) {
            if (redoStack.size() <= 0)
                return 0;

            Snapshot snapshot = redoStack.remove(redoStack.size() - 1);
            undoStack.add(snapshot);

            quadTool.setCorners(snapshot.points);
            quadTool.setCenter(snapshot.center.x, snapshot.center.y);

            this.matrix.set(snapshot.matrix);

            return 2;
        } else {
            return 0;
        }
    }

    /**
     * Copies every point, the center and the matrix, so later edits to the guide or to the
     * filter's matrix do not alter a stored state.
     */
    private static class Snapshot {
        public Snapshot(PointF[] points, PointF center, Matrix matrix) {
            int count = points.length;
            this.points = new PointF[count];

            for (int i = 0; i < count; i++) {
                this.points[i] = new PointF(points[i].x, points[i].y);
            }

            this.center = new PointF(center.x, center.y);

            this.matrix = new Matrix(matrix);
        }

        public final PointF[] points;
        public final PointF center;
        public final Matrix matrix;
    }
}
