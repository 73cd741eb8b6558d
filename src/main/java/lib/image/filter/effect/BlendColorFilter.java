/*
 * Blends one chosen color over the image. The constructor registers a color parameter and an
 * amount parameter, and apply reads both back by index and passes them to the native blend, with
 * src as input and dst as output.
 */
package lib.image.filter.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.locale.LocaleManager;
import lib.image.filter.BaseFilter;
import lib.image.filter.IntParameter;
import lib.image.filter.IntRangeParameter;
import lib.image.filter.jni.LNativeFilter;

public class BlendColorFilter extends BaseFilter {

    public BlendColorFilter(Context context, String title, String category) {
        super(context, title, category);
        // Index 0 is read back in apply as the blend color, because the order of the addParameter
        // calls fixes each parameter's index.
        addParameter(new IntParameter("Color",
                LocaleManager.getString(context, 119),
                0xFF2196F3, 9));
        IntRangeParameter param = new IntRangeParameter("Amount",
                LocaleManager.getString(context, 133),
                1, 100, 50);
        param.setScale(100);
        addParameter(param);
    }

    @Override
    public int getOrder() {
        return 7;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        int color = ((IntParameter) getParameter(0)).getValue();
        // This value, from 1 to 100 with default 50, goes to the native call as its alpha argument
        // exactly as getValue returns it.
        int alpha = ((IntRangeParameter) getParameter(1)).getValue();
        LNativeFilter.applyBlendColor(src, dst, color, alpha);
        return null;
    }
}
