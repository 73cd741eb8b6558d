/*
 * Applies a native median filter with one choice of mask size. apply maps the chosen index to the
 * number passed to native code: 3x3 gives 1, 5x5 gives 2 and 7x7 gives 3. In each case the number
 * equals (side - 1) / 2 of the option's label.
 */
package lib.image.filter.preset;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.locale.LocaleManager;

import lib.image.filter.BaseFilter;
import lib.image.filter.ChoiceParameter;
import lib.image.filter.jni.LNativeFilter;

class MedianFilter extends BaseFilter {
    public MedianFilter(Context context, String name, String displayName) {
        super(context, name, displayName);
        ChoiceParameter.ChoiceOption[] options = new ChoiceParameter.ChoiceOption[]{
                new ChoiceParameter.ChoiceOption("3x3", LocaleManager.getString2(context, 511)),
                new ChoiceParameter.ChoiceOption("5x5", LocaleManager.getString2(context, 512)),
                new ChoiceParameter.ChoiceOption("7x7", LocaleManager.getString2(context, 513))
        };
        // The default index 0 selects the 3x3 option.
        this.addParameter(new ChoiceParameter("MaskSize", LocaleManager.getString2(context, 432), options, 0));
    }

    @Override
    public int getOrder() {
        return 87;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        int index = ((ChoiceParameter)this.getParameter(0)).getIndex();
        int size;
        if(index == 0) {
            size = 1;
        } else if(index == 1) {
            size = 2;
        } else {
            size = 3;
        }
        LNativeFilter.applyMedian(src, dst, size);
        return null;
    }
}
