/*
 * Previews a single shape inside a view and keeps the style settings a user picks for new shapes.
 * applyShape must run first: it either rebuilds the style and shape from stored config under a
 * caller's prefix or copies them from a given shape, and each setter then both updates a field and
 * pushes the value to the preview shape. onDraw fits the shape into a centered box covering 80% of
 * the unzoomed view, but only after requestRedraw, applyShape or setShapeType has raised the
 * redraw flag. saveShape and saveShapeProperty write the same config keys back, and replaceShape
 * reapplies the stored style to another shape while keeping the preview's line settings.
 */
package app.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import app.database.AppDatabase;
import app.locale.LocaleManager;
import lib.shape.BaseLineShape;
import lib.shape.BlendModes;
import lib.shape.GradientFill;
import lib.shape.SettingsStore;
import lib.shape.ShapeFactory;
import lib.ui.widget.WidgetUtils;

/**
 * The cached style fields mirror what was last pushed to the preview shape. Getters read these
 * fields, not the shape, so changes must go through the setters to keep both in step.
 */
class ShapeView extends View {
   
   private final Context context;
   private SettingsStore listener;
   
   /**
    * Canvas scale factor; layout sizes are divided by it, so the shape fills the same share of the
    * view at any zoom.
    */
   private float zoom = 1;
   /**
    * Raised whenever the shape's bounds need recomputing; onDraw clears it after refitting, so
    * later draws reuse the last bounds.
    */
   private boolean needsRedraw;
   
   private boolean fillEnabled = true;
   private GradientFill fillColors = new GradientFill();
   private GradientFill strokeColors = new GradientFill();
   private int gradientAngle = 180;
   private int strokeGradientAngle = 180;
   private int hardness = 100;
   private int strokeHardness = 100;
   private int strokeThickness = 0;
   private boolean roundCap = true;
   private String strokePattern = null;
   private int strokePatternInterval = 100;
   private int shadowDistance = 0;
   private int shadowAngle = 45;
   private int shadowBlur = 0;
   private int shadowColor = 0xC0000000;
   private int alpha = 0xFF;
   /**
    * Holds the shape's line thickness, captured in applyShape and handed to the new shape in
    * setShapeType so a type change keeps it.
    */
   private int shapeIndex;
   /**
    * Blend-mode settings copied from the shape in applyShape and written back onto the shape in
    * replaceShape.
    */
   private BlendModes transform;
   private lib.shape.ShapeView shape;
   
   public ShapeView ( final Context context )
   {
      super(context);
      transform = new BlendModes();
      shapeIndex = 0;
      shape = null;
      needsRedraw = false;
      
      this.context = context;
   }
   
   /**
    * Worked fit for a 500x300 view at zoom 1 with a margin ratio of 1: the box starts at 400x240,
    * is cut to 240x240 because 400 > 240, and is centered at offsets 130 and 30, giving bounds
    * (130, 30, 370, 270). A ratio of 0 or less keeps the plain 80% box.
    */
   @Override
   protected void onDraw ( Canvas canvas )
   {
      super.onDraw(canvas);
      if (shape != null) {
         if (needsRedraw) {
            needsRedraw = false;
            float x = getWidth() / zoom;
            float y = getHeight() / zoom;
            float w = x * 0.8f;
            float h = y * 0.8f;
            float ratio = shape.getContentMargin();
            if (ratio > 0f) {
               if (w > h * ratio) {
                  w = h * ratio;
               } else {
                  h = w / ratio;
               }
            }
            // From here w and h hold the right and bottom edges, not the width and height.
            x = (x - w) / 2;
            y = (y - h) / 2;
            w += x;
            h += y;
            shape.setBounds(x, y, w, h);
            shape.buildPath(false);
            // Line shapes are then reduced to a horizontal segment through the box's vertical
            // middle. This must stay after buildPath.
            if (shape instanceof BaseLineShape) {
               // For the example bounds, the line runs at y = 30 + (270 - 30) / 2 = 150, from x =
               // 130 to 370.
               shape.setBounds(x, y + (h - y) / 2, w, y + (h - y) / 2);
            }
         }
         canvas.save();
         if (shape.getAngle() != 0) {
            // Rotation is applied in view pixels around the view's center before scaling, so the
            // zoom does not move the pivot.
            canvas.rotate(-shape.getAngle(), getWidth() / 2f, getHeight() / 2f);
         }
         canvas.scale(zoom, zoom);
         shape.drawWithTransform(canvas);
         canvas.restore();
      }
   }
   
   public final void setListener ( SettingsStore listener )
   {
      this.listener = listener;
   }
   
   public final void setZoom ( float value )
   {
      zoom = value;
   }
   
   /**
    * Sets the flag and posts an invalidate, which is safe from any thread, so the next onDraw
    * recomputes the bounds; the plain setters only invalidate and keep the old bounds.
    */
   public final void requestRedraw ()
   {
      needsRedraw = true;
      this.postInvalidate();
   }
   
   public String getShapeName ()
   {
      return ShapeFactory.serialize(this.shape);
   }
   
   /**
    * Swaps in a shape of another type only when the name differs, copying the current shape's
    * settings and the stored line thickness onto the new one. It dereferences the current shape,
    * so applyShape must have run.
    */
   public void setShapeType ( final String name )
   {
      if (!this.shape.getShapeType().equals(name)) {
         lib.shape.ShapeView shape = ShapeFactory.getInstance(context).create(context, name, listener, false);
         shape.copyShapeFrom(this.shape);
         shape.setLineThickness(shapeIndex);
         this.shape = shape;
         this.shape.setDirty(true);
         this.needsRedraw = true;
         this.postInvalidate();
      }
   }
   
   /**
    * With a null shape, rebuilds the whole style from config under prefix + ".AddShape" and
    * creates the preview shape from the stored type name. Otherwise it copies the style from the
    * given shape and builds a separate preview of the same type. An alpha of 0 or more then
    * overrides the alpha from either source, and a negative alpha keeps it.
    */
   public void applyShape ( final String prefix, final lib.shape.ShapeView shape, int alpha )
   {
      if (shape == null) {
         String key = prefix + ".AddShape";
         String name = AppDatabase.getInstance().getConfig(key + ".ShapeLast", "");
         fillEnabled = AppDatabase.getInstance().getConfigBoolean(key + ".ShapeFill", true);
         // Fill colors are read from the combined key and from separate top and bottom keys, with
         // opaque white as the fallback; strokes fall back to opaque black.
         fillColors.loadPair(
            AppDatabase.getInstance().getConfig(key + ".ShapeFillColor", ""),
            AppDatabase.getInstance().getConfig(key + ".ShapeColor", ""),
            AppDatabase.getInstance().getConfig(key + ".ShapeBottomColor", ""),
            0xFFFFFFFF);
         strokeColors.loadPairWithDefaults(
            AppDatabase.getInstance().getConfig(key + ".ShapeStrokeColor", ""),
            AppDatabase.getInstance().getConfig(key + ".ShapeStrokeTopColor", ""),
            AppDatabase.getInstance().getConfig(key + ".ShapeStrokeBottomColor", ""),
            0xFF000000, 0xFF000000);
         gradientAngle = AppDatabase.getInstance().getConfigInt(key + ".ShapeGradientAngle", 180);
         strokeGradientAngle = AppDatabase.getInstance().getConfigInt(key + ".ShapeStrokeGradientAngle", 180);
         hardness = AppDatabase.getInstance().getConfigInt(key + ".ShapeHardness", 100);
         strokeHardness = AppDatabase.getInstance().getConfigInt(key + ".ShapeStrokeHardness", 100);
         // The stroke thickness default passes through dpToPx with 0 dp, which gives 0 pixels.
         strokeThickness = AppDatabase.getInstance().getConfigInt(key + ".ShapeStrokeThickness", LocaleManager.dpToPx(getContext(), 0));
         strokeCapRoundFromConfig(key);
         strokePattern = AppDatabase.getInstance().getConfig(key + ".ShapeStrokePattern", "");
         strokePatternInterval = AppDatabase.getInstance().getConfigInt(key + ".ShapeStrokePatternInterval", 100);
         shadowDistance = AppDatabase.getInstance().getConfigInt(key + ".ShapeShadowDistance", 0);
         shadowAngle = AppDatabase.getInstance().getConfigInt(key + ".ShapeShadowAngle", 45);
         shadowBlur = AppDatabase.getInstance().getConfigInt(key + ".ShapeShadowBlur", 0);
         shadowColor = AppDatabase.getInstance().getConfigInt(key + ".ShapeShadowColor", 0xC0000000);
         this.alpha = AppDatabase.getInstance().getConfigInt(key + ".ShapeAlpha", 0xFF);
         this.shape = ShapeFactory.getInstance(context).create(context, name, listener, false);
         this.shape.setFillEnabled(fillEnabled);
         this.shape.setFillColor(fillColors);
         this.shape.setStrokeColor(strokeColors);
         this.shape.setFillGradientAngle(gradientAngle);
         this.shape.setStrokeGradientAngle(strokeGradientAngle);
         this.shape.setFillHardness(hardness);
         this.shape.setStrokeHardness(strokeHardness);
         this.shape.setStrokeThickness(strokeThickness);
         this.shape.setStrokeCapRound(roundCap);
         this.shape.setStrokePattern(strokePattern);
         this.shape.setStrokePatternInterval(strokePatternInterval);
         this.shape.setShadowDistance(shadowDistance);
         this.shape.setShadowAngle(shadowAngle);
         this.shape.setShadowBlur(shadowBlur);
         this.shape.setShadowColor(shadowColor);
         this.shape.setAlpha(this.alpha);
      } else {
         this.fillEnabled = shape.isFillEnabled();
         this.fillColors.copyFrom(shape.getFillColor());
         this.strokeColors.copyFrom(shape.getStrokeColor());
         this.gradientAngle = shape.getFillGradientAngle();
         this.strokeGradientAngle = shape.getStrokeGradientAngle();
         this.hardness = shape.getFillHardness();
         this.strokeHardness = shape.getStrokeHardness();
         this.strokeThickness = shape.getStrokeThickness();
         this.roundCap = shape.isStrokeCapRound();
         this.strokePattern = shape.getStrokePattern();
         this.strokePatternInterval = shape.getStrokePatternInterval();
         this.shadowDistance = shape.getShadowDistance();
         this.shadowAngle = shape.getShadowAngle();
         this.shadowBlur = shape.getShadowBlur();
         this.shadowColor = shape.getShadowColor();
         this.alpha = shape.getAlpha();
         // The preview is a fresh instance built from the given shape's serialized type, so later
         // edits here do not touch the caller's shape.
         this.shape = ShapeFactory.getInstance(context).create(context, ShapeFactory.serialize(shape), listener, false);
         this.shape.copyShapeFrom(shape);
      }
      if (alpha >= 0) {
         this.alpha = alpha;
         if (this.shape != null) {
            this.shape.setAlpha(this.alpha);
         }
      }
      // These steps run for both sources, so shapeIndex, transform and the redraw flag always come
      // from the preview shape just set.
      this.shapeIndex = this.shape.getLineThickness();
      this.transform.copyFrom(this.shape.getBlendMode());
      this.shape.setDirty(true);
      this.needsRedraw = true;
   }
   
   /**
    * Only the stored value "Square" gives a square cap; a missing key, "Round" or any other text
    * gives a round one.
    */
   private void strokeCapRoundFromConfig ( String key )
   {
      this.roundCap = !("Square".equals(AppDatabase.getInstance().getConfig(key +
         ".ShapeStrokeCap", "Round")));
   }
   
   /**
    * Writes the current style and shape type under the same keys applyShape reads. Fill and stroke
    * colors go only to their combined keys, and the separate top and bottom keys are left as they
    * were.
    */
   public void saveShape ( final String prefix )
   {
      String key = prefix + ".AddShape";
      AppDatabase.getInstance().setConfig(key + ".ShapeLast", getShapeName());
      AppDatabase.getInstance().setConfigBoolean(key + ".ShapeFill", fillEnabled);
      AppDatabase.getInstance().setConfig(key + ".ShapeFillColor", fillColors.serialize());
      AppDatabase.getInstance().setConfig(key + ".ShapeStrokeColor", strokeColors.serialize());
      AppDatabase.getInstance().setConfigInt(key + ".ShapeGradientAngle", gradientAngle);
      AppDatabase.getInstance().setConfigInt(key + ".ShapeStrokeGradientAngle", strokeGradientAngle);
      AppDatabase.getInstance().setConfigInt(key + ".ShapeHardness", hardness);
      AppDatabase.getInstance().setConfigInt(key + ".ShapeStrokeHardness", strokeHardness);
      AppDatabase.getInstance().setConfigInt(key + ".ShapeStrokeThickness", strokeThickness);
      AppDatabase.getInstance().setConfig(key + ".ShapeStrokeCap", roundCap ? "Round" : "Square");
      AppDatabase.getInstance().setConfig(key + ".ShapeStrokePattern", strokePattern);
      AppDatabase.getInstance().setConfigInt(key + ".ShapeStrokePatternInterval", strokePatternInterval);
      AppDatabase.getInstance().setConfigInt(key + ".ShapeShadowDistance", shadowDistance);
      AppDatabase.getInstance().setConfigInt(key + ".ShapeShadowAngle", shadowAngle);
      AppDatabase.getInstance().setConfigInt(key + ".ShapeShadowBlur", shadowBlur);
      AppDatabase.getInstance().setConfigInt(key + ".ShapeShadowColor", shadowColor);
      AppDatabase.getInstance().setConfigInt(key + ".ShapeAlpha", this.alpha);
   }
   
   /**
    * Persists only the group of values that matches the code: 13 for both gradient angles, 7 for
    * alpha, 8 for the stroke settings and 15 for the shadow. Any other code writes nothing. Being
    * static, it reads from the given shape, not from a preview instance.
    */
   public static void saveShapeProperty ( final String prefix, final lib.shape.ShapeView shape, final int code )
   {
      String key = prefix + ".AddShape";
      if (code == 13) {
         AppDatabase.getInstance().setConfigInt(key + ".ShapeGradientAngle", shape.getFillGradientAngle());
         AppDatabase.getInstance().setConfigInt(key + ".ShapeStrokeGradientAngle", shape.getStrokeGradientAngle());
      } else if (code == 7) {
         AppDatabase.getInstance().setConfigInt(key + ".ShapeAlpha", shape.getAlpha());
      } else if (code == 8) {
         AppDatabase.getInstance().setConfigInt(key + ".ShapeStrokeThickness", shape.getStrokeThickness());
         AppDatabase.getInstance().setConfig(key + ".ShapeStrokeCap", shape.isStrokeCapRound() ? "Round" : "Square");
         AppDatabase.getInstance().setConfig(key + ".ShapeStrokePattern", shape.getStrokePattern());
         AppDatabase.getInstance().setConfigInt(key + ".ShapeStrokePatternInterval", shape.getStrokePatternInterval());
      } else if (code == 15) {
         AppDatabase.getInstance().setConfigInt(key + ".ShapeShadowDistance", shape.getShadowDistance());
         AppDatabase.getInstance().setConfigInt(key + ".ShapeShadowAngle", shape.getShadowAngle());
         AppDatabase.getInstance().setConfigInt(key + ".ShapeShadowBlur", shape.getShadowBlur());
         AppDatabase.getInstance().setConfigInt(key + ".ShapeShadowColor", shape.getShadowColor());
      }
   }
   
   public boolean isFillEnabled ()
   {
      return this.fillEnabled;
   }
   
   public void setFillEnabled ( boolean value )
   {
      this.fillEnabled = value;
      this.shape.setFillEnabled(this.fillEnabled);
      postInvalidate();
   }
   
   public GradientFill getFillColors ()
   {
      return this.fillColors;
   }
   
   /**
    * The field gets a copy while the shape receives the caller's object itself.
    */
   public void setFillColors ( GradientFill value )
   {
      this.fillColors.copyFrom(value);
      this.shape.setFillColor(value);
      postInvalidate();
   }
   
   public GradientFill getStrokeColors ()
   {
      return this.strokeColors;
   }
   
   public void setStrokeColors ( GradientFill value )
   {
      this.strokeColors.copyFrom(value);
      this.shape.setStrokeColor(value);
      postInvalidate();
   }
   
   public int getGradientAngle ()
   {
      return this.gradientAngle;
   }
   
   public void setGradientAngle ( int value )
   {
      this.gradientAngle = value;
      this.shape.setFillGradientAngle(this.gradientAngle);
      postInvalidate();
   }
   
   public int getStrokeGradientAngle ()
   {
      return this.strokeGradientAngle;
   }
   
   public void setStrokeGradientAngle ( int value )
   {
      this.strokeGradientAngle = value;
      this.shape.setStrokeGradientAngle(this.strokeGradientAngle);
      postInvalidate();
   }
   
   public int getHardness ()
   {
      return this.hardness;
   }
   
   public void setHardness ( int value )
   {
      this.hardness = value;
      this.shape.setFillHardness(this.hardness);
      postInvalidate();
   }
   
   public int getStrokeHardness ()
   {
      return this.strokeHardness;
   }
   
   public void setStrokeHardness ( int value )
   {
      this.strokeHardness = value;
      this.shape.setStrokeHardness(this.strokeHardness);
      postInvalidate();
   }
   
   public int getStrokeThickness ()
   {
      return this.strokeThickness;
   }
   
   public void setStrokeThickness ( int value )
   {
      this.strokeThickness = value;
      this.shape.setStrokeThickness(this.strokeThickness);
      postInvalidate();
   }
   
   public boolean isRoundCap ()
   {
      return this.roundCap;
   }
   
   public void setRoundCap ( boolean value )
   {
      this.roundCap = value;
      this.shape.setStrokeCapRound(this.roundCap);
      postInvalidate();
   }
   
   public String getStrokePattern ()
   {
      return this.strokePattern;
   }
   
   public void setStrokePattern ( String value )
   {
      this.strokePattern = value;
      this.shape.setStrokePattern(this.strokePattern);
      postInvalidate();
   }
   
   public int getStrokePatternInterval ()
   {
      return this.strokePatternInterval;
   }
   
   public void setStrokePatternInterval ( int value )
   {
      this.strokePatternInterval = value;
      this.shape.setStrokePatternInterval(this.strokePatternInterval);
      postInvalidate();
   }
   
   /**
    * The next three property pairs keep no field; they read and write the shape's line-cap,
    * line-pattern and line-pattern-interval values directly.
    */
   public boolean isShapeLocked ()
   {
      return this.shape.isLineCapRound();
   }
   
   public void setShapeLocked ( boolean value )
   {
      this.shape.setLineCapRound(value);
      postInvalidate();
   }
   
   public String getShapeLabel ()
   {
      return this.shape.getLinePattern();
   }
   
   public void setShapeLabel ( String value )
   {
      this.shape.setLinePattern(value);
      postInvalidate();
   }
   
   public int getShapeOffset ()
   {
      return this.shape.getLinePatternInterval();
   }
   
   public void setShapeOffset ( int value )
   {
      this.shape.setLinePatternInterval(value);
      postInvalidate();
   }
   
   public int getShadowDistance ()
   {
      return this.shadowDistance;
   }
   
   public void setShadowDistance ( int value )
   {
      this.shadowDistance = value;
      this.shape.setShadowDistance(this.shadowDistance);
      postInvalidate();
   }
   
   public int getShadowAngle ()
   {
      return this.shadowAngle;
   }
   
   public void setShadowAngle ( int value )
   {
      this.shadowAngle = value;
      this.shape.setShadowAngle(this.shadowAngle);
      postInvalidate();
   }
   
   public int getShadowBlur ()
   {
      return this.shadowBlur;
   }
   
   public void setShadowBlur ( int value )
   {
      this.shadowBlur = value;
      this.shape.setShadowBlur(this.shadowBlur);
      postInvalidate();
   }
   
   public int getShadowColor ()
   {
      return this.shadowColor;
   }
   
   public void setShadowColor ( int value )
   {
      this.shadowColor = value;
      this.shape.setShadowColor(this.shadowColor);
      postInvalidate();
   }
   
   public int getShapeAlpha ()
   {
      return this.alpha;
   }
   
   public void setShapeAlpha ( int value )
   {
      this.alpha = value;
      this.shape.setAlpha(this.alpha);
      postInvalidate();
   }
   
   public void resetShape ()
   {
      this.shape.onAttached();
   }
   
   public boolean isSameShape ( lib.shape.ShapeView shape )
   {
      return ShapeFactory.isSameShape(this.shape, shape);
   }
   
   /**
    * Turns the given shape into the preview's shape with the stored style reapplied and returns
    * the preview instance, not the argument. The preview's own line thickness, cap, pattern and
    * interval are saved before copyShapeFrom and restored after it, so they survive the copy. With
    * null, only the dirty flag is cleared and the blend mode reset.
    */
   public lib.shape.ShapeView replaceShape ( lib.shape.ShapeView shape )
   {
      this.shape.setDirty(false);
      if (shape != null) {
         int lineThickness = this.shape.getLineThickness();
         boolean lineCapRound = this.shape.isLineCapRound();
         String linePattern = this.shape.getLinePattern();
         int linePatternInterval = this.shape.getLinePatternInterval();
         this.shape.copyShapeFrom(shape);
         this.shape.setFillEnabled(this.fillEnabled);
         this.shape.setFillColor(this.fillColors);
         this.shape.setStrokeColor(this.strokeColors);
         this.shape.setFillGradientAngle(this.gradientAngle);
         this.shape.setStrokeGradientAngle(this.strokeGradientAngle);
         this.shape.setFillHardness(this.hardness);
         this.shape.setStrokeHardness(this.strokeHardness);
         this.shape.setStrokeThickness(this.strokeThickness);
         this.shape.setStrokeCapRound(this.roundCap);
         this.shape.setStrokePattern(this.strokePattern);
         this.shape.setStrokePatternInterval(this.strokePatternInterval);
         this.shape.setShadowDistance(this.shadowDistance);
         this.shape.setShadowAngle(this.shadowAngle);
         this.shape.setShadowBlur(this.shadowBlur);
         this.shape.setShadowColor(this.shadowColor);
         this.shape.setAlpha(this.alpha);
         this.shape.setLineThickness(lineThickness);
         this.shape.setLineCapRound(lineCapRound);
         this.shape.setLinePattern(linePattern);
         this.shape.setLinePatternInterval(linePatternInterval);
      }
      // Runs even when the argument is null, so the returned shape always carries the stored blend
      // mode.
      this.shape.getBlendMode().copyFrom(transform);
      return this.shape;
   }
   
   public BlendModes getTransform ()
   {
      return this.transform;
   }
   
   public boolean isShapeReady ()
   {
      return this.shape.applyHandleMask();
   }
   
   /**
    * Once attached, the view is switched to a software layer when hardware acceleration is on.
    */
   @Override
   public void onAttachedToWindow ()
   {
      super.onAttachedToWindow();
      WidgetUtils.useSoftwareLayerIfAccelerated(this);
   }
   
}
