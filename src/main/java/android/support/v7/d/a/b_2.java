/*
 * Draws a stroked icon that morphs between three horizontal bars (progress 0) and an arrow
 * (progress 1) using one reused Paint and Path. The constructor copies the theme's
 * DrawerArrowToggle attributes into the paint and the geometry fields. Each setter stores its
 * value and calls invalidateSelf only when the value actually changes. draw interpolates every
 * length and angle from the progress, rebuilds the path around the origin, then translates and
 * rotates the canvas to place it. The direction mode, the spin flag and the flip flag together
 * decide the rotation.
 */
package android.support.v7.d.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.appcompat.R;

public class b_2 extends Drawable {
    // angle of the arrow head, in radians
    private static final float b = ((float) Math.toRadians(45.0d));
    // gap between bars
    private float f;
    // whether the bars spin while animating
    private boolean g;
    // length of a bar
    private float d;
    // animation progress, 0 = bars, 1 = arrow
    private float k;
    /**
     * Shared by every draw; the constructor fixes its style, and the setters change its color,
     * stroke width and alpha.
     */
    private final Paint a = new Paint();
    /**
     * Rewound and refilled on each draw, so the path object is reused rather than allocated per
     * frame.
     */
    private final Path h = new Path();
    // length of the arrow head
    private float c;
    // intrinsic width and height
    private final int i_2;
    // length of the arrow shaft
    private float e;
    // inset of the shaft derived from the stroke width
    private float l;
    // inverts the spin direction
    private boolean j_3 = false;
    // arrow direction: 0 left, 1 right, 3 end, otherwise start
    private int m = 2;

    /**
     * Attributes missing from the theme fall back to 0 (or true for spinBars). Thickness goes
     * through its setter so the derived inset l is kept in step with the stroke width, while the
     * lengths are written to the fields directly.
     */
    public b_2(Context context) {
        this.a.setStyle(Paint.Style.STROKE);
        this.a.setStrokeJoin(Paint.Join.MITER);
        this.a.setStrokeCap(Paint.Cap.BUTT);
        this.a.setAntiAlias(true);
        TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(null, R.styleable.DrawerArrowToggle, R.attr.drawerArrowStyle, R.style.Base_Widget_AppCompat_DrawerArrowToggle);
        a(styledAttributes.getColor(R.styleable.DrawerArrowToggle_color, 0));
        a(styledAttributes.getDimension(R.styleable.DrawerArrowToggle_thickness, 0.0f));
        a(styledAttributes.getBoolean(R.styleable.DrawerArrowToggle_spinBars, true));
        b((float) Math.round(styledAttributes.getDimension(R.styleable.DrawerArrowToggle_gapBetweenBars, 0.0f)));
        // Returned as both intrinsic width and height, so the drawable reports a square size in
        // pixels.
        this.i_2 = styledAttributes.getDimensionPixelSize(R.styleable.DrawerArrowToggle_drawableSize, 0);
        this.d = (float) Math.round(styledAttributes.getDimension(R.styleable.DrawerArrowToggle_barLength, 0.0f));
        this.c = (float) Math.round(styledAttributes.getDimension(R.styleable.DrawerArrowToggle_arrowHeadLength, 0.0f));
        this.e = styledAttributes.getDimension(R.styleable.DrawerArrowToggle_arrowShaftLength, 0.0f);
        styledAttributes.recycle();
    }

    public void a(int color) {
        if (color != this.a.getColor()) {
            this.a.setColor(color);
            invalidateSelf();
        }
    }

    /**
     * l is the stroke's half-width projected at 45 degrees; for example a thickness of 2 gives 1 ×
     * 0.7071 ≈ 0.707, which draw uses to trim the shaft and to place the arrow edges.
     */
    public void a(float thickness) {
        if (this.a.getStrokeWidth() != thickness) {
            this.a.setStrokeWidth(thickness);
            this.l = (float) (((double) (thickness / 2.0f)) * Math.cos((double) b));
            invalidateSelf();
        }
    }

    public void b(float gap) {
        if (gap != this.f) {
            this.f = gap;
            invalidateSelf();
        }
    }

    public void a(boolean spin) {
        if (this.g != spin) {
            this.g = spin;
            invalidateSelf();
        }
    }

    /**
     * Reverses the spin sign in draw through an XOR with the mirrored result.
     */
    public void b(boolean flipped) {
        if (this.j_3 != flipped) {
            this.j_3 = flipped;
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        boolean mirrored;
        Rect bounds = getBounds();
        // Modes 0 and 1 fix the result. Mode 3 and every other value test DrawableCompat.getLayoutDirection against
        // 0 and 1 respectively, so they give opposite results for the same value.
        switch (this.m) {
            case 0:
                mirrored = false;
                break;
            case 1:
                mirrored = true;
                break;
            case 3:
                mirrored = DrawableCompat.getLayoutDirection(this) == 0;
                break;
            default:
                mirrored = DrawableCompat.getLayoutDirection(this) == 1;
                break;
        }
        // Diagonal of a square with side c, i.e. c × √2; c = 10 gives about 14.14.
        float arrowHeadSize = (float) Math.sqrt((double) ((this.c * this.c) * 2.0f));
        // At progress 0 the outer strokes are full bar length d; at progress 1 they become the
        // arrow head diagonal.
        float arrowHeadLength = a(this.d, arrowHeadSize, this.k);
        float shaftLength = a(this.d, this.e, this.k);
        // Rounded to whole pixels so the shaft ends land on pixel edges.
        float shaftInset = (float) Math.round(a(0.0f, this.l, this.k));
        float arrowAngle = a(0.0f, b, this.k);
        // Non-mirrored runs from -180 to 0 degrees, mirrored from 0 to 180; at progress 0.5 these
        // give -90 and 90.
        float rotation = a(mirrored ? 0.0f : -180.0f, mirrored ? 180.0f : 0.0f, this.k);
        // At progress 0 the angle is 0, so the outer strokes are horizontal with width d and
        // height 0. At progress 1 with c = 10 both width and height are round(14.14 × 0.7071) =
        // 10.
        float arrowWidth = (float) Math.round(((double) arrowHeadLength) * Math.cos((double) arrowAngle));
        float arrowHeight = (float) Math.round(((double) arrowHeadLength) * Math.sin((double) arrowAngle));
        this.h.rewind();
        // Vertical offset of the outer strokes: gap plus one stroke width at progress 0 (stacked
        // bars), moving to -l at progress 1 so the head strokes meet the shaft end.
        float barY = a(this.f + this.a.getStrokeWidth(), -this.l, this.k);
        // Every stroke starts at the left end of a shaft centered on x = 0, so rotation about the
        // origin turns the whole shape in place.
        float startX = (-shaftLength) / 2.0f;
        // The middle stroke is shortened by shaftInset at both ends.
        this.h.moveTo(shaftInset + startX, 0.0f);
        this.h.rLineTo(shaftLength - (2.0f * shaftInset), 0.0f);
        this.h.moveTo(startX, barY);
        this.h.rLineTo(arrowWidth, arrowHeight);
        this.h.moveTo(startX, -barY);
        this.h.rLineTo(arrowWidth, -arrowHeight);
        this.h.close();
        canvas.save();
        float strokeWidth = this.a.getStrokeWidth();
        // Space left after three strokes and two gaps, truncated to an int. Half of it (via
        // integer /4 then ×2) plus 1.5 strokes plus one gap puts the middle bar at the vertical
        // center. Example: height 24, stroke 2, gap 3 gives remainingSpace 12 and yOffset 6 + 3 +
        // 3 = 12.
        int remainingSpace = (int) (((float) bounds.height()) - (3.0f * strokeWidth) - (2.0f * this.f));
        float yOffset = (float) (((float) ((remainingSpace / 4) * 2)) + ((((double) strokeWidth) * 1.5d) + ((double) this.f)));
        canvas.translate((float) bounds.centerX(), yOffset);
        // With spinning on, the interpolated rotation is applied, negated when exactly one of
        // mirrored and j_3 is true. With spinning off, a mirrored icon is simply turned 180
        // degrees.
        if (this.g) {
            float sign;
            if (mirrored ^ this.j_3) {
                sign = -1.0f;
            } else {
                sign = 1.0f;
            }
            canvas.rotate(rotation * sign);
        } else if (mirrored) {
            canvas.rotate(180.0f);
        }
        // The earlier save and this restore keep the translate and rotate from leaking into the
        // caller's canvas state.
        canvas.drawPath(this.h, this.a);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        if (alpha != this.a.getAlpha()) {
            this.a.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Unlike the other setters, this always invalidates, even when the same filter is passed
        // again.
        this.a.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getIntrinsicHeight() {
        return this.i_2;
    }

    @Override
    public int getIntrinsicWidth() {
        return this.i_2;
    }

    @Override
    public int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT, since the strokes leave the rest of the bounds
        // transparent.
        return -3;
    }

    /**
     * Not clamped: values outside 0..1 extrapolate every interpolated length and angle in draw.
     */
    public void c(float progress) {
        if (this.k != progress) {
            this.k = progress;
            invalidateSelf();
        }
    }

    // linear interpolation between from and to
    private static float a(float from, float to, float t) {
        return ((to - from) * t) + from;
    }
}
