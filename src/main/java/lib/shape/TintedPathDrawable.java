/*
 * Drawable that strokes a fixed Path defined in a viewportWidth x viewportHeight unit space. At
 * draw time it scales the path to the bounds and keeps the stroke at about 1.5 dp on screen.
 * setTint, setTintList, setTintMode and state changes all go through updateTintFilter, which
 * resolves the color for the current state. It installs a new color filter only when the color or
 * mode differs from the last one. The base Drawable routes setColorFilter(int, Mode) to
 * setColorFilter(ColorFilter), so the tint lands in colorFilter and is applied on the next draw.
 */
package lib.shape;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import app.locale.LocaleManager;

@SuppressWarnings("unused")
public class TintedPathDrawable extends Drawable {

    private Paint paint;
    private int alpha = 255;
    private ColorFilter colorFilter;
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private Path path = new Path();
    private int viewportWidth;
    private int viewportHeight;
    private float strokeWidth;
    private int lastTintColor;
    private PorterDuff.Mode lastTintMode;
    private boolean hasLastTint;

    public TintedPathDrawable(Context context, Path path, int width, int height) {
        super();

        // The segments are copied into this drawable's own Path.
        this.path.addPath(path);
        this.viewportWidth = width;
        this.viewportHeight = height;
        // Target on-screen stroke in pixels, 1.5 dp; draw divides it by the scale.
        this.strokeWidth = 1.5f*LocaleManager.dpToPx(context,1);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        paint.setColor(0xff000000);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Placeholder only; draw sets the real width each time.
        paint.setStrokeWidth(0f);
        this.paint = paint;
    }


    @Override
    public void draw(Canvas canvas) {
        Rect rect = getBounds();
        // Empty bounds draw nothing.
        if (rect.width() > 0 && rect.height() > 0) {
            // The canvas state is saved here and restored after drawing.
            int saveCount = canvas.save();
            canvas.translate(rect.left, rect.top);
            // Example: a 24x24 viewport drawn into 48x72 bounds gives kw=2 and kh=3. The stroke is
            // divided by 2, so its thinnest direction is strokeWidth pixels.
            float kw = (float)rect.width()/(float)viewportWidth;
            float kh = (float)rect.height()/(float)viewportHeight;
            canvas.scale(kw, kh);
            // Alpha and filter are applied on each draw, since their setters only store the
            // values.
            paint.setAlpha(alpha);
            paint.setColorFilter(colorFilter);
            // keep the stroke width constant regardless of the scale
            paint.setStrokeWidth(strokeWidth/Math.min(kw, kh));
            canvas.drawPath(path, paint);
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    public boolean isStateful() {
        // Stateful only when the tint list has per-state colors, or when the base Drawable reports
        // so.
        return ((tintList != null && tintList.isStateful()) || super.isStateful());
    }

    @Override
    public boolean setState(int[] stateSet) {
        boolean ret = super.setState(stateSet);
        // Returning true for either a base change or a tint change tells the framework to redraw.
        return (updateTintFilter(stateSet) || ret);
    }

    @Override
    public void setAlpha(int _alpha) {
        // Only stored; it takes effect on the next draw.
        alpha = _alpha;
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        colorFilter = cf;
    }

    @Override
    public void setTint(int tint) {
        setTintList(ColorStateList.valueOf(tint));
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

    private boolean updateTintFilter(int[] stateSet) {
        boolean ret = false;
        // With a null list or mode, nothing changes and false is returned.
        if (tintList != null && tintMode != null) {
            int tintColor = tintList.getColorForState(stateSet, tintList.getDefaultColor());
            PorterDuff.Mode mode = tintMode;
            // hasLastTint makes the first call always install a filter.
            if (!hasLastTint || tintColor != lastTintColor || mode != lastTintMode) {
                setColorFilter(tintColor, mode);
                lastTintColor = tintColor;
                lastTintMode = mode;
                hasLastTint = true;
                ret = true;
            }
        }
        return(ret);
    }

    @Override
    public int getOpacity() {
        // Always reported as translucent, whatever the alpha.
        return(PixelFormat.TRANSLUCENT);
    }

    @Override
    public int getIntrinsicWidth() {
        // Intrinsic size equals the viewport, so the path draws 1:1 when the bounds are not set
        // otherwise.
        return(viewportWidth);
    }
    @Override
    public int getIntrinsicHeight() {
        return(viewportHeight);
    }

}
