/*
 * Draws a centred two-line caption as vector paths that grow and fade in when the view is
 * attached, and shrink while the caption is pressed. The first line is a localized label with a
 * version suffix, and the second is a store line with a date formatted for the app locale. The
 * constructor measures both strings once, lays them out in a contentWidth by contentHeight box and
 * converts them to titlePath and subtitlePath, so onDraw only transforms the canvas around those
 * paths. An animator started on attach and cancelled on detach drives animProgress. onTouchEvent
 * sets pressed and reports a completed tap inside the box to the TapListener.
 */
package app.activity;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import app.locale.LocaleManager;
import com.iuarshi.android.photo.editor.R;

import java.text.DateFormat;
import java.util.Calendar;

public class AboutView extends View {
    /**
     * animProgress is the scale and opacity factor used by onDraw; it starts at 0.5, so a draw
     * before the animator runs shows the caption at half size. The remaining floats are the
     * content box size and the text origins, all fixed in the constructor.
     */
    private float  animProgress = 0.5f, contentWidth, contentHeight, titleX, titleY, subtitleX, subtitleY;
    private String versionText, storeText;
    private Path   titlePath, subtitlePath;
    private Paint  titlePaint, subtitlePaint, badgePaint;
    private ValueAnimator animator;
    private TapListener   listener;
    /**
     * True from an ACTION_DOWN inside the content box until the matching UP or CANCEL; while set,
     * onDraw uses a fixed 0.9 factor instead of animProgress.
     */
    private boolean pressed;
    /**
     * badgePath is drawn only when it is non-null, unscaled and shifted left from the right edge
     * by badgeOffset.
     */
    private Path  badgePath;
    private float badgeOffset;

    public AboutView(Context context) {
        super(context);
        versionText = LocaleManager.getString(context, 1) + " - 2.3";
        String date = "N/A";
        // The date is formatted in the app's locale; any exception is printed and leaves "N/A", so
        // construction still completes.
        try {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, 2017);
            cal.set(Calendar.MONTH, Calendar.JANUARY);
            cal.set(Calendar.DAY_OF_MONTH, 18);
            date = DateFormat.getDateInstance(
                    DateFormat.MEDIUM, LocaleManager.getLocale(context)).format(cal.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        storeText = "Google Play - " + date;
        titlePaint = new Paint();
        titlePaint.setAntiAlias(true);
        titlePaint.setDither(false);
        titlePaint.setFilterBitmap(true);
        titlePaint.setStyle(Paint.Style.FILL);
        titlePaint.setColor(LocaleManager.getThemeColor(context, R.attr.colorAccent));
        titlePaint.setTextSize(LocaleManager.dpToPx(context, 26));
        subtitlePaint = new Paint();
        subtitlePaint.setAntiAlias(true);
        subtitlePaint.setDither(false);
        subtitlePaint.setFilterBitmap(true);
        subtitlePaint.setStyle(Paint.Style.FILL);
        subtitlePaint.setColor(LocaleManager.getThemeColor(context, android.R.attr.textColorPrimary));
       subtitlePaint.setTextSize(LocaleManager.dpToPx(context, 16));
        badgePaint = new Paint();
        badgePaint.setAntiAlias(true);
        badgePaint.setDither(false);
        badgePaint.setFilterBitmap(true);
        badgePaint.setStyle(Paint.Style.FILL);
        badgePaint.setColor(-R.attr.drawerArrowStyle);
       badgePaint.setTextSize(LocaleManager.dpToPx(context, 20));

        // Text bounds are measured from the baseline origin, so top is negative; the measured left
        // and top are kept so each path can be shifted until its ink starts exactly at the box
        // edge.
        Rect bounds = new Rect();
        titlePaint.getTextBounds(versionText, 0, versionText.length(), bounds);
        int titleLeft = bounds.left, titleTop = bounds.top, titleWidth = bounds.width(), titleHeight = bounds.height();
        subtitlePaint.getTextBounds(storeText, 0, storeText.length(), bounds);
        int subtitleLeft = bounds.left, subtitleTop = bounds.top, subtitleWidth = bounds.width(),
                subtitleHeight = bounds.height();
        int spacing = LocaleManager.dpToPx(context, 16);
        // Example: a title 200x30 px with top -24, a subtitle 160x20 with top -16 and a spacing of
        // 40 give a 200x90 box, titleY = 24, subtitleX = 20 - subtitleLeft and subtitleY = 30 + 40
        // + 16 = 86.
        contentWidth = Math.max(titleWidth, subtitleWidth);
        contentHeight = subtitleHeight + titleHeight + spacing;
        titleX = (contentWidth - titleWidth) / 2 - titleLeft;
        titleY = -titleTop;
        subtitleX = (contentWidth - subtitleWidth) / 2 - subtitleLeft;
        subtitleY = titleHeight + spacing - subtitleTop;
        // The rule is placed under the subtitle at the bottom of the box and has the subtitle's
        // width; it is added to subtitlePath, so it is drawn and faded with the subtitle paint.
        float bottomRuleLeft = (contentWidth - subtitleWidth) / 2;
        float bottomRuleTop = contentHeight - 1;
        Path path = new Path();
        // Glyphs are turned into geometry once, so each frame only scales paths instead of laying
        // out text again; the temporary path is reset between the two strings.
        titlePaint.getTextPath(versionText, 0, versionText.length(), titleX, titleY, path);
        titlePath = new Path();
        titlePath.addPath(path);
        path.reset();
        subtitlePaint.getTextPath(storeText, 0, storeText.length(), subtitleX, subtitleY, path);
        subtitlePath = new Path();
        subtitlePath.addPath(path);
        subtitlePath.addRect(bottomRuleLeft, bottomRuleTop, bottomRuleLeft + subtitleWidth, bottomRuleTop +
                LocaleManager.getScaledFloat(context, 1), Path.Direction.CW);

        // The value animates from 0.1 to 1.0 over 1.5 s. The overshoot interpolator briefly pushes
        // it above 1.0, so the caption grows past full size before it settles, and every update
        // redraws.
        animator = ValueAnimator.ofFloat(0.1f, 1.0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animProgress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.setInterpolator(new OvershootInterpolator());
        animator.setDuration(1500);
    }

    public void setOnEventListener(TapListener eventListener) {
        this.listener = eventListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth(), height = getHeight();
        if (width > 0 && height > 0) {
            canvas.save();
            // Translating before scaling keeps the scaled box centred: with width 400,
            // contentWidth 200 and percent 0.5, the shift is 150 and the 100 px wide content spans
            // 150 to 250.
            float percent = pressed ? 0.9f : animProgress;
            canvas.translate((width - contentWidth * percent) / 2, (height - contentHeight * percent) / 2);
            canvas.scale(percent, percent);
            // Opacity follows the same factor and is clamped for overshoot: 0.1 gives 25, and 1.1
            // gives 280, which is clamped to 255.
            int alpha = Math.min(Math.max((int) (255 * percent), 0), 255);
            titlePaint.setAlpha(alpha);
            canvas.drawPath(titlePath, titlePaint);
            subtitlePaint.setAlpha(alpha);
            canvas.drawPath(subtitlePath, subtitlePaint);
            // The canvas is restored first, so the badge is drawn in plain view coordinates and is
            // not affected by the animation scale.
            canvas.restore();

            if (badgePath != null) {
                canvas.translate(getWidth() - badgeOffset, 0);
                canvas.drawPath(badgePath, badgePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                float x = event.getX(), y = event.getY();
                int width = getWidth(), height = getHeight();
                // The hit test uses the unscaled box centred in the view, so the touch area does
                // not change with the current animation scale.
                float left = (width - contentWidth) / 2;
                float top = (height - contentHeight) / 2;
                if (x >= left && x < left + contentWidth && y >= top && y < top + contentHeight) {
                    pressed = true;
                    postInvalidate();
                    // Consuming DOWN is what makes the view receive the later UP or CANCEL of this
                    // gesture.
                    result = true;
                } else {
                    result = super.onTouchEvent(event);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // A cancel always clears the press and redraws at the animated size, but still
                // passes the event to the base view.
                pressed = false;
                postInvalidate();
                result = super.onTouchEvent(event);
                break;
            }
            case MotionEvent.ACTION_UP: {
                // A tap fires only when the gesture started inside the box and UP also lands
                // inside it. Exceptions from the listener are printed, not thrown, and the press
                // is cleared in either case.
                if (pressed) {
                    pressed = false;
                    float x = event.getX(), y = event.getY();
                    int width = getWidth(), height = getHeight();
                    float left = (width - contentWidth) / 2;
                    float top = (height - contentHeight) / 2;
                    if (x >= left && x < left + contentWidth && y >= top && y < top + contentHeight) {
                        if (listener != null) {
                            try {
                                listener.onTap();
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    }
                    postInvalidate();
                    result = true;
                } else {
                    result = super.onTouchEvent(event);
                }
                break;
            }
            default: {
                result = super.onTouchEvent(event);
                break;
            }
        }
        return result;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            // Starting on every attach replays the intro each time the view enters a window.
            animator.start();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            // Cancelling on detach stops redraw requests for a detached view; animProgress keeps
            // whatever value it had last.
            animator.cancel();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public interface TapListener {
        void onTap();
    }
}
