package lib.image.filter.tone;

import android.content.Context;

import lib.image.filter.BaseFilter;

/**
 * Abstract base class for tone curve-based filters.
 * Provides utilities to generate a 256-entry lookup table
 * for various blend modes (screen, multiply, soft light, etc.).
 */
public abstract class ToneCurveFilter extends BaseFilter {

    public int curveNone = 0;
    public int curveScreen = 1;
    public int curveMultiply = 2;
    public int curveSoftLight = 3;
    public int curveColorDodge = 4;
    public int curveColorBurn = 5;
    public int curveVividLight = 6;

    /** Creates a new tone curve filter. */

    public ToneCurveFilter(Context context, String name, String label) {
        super(context, name, label);
    }

    /**
     * Generates a 256-entry lookup table for the given curve mode and amount.
     *
     * @param curve  one of the curve constants (screen, multiply, etc.)
     * @param amount blend amount in [0, 100]
     * @param out    output array of length 256 filled with mapped values 0..255
     */
    protected void buildCurve(int curve, int amount, int[] out) {
        for (int i = 0; i < 256; i++) {
            int n = i;

            if (curve == curveScreen) {
                // Squares the inverted value, so 128 becomes 255 - (127*127 >> 8) = 255 - 63 =
                // 192.
                n = 255 - (((255 - n) * (255 - n)) >> 8);
            } else if (curve == curveMultiply) {
                n = (n * n) >> 8;
            } else if (curve == curveSoftLight) {
                if (n < 128) {
                    // The shift by 7 rather than 8 doubles the square, so the two halves meet near
                    // 128: 127 maps to 126 and 128 maps to 129.
                    n = (n * n) >> 7;
                } else {
                    n = 255 - ((255 - n) * (255 - n) >> 7);
                }
            } else if (curve == curveColorDodge) {
                if (n >= 255) {
                    n = 255;
                } else {
                    // A guard is needed because 255 - n reaches zero at n = 255; for example 128
                    // gives 32640 / 127 = 257, which is clamped to 255.
                    n = Math.min((255 * n) / (255 - n), 255);
                }
            } else if (curve == curveColorBurn) {
                if (i <= 0) {
                    n = 0;
                } else {
                    // Input 0 would divide by zero, so it returns 0 before this; 64 gives 255 -
                    // 48705/64 = 255 - 761, which clamps to 0.
                    n = Math.max(255 - (255 * (255 - n) / n), 0);
                }
            } else if (curve == curveVividLight) {
                if (n < 128) {
                    if (i <= 0) {
                        n = 0;
                    } else {
                        n = Math.max(255 - 255 * (255 - n) / (2 * n), 0);
                    }
                } else {
                    if (n >= 255) {
                        n = 255;
                    } else {
                        // At n = 254 the divisor is 255 - 252 = 3, and it stays positive for every
                        // n below 255.
                        n = Math.min((255 * n) / (255 - ((n - 128) * 2)), 255);
                    }
                }

            }

            if (amount < 100) {
                // Linear mix toward the identity curve: amount 50 moves n halfway back toward i,
                // and integer division truncates toward zero.
                n = i + (((n - i) * amount) / 100);
            }

            out[i] = n;
        }
    }
}
