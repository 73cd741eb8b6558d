package lib.text.bidi;

import android.icu.text.ArabicShaping;
import android.icu.text.ArabicShapingException;
import android.os.Build;

/**
 * Shapes a right-to-left run into its contextual letter forms, so the run still joins once its
 * characters are drawn one by one in reversed order.
 */
public final class RtlConverter {

    private RtlConverter() {
    }

    /** Returns the run with Arabic letters shaped; other text, and API levels below 24, pass through. */
    public static String convert(String text) throws ArabicShapingException {
        // android.icu exists from API 24 on; older devices get the run back unshaped.
        if (Build.VERSION.SDK_INT < 24) {
            return text;
        }
        // Shaping problems reach the caller as ArabicShapingException.
        return new ArabicShaping(ArabicShaping.LETTERS_SHAPE).shape(text);
    }
}
