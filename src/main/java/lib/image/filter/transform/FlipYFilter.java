/*
 * Fills dst with the native applyFlipY result for src. The filter has no parameters and returns
 * null instead of a bounds rectangle.
 */
package lib.image.filter.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import lib.image.filter.BaseFilter;
import lib.image.filter.jni.LNativeFilter;

class FlipYFilter extends BaseFilter {
    public FlipYFilter(Context context, String localeClass, String name) {
        super(context, localeClass, name);
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean previewing) {
        LNativeFilter.applyFlipY(src, dst);
        return null;
    }
}
