/*
 * Keeps the image on one side of a vertical line and copies it reversed onto the other side, like
 * a mirror standing at that line. The line's position is a FloatParameter from 0 to 1 across the
 * width, shared with a MirrorGuide that createControlPanel builds and getCombinedValue reads back.
 * A choice parameter decides which side is kept. apply clears dst, then draws the kept part twice:
 * once as is, and once flipped about the line.
 */
package lib.image.filter.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import app.locale.LocaleManager;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.BaseFilter;
import lib.image.filter.ChoiceParameter;
import lib.image.filter.FloatParameter;
import lib.shape.EditableItem;
import lib.shape.MirrorGuide;

class MirrorXFilter extends BaseFilter {
    private final Paint paint;

    /**
     * Stays null until createControlPanel runs. getCombinedValue reads it without a check, so it
     * relies on the panel existing.
     */
    private MirrorGuide mirror;
    /**
     * Reused by each apply call. It holds the kept region in source pixels and serves as both the
     * source and the destination rectangle.
     */
    private final Rect clipRect;

    public MirrorXFilter(Context context, String localeClass, String name) {
        super(context, localeClass, name);

        FloatParameter position = new FloatParameter("PositionX",
                LocaleManager.getString2(context, 99),
                0.0f, 1.0f, 0.5f);
        position.setFormatter(new FloatParameter.FloatFormatter() {
            @Override
            public String format(float value, int scale) {
                return Math.round(value * scale) + "px";
            }
        });
        addParameter(position);


        ChoiceParameter.ChoiceOption[] references = new ChoiceParameter.ChoiceOption[]{
                new ChoiceParameter.ChoiceOption("Auto",
                        LocaleManager.getString2(context, 103)),
                new ChoiceParameter.ChoiceOption("Left",
                        LocaleManager.getString2(context, 92)),
                new ChoiceParameter.ChoiceOption("Right",
                        LocaleManager.getString2(context, 94))
        };
        addParameter(new ChoiceParameter("Reference",
                LocaleManager.getString2(context, 102),
                references, 0));
        paint = createPaint();
        clipRect = new Rect();

    }

    @Override
    public EditableItem createControlPanel(Context context) {
        mirror = new MirrorGuide(context, true);

        FloatParameter position = (FloatParameter) getParameter(0);
        mirror.setRatio(position.getCurrentValue());

        return mirror;
    }

    @Override
    public int getCombinedValue(int oX, int oY) {
        FloatParameter position = (FloatParameter) getParameter(0);

        // Copies the dragged guide position into the parameter. Returns 2 when that changed the
        // value and 0 otherwise.
        float guideRatio = mirror.getRatio();
        int result = 0;

        if (guideRatio != position.getCurrentValue()) {
            position.setCurrentValue(guideRatio);

            result = 2;
        }

        return result;
    }

    @Override
    protected void onValueChanged(int oX, int oY) {
        FloatParameter position = (FloatParameter) getParameter(0);
        // Only oX is used, since the position is measured across the width.
        position.setStepCount(oX);
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean previewing) {
        FloatParameter position = (FloatParameter) getParameter(0);
        float sourceRatio = position.getCurrentValue();

        ChoiceParameter reference = (ChoiceParameter) getParameter(1);
        int referenceMode = reference.getIndex();

        if (mirror != null) {
            mirror.setRatio(sourceRatio);
        }

        Canvas c = new Canvas(dst);
        // Clears dst to transparent, so any area the mirrored copy does not reach stays empty.
        c.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

        int sw = src.getWidth();
        int sh = src.getHeight();

        int x = (int) (sw * sourceRatio);

        // true: the part right of x is kept and mirrored onto the left
        boolean rightReference;
        switch (referenceMode) {
            case 1:
                rightReference = false;
                break;
            case 2:
                rightReference = true;
                break;
            default:
                // Auto keeps the larger side. With a width of 1000 and ratio 0.3, x is 300 and the
                // right 700 pixels are kept; ratio 0.7 keeps the left 700. An index outside 0 to 2
                // also lands here and keeps the left.
                rightReference = referenceMode == 0 && sourceRatio < 0.5f;
                break;
        }

        if (rightReference) {
            clipRect.set(x, 0, sw, sh);
            BitmapUtils.drawBitmapRect(c, src, clipRect, clipRect, paint, false);

            // Flips about the vertical line at x, so drawing the same rect again lands it reversed
            // on the far side. With x at 300, source column 1000 lands at -400 and falls off the
            // canvas.
            c.scale(-1, 1, x, 0);
            BitmapUtils.drawBitmapRect(c, src, clipRect, clipRect, paint, false);
        } else {
            clipRect.set(0, 0, x, sh);
            BitmapUtils.drawBitmapRect(c, src, clipRect, clipRect, paint, false);

            c.scale(-1, 1, x, 0);
            BitmapUtils.drawBitmapRect(c, src, clipRect, clipRect, paint, false);
        }

        BitmapUtils.releaseCanvas(c);
        
        return null;
    }
}
