/*
 * Shows one ARGB color as a filled swatch with a text label, drawn by an inner view that fills
 * this layout. The swatch text is either the caller's label or, when none was set, the color as an
 * eight-digit hex code. Each color change or enable change recomputes the swatch background and
 * picks black or white text from the color's brightness when blended over white. The swatch also
 * keeps its width at least wide enough for its text, and can draw a diagonal strike line for
 * delete mode.
 */
package lib.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.locale.LocaleManager;

import com.iuarshi.android.photo.editor.R;

import java.util.Locale;

public class LColorCodeView extends LinearLayout {

    private int color;
    private String text;

    private ColorSwatchView swatch;
    /**
     * Scratch buffer reused by each call to updateDisplay, so no array is allocated per color
     * change.
     */
    private float[] hsv = new float[3];

	public LColorCodeView(Context context) {
		super(context);
        init(context);
	}
    public LColorCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setMinimumHeight(WidgetUtils.getMinButtonHeight(context));

        int inset = LocaleManager.dpToPx(context, 2);
        WidgetUtils.setBackgroundCompat(this,
                new InsetDrawable(LocaleManager.getAssetDrawable(context, "colorcodeview"), inset, inset, inset, inset));

        swatch = new ColorSwatchView(context);
        addView(swatch, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * A non-null label stays on the swatch from then on, because updateDisplay only writes the hex
     * code while text is null. Passing null here leaves the old swatch text in place until the
     * next color update writes the hex code.
     */
    public void setText(String text) {
        this.text = text;
        if (this.text != null)
            swatch.setText(this.text);
        postInvalidate();
    }

    public int getColor() {
        return color;
    }

    /**
     * Uses the view's current enabled state, so a disabled view keeps showing gray even after its
     * color changes.
     */
    public void setColor(int color) {
        this.color = color;
        updateDisplay(isEnabled());
    }

    public void setDeleteMode(boolean on) {
        swatch.setHighlighted(on);
    }

    /**
     * Alpha blending uses >> 8, which divides by 256 rather than 255. For 50% black (alpha 128,
     * red 0) red becomes (0 + 127 * 255) >> 8 = 126. Its value of about 0.49 is below 0.5, so the
     * text is white. Opaque white gives (255 * 255) >> 8 = 254, a value near 1, so the text is
     * black.
     */
    private void updateDisplay(boolean enabled) {
        if (text == null)
            swatch.updateText(String.format(Locale.US, "#%08X", color));

        // The disabled gray 0xFF808080 blends to 127, a value of about 0.498, so disabled swatches
        // get white text at half alpha.
        int backgroundColor = enabled ? color : 0xFF808080;

        int alpha = Color.alpha(backgroundColor);
        int red = Color.red(backgroundColor);
        int green = Color.green(backgroundColor);
        int blue = Color.blue(backgroundColor);
        int inv = 255 - alpha;

        red = (alpha * red + inv * 255) >> 8;
        green = (alpha * green + inv * 255) >> 8;
        blue = (alpha * blue + inv * 255) >> 8;

        // brightness is judged on the color blended over white
        Color.colorToHSV(Color.argb(255, red, green, blue), hsv);
        int foregroundColor = hsv[2] < 0.5f ? 0xFFFFFFFF : 0xFF000000;

        if(!enabled)
            foregroundColor = (foregroundColor & 0x00FFFFFF) | 0x80000000;
        swatch.setColors(foregroundColor, backgroundColor);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Runs before super.setEnabled and takes the new state as an argument, because isEnabled()
        // would still return the old state at this point.
        updateDisplay(enabled);
        super.setEnabled(enabled);
    }

    /**
     * Draws the background rectangle, then the clipped text, then a gray border, then the optional
     * strike line. It sizes itself from the minimum width set through setText.
     */
    private static class ColorSwatchView extends View {

        private final Paint paint = new Paint();
        private String text;
        private int textColor, backgroundColor;
        private boolean highlighted;

        private final int minTextWidth;
        private final int padding;
        private final Rect textBounds;

        public ColorSwatchView(Context context) {
            super(context);

            paint.setAntiAlias(true);
            paint.setDither(false);
            paint.setFilterBitmap(true);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStyle(Paint.Style.FILL);

            paint.setTextSize(LocaleManager.getDimensionPx(context, R.dimen.base_text_size));
            paint.setStrokeWidth(LocaleManager.getScaledFloat(context, 1f));

            textBounds = new Rect();
            // Measured once on a fixed sample that is two characters longer than the "#AARRGGBB"
            // hex form, so a hex code alone never widens the view.
            paint.getTextBounds("#AAAAAAAAAA", 0, "#AAAAAAAAAA".length(), textBounds);
            minTextWidth = textBounds.width();

            padding = LocaleManager.dpToPx(context, 2);
            setMinimumWidth(minTextWidth);
        }

        /**
         * Grows the minimum width to the measured text width when the text is wider than the
         * sample, and otherwise falls back to the sample width. Unlike updateText, this changes
         * the minimum width.
         */
        public void setText(String text) {
            this.text = text;
            if (this.text != null) {
                paint.getTextBounds(this.text, 0, this.text.length(), textBounds);
                int w = textBounds.width();
                if (w > minTextWidth)
                    setMinimumWidth(w);
                else
                    setMinimumWidth(minTextWidth);
            } else {
                setMinimumWidth(minTextWidth);
            }
            invalidate();
        }

        public void updateText(String text) {
            // Counts as a change when exactly one side is null or when the strings differ. This
            // skips invalidation when the same hex code is written again.
            boolean updated = text != null ? (this.text == null || !text.equals(this.text)) : this.text != null;
            if (updated) {
                this.text = text;
                invalidate();
            }
        }

        public void setColors(int textColor, int backgroundColor) {
            if (textColor != this.textColor || backgroundColor != this.backgroundColor) {
                this.textColor = textColor;
                this.backgroundColor = backgroundColor;
                invalidate();
            }
        }

        public void setHighlighted(boolean highlighted) {
            if (highlighted != this.highlighted) {
                this.highlighted = highlighted;
                invalidate();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth(), height = getHeight();

            paint.setColor(backgroundColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0f, 0f, width, height, paint);

            if (text != null && !text.isEmpty()) {
                float x, y;
                paint.getTextBounds(text, 0, text.length(), textBounds);

                canvas.save();
                // Clipping inside the horizontal padding keeps overlong text from running into the
                // border.
                canvas.clipRect(padding, 0, width - padding, height);

                // Text wider than the padded area starts at the left padding and is cut off on the
                // right. Narrower text is centred. Subtracting textBounds.left lines the glyphs'
                // ink up with x.
                x = textBounds.width() > width - padding * 2 ?
                        padding : (width - textBounds.width()) / 2f;
                x += -textBounds.left;
                // textBounds.top is negative, so subtracting it moves the baseline down until the
                // text's ink box is centred vertically.
                y = (height - textBounds.height()) / 2f + (-textBounds.top);
                paint.setColor(textColor);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawText(text, x, y, paint);

                canvas.restore();
            }

            paint.setColor(0x80808080);
            paint.setStyle(Paint.Style.STROKE);
            // Inset by half the stroke width so the whole border lies inside the view instead of
            // being half clipped at the edges.
            float halfw = paint.getStrokeWidth() / 2.0f;
            canvas.drawRect(halfw, halfw, width - halfw, height - halfw, paint);

            // Draws with the same gray stroke paint as the border, from the top-right corner to
            // the bottom-left corner.
            if (highlighted)
                canvas.drawLine(width, 0f, 0f, height, paint);
        }

        /**
         * AT_MOST caps the wanted size at the parent's limit: a minimum of 120 under AT_MOST 100
         * gives 100. EXACTLY uses the spec size, and UNSPECIFIED uses the wanted size.
         */
        private static int measureDimension(int defaultSize, int measureSpec) {
            int result;
            int specMode = MeasureSpec.getMode(measureSpec);
            int specSize = MeasureSpec.getSize(measureSpec);

            switch(specMode) {
                case MeasureSpec.AT_MOST:
                    result = Math.min(defaultSize, specSize);
                    break;
                case MeasureSpec.EXACTLY:
                    result = specSize;
                    break;
                default:
                    result = defaultSize;
                    break;
            }
            return result;
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            setMeasuredDimension(measureDimension(getSuggestedMinimumWidth(), widthSpec),
                    measureDimension(getSuggestedMinimumHeight(), heightSpec));
        }
    }
}
