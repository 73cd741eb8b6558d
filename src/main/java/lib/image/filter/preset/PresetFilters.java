/*
 * Supplies the preset filter lists. Both methods build the same two filters in the same order, a
 * CopyFilter followed by a MedianFilter, as new instances on every call.
 */
package lib.image.filter.preset;

import android.content.Context;

import app.locale.LocaleManager;

import lib.image.filter.BaseFilter;
import lib.image.filter.tone.CopyFilter;

public class PresetFilters {
    public static BaseFilter[] createFilters(Context context) {
        return new BaseFilter[]{
                new CopyFilter(context, "CopyFilter", LocaleManager.getString2(context, 440)),
                new MedianFilter(context, "MedianFilter", LocaleManager.getString2(context, 510))
        };
    }

    /**
     * Returns the same content as createFilters, but each array holds its own objects, so changing
     * a parameter in one array does not affect the other.
     */
    public static BaseFilter[] createDefaultFilters(Context context) {
        return new BaseFilter[] {
                new CopyFilter(context, "CopyFilter", LocaleManager.getString2(context, 440)),
                new MedianFilter(context, "MedianFilter", LocaleManager.getString2(context, 510))
        };
    }
}
