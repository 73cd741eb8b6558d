/*
 * Corrects white balance from a touched point. apply takes any pending pair of values as new touch
 * coordinates and keeps them in touchPoint between calls. It passes that point and the enabled
 * flag to the native white balance routine, and that call's return value becomes applied, which
 * hasChanges reports. onInit clears the point to (-1, -1), clears applied and turns enabled on.
 * Option 0 is the only value supported, and it is shown only while enabled is true.
 */
package lib.image.filter.correction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import app.locale.LocaleManager;

import lib.image.filter.BaseFilter;
import lib.image.filter.jni.LNativeFilter;

class WhiteBalanceFilter extends BaseFilter {
    /**
     * Holds the last touch position across apply calls; (-1, -1) after onInit means no point has
     * been touched yet.
     */
    private Point touchPoint;
    private boolean applied;
    private boolean enabled;

    public WhiteBalanceFilter(Context context, String name, String displayName) {
        super(context, name, displayName);
        touchPoint = new Point();
        applied = false;
        enabled = false;
        reset();
    }

    @Override
    public boolean requiresRecompute() {
        return true;
    }

    @Override
    public int getOrder() {
        return 1;
    }

    @Override
    public void onInit() {
        touchPoint.set(-1, -1);
        applied = false;
        enabled = true;
    }

    @Override
    public String getCategory() {
        return LocaleManager.getString2(getContext(), 507);
    }

    @Override
    public boolean hasChanges() {
        return this.applied;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        // When no pending values exist, the previous point is reused, so every recompute redoes
        // the balance from the last touch.
        int[] values = this.takePendingValues();
        if (values != null) {
            this.touchPoint.x = values[0];
            this.touchPoint.y = values[1];
        }
        // applied is overwritten on each pass, so hasChanges reflects only the most recent native
        // result.
        this.applied = LNativeFilter.applyWhiteBalance(src, dst, this.touchPoint.x, this.touchPoint.y, this.enabled);
        return null;
    }

    @Override
    public int getOutputType() {
        return 1;
    }

    @Override
    public String getLabel(Context context, int num) {
        if(num == 0) {
            return LocaleManager.getString2(context, 146);
        }
        return "";
    }

    @Override
    public int getStepValue(int num) {
        return 0;
    }

    @Override
    public boolean supportsValue(int num) {
        return num == 0;
    }

    @Override
    public boolean isOptionVisible(int num) {
        // While enabled is false the option is hidden even though supportsValue still accepts
        // index 0.
        return (num == 0) && enabled;
    }

    @Override
    public int getOptionIconRes(int num) {
        int res = 0;
        if(num == 0) {
            // Toggles the option state
            enabled = !enabled;
            res = 2;
        }
        return res;
    }
}
