/*
 * An image button that shows a solid colour set through setColor, layered over a drawable from
 * LocaleManager.getAssetDrawable; FIT_XY stretches both layers to fill the button.
 */
package lib.ui.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageButton;

import app.locale.LocaleManager;

public class ColorSwatchButton extends ImageButton {

    private ColorDrawable swatch;

    public ColorSwatchButton(Context ctx) {
        super(ctx);
        // Starts fully transparent, so only the lower layer shows until setColor is called.
        swatch = new ColorDrawable(0);
        Drawable[] layers = new Drawable[]{
                LocaleManager.getAssetDrawable(ctx, "colorcodeview"), swatch };
        setImageDrawable(new LayerDrawable(layers));
        setScaleType(ScaleType.FIT_XY);
    }

    public void setColor(int color) {
        swatch.setColor(color);
    }

}
