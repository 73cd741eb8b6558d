/*
 * Gives a lomo look in two native passes. A sigmoid curve rebuilt from Amount on every apply is
 * applied to the red channel, while green and blue go through an identity table. A black vignette
 * centered on the image is then drawn over dst in place. Its radius, inner value and feather all
 * grow or shrink with the Vignette setting.
 */
package lib.image.filter.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.locale.LocaleManager;

import lib.image.filter.BaseFilter;
import lib.image.filter.IntRangeParameter;
import lib.image.filter.jni.LNativeFilter;

class LomoFilter extends BaseFilter {


    /**
     * Rewritten by buildCurve on each apply, so the instance holds only the curve for the last
     * Amount used.
     */
    private int[] curveTable = new int[256];
    private int[] clampTable = new int[256];
    public LomoFilter(Context context, String name, String displayName) {
        super(context, name, displayName);
        this.addParameter(new IntRangeParameter("Amount", LocaleManager.getString2(context, 133), 0, 1000, 500));
        this.addParameter(new IntRangeParameter("Vignette", LocaleManager.getString2(context, 493), 0, 100, 25));
        for(int i = 0; i <= 255; ++i) {
            // i is already within 0 to 255, so each entry equals its index and the table is an
            // identity map.
            clampTable[i] = Math.min(Math.max(0, i), 255);
        }
    }

    /**
     * denom holds the logistic value at x = 1 and mean the value at x = 0, so subtracting mean and
     * dividing by their difference pins input 0 to 0 and input 255 to 255.
     */
    private void buildCurve(float exp) {
        final float min = 0.f, max = 1.f;
        float denom = 1.f / (float)(Math.exp(-(0.5f-min)/exp) + 1.f);
        float mean = 1.f / (float)(Math.exp(-(0.5f-max)/exp) + 1.f);
        for( int i = 0; i <= 255; ++i) {
            float x = i/255.f;
            float val = (1.f / (float)(Math.exp(-((x-0.5f)/exp)) + 1.f)) - mean;
            val = val * 255.f / (denom-mean);
            curveTable[i] = Math.min(Math.max(0, (int)val), 255);
        }
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
        int amount = ((IntRangeParameter)this.getParameter(0)).getValue();
        int vignette = ((IntRangeParameter)this.getParameter(1)).getValue();

        //render colormap
        float exp = 0.25f - (amount * 2.f / 10000.f);
        buildCurve(exp);
        LNativeFilter.applyColorMapRGB(src, dst, curveTable, clampTable, clampTable);

        //render vignette.
        int radius = 40 + (20*vignette/100); //40 ~ 60
        int vr = 100 - (20*vignette/100); //100 ~ 80
        int feather = 30 + (50*vignette/100); //30 ~ 80
        // The vignette reads and writes dst, so it must follow the color map; 0xFF000000 is opaque
        // black.
        LNativeFilter.applyVignette(dst, dst, dst.getWidth()/2, dst.getHeight()/2, vr, radius, feather, 0xFF000000);
        return null;
    }

}
