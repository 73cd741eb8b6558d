/*
 * Builds the effect filters in a fixed order, starting with CopyFilter. Each filter gets an
 * explicit id and a localized name, and the ids are not derived from class names; for example,
 * EdgeGlowFilter is registered as VignetteLegacyFilter.
 */
package lib.image.filter.effect2;

import android.content.Context;

import app.locale.LocaleManager;
import lib.image.filter.BaseFilter;
import lib.image.filter.tone.CopyFilter;

public class FilterFactory
{
  /**
   * Returns new instances on each call; the context supplies localized names and the resources the
   * filters load.
   */
  public static BaseFilter[] createFilters(Context context)
  {
    return new BaseFilter[]{
        new CopyFilter(context, "CopyFilter", LocaleManager.getString2(context, 486)),
        new ColorFilter2(context, "ColorFilter", LocaleManager.getString2(context, 487)),
        new ColorTextFilter(context, "ColorTextFilter", LocaleManager.getString2(context, 488)),
        new DropShadowFilter(context, "DropShadowFilter", LocaleManager.getString2(context, 489)),
        new RoundMaskFilter(context, "StrokeFilter", LocaleManager.getString2(context, 490)),
        new OvalMaskFilter(context, "StrokeCircularFilter", LocaleManager.getString2(context, 491)),
        new GridFilter(context, "GridFilter", LocaleManager.getString2(context, 492)),
        new VignetteFilter(context, "VignetteFilter", LocaleManager.getString2(context, 493)),
        new EdgeGlowFilter(context, "VignetteLegacyFilter", LocaleManager.getString2(context, 494)),
        new SpringNoteFilter(context, "SpringNoteFilter", LocaleManager.getString2(context, 495)),
        new ClipFilter(context, "ClipFilter", LocaleManager.getString2(context, 496)),
        new WoodFrameFilter(context, "WoodFilter", LocaleManager.getString2(context, 497)),
        new EdgeFadeFilter(context, "SteelPipeFilter", LocaleManager.getString2(context, 498))
    };
  }
}
