/*
 * Keeps the image on one side of a horizontal line and copies it reversed onto the other side,
 * like a mirror lying along that line. The line's position is a FloatParameter from 0 to 1 down
 * the height, shared with a MirrorGuide that createControlPanel builds and getCombinedValue reads
 * back. A choice parameter picks the kept half: top, bottom, or automatic. apply clears dst, then
 * draws the kept part once normally and once flipped about the line.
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

class MirrorYFilter extends BaseFilter {
    private final Paint paint;
    /**
     * Reused by each apply call. It holds the kept band in source pixels as both the source and
     * the destination rectangle.
     */
    private final Rect clipRect;

    /**
     * Stays null until createControlPanel runs. getCombinedValue reads it without a check, so it
     * relies on the panel existing.
     */
    private MirrorGuide mirror;

    public MirrorYFilter(Context context, String localeClass, String name) {
        super(context, localeClass, name);

        FloatParameter position = new FloatParameter("PositionY",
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
                new ChoiceParameter.ChoiceOption("Top",
                        LocaleManager.getString2(context, 95)),
                new ChoiceParameter.ChoiceOption("Bottom",
                        LocaleManager.getString2(context, 97))
        };
        addParameter(new ChoiceParameter("Reference",
                LocaleManager.getString2(context, 102),
                references, 0));
        paint = createPaint();
        clipRect = new Rect();
    }

    @Override
    public EditableItem createControlPanel(Context context) {
        mirror = new MirrorGuide(context, false);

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
        // Only oY is used, since the position is measured down the height.
        position.setStepCount(oY);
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
        // Clears dst to transparent, so rows the mirrored copy does not reach stay empty.
        c.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

        int sw = src.getWidth();
        int sh = src.getHeight();

        int y = (int) (sh * sourceRatio);

        // true: the part below y is kept and mirrored upwards
        boolean bottomReference;
        switch (referenceMode) {
            case 1:
                bottomReference = false;
                break;
            case 2:
                bottomReference = true;
                break;
            default:
                // Auto keeps the taller part. With a height of 1000 and ratio 0.3, y is 300 and
                // the lower 700 rows are kept; ratio 0.7 keeps the upper 700. An index outside 0
                // to 2 also lands here and keeps the top.
                bottomReference = referenceMode == 0 && sourceRatio < 0.5f;
                break;
        }

        if (bottomReference) {
            clipRect.set(0, y, sw, sh);
            BitmapUtils.drawBitmapRect(c, src, clipRect, clipRect,
                    paint, false);

            // Flips about the horizontal line at y, so the second draw of the same rect lands
            // upside down on the other side. With y at 300, source row 1000 maps to -400 and is
            // cut off.
            c.scale(1, -1, 0, y);
            BitmapUtils.drawBitmapRect(c, src, clipRect, clipRect,
                    paint, false);
        } else {
            clipRect.set(0, 0, sw, y);
            BitmapUtils.drawBitmapRect(c, src, clipRect, clipRect,
                    paint, false);

            c.scale(1, -1, 0, y);
            BitmapUtils.drawBitmapRect(c, src, clipRect, clipRect,
                    paint, false);
        }

        BitmapUtils.releaseCanvas(c);

        return null;
    }
}
