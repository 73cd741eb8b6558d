/*
 * Builds the full effect filter list. Each entry is created new with the context, an internal name
 * string and a display name fetched from LocaleManager by numeric id. The array order is the order
 * callers receive. Several internal names differ from the class they are paired with:
 * ContrastFilter is registered as BlackAndWhiteHighContrastFilter, ColorFill as EraserFilter and
 * Grayscale as ColorSplashBrushFilter. Code that looks filters up by name therefore gets the class
 * written beside that name. CopyFilter comes from the tone package and is first in the list.
 */
package lib.image.filter.effect;

import android.content.Context;

import app.locale.LocaleManager;

import lib.image.filter.BaseFilter;
import lib.image.filter.tone.CopyFilter;

public class EffectFilters {
    /**
     * Each call constructs a new set of filter objects, so per-instance state such as an overlay's
     * loaded bitmap or a curve table belongs to that array's objects alone.
     */
    public static BaseFilter[] createAllFilters(Context context) {
        // The two RGB colour-replace entries reuse display ids 449 and 450 and append " (RGB)",
        // which keeps their labels distinct from the hue-based entries with the same ids.
        return new BaseFilter[]{
                new CopyFilter(context, "CopyFilter", LocaleManager.getString2(context, 440)),
                new GammaFilter(context, "GammaCorrectionFilter", LocaleManager.getString2(context, 441)),
                new ShadowHighlightFilter(context, "BrightnessFilter", LocaleManager.getString2(context, 408)),
                new HistogramStretch(context, "HistogramAutoContrastFilter", LocaleManager.getString2(context, 442)),
                new HistogramAutoToneFilter(context, "HistogramAutoToneFilter", LocaleManager.getString2(context, 443)),
                new ImageAdjustFilter(context, "ColorCorrectionFilter", LocaleManager.getString2(context, 444)),
                new VibranceFilter(context, "VibranceFilter", LocaleManager.getString2(context, 445)),
                new RgbCurveFilter(context, "ColorBalanceFilter", LocaleManager.getString2(context, 446)),
                new ColorSplashSaturation(context, "ColorSplashFilter", LocaleManager.getString2(context, 447)),
                new Grayscale(context, "ColorSplashBrushFilter", LocaleManager.getString2(context, 448)),
                new ColorSplashHueTouch(context, "ColorReplaceFilter", LocaleManager.getString2(context, 449)),
                new ColorSplashHue(context, "ColorReplace2Filter", LocaleManager.getString2(context, 450)),
                new ColorSplashRgbTouch(context, "ColorReplaceRgbFilter", LocaleManager.getString2(context, 449) + " (RGB)"),
                new ColorSplashRgb(context, "ColorReplaceRgb2Filter", LocaleManager.getString2(context, 450) + " (RGB)"),
                new HighlightsFilter(context, "ColorDodgeFilter", LocaleManager.getString2(context, 451)),
                new ShadowsFilter(context, "ColorBurnFilter", LocaleManager.getString2(context, 452)),
                new CurveFilter(context, "ColorVividLightFilter", LocaleManager.getString2(context, 453)),
                new BlendColorFilter(context, "BlendColorFilter", LocaleManager.getString2(context, 454)),
                new ColorBlend(context, "FillFilter", LocaleManager.getString2(context, 455)),
                new BloomFilter(context, "BloomFilter", LocaleManager.getString2(context, 456)),
                new Diffuse(context,"DiffuseFilter", LocaleManager.getString2(context, 457)),
                new SharpenFilter(context, "SharpenFilter", LocaleManager.getString2(context, 458)),
                new UnsharpMaskFilter(context, "UnsharpMaskFilter", LocaleManager.getString2(context, 459)),
                new BlurFilter(context, "BlurFilter", LocaleManager.getString2(context, 460)),
                new SmartBlurFilter(context, "SmartBlurFilter", LocaleManager.getString2(context, 461)),
                new ZoomBlurFilter(context, "ZoomBlurFilter", LocaleManager.getString2(context, 462)),
                new SketchFilter(context, "SketchFilter", LocaleManager.getString2(context, 464)),
                new OilPaintFilter(context, "OilPaintFilter", LocaleManager.getString2(context, 465)),
                new CrossProcessFilter(context, "CrossProcessFilter", LocaleManager.getString2(context, 466)),
                new LomoFilter(context, "LomoFilter", LocaleManager.getString2(context, 467)),
                new SepiaFilter(context, "SepiaFilter", LocaleManager.getString2(context, 468)),
                new LightFilter(context, "LightFilter", LocaleManager.getString2(context, 469)),
                new ContrastFilter(context, "BlackAndWhiteHighContrastFilter", LocaleManager.getString2(context, 470)),
                new ColorFill(context, "EraserFilter", LocaleManager.getString2(context, 124)),
                new OpacityFilter(context, "OpcityFilter", LocaleManager.getString2(context, 471)),
                new OverlayFilter(context, "OverlayFilter", LocaleManager.getString2(context, 472)),
                new MosaicFilter(context, "MosaicFilter", LocaleManager.getString2(context, 473)),
                new Sobel(context, "EdgeFilter", LocaleManager.getString2(context, 474)),
                new SobelColor(context, "EdgeColorFilter", LocaleManager.getString2(context, 475)),
                new ConvolutionFilter(context, "EmbossFilter", LocaleManager.getString2(context, 476)),
                new Desaturate(context, "GrayFilter", LocaleManager.getString2(context, 477)),
                new InvertFilter(context, "InvertFilter", LocaleManager.getString2(context, 478)),
                new SwapFilter(context, "SwapFilter", LocaleManager.getString2(context, 479)),
        };
    }
}
