/*
 * Follows the same pipeline as the plain Sobel filter, but through the native applySobelColor. It
 * passes a fixed 16 and a factor of Amount/100, which gives 1.0..6.0 from the 100..600 range.
 */
package lib.image.filter.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.locale.LocaleManager;
import lib.image.filter.BaseFilter;
import lib.image.filter.IntRangeParameter;
import lib.image.filter.jni.LNativeFilter;

class SobelColor extends BaseFilter {
    public SobelColor(Context context, String name, String category) {
        super(context, name, category);
        IntRangeParameter p = new IntRangeParameter("Amount", LocaleManager.getString2(context, 133), 100, 600, 300);
        p.setScale(100);
        addParameter(p);
    }

    @Override
    public int getOrder() {
        return 7;
    }

    @Override
    public Rect apply(Bitmap bitmap, Bitmap output, boolean fastPreview) {
        int scale = ((IntRangeParameter) getParameter(0)).getValue();
        if (fastPreview) {
            // In a fast preview the factor is pinned to 1.0, so the preview does not reflect
            // Amount.
            scale = 100;
        }
        LNativeFilter.applySobelColor(bitmap, output, 16, scale / 100.0f);
        return null;
    }
}
