/*
 * Fills the output with one chosen colour, replacing every pixel. A fast preview instead clears
 * the output and draws only the left half of the source, which leaves the right half transparent.
 */
package lib.image.filter.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import app.locale.LocaleManager;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.BaseFilter;
import lib.image.filter.IntParameter;

class ColorFill extends BaseFilter {
    public ColorFill(Context context, String name, String category) {
        super(context, name, category);
        addParameter(new IntParameter("Color", LocaleManager.getString2(context, 119), 0, 11));
    }

    @Override
    public int getOrder() {
        return 6;
    }

    @Override
    public Rect apply(Bitmap bitmap, Bitmap output, boolean fastPreview) {
        int color = ((IntParameter) getParameter(0)).getValue();
        Canvas canvas = new Canvas(output);
        if (fastPreview) {
            canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
            // The clip limits the source draw to x from 0 up to half the width, so a
            // 400-pixel-wide bitmap shows columns 0 to 199.
            canvas.clipRect(0.0f, 0.0f, bitmap.getWidth() / 2.0f, bitmap.getHeight());
            BitmapUtils.drawBitmapAt(canvas, bitmap, 0.0f, 0.0f, null, false);
        } else {
            // SRC mode replaces colour and alpha outright rather than blending, so the default
            // colour 0 writes zero to every channel.
            canvas.drawColor(color, PorterDuff.Mode.SRC);
        }
        BitmapUtils.releaseCanvas(canvas);
        return null;
    }
}
