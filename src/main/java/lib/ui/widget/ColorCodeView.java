/*
 * Draws a horizontal gradient swatch inside an inset background frame. The outer LinearLayout
 * hosts one inner bar that fills it, and setColors and setDeleteMode pass straight through to that
 * bar. The bar copies the stops, caches a LinearGradient keyed on its width, and draws a grey
 * border over the gradient, plus a diagonal line while delete mode is on.
 */
package lib.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.InsetDrawable;
import android.view.View;
import android.widget.LinearLayout;

import app.locale.LocaleManager;

public class ColorCodeView extends LinearLayout {
    private GradientBar gradientBar;

    public ColorCodeView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        // The height floor comes from WidgetUtils; callers such as the preset grid may raise it
        // afterwards with their own setMinimumHeight.
        setMinimumHeight(WidgetUtils.getMinButtonHeight(context));
        int padding = LocaleManager.dpToPx(context, 2);
        // The asset drawable is shrunk by 2dp on every side within this view's bounds.
        WidgetUtils.setBackgroundCompat(this, new InsetDrawable(
                LocaleManager.getAssetDrawable(context, "colorcodeview"),
                padding, padding, padding, padding));

        gradientBar = new GradientBar(context);
        addView(gradientBar, new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    public void setColors(int[] colors, float[] positions) {
        gradientBar.setColors(colors, positions);
    }

    public void setDeleteMode(boolean enabled) {
        gradientBar.setDeleteMode2(enabled);
    }

    private static class GradientBar extends View {
        /**
         * One Paint serves the fill, border and delete passes of onDraw, so each pass resets the
         * shader, color and style it depends on.
         */
        private final Paint paint = new Paint();
        /**
         * Width the cached shader was built for; the gradient's end point is the view width, so a
         * resize forces a new shader.
         */
        private int cachedWidth;
        private Shader shader;
        private int[] colors;
        private float[] positions;
        private boolean deleteMode;

        public GradientBar(Context context) {
            super(context);
            paint.setAntiAlias(true);
            paint.setDither(false);
            paint.setFilterBitmap(true);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(LocaleManager.getScaledFloat(context, 1.0f));
            setMinimumWidth(LocaleManager.dpToPx(context, 48));
        }

        /**
         * Stops are kept only when both arrays are non-null, equal in length and hold at least two
         * entries; otherwise the previous copy stays but the shader is still dropped. The arrays
         * are copied, reusing the buffers when the length matches, so callers may reuse theirs, as
         * the preset adapter does for every row.
         */
        public void setColors(int[] colors, float[] positions) {
            shader = null;
            if (colors != null &&
                    positions != null &&
                    colors.length == positions.length &&
                    colors.length >= 2) {
                if (this.colors == null || this.colors.length != colors.length) {
                    this.colors = new int[colors.length];
                    this.positions = new float[positions.length];
                }
                System.arraycopy(colors, 0, this.colors, 0, colors.length);
                System.arraycopy(positions, 0, this.positions, 0, positions.length);
            }
            invalidate();
        }

        /**
         * Redraws only when the flag actually changes, so repeated rebinds with the same mode cost
         * nothing.
         */
        public void setDeleteMode2(boolean enabled) {
            if (enabled != deleteMode) {
                deleteMode = enabled;
                invalidate();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            int w = getWidth();
            int h = getHeight();
            if (isEnabled()) {
                if (this.colors != null) {
                    // Built lazily here rather than in setColors because the width is only known
                    // at draw time; e.g. stops at 0 and 1 on a 200px bar span x=0 to x=200.
                    if (shader == null || cachedWidth != w) {
                        shader = new LinearGradient(0, 0, w, 0, colors,
                                positions, Shader.TileMode.CLAMP);
                        cachedWidth = w;
                    }
                    paint.setShader(shader);
                    // An opaque color keeps the paint's alpha at full, so the shader is not faded
                    // by the translucent grey left over from the border pass.
                    paint.setColor(Color.WHITE);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(0, 0, w, h, paint);
                    // Cleared so the border and delete passes below draw in flat color.
                    paint.setShader(null);
                }
            } else {
                canvas.drawRect(0, 0, w, h, paint);
            }

            paint.setColor(0x80808080);
            paint.setStyle(Paint.Style.STROKE);
            // Insetting by half the stroke width keeps the whole stroke inside the view instead of
            // clipping its outer half.
            float inset = paint.getStrokeWidth() / 2;
            canvas.drawRect(inset, inset, w - inset, h - inset, paint);

            if (deleteMode) {
                paint.setColor(0x80808080);
                paint.setStyle(Paint.Style.STROKE);
                // Diagonal from the top-right corner to the bottom-left, drawn over the swatch and
                // border.
                canvas.drawLine(w, 0, 0, h, paint);
            }
        }

        /**
         * AT_MOST caps the desired size, EXACTLY takes the spec size, and UNSPECIFIED keeps the
         * desired size; e.g. desired 48 under AT_MOST 30 gives 30.
         */
        private static int measureDimension(int desired, int measureSpec) {
            int result;
            int specMode = MeasureSpec.getMode(measureSpec);
            int specSize = MeasureSpec.getSize(measureSpec);
            switch (specMode) {
                case MeasureSpec.AT_MOST:
                    result = Math.min(desired, specSize);
                    break;
                case MeasureSpec.EXACTLY:
                    result = specSize;
                    break;
                case MeasureSpec.UNSPECIFIED:
                default:
                    result = desired;
                    break;
            }
            return result;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Desired sizes are the suggested minimums, so the bar asks for at least 48dp of width
            // unless the parent limits it.
            int width = measureDimension(getSuggestedMinimumWidth(), widthMeasureSpec);
            int height = measureDimension(getSuggestedMinimumHeight(), heightMeasureSpec);
            setMeasuredDimension(width, height);
        }
    }
}
