/*
 * Maps every colour channel through one 256-entry table, which the inherited buildCurve fills from
 * curveVividLight scaled by Amount.
 */
package lib.image.filter.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.locale.LocaleManager;
import lib.image.filter.IntRangeParameter;
import lib.image.filter.jni.LNativeFilter;
import lib.image.filter.tone.ToneCurveFilter;

public class CurveFilter extends ToneCurveFilter {
    /**
     * The table is refilled on every apply and passed three times, so red, green and blue get the
     * same mapping.
     */
    private int[] table = new int[256];

    public CurveFilter(Context context, String name, String category) {
        super(context, name, category);
        IntRangeParameter p = new IntRangeParameter("Amount", LocaleManager.getString2(context, 133), 0, 100, 30);
        p.setScale(100);
        addParameter(p);
    }

    @Override
    public int getOrder() {
        return 7;
    }

    @Override
    public Rect apply(Bitmap bitmap, Bitmap output, boolean fastPreview) {
        int amount = ((IntRangeParameter) getParameter(0)).getValue();
        buildCurve(curveVividLight, amount, table);
        LNativeFilter.applyColorMapRGB(bitmap, output, table, table, table);
        return null;
    }
}
