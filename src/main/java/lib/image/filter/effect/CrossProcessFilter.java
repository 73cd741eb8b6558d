package lib.image.filter.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.locale.LocaleManager;
import lib.image.filter.IntRangeParameter;
import lib.image.filter.jni.LNativeFilter;
import lib.image.filter.tone.ToneCurveFilter;

/**
 * Cross processing: red and green get the soft-light S curve, blue is flattened into 32..223, so
 * shadows turn blue and highlights yellow. Amount mixes the curves with the identity.
 */
class CrossProcessFilter extends ToneCurveFilter {
    private final int[] redGreen = new int[256];
    private final int[] blue = new int[256];

    public CrossProcessFilter(Context context, String name, String category) {
        super(context, name, category);
        IntRangeParameter p = new IntRangeParameter("Amount", LocaleManager.getString2(context, 133), 0, 100, 50);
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
        buildCurve(curveSoftLight, amount, redGreen);
        for (int i = 0; i < 256; i++) {
            // Moves each value toward 32 + i*191/255 by amount percent, truncating with integer
            // division. At 100 the ends map to 32 and 223; at 50, value 255 maps to 255 - 16 =
            // 239.
            blue[i] = i + ((32 + i * 191 / 255 - i) * amount) / 100;
        }
        // Red and green read the same table, so they always get identical curves; only blue
        // differs.
        LNativeFilter.applyColorMapRGB(bitmap, output, redGreen, redGreen, blue);
        return null;
    }
}
