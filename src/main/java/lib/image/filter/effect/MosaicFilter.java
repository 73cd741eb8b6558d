/*
 * Pixelates the image with a block size derived from the Amount setting and the shorter image
 * side. When that size truncates to zero, the source is drawn unchanged onto dst with the
 * instance's anti-aliased, bitmap-filtering Paint instead.
 */
package lib.image.filter.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import app.locale.LocaleManager;

import lib.image.bitmap.BitmapUtils;
import lib.image.filter.BaseFilter;
import lib.image.filter.IntRangeParameter;
import lib.image.filter.jni.LNativeFilter;

class MosaicFilter extends BaseFilter {

    private final Paint paint;

    public MosaicFilter(Context context, String name, String displayName) {
        super(context, name, displayName);
        IntRangeParameter param = new IntRangeParameter("Amount", LocaleManager.getString2(context, 133), 1, 100, 50);
        param.setScale(100);
        this.addParameter(param);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setDither(false);
        p.setFilterBitmap(true);
        paint = p;
    }

    @Override
    public int getOrder() {
        return 7;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        int size = ((IntRangeParameter)this.getParameter(0)).getValue();
        //Mosaic size 1 ~ 100.
        if(preview) size = 50;
        int minExtent = Math.min(src.getWidth(), src.getHeight());
        int padding = 25;
        // Example: size 50 on a 1000-pixel short side gives 1.5 * (1025 / 50) = 30.75, truncated
        // to 30. Size 1 yields 0 whenever the short side is under about 1642 pixels, which takes
        // the plain copy branch.
        int downsampleSize = (int)((3 * size / 100.0) * ((minExtent+padding)/50f));
        if(downsampleSize <= 0) {
            Canvas canvas = new Canvas(dst);
            BitmapUtils.drawBitmapAt(canvas, src, 0.f, 0.f, paint, false);
            BitmapUtils.releaseCanvas(canvas);
        } else {
            LNativeFilter.applyPixelate(src, dst, downsampleSize);
        }
        return null;
    }

}
