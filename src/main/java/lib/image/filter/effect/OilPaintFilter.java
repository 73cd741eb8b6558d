/*
 * Applies a native oil-paint effect with no user parameters. apply picks the downsample factor and
 * radius from preview mode and image size: preview uses 1 and 10, and a full render uses radius 20
 * with factor 2 up to 1024 pixels on the longer side and 3 beyond that.
 */
package lib.image.filter.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import lib.image.filter.BaseFilter;
import lib.image.filter.jni.LNativeFilter;

class OilPaintFilter extends BaseFilter {

    public OilPaintFilter(Context context, String name, String displayName) {
        super(context, name, displayName);
    }

    @Override
    public int getOrder() {
        return 7;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        int downsampleSize = 2;
        int maxExtent = Math.max(src.getWidth(), src.getHeight());
        int radius = 20;
        if(preview) {
            downsampleSize = 1;
            radius = 10;
        } else if(maxExtent <= 1024) {
            downsampleSize = 2;
        } else {
            downsampleSize = 3;
        }
        System.currentTimeMillis();
        LNativeFilter.applyOilPaint(src, dst, downsampleSize, radius);
        return null;
    }

}
