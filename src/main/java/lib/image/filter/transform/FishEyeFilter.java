/*
 * Bends the image around a movable center using a native fish-eye routine, driven by a strength
 * setting and a center point given as fractions from 0 to 1. Parameters are read by index: 0 is
 * the strength, and 1 and 2 are the center's X and Y. createControlPanel builds a draggable
 * CenterGuide from those values. getCombinedValue copies the guide's position back into the
 * parameters, and apply pushes the parameters into the guide before rendering, so the two stay in
 * step.
 */
package lib.image.filter.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.locale.LocaleManager;
import lib.image.filter.BaseFilter;
import lib.image.filter.FloatParameter;
import lib.image.filter.IntRangeParameter;
import lib.image.filter.jni.LNativeFilter;
import lib.shape.CenterGuide;
import lib.shape.EditableItem;

class FishEyeFilter extends BaseFilter {
    /**
     * Stays null until createControlPanel runs. apply checks for null, but getCombinedValue reads
     * the guide directly, so it needs the panel to exist first.
     */
    private CenterGuide fishEye;

    public FishEyeFilter(Context context, String localeClass, String name) {
        super(context, localeClass, name);

        IntRangeParameter amount = new IntRangeParameter("Amount",
                LocaleManager.getString2(context, 133),
                1, 100, 50);
        amount.setScale(100);
        addParameter(amount);

        FloatParameter.FloatFormatter formatter = new FloatParameter.FloatFormatter() {
            @Override
            public String format(float v, int p) {
                // Shows the fraction multiplied by the given factor as whole pixels, e.g. 0.5 with
                // a factor of 800 gives "400px".
                return Math.round(v * p) + "px";
            }
        };

        FloatParameter centerX = new FloatParameter("CenterX",
                LocaleManager.getString2(context, 93) +
                        "(X)", 0.0f, 1.0f, 0.5f);
        centerX.setFormatter(formatter);
        addParameter(centerX);

        FloatParameter centerY = new FloatParameter("CenterY",
                LocaleManager.getString2(context, 93) +
                        "(Y)", 0.0f, 1.0f, 0.5f);
        centerY.setFormatter(formatter);
        addParameter(centerY);
    }

    @Override
    public boolean supportsPreview() {
        return true;
    }

    @Override
    public int getOrder() {
        return 1;
    }

    @Override
    public String getCategory() {
        return LocaleManager.getString2(getContext(), 508);
    }

    @Override
    public EditableItem createControlPanel(Context context) {
        // The guide starts at the current parameter values, so the handle opens where the
        // parameters put the center.
        fishEye = new CenterGuide(context);

        FloatParameter x = (FloatParameter) getParameter(1);
        FloatParameter y = (FloatParameter) getParameter(2);
        float cx = x.getCurrentValue();
        float cy = y.getCurrentValue();
        fishEye.setCenter(cx, cy);

        return fishEye;
    }

    @Override
    public int getCombinedValue(int oX, int oY) {
        FloatParameter x = (FloatParameter) getParameter(1);
        FloatParameter y = (FloatParameter) getParameter(2);

        float cx = fishEye.getX();
        float cy = fishEye.getY();

        int result = 0;

        // The parameters are written only when the guide really moved. The result is 2 after such
        // an update and 0 when nothing changed.
        if ((cx != x.getCurrentValue()) || (cy != y.getCurrentValue())) {
            x.setCurrentValue(cx);
            y.setCurrentValue(cy);

            result = 2;
        }

        return result;
    }

    @Override
    protected void onValueChanged(int oX, int oY) {
        FloatParameter x = (FloatParameter) getParameter(1);
        FloatParameter y = (FloatParameter) getParameter(2);
        x.setStepCount(oX);
        y.setStepCount(oY);
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean previewing) {
        IntRangeParameter amount = (IntRangeParameter) getParameter(0);
        int radius = amount.getValue();

        FloatParameter x = (FloatParameter) getParameter(1);
        FloatParameter y = (FloatParameter) getParameter(2);
        float centerX = x.getCurrentValue();
        float centerY = y.getCurrentValue();

        if (fishEye != null) {
            fishEye.setCenter(centerX, centerY);
        }

        boolean changed = isChanged();

        // The center is turned from fractions into source pixels, e.g. 0.5 of an 800-pixel width
        // is 400. The strength of 1 to 100 is passed as 0.01 to 1.0, and the isChanged() flag goes
        // through as the last argument.
        LNativeFilter.applyFishEye(src, dst, (int) (centerX * src.getWidth()),
                (int) (centerY * src.getHeight()), radius / 100.0f, changed);
        
        return null;
    }
}
