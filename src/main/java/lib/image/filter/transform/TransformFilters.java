/*
 * Builds the eleven transform filters in a fixed order, from a plain copy first to the fish-eye
 * last, as new instances on each call. Each filter receives the context, a class-name string equal
 * to its simple class name, and a localized display name. The flip and mirror names join two
 * localized strings with a line break and parentheses.
 */
package lib.image.filter.transform;

import android.content.Context;

import app.locale.LocaleManager;
import lib.image.filter.BaseFilter;
import lib.image.filter.tone.CopyFilter;

public class TransformFilters {
    @SuppressWarnings("SpellCheckingInspection")
    public static BaseFilter[] create(Context context) {
        // The X and Y variants reuse strings 108 and 109, the same labels that the skew and
        // perspective filters give their X and Y amounts.
        BaseFilter[] filters = new BaseFilter[]{
                new CopyFilter(context, "CopyFilter", LocaleManager.getString2(context, 440)),
                new FlipXFilter(context, "FlipXFilter", LocaleManager.getString2(context, 107) +
                        "\n(" + LocaleManager.getString2(context, 108) + ")"),
                new FlipYFilter(context, "FlipYFilter", LocaleManager.getString2(context, 107) +
                        "\n(" + LocaleManager.getString2(context, 109) + ")"),
                new RoundCornersFilter(context, "RoundCornersFilter",
                        LocaleManager.getString2(context, 480)),
                new ReflectionFilter(context, "ReflectionFilter", LocaleManager.getString2(context, 481)),
                new MirrorXFilter(context, "MirrorXFilter",
                        LocaleManager.getString2(context, 482) +
                                "\n(" + LocaleManager.getString2(context, 108) + ")"),
                new MirrorYFilter(context, "MirrorYFilter",
                        LocaleManager.getString2(context, 482) +
                                "\n(" + LocaleManager.getString2(context, 109) + ")"),
                new StretchFilter(context, "StretchFilter", LocaleManager.getString2(context, 483)),
                new SkewFilter(context, "SkewFilter", LocaleManager.getString2(context, 484)),
                new PerspectiveFilter(context, "PerspectiveFilter", LocaleManager.getString2(context, 118)),
                new FishEyeFilter(context, "FishEyeFilter", LocaleManager.getString2(context, 485)),
        };

        return filters;
    }
}
