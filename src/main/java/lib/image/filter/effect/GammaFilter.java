/*
 * Applies gamma correction through three lookup tables, one per colour channel. The tables are
 * rebuilt from the Gamma slider on every apply and handed to the native colour-map routine. The
 * slider stores thousandths, so its range 500..3000 means a gamma of 0.5..3.0.
 */
package lib.image.filter.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.locale.LocaleManager;
import lib.image.filter.BaseFilter;
import lib.image.filter.IntRangeParameter;
import lib.image.filter.jni.LNativeFilter;

class GammaFilter extends BaseFilter {
    final int size = 256;
    final double maxValue = 255.0d;
    final int maxIndex = 255;
    final double unit = 1.0d;
    private int[] redTable = new int[size];
    private int[] greenTable = new int[size];
    private int[] blueTable = new int[size];

    public GammaFilter(Context context, String name, String category) {
        super(context, name, category);
        IntRangeParameter p = new IntRangeParameter("Gamma", LocaleManager.getString2(context, 133), 500, 3000, 1000);
        p.setFormatter(new IntRangeParameter.IntFormatter() {
            @Override
            public String format(int n) {
                float a = 1000;
                return "" + ((int) (n / a * a)) / a;
            }
        });
        addParameter(p);
    }

    /**
     * Every entry is round(255 * (i/255)^(1/gamma)), capped at 255. With gamma 2.0, entry 64
     * becomes 255*sqrt(0.251)+0.5 ≈ 128, so gammas above 1 lift mid tones, while entries 0 and 255
     * stay fixed. All three channels use the same gamma, so the three tables hold the same values.
     */
    private void buildGammaTables(float gammaValue) {
        final double redGamma = gammaValue;
        final double greenGamma = gammaValue;
        final double blueGamma = gammaValue;
        for (int i = 0; i < size; i++) {
            redTable[i] = Math.min(maxIndex, (int) (maxValue * Math.pow(i / maxValue, 1 / redGamma) + 0.5d));
            greenTable[i] = Math.min(maxIndex, (int) (maxValue * Math.pow(i / maxValue, 1 / greenGamma) + 0.5d));
            blueTable[i] = Math.min(maxIndex, (int) (maxValue * Math.pow(i / maxValue, 1 / blueGamma) + 0.5d));
        }
    }


    @Override
    public int getOrder() {
        return 7;
    }

    @Override
    public Rect apply(Bitmap bitmap, Bitmap output, boolean fastPreview) {
        int amount = ((IntRangeParameter) getParameter(0)).getValue();
        float gammaValue = amount / 1000.0f;
        buildGammaTables(gammaValue);
        LNativeFilter.applyColorMapRGB(bitmap, output, redTable, greenTable, blueTable);
        return null;
    }
}
