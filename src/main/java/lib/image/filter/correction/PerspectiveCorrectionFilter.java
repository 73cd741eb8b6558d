/*
 * Warps the image by a perspective matrix built from four corners on the PerspectiveGuide returned
 * by createControlPanel. updateQuadMatrix relates the corners' bounding box, or the whole image in
 * stretch mode, to the quad. Option 0 toggles stretch mode, option 2 sets applied once
 * getCombinedValue has run, and option 1 clears applied again. apply runs the native warp only
 * while applied is set; otherwise it copies the source. quadTool is assigned only in
 * createControlPanel, so that method must run before getCombinedValue or an applied apply.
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

import app.locale.LocaleManager;
import com.iuarshi.android.photo.editor.R;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.BaseFilter;
import lib.image.filter.jni.LNativeFilter;
import lib.shape.EditableItem;
import lib.shape.PerspectiveGuide;

public class PerspectiveCorrectionFilter extends BaseFilter {

    private PerspectiveGuide quadTool;

    private Matrix matrix;
    private boolean stretchMode = false;
    /**
     * Set by option 2 and cleared by option 1 or onInit; hasChanges returns it directly.
     */
    private boolean applied = false;
    /**
     * Set by getCombinedValue and cleared by onInit; option 2 is offered only once this is true.
     */
    private boolean pointsSet = false;

    private final Paint paint;

    public PerspectiveCorrectionFilter(Context context, String label, String info) {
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
        return 321;
    }

    @Override
    public String getCategory() {
        return LocaleManager.getString(getContext(), 508);
    }

    @Override
    public EditableItem createControlPanel(Context context) {
        this.quadTool = new PerspectiveGuide(context, 1);

        return quadTool;
    }

    @Override
    protected void onInit() {
        this.stretchMode = false;
        this.applied = false;
        this.pointsSet = false;
        this.matrix.reset();
    }


    private void updateQuadMatrix(int width, int height) {
        matrix.reset();
        PointF[] points = quadTool.getCorners();

        float left, right, top, bottom;


        // In stretch mode the target box is the whole image instead of the corners' extent.
        if (stretchMode) {
            right = width;
            bottom = height;
            left = top = 0;

        } else {
            left = points[0].x;
            top = points[0].y;
            bottom = top;
            right = left;

            // Grows the box over corners 1 to 3. For example, corners (10,20), (110,25), (100,90)
            // and (5,80) give left 5, right 110, top 20 and bottom 90, so the box passed on is 105
            // by 70 after the int casts.
            for (int i = 1; i < 4; i++) {
                if (points[i].x < left)
                    left = (points[i].x);
                else if (points[i].x > right)
                    right = (points[i].x);

                if (points[i].y < top)
                    top = (points[i].y);
                else if (points[i].y > bottom)
                    bottom = (points[i].y);
            }
        }

        // Corners go in the order 0, 1, 3, 2, so guide corner 3 pairs with the box's bottom-left
        // and guide corner 2 with its bottom-right.
        PerspectiveMatrix.setPerspectiveQuad(matrix, (int) left, (int) top, (int) (right - left), (int) (bottom - top),
                points[0].x, points[0].y, points[1].x, points[1].y, points[3].x, points[3].y, points[2].x, points[2].y);

        //update center
        float[] center = new float[]{width / 2.0f, height / 2.0f};
        // Moves the guide's center to where the image center lands under the new matrix.
        matrix.mapPoints(center);
        quadTool.setCenter(center[0], center[1]);

    }

    @Override
    public boolean hasChanges() {
        return applied;
    }

    @Override
    public Rect apply(Bitmap bitmap, Bitmap result, boolean full) {

        if (applied) {
            boolean drawBackground = isChanged();
            updateQuadMatrix(bitmap.getWidth(), bitmap.getHeight());
            float[] values = new float[9];
            matrix.getValues(values);

            LNativeFilter.applyPerspective(bitmap, result, values, drawBackground);
        } else {
            Canvas canvas = new Canvas(result);
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            BitmapUtils.drawBitmapAt(canvas, bitmap, 0, 0, paint, false);

            BitmapUtils.releaseCanvas(canvas);
        }

        return null;
    }

    @Override
    public int getCombinedValue(int width, int height) {

        // Recomputes the matrix from the current corners and marks the points as set, which lets
        // supportsValue offer option 2.
        this.updateQuadMatrix(width, height);

        this.pointsSet = true;

        return 1;
    }

    @Override
    public int getOutputType() {
        return 3;
    }

    @Override
    public String getLabel(Context context, int optionIndex) {
        return "";
    }

    @Override
    public int getStepValue(int optionIndex) {
        if (optionIndex == 0)
            return R.drawable.ic_stretch;
        else if (optionIndex == 1)
            return R.drawable.ic_undo;
        else if (optionIndex == 2)
            return R.drawable.ic_menu_apply;

        return 0;
    }

    @Override
    public int getOptionIconRes(int optionIndex) {
        if (optionIndex == 0) {
            stretchMode = !stretchMode;
            return this.applied ? 11 : 1;
        } else if (optionIndex == 1) {
            this.applied = false;

            return 6;
        } else if (optionIndex == 2) {
            this.applied = true;

            return 10;
        } else {
            return 0;
        }
    }

    @Override
    public boolean isOptionVisible(int optionIndex) {
        // Only the stretch option reports as visible, and only while stretch mode is on.
        if (optionIndex == 0)
            return stretchMode;
        else
            return false;
    }

    @Override
    public boolean supportsValue(int optionIndex) {
        // Option 0 is always available, option 1 only after applying, and option 2 only before
        // applying and once getCombinedValue has set the points.
        if (optionIndex == 0)
            return true;
        else if (optionIndex == 1)
            return applied;
        else if (optionIndex == 2)
            return !applied && pointsSet;
        else
            return false;
    }
}
