/*
 * Maps the Amount percentage to three settings and hands all pixel work to the native
 * applyVignette. The vignette is centred on the middle of the source and uses the chosen Color.
 */
package lib.image.filter.effect2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.locale.LocaleManager;
import lib.image.filter.BaseFilter;
import lib.image.filter.IntParameter;
import lib.image.filter.IntRangeParameter;

import lib.image.filter.jni.LNativeFilter;

class VignetteFilter extends BaseFilter {

    public VignetteFilter(Context context, String category, String subcategory) {
        super(context, category, subcategory);

        addParameter(new IntRangeParameter("Amount",
                LocaleManager.getString(context, 133), 0, 100, 50));
        addParameter(new IntParameter("Color",
                LocaleManager.getString(context, 119), 0xFF000000, 3));
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        final IntRangeParameter paramAmount = (IntRangeParameter) getParameter(0);
        final IntParameter      paramColor  = (IntParameter)      getParameter(1);

        int amount = paramAmount.getValue();
        int color  = paramColor.getValue();

        // Integer math: as amount goes 0..100, width runs 0..20, level 100..80 and scale 30..80.
        // The default 50 passes level 90, width 40 + 10 = 50 and scale 55.
        int vignetteWidth = amount*20/100;
        int vignetteLevel = 100 - amount*20/100;
        int vignetteScale = 30 + 50*amount/100;

        LNativeFilter.applyVignette(src, dst, src.getWidth()/2, src.getHeight()/2, vignetteLevel, 40 + vignetteWidth, vignetteScale, color);
        return null;
    }
}
