/*
 * Gives the image a sketch look by passing one amount, from 1 to 50 and labelled in pixels, to the
 * native sketch filter with src as input and dst as output.
 */
package lib.image.filter.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.locale.LocaleManager;
import lib.image.filter.BaseFilter;
import lib.image.filter.IntRangeParameter;
import lib.image.filter.jni.LNativeFilter;

class SketchFilter extends BaseFilter {

    public SketchFilter(Context context, String title, String category) {
        super(context, title, category);
        IntRangeParameter param = new IntRangeParameter("Amount",
                LocaleManager.getString(context, 133),
                1, 50, 1);
        // Labels the value in pixels, so the default shows as "1px".
        param.setFormatter(new IntRangeParameter.IntFormatter() {

            @Override
            public String format(int percent) {
                return percent + "px";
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
        // The value goes to the native call unchanged and is never altered for previews.
        LNativeFilter.applySketch(src, dst, value);
        return null;
    }
}
