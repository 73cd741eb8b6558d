/*
 * Sends an Amount from 1 to 100 to the native diffuse routine, which writes the output.
 */
package lib.image.filter.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.locale.LocaleManager;
import lib.image.filter.BaseFilter;
import lib.image.filter.IntRangeParameter;
import lib.image.filter.jni.LNativeFilter;

class Diffuse extends BaseFilter {
    public Diffuse(Context context, String name, String category) {
        super(context, name, category);
        addParameter(new IntRangeParameter("Amount", LocaleManager.getString2(context, 133), 1, 100, 30));
    }

    @Override
    public int getOrder() {
        return 7;
    }

    @Override
    public Rect apply(Bitmap bitmap, Bitmap output, boolean fastPreview) {
        int scale = ((IntRangeParameter) getParameter(0)).getValue();
        if (fastPreview) {
            // A fast preview ignores the slider and uses a fixed 50, so the preview does not track
            // Amount.
            scale = 50;
        }
        LNativeFilter.applyDiffuse(bitmap, output, scale);
        return null;
    }
}
