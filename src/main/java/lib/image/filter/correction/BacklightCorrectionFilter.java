/*
 * Builds a blurred, inverted gray mask of the source and hands it, along with the source and two
 * amounts, to a native blend that writes the result. apply first draws the source through one
 * combined color matrix into result, then blurs result in place, then blends. The paint is made
 * once and reused, so its color filter is set for one draw only.
 */
package lib.image.filter.correction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import app.locale.LocaleManager;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.BaseFilter;
import lib.image.filter.IntRangeParameter;
import lib.image.filter.jni.LNativeFilter;

class BacklightCorrectionFilter extends BaseFilter {
    private final Paint paint;

    public BacklightCorrectionFilter(Context context, String label, String info) {
        super(context, label, info);
        IntRangeParameter darkAmount = new IntRangeParameter("DarkAmount", LocaleManager.getString(context, 433), 0, 150, 100);
        darkAmount.setFormatter(new IntRangeParameter.IntFormatter(){

            @Override
            public String format(int value) {
                // A plus sign appears only for positive values: 100 shows "+100%" and 0 shows
                // "0%".
                return (value > 0 ? "+" : "") + value + '%';
            }
        });


        this.addParameter(darkAmount);

        IntRangeParameter brightAmount = new IntRangeParameter("BrightAmount", LocaleManager.getString(context, 434), 0, 150, 150);
        brightAmount.setFormatter(new IntRangeParameter.IntFormatter(){

            @Override
            public String format(int value) {
                // Shows the distance below 150 as a negative percentage: 150 gives "0%" and 100
                // gives "-50%".
                return (value < 150 ? "-" : "") + (150 - value) + '%';
            }
        });

        this.addParameter(brightAmount);

        this.paint = this.createPaint();
    }

    @Override
    public int getOrder() {
        return 1;
    }

    @Override
    public boolean hasChanges() {
        int darkAmount = ((IntRangeParameter) this.getParameter(0)).getValue();
        // The second parameter counts down from 150, so hasChanges is false only when the first is
        // 0 and the second is 150.
        int brightAmount = 150 - ((IntRangeParameter) this.getParameter(1)).getValue();

        return darkAmount != 0 || brightAmount != 0;
    }

    @Override
    public Rect apply(Bitmap bitmap, Bitmap result, boolean full) {
        int darkAmount = ((IntRangeParameter) this.getParameter(0)).getValue();
        int brightAmount = 150 - ((IntRangeParameter) this.getParameter(1)).getValue();

        // The first three rows share weights that sum to 1.0, so every color channel gets the same
        // gray value while alpha passes through.
        float[] grayMatrix = new float[]{
                0.2126f, 0.7152f, 0.0722f, 0.0f, 0.0f,
                0.2126f, 0.7152f, 0.0722f, 0.0f, 0.0f,
                0.2126f, 0.7152f, 0.0722f, 0.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 1.0f, 0.0f
        };

        float[] invertMatrix = new float[]{
                -1.0f, 0.0f, 0.0f, 0.0f, 255.0f,
                0.0f, -1.0f, 0.0f, 0.0f, 255.0f,
                0.0f, 0.0f, -1.0f, 0.0f, 255.0f,
                0.0f, 0.0f, 0.0f, 1.0f, 0.0f
        };


        // The loop multiplies the two 4x5 matrices so that one filter inverts first and then takes
        // gray. Each color row comes out as [-0.2126, -0.7152, -0.0722, 0, 255], so white maps to
        // 0 and black to 255.
        float[] grayInvertMatrix = new float[20];

        int k = 0;
        for (int i = 0; i < 20; i += 5) {
            for (int j = 0; j < 4; j++) {
                grayInvertMatrix[k] = grayMatrix[i + 0] * invertMatrix[j + 0] +
                        grayMatrix[i + 1] * invertMatrix[j + 5] +
                        grayMatrix[i + 2] * invertMatrix[j + 10] +
                        grayMatrix[i + 3] * invertMatrix[j + 15];
                k++;
            }
            grayInvertMatrix[k] = grayMatrix[i + 0] * invertMatrix[4] +
                    grayMatrix[i + 1] * invertMatrix[9] +
                    grayMatrix[i + 2] * invertMatrix[14] +
                    grayMatrix[i + 3] * invertMatrix[19] +
                    grayMatrix[i + 4];
            k++;
        }

        Canvas canvas = new Canvas(result);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        this.paint.setColorFilter(new ColorMatrixColorFilter(grayInvertMatrix));
        BitmapUtils.drawBitmapAt(canvas, bitmap, 0.0f, 0.0f, this.paint, false);
        this.paint.setColorFilter(null);
        BitmapUtils.releaseCanvas(canvas);

        // Because the blur runs in place, the mask given to the blend is the smoothed inverted
        // gray image, not the sharp one.
        LNativeFilter.applyBlur(result, result, 32);
        LNativeFilter.applyBlendBacklight(bitmap, result, darkAmount, brightAmount);

        return null;
    }

}
