/*
 * Builds arrays of newly constructed correction filters; each call makes new objects, so arrays
 * from separate calls hold no filter objects in common. The quick list holds four of the nine
 * filters in the full list, in the same relative order.
 */
package lib.image.filter.correction;

import android.content.Context;

import app.locale.LocaleManager;
import lib.image.filter.BaseFilter;
import lib.image.filter.tone.CopyFilter;

public class CorrectionFilters {
    public static BaseFilter[] createAllFilters(Context context) {
        // Both perspective filters take the same localized string, and the legacy one appends "
        // II" so the two labels differ.
        BaseFilter[] filters = new BaseFilter[]{
                new CopyFilter(context, "CopyFilter", LocaleManager.getString(context, 440)),
                new ColorTemperatureFilter(context, "ColorTemperatureFilter", LocaleManager.getString(context, 406)),
                new WhiteBalanceFilter(context, "WhiteBalanceFilter", LocaleManager.getString(context, 500)),
                new BacklightCorrectionFilter(context, "BacklightCorrectionFilter", LocaleManager.getString(context, 501)),
                new PerspectiveCorrectionFilter(context, "PerspectiveNewCorrectionFilter", LocaleManager.getString(context, 118)),
                new PerspectiveLegacyCorrectionFilter(context, "PerspectiveLegacyCorrectionFilter", LocaleManager.getString(context, 118) + " II"),
                new LensCorrectionFilter(context, "LensCorrectionFilter", LocaleManager.getString(context, 502)),
                new RedEyeCorrectionFilter(context, "RedEyeCorrectionFilter", LocaleManager.getString(context, 503)),
                new WhitenFilter(context, "WhitenCorrectionFilter", LocaleManager.getString(context, 504))
        };

        return filters;
    }

    /**
     * Constructs its own instances rather than reusing those from createAllFilters, so the two
     * lists never hold the same filter object.
     */
    public static BaseFilter[] createQuickFilters(Context context) {
        return new BaseFilter[]{
                new CopyFilter(context, "CopyFilter", LocaleManager.getString(context, 440)),
                new ColorTemperatureFilter(context, "ColorTemperatureFilter", LocaleManager.getString(context, 406)),
                new BacklightCorrectionFilter(context, "BacklightCorrectionFilter", LocaleManager.getString(context, 501)),
                new LensCorrectionFilter(context, "LensCorrectionFilter", LocaleManager.getString(context, 502))
        };
    }
}
