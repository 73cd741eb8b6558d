/*
 * Whitens an image with one Amount setting, from 0 to 100 and defaulting to 50, which apply turns
 * into a fraction and passes to the native whiten routine together with a fixed 255.
 */
package lib.image.filter.correction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.locale.LocaleManager;

import lib.image.filter.BaseFilter;
import lib.image.filter.IntRangeParameter;
import lib.image.filter.jni.LNativeFilter;

class WhitenFilter extends BaseFilter {
    public WhitenFilter(Context context, String name, String displayName) {
        super(context, name, displayName);
        this.addParameter(new IntRangeParameter("Amount", LocaleManager.getString2(context, 133), 0, 100, 50));
    }

    @Override
    public int getOrder() {
        return 68;
    }

    @Override
    public int getDefaultPadding() {
        return LocaleManager.dpToPx(getContext(), 40);
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        // Example: Amount 50 gives 0.5 and Amount 100 gives 1.0.
        float value = ((IntRangeParameter)this.getParameter(0)).getValue() / 100.0f;
        LNativeFilter.applyWhiten(src, dst, value, 255);
        return null;
    }
}
