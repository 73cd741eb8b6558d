/*
 * Runs the native full-image red-eye pass with a single threshold parameter, default 50, writing
 * directly into result.
 */
package lib.image.filter.correction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.locale.LocaleManager;
import lib.image.filter.BaseFilter;
import lib.image.filter.IntRangeParameter;
import lib.image.filter.jni.LNativeFilter;

class RedEyeCorrectionFilter extends BaseFilter {
    public RedEyeCorrectionFilter(Context context, String label, String info) {
        super(context, label, info);

        this.addParameter(new IntRangeParameter("Threshold", LocaleManager.getString(context, 134), 0, 100, 50));
    }

    @Override
    public int getOrder() {
        return 100;
    }

    @Override
    public int getDefaultPadding() {
        // Asks for 40 dp of padding, converted to pixels by LocaleManager.dpToPx.
        return LocaleManager.dpToPx(this.getContext(), 40);
    }



    @Override
    public Rect apply(Bitmap bitmap, Bitmap result, boolean full) {
        IntRangeParameter threshold = (IntRangeParameter) this.getParameter(0);

        LNativeFilter.applyRedEyeFull(bitmap, result, threshold.getValue());

        return null;
    }
}
