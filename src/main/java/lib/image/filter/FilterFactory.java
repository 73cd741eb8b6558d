/*
 * Picks a filter set by number: 0 gives the effect filters, 1 the transform filters, and 2 the
 * effect2 package's filters.
 */
package lib.image.filter;

import android.content.Context;

import lib.image.filter.effect.EffectFilters;
import lib.image.filter.transform.TransformFilters;

public class FilterFactory {
    public static BaseFilter[] createFilterOptions(Context context, int option) {
        if (option == 0) {
            return EffectFilters.createAllFilters(context);
        } else if (option == 1) {
            return TransformFilters.create(context);
        } else if (option == 2) {
            return lib.image.filter.effect2.FilterFactory.createFilters(context);
        }
        // Any other number, such as -1 or 3, falls back to the same set as 0.
        return EffectFilters.createAllFilters(context);
    }
}
