/*
 * Blurs the image with one radius parameter, from 1 to 150 pixels, that is passed to the native
 * blur; previews swap in a small fixed radius.
 */
package lib.image.filter.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.locale.LocaleManager;
import lib.image.filter.BaseFilter;
import lib.image.filter.IntRangeParameter;
import lib.image.filter.jni.LNativeFilter;

class BlurFilter extends BaseFilter {

    public BlurFilter(Context context, String title, String category) {
        super(context, title, category);
        IntRangeParameter param = new IntRangeParameter("Radius",
                LocaleManager.getString(context, 136),
                1, 150, 5);
        // Labels the value in pixels, so the default shows as "5px".
        param.setFormatter(new IntRangeParameter.IntFormatter() {

            @Override
            public String format(int value) {
                return value + "px";
            }
        });
        addParameter(param);
    }

    @Override
    public int getOrder() {
        return 7;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        int value = ((IntRangeParameter) getParameter(0)).getValue();
        // Preview renders always use radius 2 whatever the slider says, so only the final render
        // shows the chosen radius.
        if (preview) {
            value = 2;
        }
        LNativeFilter.applyBlur(src, dst, value);
        return null;
    }
}
