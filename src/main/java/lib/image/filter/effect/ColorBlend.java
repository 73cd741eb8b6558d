/*
 * Tints an image by flooding it with one colour under a user-chosen Porter-Duff blend mode. The
 * constructor registers a colour parameter and a choice parameter built from the blend-mode list.
 * apply reads both parameters and paints the result into a canvas over the output bitmap.
 */
package lib.image.filter.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import java.util.ArrayList;

import app.locale.LocaleManager;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.BaseFilter;
import lib.image.filter.ChoiceParameter;
import lib.image.filter.IntParameter;
import lib.shape.BlendModes;

class ColorBlend extends BaseFilter {
    private final Paint paint;
    public ColorBlend(Context context, String name, String category) {
        super(context, name, category);
        addParameter(new IntParameter("Color", LocaleManager.getString2(context, 119), 0x802196F3, 11));
        ArrayList<BlendModes.BlendMode> modes = BlendModes.getModes();
        int n = modes.size();
        ChoiceParameter.ChoiceOption[] options = new ChoiceParameter.ChoiceOption[n];
        // Option i is built from modes.get(i), so the index the choice parameter stores follows
        // that list's order, and apply hands the index back to BlendModes.getMode.
        for (int i = 0; i < n; i++) {
            BlendModes.BlendMode mode = modes.get(i);
            options[i] = new ChoiceParameter.ChoiceOption(mode.getName(), mode.getLabel(context));
        }
        addParameter(new ChoiceParameter("BlendMode", LocaleManager.getString2(context, 294), options, 0));
        paint = createPaint();
    }

    @Override
    public int getOrder() {
        return 7;
    }

    @Override
    public Rect apply(Bitmap bitmap, Bitmap output, boolean fastPreview) {
        int color = ((IntParameter) getParameter(0)).getValue();
        int index = ((ChoiceParameter) getParameter(1)).getIndex();
        Canvas canvas = new Canvas(output);
        // Clearing to transparent first makes the result depend only on the source and the colour,
        // not on whatever the output held before.
        canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
        BitmapUtils.drawBitmapAt(canvas, bitmap, 0.0f, 0.0f, paint, false);
        // The colour is drawn over the whole canvas last, so the chosen mode combines it with the
        // source pixels just drawn.
        canvas.drawColor(color, BlendModes.getMode(index).getPorterMode());
        BitmapUtils.releaseCanvas(canvas);
        return null;
    }
}
