/*
 * Fills its bounds with PatternBitmap's striped shader. The stripes take the checked colour of the
 * type's colour state list and the background takes its enabled colour. The type index and both
 * colours are read once at construction, but the shader is fetched on every draw, so nothing is
 * painted until PatternBitmap.init2 has run. The tile is scaled with screen density so the stripes
 * keep a similar physical size.
 */
package app.locale;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class PatternDrawable extends Drawable {
    private final int type;
    private final int checked_color;
    private final int enabled_color;
    private final RectF bounds;
    private final Paint paint;
    private final float scale;
    private final int intrinsic_width;
    private final int intrinsic_height;

    public PatternDrawable(Context context, String type_name) {
        type = PatternBitmap.typeOf(type_name);

        ColorStateList colorStateList = PatternBitmap.getColorStateList(context, type);

        checked_color = PatternBitmap.getCheckedColor(colorStateList);
        enabled_color = PatternBitmap.getEnabledColor(colorStateList);

        bounds = new RectF();

        paint = new Paint();
        paint.setAntiAlias(false);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        paint.setStyle(Paint.Style.FILL);

        // Density is clamped to at least 0.75 and then divided by 1.5: density 3.0 gives 2.0, and
        // density 0.5 gives 0.75/1.5 = 0.5.
        scale = Math.max(LocaleManager.getDensity(context), 0.75f) / 1.5f;

        // The size of one tile at this scale, rounded: scale 2.0 gives 8*2+0.5 = 16.5, truncated
        // to 16.
        intrinsic_width = (int)(8 * scale + 0.5f);
        intrinsic_height = (int)(8 * scale + 0.5f);
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect rect = getBounds();

        if (rect.width() <= 0 || rect.height() <= 0) {
            return;
        }

        Shader shader = PatternBitmap.getShader(type, checked_color, enabled_color);
        if (shader == null) {
            return;
        }

        canvas.save();

        canvas.translate(rect.left, rect.top);
        canvas.scale(scale, scale);

        paint.setShader(shader);

        // Sizes are divided by scale because the canvas is already scaled: bounds 100 px wide at
        // scale 2 become 50 units, which cover 100 px again.
        bounds.set(0, 0, rect.width() / scale, rect.height() / scale);
        canvas.drawRect(bounds, paint);

        paint.setShader(null);

        canvas.restore();
    }

    @Override
    public void setAlpha(int i) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsic_width;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsic_height;
    }
}
