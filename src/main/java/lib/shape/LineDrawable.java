/*
 * Draws one horizontal dashed line centred vertically in its bounds, using a single stroke Paint
 * whose dash effect is built once from the pattern string given to the constructor. Alpha and the
 * colour filter are kept in fields and pushed into the paint on each draw. Tinting follows the
 * Drawable tint contract: setTint, setTintList and setTintMode store the tint and call
 * updateTintFilter, which setState also runs. It turns the current state's colour and mode into a
 * colour filter only when either differs from the last one applied.
 */
package lib.shape;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import app.locale.LocaleManager;

public class LineDrawable extends Drawable {

    /**
     * Starts fully opaque; the value is only stored here and is copied into the paint at the next
     * draw.
     */
    private int alpha = 255;
    private int intrinsicWidth;
    private int intrinsicHeight;

    // filter properties
    private int strokeWidth;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private ColorStateList tintList;
    private ColorFilter colorFilter;
    /**
     * tintColor, tintFilterMode and tintApplied record the last filter applied, so
     * updateTintFilter can skip rebuilding an identical filter.
     */
    private int tintColor;
    private PorterDuff.Mode tintFilterMode;
    private boolean tintApplied;

    private Paint paint;
    private Path path = new Path();

    public LineDrawable(Context context, String pattern) {
        // Intrinsic size is 80 by 20 and stroke width is 4, each passed through
        // LocaleManager.dpToPx.
        intrinsicWidth = LocaleManager.dpToPx(context, 80);
        intrinsicHeight = LocaleManager.dpToPx(context, 20);
        strokeWidth = LocaleManager.dpToPx(context, 4);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
        paint.setPathEffect(DashPattern.buildEffect(strokeWidth, pattern, 10));
        this.paint = paint;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.width() <= 0 || bounds.height() <= 0) {
            return;
        }

        //  draw line path
        paint.setAlpha(alpha);
        paint.setColorFilter(colorFilter);
        path.reset();
        // The line is inset by a full stroke width at each end so the round caps stay inside the
        // bounds; with bounds 0 to 80 and a 4 px stroke, it runs from x 4 to 76 at centerY.
        path.moveTo(bounds.left + strokeWidth, bounds.centerY());
        path.lineTo(bounds.right - strokeWidth, bounds.centerY());
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean isStateful() {
        return (tintList != null && tintList.isStateful())
                || super.isStateful();
    }

    @Override
    public boolean setState(int[] stateSet) {
        // apply state
        boolean stateful = super.setState(stateSet);
        // super.setState runs first so getState holds the new state; true is returned if either
        // the base state or the tint changed, so the caller redraws.
        boolean tinted = updateTintFilter(stateSet);
        return tinted || stateful;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
    }

    @Override
    public void setTint(int tintColor) {
        this.setTintList(ColorStateList.valueOf(tintColor));
    }

    @Override
    public void setTintList(ColorStateList tint) {
        tintList = tint;
        updateTintFilter(getState());
    }

    @Override
    public void setTintMode(PorterDuff.Mode tintMode) {
        this.tintMode = tintMode;
        updateTintFilter(getState());
    }

    private boolean updateTintFilter(int[] state) {
        // ignore when no tint is needed
        if (tintList == null || tintMode == null) {
            return false;
        }

        // translate color
        int color = tintList.getColorForState(state, tintList.getDefaultColor());

        // determine need update
        boolean tintChange = !tintApplied || color != tintColor || tintMode != tintFilterMode;
        if (!tintChange) {
            return false;
        }

        // create and apply tint color filter
        setColorFilter(color, tintMode);
        tintColor = color;
        tintFilterMode = tintMode;
        tintApplied = true;
        return true;
    }

    @Override
    public int getOpacity() {
        // Antialiased dash gaps and caps leave transparent pixels, so the result is never reported
        // as opaque.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }
}
