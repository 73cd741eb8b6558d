/*
 * Places the image on a mat of PaddingColor inside a wood frame drawable tinted by Hue, all scaled
 * to fit dst. It returns the covered rect. The constructor reads the drawable's own padding once.
 * apply then scales the drawable so that padding matches a border of about a tenth of dst's
 * shorter side. The mat and image are drawn under one scale and the frame over them under another,
 * and Amount adds extra mat around the image.
 */
package lib.image.filter.effect2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.iuarshi.android.photo.editor.R;

import app.locale.LocaleManager;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.BaseFilter;
import lib.image.filter.AngleParameter;
import lib.image.filter.IntParameter;
import lib.image.filter.IntRangeParameter;
import lib.shape.ImageAdjuster;

class WoodFrameFilter extends BaseFilter {

    private final ImageAdjuster adjuster;
    private final Drawable frame;
    private final Rect padding;
    /**
     * These sums of the drawable's left+right and top+bottom padding serve as divisors in apply.
     */
    private final int horizontalPadding;
    private final int verticalPadding;

    private final Paint paint;

    public WoodFrameFilter(Context context, String category, String subcategory) {
        super(context, category, subcategory);

        addParameter(new AngleParameter("Hue",
                LocaleManager.getString(context, 404), 8));

        IntRangeParameter paramAmount = new IntRangeParameter("Amount",
                LocaleManager.getString(context, 133), 0, 5000, 0);
        paramAmount.setScale(10000);
        addParameter(paramAmount);

        addParameter(new IntParameter("PaddingColor",
                LocaleManager.getString(context, 119), 0xFFFFFFFF, 3));

        adjuster = new ImageAdjuster();

        paint = createPaint();

        frame = LocaleManager.getDrawable(context, R.drawable.filter_frame_wood);
        if (frame != null) {
            frame.setFilterBitmap(true);

            padding = new Rect();
            if (!frame.getPadding(padding)) {
                padding.set(0, 0, 0, 0);
            }

            horizontalPadding = padding.left + padding.right;
            verticalPadding   = padding.top + padding.bottom;
        } else {
            padding = new Rect();
            // With no drawable these are set to 1, so the divisions in apply stay defined and the
            // border shrinks to 1 px.
            horizontalPadding = 1;
            verticalPadding = 1;
        }
        reset();
    }

    @Override
    public void onInit() {
        // Returns the hue adjuster to its neutral state; apply resets it again before each frame
        // draw.
        adjuster.reset();
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        final AngleParameter paramHue = (AngleParameter) getParameter(0);
        final IntRangeParameter paramAmount = (IntRangeParameter) getParameter(1);
        final IntParameter paramPaddingColor = (IntParameter) getParameter(2);

        int hue     = paramHue.getValue();
        int amount  = paramAmount.getValue();
        final int paddingColor = paramPaddingColor.getValue();

        int sourceWidth = src.getWidth();
        int sourceHeight = src.getHeight();

        // scale image to dst
        int dstWidth = dst.getWidth();
        int dstHeight = dst.getHeight();

        int padding = Math.max(8, Math.min(dstWidth, dstHeight) / 10);
        int shadowSize = amount * Math.min(dstWidth, dstHeight) / 10000;

        // The border is capped at the drawable's smaller padding sum.
        padding = Math.min(padding, Math.min(horizontalPadding, verticalPadding));

        // Example: dst 1000x800, amount 0, drawable paddings of 60 on each side gives padding =
        // min(max(8, 80), 120) = 80 and factorX = factorY = 160/120 ≈ 1.33. A 1000x800 source then
        // gives 1160x960, factor = min(0.862, 0.833) = 0.833, scaled 966x800, left 17 and top 0.
        float factorX = padding * 2f / horizontalPadding;
        float factorY = padding * 2f / verticalPadding;

        int dstSrcWidth  = sourceWidth + shadowSize*2 + padding*2;
        int dstSrcHeight = sourceHeight + shadowSize*2 + padding*2;

        float factor = Math.min((float) dstWidth / dstSrcWidth, (float) dstHeight / dstSrcHeight);
        int scaledWidth  = Math.max((int) (dstSrcWidth  * factor), 1);
        int scaledHeight = Math.max((int) (dstSrcHeight * factor), 1);

        int left   = (dstWidth  - scaledWidth )/2;
        int top    = (dstHeight - scaledHeight)/2;

        Canvas canvas = new Canvas(dst);
        canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
        canvas.translate(left, top);

        // draw image
        canvas.save();
        canvas.scale(factor, factor, 0, 0);

        // this.padding is the drawable's Rect, not the local int. Scaled by factorX, a 60 px left
        // padding becomes 80, matching the local padding in the example.
        float padLeft = this.padding.left * factorX;
        float padTop = this.padding.top * factorY;
        paint.setColor(paddingColor);
        // The mat spans the image plus shadowSize on each side, and the image sits shadowSize in
        // from its corner.
        canvas.drawRect(padLeft, padTop, padLeft + sourceWidth + shadowSize*2, padTop + sourceHeight + shadowSize*2, paint);
        paint.setColor(0xFFFFFFFF);
        BitmapUtils.drawBitmapAt(canvas, src, padLeft + shadowSize, padTop + shadowSize, paint, false);
        canvas.restore();

        // This scale works in drawable units: factorX turns the drawable padding into source-unit
        // padding, and factor then fits the result to dst.
        canvas.scale(factor * factorX, factor * factorY);

        // draw frame
        if (frame != null) {
            adjuster.reset();
            // Offset by 8 so the default hue of 8 passes zero to the adjuster.
            adjuster.setHue(hue - 8);
            frame.setColorFilter(adjuster.getFilter());
            // Dividing by the same scale maps the frame's bounds back onto exactly scaledWidth by
            // scaledHeight, so the frame surrounds the whole output.
            frame.setBounds(0, 0, (int) (scaledWidth / (factor * factorX)), (int) (scaledHeight / (factor * factorY)));
            // Drawn last, so the frame lies over the outer edge of the mat.
            frame.draw(canvas);
        }

        BitmapUtils.releaseCanvas(canvas);
        return new Rect(left, top, left + scaledWidth, top + scaledHeight);
    }
}
