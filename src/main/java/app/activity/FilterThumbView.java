/*
 * Draws one filter preview cell: the preview bitmap, an optional red badge with a fixed localized
 * label in the top-right corner, and a border that is a thick accent-colored stroke when selected
 * and a gray hairline otherwise. FilterPanel sets the bitmap, the badge flag, the fill mode and
 * the text size. One Paint is reused across the drawing steps, so the badge and border steps each
 * set their own color and style.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.iuarshi.android.photo.editor.R;

import app.locale.LocaleManager;
import lib.image.bitmap.BitmapUtils;

class FilterThumbView extends View {
    private final Paint paint;
    private final String badgeText;
    private final RectF badgeRect;
    private final Rect textBounds = new Rect();

    private final int unselectedColor;
    private final int selectedColor;
    private final int strokeWidth;

    private boolean showBadge = false;
    private boolean fillMode = false;
    private int badgeTextSize = 8;

    private Bitmap bitmap;

    public FilterThumbView(Context context) {
        super(context);

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setDither(false);
        p.setFilterBitmap(true);
        paint = p;

        badgeText = LocaleManager.getString2(context, 57);
        badgeRect = new RectF();

        unselectedColor = LocaleManager.getColor(context, R.color.common_gray);
        selectedColor = LocaleManager.getThemeColor(context, R.attr.colorAccent);
        strokeWidth = LocaleManager.dpToPx(context, 3);
    }

    public void setBadgeTextSize(int size) {
        badgeTextSize = size;
        paint.setTextSize(badgeTextSize);
    }

    public void setShowBadge(boolean show) {
        showBadge = show;
    }

    public void setFillMode(boolean value) {
        fillMode = value;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // postInvalidate schedules a redraw and may be called from threads other than the UI
        // thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        /* Image */ {
            Bitmap bitmap = this.bitmap;
            if ((bitmap != null) && !bitmap.isRecycled()) {
                canvas.save();
                float sw;
                float sh;
                float dx;
                float dy;
                if (fillMode) {
                    // Stretch to fit both width and height, maybe distorting aspect ratio
                    sw = w / (float) bitmap.getWidth();
                    sh = h / (float) bitmap.getHeight();
                    dx = 0;
                    dy = 0;
                } else {
                    // Scale only 1:1
                    sw = sh = 1;
                    // .. and then moved to center
                    dx = (w - bitmap.getWidth()) / 2;
                    dy = (h - bitmap.getHeight()) / 2;
                }
                // Apply transformation
                canvas.scale(sw, sh, 0, 0);
                BitmapUtils.drawBitmapAt(canvas, bitmap, dx, dy, paint, false);
                canvas.restore();
            }
        }
        /* Badge */ {
            if (showBadge) {
                paint.setColor(0xFFFF0000);
                paint.setStyle(Paint.Style.FILL);

                paint.getTextBounds(badgeText, 0, badgeText.length(), textBounds);
                // d, half the text size by integer division, pads the label on every side. With
                // size 12 and a 30 by 9 px text box, the badge is 42 by 21 px at the top-right
                // corner with a corner radius of 3. Subtracting textBounds.left and textBounds.top
                // turns the box position back into the baseline origin that drawText expects.
                float d = badgeTextSize / 2;
                float x1 = w - textBounds.width() - d * 2;
                float y1 = 0;

                badgeRect.set(x1, y1,
                        x1 + textBounds.width() + d * 2,
                        y1 + textBounds.height() + d * 2);
                canvas.drawRoundRect(badgeRect, d / 2, d / 2, paint);

                x1 += d - textBounds.left;
                y1 += d - textBounds.top;

                paint.setColor(0xFFFFFFFF);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawText(badgeText, x1, y1, paint);
            }
        }
        /* Selection */
        {
            if (isSelected()) {
                paint.setColor(selectedColor);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidth);

                // The stroke is centered on the rectangle's edge, so insetting by half its width
                // keeps the whole border inside the view; a 9 px stroke is inset 4 px.
                int d = strokeWidth / 2;
                canvas.drawRect(d, d, w - d, h - d, paint);

            } else {
                paint.setColor(unselectedColor);
                paint.setStyle(Paint.Style.STROKE);
                // A stroke width of 0 draws a one-pixel hairline regardless of canvas scale.
                paint.setStrokeWidth(0);
                canvas.drawRect(0, 0, w, h, paint);
            }
        }
    }
}
