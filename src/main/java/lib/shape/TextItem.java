/*
 * Renders an editable text element: a template string is expanded with a key/value map, split into
 * lines, wrapped, measured horizontally or as vertical columns, and drawn as background, shadow,
 * outline and fill, optionally along a warp path. setText fills the shared lines list. layout
 * measures once at a neutral size of 100 to get textWidth/textHeight, which fix the aspect ratio,
 * then again at the real textSize to set bounds8, ascent, descent, lineAdvance and the box size.
 * drawText and getContent call layout before reading those fields. onFinish, setRect and the scale
 * handlers convert between item size and textSize. Every setting is saved to and restored from a
 * ParamStore under fixed keys.
 */
package lib.shape;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lib.util.text.MessageBuilder;

public class TextItem extends EditableItem {

   // parameters
   private String text = "";
   /**
    * Values that MessageBuilder substitutes into text in setText. The map is a private copy, so
    * later changes to the caller's map have no effect.
    */
   private Map<String, String> textMap = new HashMap<>();
   /**
    * Wrap limit passed to BidiLine.wrapInto for every line. -1 is the default here and in
    * restoreState.
    */
   private int wrapLength = -1;
   private boolean wrapBreakWord = false;
   private FontEntry font = FontEntry.getDefault();
   private String fontSource = "";
   /**
    * A value of 0 or less means the item has not been sized yet. setRect checks for this and
    * derives an initial size.
    */
   private float textSize = 0;
   private GradientFill textColor = new GradientFill(0xffffffff, 0xffffffff);
   private GradientFill outlineColor = new GradientFill(0xff000000, 0xff000000);
   /**
    * Both stops have a zero alpha byte, unlike the opaque text and outline defaults.
    */
   private GradientFill backgroundColor = new GradientFill(0xffffff, 0xffffff);
   /**
    * Percentage used for the outline stroke: thickness = textSize * 0.15 * outlineSize / 100. For
    * example, textSize 50 and outlineSize 32 give 2.4 px.
    */
   private int outlineSize = 32;
   /**
    * 0 aligns to the start, 1 centers, 2 aligns to the right edge (horizontal) or the bottom edge
    * (vertical). setAlign maps any other value to 0.
    */
   private int align = 0;
   /**
    * 0 is horizontal and 1 is vertical columns, as read by isVerticalText.
    */
   private int orientation = 0;
   /**
    * Percent of the text size. In horizontal mode it goes to Paint.setLetterSpacing as a fraction.
    * In vertical mode it stretches each character cell. restoreState clamps it to -25..25.
    */
   private int letterSpacing = 0;
   /**
    * Percent of the measured line extent used as the line advance. restoreState clamps it to
    * 50..150.
    */
   private int lineHeight = 100;
   /**
    * Padding per side, as a percent of textSize. layout doubles it for both sides, so textSize 100
    * with paddingX 10 adds 20 px to the width.
    */
   private int paddingX = 10;
   private int paddingY = 10;
   private GravityPicker initialPosition = new GravityPicker(true);
   private boolean keepAspectRatio = false;
   /**
    * Angles passed to GradientFill.getShader for the fill, outline and background shaders.
    */
   private int gradientAngle = 180;
   private int outlineGradientAngle = 180;
   private int backgroundGradientAngle = 180;
   /**
    * Blur strengths clamped to 0..100 by their setters, which also rebuild the matching mask
    * filters.
    */
   private int textBlur = 0;
   private int outlineBlur = 0;
   private int backgroundBlur = 0;
   /**
    * Applied only to horizontal text, and only when it is not empty. Warped horizontal text also
    * turns off the aspect ratio lock.
    */
   private TextPathRenderer warp = new TextPathRenderer();

   // aux
   private final Matrix matrix = new Matrix();
   private final Paint paint;
   /**
    * Union bounds of all lines from the last measure. In horizontal mode the left and right come
    * from glyph bounds and the height is lineAdvance times the line count. In vertical mode the
    * top and bottom come from the columns and the width is lineAdvance times the line count.
    */
   private final Rect bounds8 = new Rect();
   /**
    * Box size computed by layout at the current textSize. onFinish and setRect apply it as the
    * item size.
    */
   private float boxWidth;
   private float boxHeight;
   /**
    * Text extent plus padding, measured at the neutral size 100. It is the reference aspect ratio
    * for the box, for locked resizing and for onFinish.
    */
   private float textWidth;
   private float textHeight;
   /**
    * Total padding (both sides) in pixels at the current textSize.
    */
   private float paddingPxX = 0;
   private float paddingPxY = 0;
   /**
    * Orientation at the last neutral measure. onFinish compares it with the previous value to
    * detect a switch between horizontal and vertical.
    */
   private int lastOrientation = 0;
   /**
    * Horizontal: font ascent/descent widened by any glyph bounds that reach past them. Vertical:
    * plain font metrics.
    */
   private int ascent = 0;
   private int descent = 0;
   private int lineAdvance = 0;
   /**
    * Index of the line with the widest (horizontal) or tallest (vertical) bounds. It stays -1 when
    * there are no lines.
    */
   private int longestLineIndex = -1;
   private ArrayList<BidiLine> lines = new ArrayList<>();
   private Path glyphPath = new Path();
   private Paint.FontMetricsInt fontMetrics = new Paint.FontMetricsInt();
   /**
    * Cached mask filters. They are null until a blur setter runs or after clearProperties, and
    * copyFrom shares them by reference.
    */
   private BlurMaskFilter textBlurFilter = null;
   private BlurMaskFilter outlineBlurFilter = null;
   private BlurMaskFilter backgroundBlurFilter = null;

   public TextItem(Context context) {
      super(context);
      // One Paint is shared by measuring and drawing, so each pass sets its own style, size,
      // shader and mask filter. Round joins and caps keep outline strokes smooth at corners.
      paint = new Paint();
      paint.setAntiAlias(true);
      paint.setDither(false);
      paint.setFilterBitmap(true);
      paint.setStrokeJoin(Paint.Join.ROUND);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setColor(0xffffffff);
   }

   @Override
   public void clearProperties() {
      // Only the cached blur filters are dropped. They come back only when setTextBlur,
      // setOutlineBlur or setBackgroundBlur runs again.
      textBlurFilter = outlineBlurFilter = backgroundBlurFilter = null;
   }

   @Override
   public EditableItem createNew(Context context) {
      // The new item is a full copy of this one through copyFrom, including the wrapped lines.
      TextItem item = new TextItem(context);
      item.copyFrom(this);
      return item;
   }

   /**
    * Stores the template, map and wrap settings, then rebuilds the lines list from scratch. The
    * expanded text is split on newlines, and each piece goes to BidiLine.wrapInto with the shared
    * list.
    */
   public void setText(String sourceText, Map<String, String> textMap, int wrapLength, boolean wrapBreakWord) {
      this.text = sourceText;
      this.textMap.clear();
      if (textMap != null) {
         this.textMap.putAll(textMap);
      }
      this.wrapLength = wrapLength;
      this.wrapBreakWord = wrapBreakWord;
      MessageBuilder mb = new MessageBuilder(this.text);
      mb.setValues(this.textMap);
      // String.split drops trailing empty pieces, so "a\n" gives one piece. An empty string still
      // gives one empty piece.
      String[] texts = mb.build().split("\n");
      lines.clear();
      for (String s : texts) {
         BidiLine.wrapInto(lines, s, wrapLength, wrapBreakWord);
      }
   }

   public String getText() {
      return text;
   }

   public int getWrapLength() {
      return wrapLength;
   }

   public boolean isWrapBreakWord() {
      return wrapBreakWord;
   }

   public void setFont(FontEntry font) {
      this.font = font;
   }

   public FontEntry getFont() {
      return font;
   }

   public void setFontSource(String source) {
      this.fontSource = source;
   }

   public String getFontSource() {
      return fontSource;
   }

   public void setTextSize(float textSize) {
      this.textSize = textSize;
   }

   public float getTextSize() {
      return textSize;
   }

   public float getBoxWidth() {
      return boxWidth;
   }

   public float getBoxHeight() {
      return boxHeight;
   }

   public void setTextColor(GradientFill color) {
      // Copies into the existing instance, so the caller's GradientFill is not kept. The same
      // applies to the outline and background setters.
      textColor.copyFrom(color);
   }

   public GradientFill getTextColor() {
      return textColor;
   }

   public void setOutlineColor(GradientFill color) {
      outlineColor.copyFrom(color);
   }

   public GradientFill getOutlineColor() {
      return outlineColor;
   }

   public void setBackgroundColor(GradientFill color) {
      backgroundColor.copyFrom(color);
   }

   public GradientFill getBackgroundColor() {
      return backgroundColor;
   }

   public void setOutlineSize(int outlineSize) {
      this.outlineSize = outlineSize;
   }

   public int getOutlineSize() {
      return outlineSize;
   }

   public int getAlign() {
      return align;
   }

   public void setAlign(int align) {
      // Any value other than 0, 1 or 2 becomes 0. For example, 3 stores 0.
      this.align = (align == 0 || align == 1 || align == 2) ? align : 0;
   }

   public int getOrientation() {
      return orientation;
   }

   public void setOrientation(int orientation) {
      // Only 0 and 1 are kept; anything else becomes horizontal.
      this.orientation = (orientation == 0 || orientation == 1) ? orientation : 0;
   }

   public boolean isVerticalText() {
      return orientation == 1;
   }

   public int getLetterSpacing() {
      return letterSpacing;
   }

   public void setLetterSpacing(int letterSpacing) {
      this.letterSpacing = letterSpacing;
   }

   public int getLineHeight() {
      return lineHeight;
   }

   public void setLineHeight(int lineHeight) {
      this.lineHeight = lineHeight;
   }

   public int getPaddingX() {
      return paddingX;
   }

   public void setPaddingX(int padding) {
      this.paddingX = padding;
   }

   public int getPaddingY() {
      return paddingY;
   }

   public void setPaddingY(int padding) {
      this.paddingY = padding;
   }

   public GravityPicker getInitialPosition() {
      return initialPosition;
   }

   public int getGradientAngle() {
      return gradientAngle;
   }

   public void setGradientAngle(int angle) {
      gradientAngle = angle;
   }

   public int getOutlineGradientAngle() {
      return outlineGradientAngle;
   }

   public void setOutlineGradientAngle(int angle) {
      outlineGradientAngle = angle;
   }

   public int getBackgroundGradientAngle() {
      return backgroundGradientAngle;
   }

   public void setBackgroundGradientAngle(int angle) {
      backgroundGradientAngle = angle;
   }

   public int getTextBlur() {
      return textBlur;
   }

   public void setTextBlur(int blur) {
      // Clamps to 0..100, then builds the filter from the maximum brush thickness and 100 minus
      // the blur. For example, blur 30 passes 70, and blur 150 is clamped to 100 and passes 0.
      textBlur = Math.max(Math.min(blur, 100), 0);
      textBlurFilter = Brush.createBlurFilterFor(getContext(), Brush.getMaxThickness(getContext()), 100 - textBlur);
   }

   public int getOutlineBlur() {
      return outlineBlur;
   }

   public void setOutlineBlur(int blur) {
      outlineBlur = Math.max(Math.min(blur, 100), 0);
      outlineBlurFilter = Brush.createBlurFilterFor(getContext(), Brush.getMaxThickness(getContext()), 100 - outlineBlur);
   }

   public int getBackgroundBlur() {
      return backgroundBlur;
   }

   public void setBackgroundBlur(int blur) {
      backgroundBlur = Math.max(Math.min(blur, 100), 0);
      backgroundBlurFilter = Brush.createBlurFilterFor(getContext(), Brush.getMaxThickness(getContext()), 100 - backgroundBlur);
   }

   public TextPathRenderer getWarp() {
      return warp;
   }

   /**
    * Measures twice. The first pass at size 100 sets textWidth/textHeight independently of the
    * current size. The second pass at the real textSize sets bounds8 and the metrics that drawing
    * uses. layoutLines asks the second pass to compute per-glyph advances as well, which only the
    * warp needs.
    */
   private void layout(boolean layoutLines) {
      float savedSize = textSize;
      textSize = 100; // neutral for metrics

      // get text bound box relative to origin
      Typeface typeface = font.getTypeface();
      measureLines(typeface, false);

      // fall back to the default font if the typeface yields empty bounds
      if (bounds8.width() <= 0 || bounds8.height() <= 0) {
         if (typeface != null) {
            typeface = null;
            measureLines(typeface, false);
         }
      }

      // handle x/y paddings to get theoretic text size
      textWidth = bounds8.width() + (textSize * paddingX * 2 / 100.0f);
      textHeight = bounds8.height() + (textSize * paddingY * 2 / 100.0f);
      lastOrientation = orientation;

      textSize = savedSize;
      measureLines(typeface, layoutLines);
      // After measuring, the paint gets the font's own typeface again, even if the measurement
      // fell back to the default.
      paint.setTypeface(font.getTypeface());

      // recalc dimensions with current textSize
      paddingPxX = (textSize * paddingX * 2 / 100.f);
      paddingPxY = (textSize * paddingY * 2 / 100.f);
      if (isVerticalText()) {
         // In vertical mode the width follows the column count and the height follows the neutral
         // ratio. For example, textSize 50, 2 columns, lineHeight 100 and paddingX 10 give
         // paddingPxX 10 and boxWidth 110.
         boxWidth = ((textSize * Math.max(lines.size(), 1) * lineHeight / 100.0f) + paddingPxX);
         boxHeight = (boxWidth  * (textHeight) / (textWidth)); // ratio
      } else {
         // For example, textSize 50, 1 line, lineHeight 100 and paddingY 10 give boxHeight 50 + 10
         // = 60. With the 420x140 ratio, boxWidth is 180.
         boxHeight = ((textSize * Math.max(lines.size(), 1) * lineHeight / 100.0f) + paddingPxY);
         boxWidth = (boxHeight  * (textWidth) / (textHeight )); // ratio
      }
   }

   /**
    * Re-measures at size 100 with the current font and returns the line with the largest width
    * (horizontal) or height (vertical). Ties go to the later line. It returns "" when there are no
    * lines. As a side effect it updates textWidth, textHeight and lastOrientation.
    */
   public String getLongestLine() {
      float savedSize = textSize;
      textSize = 100; // neutral for metrics

      // calc longest line
      measureLines(font.getTypeface(), false);

      // handle x/y paddings to get theoretic text size
      textWidth = bounds8.width() + (textSize * paddingX * 2 / 100.0f);
      textHeight = bounds8.height() + (textSize * paddingY * 2 / 100.0f);
      lastOrientation = orientation;
      textSize = savedSize;
      return longestLineIndex < 0? "" : lines.get(longestLineIndex).text;
   }

   /**
    * Re-fits the item after a change. It keeps the dimension driven by the line count, and scales
    * the other dimension by how much the text's own ratio changed, so a manual stretch survives
    * edits. Warped horizontal text is never resized here. A locked ratio or an unsized item takes
    * the plain box size.
    */
   @Override
   public void onFinish() {
      super.onFinish();
      // These hold the neutral extent and orientation from before this layout, which the ratio
      // formulas below need.
      float w0 = textWidth, h0 = textHeight;
      int oldOrientation = lastOrientation;
      float width = getWidth();
      float height = getHeight();
      layout(false);
      float w1 = boxWidth, h1 = boxHeight;
      if (!isVerticalText() && !warp.isEmpty()) {
         return;
      }
      if (keepAspectRatio || width <= 0 || height <= 0) {
         setSize(w1, h1);
         return;
      }
      boolean sameOrientation = true;
      if (isVerticalText()) {
         if (oldOrientation != lastOrientation) {
            sameOrientation = false;
         } else if (w0 > 0 & h0 > 0 & textWidth > 0 & textHeight > 0) {
            h1 = textHeight * height * w0 / (textWidth * width * h0) * w1;
         } else {
            h1 = w1 * height / width;
         }
         if (sameOrientation && Math.abs(w1 - width) < 1 && Math.abs(h1 - height) < 1) {
            return;
         }
         setSize(w1, h1);
      } else {
         if (oldOrientation != lastOrientation) {
            sameOrientation = false;
         } else if (w0 > 0 & h0 > 0 & textWidth > 0 & textHeight > 0) {
            // For example, old text 420x140, new text 630x140, item 180x60 and h1 60 give w1 =
            // (630*180*140)/(140*60*420)*60 = 270, so the width grows 1.5 times, as the text did.
            w1 = textWidth * width * h0 / (textHeight * height * w0) * h1;
         } else {
            // Fallback when a measure is missing: the current item ratio is kept.
            w1 = h1 * width / height;
         }
         // Changes under one pixel in both dimensions are ignored, unless the orientation changed.
         if (sameOrientation && Math.abs(w1 - width) < 1 && Math.abs(h1 - height) < 1) {
            return;
         }
         setSize(w1, h1);
      }
   }

   /**
    * Synchronized because the results land in shared fields (bounds8, ascent, descent,
    * lineAdvance, longestLineIndex) and in each line's bounds and advances.
    */
   private synchronized void measureLines(Typeface typeface, boolean updateAdvances) {
      if (isVerticalText()) {
         measureVertical(typeface, updateAdvances);
      } else {
         measureHorizontal(typeface, updateAdvances);
      }
   }

   private void measureHorizontal(Typeface typeface, boolean updateAdvances) {
      paint.setAlpha(getAlpha());
      paint.setTypeface(typeface);
      // The size is truncated to an int, so textSize 16.7 measures as 16.
      paint.setTextSize((int) textSize);
      if (AndroidCompat.supportsLetterSpacing()) {
         paint.setLetterSpacing(letterSpacing / 100.0f);
      }
      paint.setStyle(Paint.Style.FILL);
      paint.getFontMetricsInt(fontMetrics);
      int top = fontMetrics.ascent;
      int bottom = fontMetrics.descent;
      int longest = -1;
      int longestWidth = 0;
      int count = lines.size();
      for (int k = 0; k < count; k++) {
         BidiLine line = lines.get(k);
         paint.getTextBounds(line.text, 0, line.text.length(), line.bounds);
         if (updateAdvances) {
            line.textWidth = 0;
            int count2 = line.segmentCount;
            // For plain lines, getTextWidths over the first segmentCount characters gives one
            // advance per character. Reordered lines, or lines with offsets, are measured segment
            // by segment between mapOffset(k2) and mapOffset(k2 + 1).
            if (!line.reordered && !line.hasOffsets) {
               paint.getTextWidths(line.visualText, 0, count2, line.glyphAdvances);
               for (int k2 = 0; k2 < count2; k2++) {
                  line.textWidth += line.glyphAdvances[k2];
               }
            } else {
               for (int k2 = 0; k2 < count2; k2++) {
                  line.glyphAdvances[k2] = paint.measureText(line.visualText, line.mapOffset(k2), line.mapOffset(k2 + 1));
                  line.textWidth += line.glyphAdvances[k2];
               }
            }
         }
         // The first line seeds bounds8. Later lines only widen left and right, because the
         // vertical extent is replaced by the line-advance calculation below.
         if (k <= 0) {
            bounds8.set(line.bounds);
         } else {
            if (line.bounds.left < bounds8.left) {
               bounds8.left = line.bounds.left;
            }
            if (line.bounds.right > bounds8.right) {
               bounds8.right = line.bounds.right;
            }
         }
         // top/bottom start at the font ascent/descent and only grow, so the line extent covers
         // both the metrics and any glyph that reaches past them.
         if (line.bounds.top < top) {
            top = line.bounds.top;
         }
         if (line.bounds.bottom > bottom) {
            bottom = line.bounds.bottom;
         }
         if (longest < 0 || line.bounds.width() >= longestWidth) {
            longestWidth = line.bounds.width();
            longest = k;
         }
      }
      ascent = top;
      descent = bottom;
      // For example, ascent -93, descent 24 and lineHeight 100 give 117. At lineHeight 150 this is
      // 175 after integer truncation.
      lineAdvance = (-ascent + descent) * lineHeight / 100;
      longestLineIndex = longest;
      // The height becomes lineAdvance per line from the first line's glyph top. For example, 3
      // lines at 117 give 351.
      bounds8.bottom = bounds8.top + lineAdvance * lines.size();
   }

   private void measureVertical(Typeface typeface, boolean updateAdvances) {
      paint.setAlpha(getAlpha());
      paint.setTypeface(typeface);
      paint.setTextSize((int) textSize);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         // Letter spacing is cleared on the paint because vertical mode applies spacing by
         // stretching each character cell.
         paint.setLetterSpacing(0);
      }
      paint.setStyle(Paint.Style.FILL);
      paint.getFontMetricsInt(fontMetrics);
      int fontTop = fontMetrics.ascent;
      int fontBottom = fontMetrics.descent;
      int longestHeight = 0;
      int count = lines.size();
      int maxWidth = 0;
      int longest = -1;
      for (int k = 0; k < count; k++) {
         BidiLine line = lines.get(k);
         paint.getTextBounds(line.text, 0, line.text.length(), line.bounds);
         // per line extent, widened to the font metrics
         int top = line.bounds.top < fontTop ? line.bounds.top : fontTop;
         int bottom = line.bounds.bottom > fontBottom ? line.bounds.bottom : fontBottom;
         line.textWidth = 0;
         float maxCharWidth = 0;
         int count2 = line.segmentCount;
         if (!line.reordered && !line.hasOffsets) {
            paint.getTextWidths(line.visualText, 0, count2, line.glyphAdvances);
            for (int k2 = 0; k2 < count2; k2++) {
               line.textWidth += line.glyphAdvances[k2];
               if (line.glyphAdvances[k2] > maxCharWidth) {
                  maxCharWidth = line.glyphAdvances[k2];
               }
            }
         } else {
            for (int k2 = 0; k2 < count2; k2++) {
               line.glyphAdvances[k2] = paint.measureText(line.visualText, line.mapOffset(k2), line.mapOffset(k2 + 1));
               line.textWidth += line.glyphAdvances[k2];
               if (line.glyphAdvances[k2] > maxCharWidth) {
                  maxCharWidth = line.glyphAdvances[k2];
               }
            }
         }

         // The flags field is reused to hold this line's character cell height, which drawText and
         // getContent read back to center glyphs in their cells.
         line.flags = (bottom - top);
         // Column width is the widest glyph advance. Column height is cell * characters * (1 +
         // spacing/100). For example, cell 117, 4 characters and spacing 10 give 514.8, truncated
         // to int.
         line.bounds.set(0, top, (int) maxCharWidth, (int) (top + line.flags * count2 * (1.0f + letterSpacing / 100.0f)));

         if (k <= 0) {
            bounds8.set(line.bounds);
         } else {
            if (line.bounds.top < bounds8.top) {
               bounds8.top = line.bounds.top;
            }
            if (line.bounds.bottom > bounds8.bottom) {
               bounds8.bottom = line.bounds.bottom;
            }
         }
         if (line.bounds.width() > maxWidth) {
            maxWidth = line.bounds.width();
         }
         if (longest < 0 || line.bounds.height() >= longestHeight) {
            longest = k;
            longestHeight = line.bounds.height();
         }
      }
      ascent = fontTop;
      descent = fontBottom;
      // Columns are spaced by the widest column times lineHeight/100. The total width of bounds8
      // is that advance times the column count.
      lineAdvance = maxWidth * lineHeight / 100;
      longestLineIndex = longest;
      bounds8.right = bounds8.left + lineAdvance * lines.size();
   }

   /**
    * Draws in this order: background over the whole item, flip around the center, layout, scale
    * from bounds8 plus padding to the item size, then for each line a shadow pass, an outline
    * stroke and a fill. Outlines are built in a separate loop before drawing, because the draw
    * loop reads the stored per-line origins.
    */
   public void drawText(Canvas canvas) {
      float w = getWidth();
      float h = getHeight();
      int a = getAlpha();
      paint.setAlpha(a);
      paint.setXfermode(getBlendMode().getXfermode());

      // The background is drawn before the flip, so mirroring never affects it. Shader and mask
      // filter are cleared afterwards so they do not carry into the text passes.
      if (!backgroundColor.isTransparent()) {
         paint.setStyle(Paint.Style.FILL);
         paint.setShader(backgroundColor.getShader(0, 0, w, h, backgroundGradientAngle));
         paint.setMaskFilter(backgroundBlurFilter);
         canvas.drawRect(0, 0, w, h, paint);
         paint.setMaskFilter(null);
         paint.setShader(null);
      }

      boolean flipX = isContentFlipX();
      boolean flipY = isContentFlipY();
      if (flipX || flipY) {
         canvas.scale(flipX? -1: 1, flipY? -1: 1, w / 2, h / 2);
      }

      if (lines.size() > 0) {
         boolean applyWarp = !isVerticalText() && !warp.isEmpty();
         layout(applyWarp);
         // A minimum of 1 avoids dividing by zero when the bounds are empty.
         float innerWidth = Math.max(bounds8.width(), 1);
         float innerHeight = Math.max(bounds8.height(), 1);
         // For example, item 180x60, bounds 200x60 and padding 10 on each axis give a scale of
         // 180/210 ≈ 0.857 and an offset of about 4.29.
         float baseScaleX = (w / (innerWidth + paddingPxX));
         float baseScaleY = (h / (innerHeight + paddingPxY));
         float offsetX = (baseScaleX * paddingPxX / 2);
         float offsetY = (baseScaleY * paddingPxY / 2);
         float scaleX = baseScaleX;
         float scaleY = baseScaleY;
         float scale = Math.min(scaleX, scaleY);
         matrix.reset();
         matrix.postScale(scaleX, scaleY);
         canvas.translate(offsetX, offsetY);

         // Outline thickness, shadow blur and shadow distance are all proportional to textSize,
         // with the percentages from the settings.
         float textThickness = textSize * 0.15f * outlineSize / 100.0f;
         float textShadowBlur = textSize * 0.1f * getShadowBlur() / 100.0f;
         float shadowDistance = textSize * 0.5f * getShadowDistance() / 100.0f;
         float shadowAngle = getShadowRadians();
         float shadowOffsetX = (float) (shadowDistance * Math.cos(shadowAngle));
         float shadowOffsetY = (float) (shadowDistance * Math.sin(shadowAngle));
         // The shadow offset is counter-rotated by the item angle. For example, with angle 90 an
         // offset of (10, 0) becomes (0, -10) in item space.
         if (getAngle() != 0) { // compensate item rotation
            float insideAngleRad = (float) (-Math.PI * getAngle() / 180);
            float sinDAngle = (float) Math.sin(insideAngleRad);
            float cosDAngle = (float) Math.cos(insideAngleRad);
            float sox = shadowOffsetX * cosDAngle - shadowOffsetY * sinDAngle;
            float soy = shadowOffsetX * sinDAngle + shadowOffsetY * cosDAngle;
            shadowOffsetX = sox;
            shadowOffsetY = soy;
         }
         // Each flip negates the matching offset component, because the mirrored canvas would
         // otherwise mirror the shadow direction as well.
         if (isFlippedLeft()) {
            shadowOffsetX = -shadowOffsetX;
         }
         if (isFlippedTop()) {
            shadowOffsetY = -shadowOffsetY;
         }
         if (flipX) {
            shadowOffsetX = -shadowOffsetX;
         }
         if (flipY) {
            shadowOffsetY = -shadowOffsetY;
         }
         // From KitKat, paths are used only when there is an outline. On the two Jelly Bean levels
         // they are used only under a non-identity perspective. Vertical text always uses paths,
         // since its glyphs are placed one by one.
         boolean drawAsPath = false;
         boolean hasShadow = hasShadow();
         if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            drawAsPath = (textThickness > 0);
         } else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            drawAsPath = !getPerspective().isIdentity();
         } else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            drawAsPath = !getPerspective().isIdentity();
         }
         if (isVerticalText()) {
            drawAsPath = true;
         }

         int count = lines.size();
         // Every line is laid out on the warp first. The warp scale is then fitted using the
         // longest line, which exists because lines is not empty here.
         if (applyWarp) {
            // lay out every line on the warp with the current text scale
            float lineVerticalAdvance = descent - ascent;
            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.FILL);
            Context context = getContext();
            for (int k = 0; k < count; k++) {
               warp.layoutText(context, lines.get(k), bounds8.width(), lineVerticalAdvance, scaleX, scaleY, ascent, descent, align, paint);
            }

            // calc warp scale to fit item box
            warp.measureScale(lines.get(longestLineIndex), bounds8.width() * scaleX, lineVerticalAdvance * scaleY, ascent, descent);

            // update all scales per the warp scale
            float warpScaleX = warp.getScaleX();
            float warpScaleY = warp.getScaleY();
            textThickness *= Math.min(warpScaleX, warpScaleY);
            shadowOffsetY *= warpScaleY;
            textShadowBlur *= Math.min(warpScaleX, warpScaleY);
            scaleX = warpScaleX;
            scaleY = warpScaleY;
            shadowOffsetX *= warpScaleX;
         } else if (drawAsPath) { // scales are applied through the path transform
            shadowOffsetY *= scaleY;
            shadowOffsetX *= scaleX;
            textThickness *= scale;
            textShadowBlur *= scale;
         } else {
            // Direct text drawing scales the canvas instead. scaleX/scaleY become 1, so the
            // gradient rectangles below are in measured units.
            canvas.scale(baseScaleX, baseScaleY);
            scaleX = scaleY = 1;
         }
         // Paint.setShadowLayer removes the layer when the radius is 0, so the blur is kept at
         // least 1.
         textShadowBlur = Math.max(textShadowBlur, 1); // handle zero

         // pre-render the paths
         paint.setStyle(Paint.Style.STROKE);
         paint.setStrokeWidth(textThickness);
         // Every origin is inset by one pixel.
         int ofs = 1;
         int adv = lineAdvance;
         // Columns run left to right, each advanced by adv. Characters stack downward at
         // lenPerChar intervals, and each glyph is centered within the column width.
         if (isVerticalText()) {
            float yStart = -bounds8.top + ofs;
            float x = ofs;
            for (int k = 0; k < count; k++) {
               BidiLine line = lines.get(k);
               float hOff;
               if (align == 1) {
                  // Centering uses int arithmetic. For example, bounds8 -93..421 and a line
                  // -93..200 give hOff 221/2 = 110.
                  hOff = (bounds8.top + bounds8.bottom - line.bounds.bottom - line.bounds.top) / 2;
               } else {
                  hOff = (align == 2) ? (bounds8.bottom - line.bounds.bottom) : 0;
               }
               float lineX = x + (adv - line.bounds.width()) / 2.0f;
               int count2 = line.segmentCount;
               float lenPerChar = (float) line.bounds.height() / count2;
               float y = hOff + yStart + (lenPerChar - line.flags) / 2.0f;
               // The descent and leading fields are reused to store the line's drawing origin x
               // and y, which the draw loop reads later.
               line.descent = lineX;
               line.leading = y;
               line.outline.reset();
               int lineWidth = line.bounds.width();
               for (int k2 = 0; k2 < count2; k2++, y += lenPerChar) {
                  glyphPath.reset();
                  paint.getTextPath(line.visualText, line.mapOffset(k2), line.mapOffset(k2 + 1), (lineWidth - line.glyphAdvances[k2]) / 2.0f + lineX, y, glyphPath);
                  line.outline.addPath(glyphPath);
               }
               line.outline.transform(matrix); // apply text scale
               x = adv + x;
            }
         } else {
            float xStart = -bounds8.left + ofs;
            // Centers the font extent inside one line advance. For example, adv 175 and extent 117
            // give 29 + 1 = 30.
            float y = (adv - (-ascent + descent)) / 2.0f + ofs;
            if (!applyWarp) {
               // center using the first line's top and the last line's bottom
               int topGap = lines.get(0).bounds.top - ascent;
               y = (descent - lines.get(count - 1).bounds.bottom - topGap) / 2.0f + y;
            }
            for (int k = 0; k < count; k++) {
               BidiLine line = lines.get(k);
               float hOff;
               if (align == 1) {
                  hOff = (bounds8.left + bounds8.right - line.bounds.right - line.bounds.left) / 2;
               } else {
                  hOff = (align == 2) ? (bounds8.right - line.bounds.right) : 0;
               }
               float x = hOff + xStart;
               // ascent is negative, so subtracting it moves from the line top down to the
               // baseline.
               float y2 = y - ascent; // normalize baseline
               line.descent = x;
               line.leading = y2;
               if (applyWarp) {
                  // The warp receives its origin in item pixels, which is why the measured
                  // coordinates are multiplied by the base scale.
                  warp.transform(line, xStart * baseScaleX, y * baseScaleY);
               } else {
                  if (drawAsPath) {
                     line.outline.reset();
                     paint.getTextPath(line.text, 0, line.text.length(), x, y2, line.outline);
                     line.outline.transform(matrix); // apply text scale
                  } else {
                     // Direct drawing keeps the outline empty and uses canvas.drawText with the
                     // stored origin.
                     line.outline.reset();
                  }
               }
               y = adv + y;
            }
         }

         int shadowColor = getShadowColorWithAlpha(a);
         if (isVerticalText()) {
            for (int k = 0; k < count; k++) {
               BidiLine line = lines.get(k);
               // shadow below the line
               if (hasShadow) {
                  paint.setStyle(Paint.Style.FILL);
                  paint.setShadowLayer(textShadowBlur, shadowOffsetX, shadowOffsetY, shadowColor);
                  // setColor clears the alpha byte, so alpha is restored to a after the shadow
                  // pass for the outline and fill.
                  paint.setColor(0xffffff);
                  canvas.drawPath(line.outline, paint);
                  paint.setAlpha(a);
                  paint.clearShadowLayer();
               }
               // The gradient rectangle for a column spans that column's width and the full height
               // of bounds8, converted to drawing units.
               float lx = (line.descent) * scaleX; // adjust to be relative to translation
               float ly = bounds8.top * scaleY;
               float lw = (line.bounds.width()) * scaleX;
               float lh = bounds8.height() * scaleY;
               // The outline stroke is drawn before the fill, so the fill covers the inner half of
               // the stroke.
               if (textThickness > 0) {
                  paint.setStyle(Paint.Style.STROKE);
                  paint.setShader(outlineColor.getShader(lx, ly, lw, lh, outlineGradientAngle));
                  paint.setMaskFilter(outlineBlurFilter);
                  canvas.drawPath(line.outline, paint);
                  paint.setMaskFilter(null);
                  paint.setShader(null);
               }
               paint.setStyle(Paint.Style.FILL);
               paint.setShader(textColor.getShader(lx, ly, lw, lh, gradientAngle));
               paint.setMaskFilter(textBlurFilter);
               canvas.drawPath(line.outline, paint);
               paint.setMaskFilter(null);
               paint.setShader(null);
            }
         } else {
            for (int k = 0; k < count; k++) {
               BidiLine line = lines.get(k);
               // shadow below the line
               if (hasShadow) {
                  paint.setStyle(Paint.Style.FILL);
                  paint.setShadowLayer(textShadowBlur, shadowOffsetX, shadowOffsetY, shadowColor);
                  paint.setColor(0xffffff);
                  if (applyWarp) {
                     warp.drawOn(canvas, line, paint);
                  } else {
                     if (drawAsPath) {
                        canvas.drawPath(line.outline, paint);
                     } else {
                        canvas.drawText(line.text, line.descent, line.leading, paint);
                     }
                  }
                  paint.setAlpha(a);
                  paint.clearShadowLayer();
               }
               // The gradient rectangle for a horizontal line spans the full width of bounds8 and
               // that line's own vertical extent.
               float lx = bounds8.left * scaleX; // adjust to be relative to translation
               float ly = (line.leading + line.bounds.top) * scaleY;
               float lw = bounds8.width() * scaleX;
               float lh = line.bounds.height() * scaleY;
               if (textThickness > 0) {
                  paint.setStyle(Paint.Style.STROKE);
                  paint.setShader(outlineColor.getShader(lx, ly, lw, lh, outlineGradientAngle));
                  paint.setMaskFilter(outlineBlurFilter);
                  if (applyWarp) {
                     warp.drawOn(canvas, line, paint);
                  } else {
                     if (drawAsPath) {
                        canvas.drawPath(line.outline, paint);
                     } else {
                        canvas.drawText(line.text, line.descent, line.leading, paint);
                     }
                  }
                  paint.setMaskFilter(null);
                  paint.setShader(null);
               }
               paint.setStyle(Paint.Style.FILL);
               paint.setShader(textColor.getShader(lx, ly, lw, lh, gradientAngle));
               paint.setMaskFilter(textBlurFilter);
               if (applyWarp) {
                  warp.drawOn(canvas, line, paint);
               } else {
                  if (drawAsPath) {
                     canvas.drawPath(line.outline, paint);
                  } else {
                     canvas.drawText(line.text, line.descent, line.leading, paint);
                  }
               }
               paint.setMaskFilter(null);
               paint.setShader(null);
            }
         }
      }
   }

   /**
    * Builds the same glyph outlines as drawText into one fresh Path, but with the scale and
    * padding offset baked into matrix. It skips warp, flip and shadow, and always applies the
    * first/last-line centering. It returns null when there are no lines.
    */
   @Override
   public ElementInfo getContent() {
      if (lines.size() > 0) {
         layout(false); // calc bounds8 etc.
         float w = getWidth();
         float h = getHeight();
         float innerWidth = Math.max(bounds8.width(), 1);
         float innerHeight = Math.max(bounds8.height(), 1);
         float scaleX = (w / (innerWidth + paddingPxX));
         float scaleY = (h / (innerHeight + paddingPxY));
         float offsetX = (scaleX * paddingPxX / 2);
         float offsetY = (scaleY * paddingPxY / 2);
         matrix.reset();
         matrix.postScale(scaleX, scaleY);
         matrix.postTranslate(offsetX, offsetY);
         int ofs = 1;

         int count = lines.size();
         int adv = lineAdvance;
         Path path = new Path();
         Path ret = new Path();
         paint.setStyle(Paint.Style.STROKE);
         if (isVerticalText()) {
            float yStart = -bounds8.top + ofs;
            float x = ofs;
            for (int k = 0; k < count; k++) {
               BidiLine line = lines.get(k);
               float hOff;
               if (align == 1) {
                  hOff = (bounds8.top + bounds8.bottom - line.bounds.bottom - line.bounds.top) / 2;
               } else {
                  hOff = (align == 2) ? (bounds8.bottom - line.bounds.bottom) : 0;
               }
               float lineX = x + (adv - line.bounds.width()) / 2.0f;
               int count2 = line.segmentCount;
               float lenPerChar = (float) line.bounds.height() / count2;
               float y = hOff + yStart + (lenPerChar - line.flags) / 2.0f;
               path.reset();
               int lineWidth = line.bounds.width();
               for (int k2 = 0; k2 < count2; k2++, y += lenPerChar) {
                  glyphPath.reset();
                  paint.getTextPath(line.visualText, line.mapOffset(k2), line.mapOffset(k2 + 1), (lineWidth - line.glyphAdvances[k2]) / 2.0f + lineX, y, glyphPath);
                  path.addPath(glyphPath);
               }
               path.transform(matrix); // apply text scale
               ret.addPath(path);
               x = adv + x;
            }
            // The ElementInfo carries the item size and the line advance along with the combined
            // outline.
            return new ElementInfo(this, ret, 0, 0, w, h, adv);
         } else {
            float xStart = -bounds8.left + ofs;
            float y = (adv - (-ascent + descent)) / 2.0f + ofs;
            int topGap = lines.get(0).bounds.top - ascent;
            y = y + (descent - lines.get(count - 1).bounds.bottom - topGap) / 2.0f;
            for (int k = 0; k < count; k++) {
               BidiLine line = lines.get(k);
               float hOff;
               if (align == 1) {
                  hOff = (bounds8.left + bounds8.right - line.bounds.right - line.bounds.left) / 2;
               } else {
                  hOff = (align == 2) ? (bounds8.right - line.bounds.right) : 0;
               }
               float x = hOff + xStart;
               float y2 = y - ascent; // normalize baseline
               path.reset();
               paint.getTextPath(line.text, 0, line.text.length(), x, y2, path);
               path.transform(matrix); // apply text scale
               ret.addPath(path);
               y = adv + y;
            }
            return new ElementInfo(this, ret, 0, 0, w, h, adv);
         }
      }
      return null;
   }

   /**
    * The first time, when textSize is not yet set, it lays out at 16 and scales textSize so the
    * box fills 80% of the rect. For example, a 1000x500 rect and a 57.6x19.2 box give min(13.89,
    * 20.83) * 16 = 222.
    */
   @Override
   public void setRect(int left, int top, int right, int bottom) {
      super.setRect(left, top, right, bottom);
      if (textSize <= 0) { // not yet laid out
         textSize = 16;
         layout(false);
         float w = boxWidth, h = boxHeight;
         float s = textSize;
         // initial size fills 80 percent of the given rect
         textSize = (int) (s * Math.min((right - left) * 0.8f / w, (bottom - top) * 0.8f / h));
      }
      layout(false);
      float w = boxWidth, h = boxHeight;
      // The box is placed relative to the rect center through initialPosition, together with the
      // item's offsets.
      PointF ofs = initialPosition.alignWithin(getOffsetX(), getOffsetY(), (left + right - w) / 2, (top + bottom - h) / 2, w, h);
      setBounds(ofs.x, ofs.y, ofs.x + w, ofs.y + h);
   }

   /**
    * Derives textSize from the new size, then re-fits the box through onFinish.
    */
   @Override
   public void scaleBounds(float factor) {
      super.scaleBounds(factor);
      updateFontSize();
      onFinish();
   }

   @Override
   protected void drawInner(Canvas canvas) {
      super.drawInner(canvas);
      drawText(canvas);
   }

   /**
    * Lines are deep-copied through the BidiLine copy constructor. font and the blur filters are
    * shared by reference, while fills, position and warp are copied into this item's own
    * instances.
    */
   public void copyFrom(TextItem source) {
      super.copyFrom(source);
      text = source.text;
      textMap.clear();
      textMap.putAll(source.textMap);
      wrapLength = source.wrapLength;
      wrapBreakWord = source.wrapBreakWord;
      lines.clear();
      for (BidiLine sl : source.lines) {
         lines.add(new BidiLine(sl));
      }
      font = source.font;
      fontSource = source.fontSource;
      textSize = source.textSize;
      textColor.copyFrom(source.textColor);
      outlineColor.copyFrom(source.outlineColor);
      backgroundColor.copyFrom(source.backgroundColor);
      outlineSize = source.outlineSize;
      align = source.align;
      orientation = source.orientation;
      letterSpacing = source.letterSpacing;
      lineHeight = source.lineHeight;
      paddingX = source.paddingX;
      paddingY = source.paddingY;
      initialPosition.copyFrom(source.initialPosition);
      keepAspectRatio = source.keepAspectRatio;
      gradientAngle = source.gradientAngle;
      outlineGradientAngle = source.outlineGradientAngle;
      backgroundGradientAngle = source.backgroundGradientAngle;
      textBlur = source.textBlur;
      outlineBlur = source.outlineBlur;
      backgroundBlur = source.backgroundBlur;
      warp.copyFrom(source.warp);
      textBlurFilter = source.textBlurFilter;
      outlineBlurFilter = source.outlineBlurFilter;
      backgroundBlurFilter = source.backgroundBlurFilter;
   }

   /**
    * Parses at least dflt.length comma-separated ints into dflt in place. If there are too few
    * parts or any parse fails, every entry becomes 0xffffffff. For example, "1,2" for six slots
    * gives all 0xffffffff.
    */
   private static int[] parseColors(String state, int[] dflt) {
      int len = dflt.length;
      String[] arr = state.split(",");
      if (arr.length >= len) {
         try {
            for (int k = 0; k < len; k++) {
               dflt[k] = Integer.parseInt(arr[k]);
            }
            return dflt;
         } catch (Throwable t) { // failed
            t.printStackTrace();
         }
      }
      for (int k = 0; k < len; k++) {
         dflt[k] = 0xffffffff;
      }
      return dflt;
   }

   /**
    * The keys written here are the ones restoreState and isStateChanged read.
    */
   @Override
   protected void saveState(ParamStore state) {
      super.saveState(state);
      state.setString("text", text);
      state.setMap("textMap", textMap);
      state.setInt("textWrapLength", wrapLength);
      state.setBoolean("textWrapBreakWord", wrapBreakWord);
      state.setValue("textFont", font);
      state.setString("textFontSource", fontSource);
      state.setFloat("textSize", textSize);
      state.setString("textColor", textColor.serialize());
      state.setString("textOutlineColor", outlineColor.serialize());
      state.setString("textBackgroundColor", backgroundColor.serialize());
      state.setInt("textOutlineSize", outlineSize);
      state.setInt("textAlign", align);
      state.setInt("textOrientation", orientation);
      state.setInt("textLetterSpacing", letterSpacing);
      state.setInt("textLineHeight", lineHeight);
      state.setInt("textPaddingX", paddingX);
      state.setInt("textPaddingY", paddingY);
      state.setString("initialPosition", initialPosition.serialize());
      state.setBoolean("keepAspectRatio", keepAspectRatio);
      state.setInt("textGradientAngle", gradientAngle);
      state.setInt("textOutlineGradientAngle", outlineGradientAngle);
      state.setInt("textBackgroundGradientAngle", backgroundGradientAngle);
      state.setInt("textBlur", textBlur);
      state.setInt("outlineBlur", outlineBlur);
      state.setInt("backgroundBlur", backgroundBlur);
      state.setString("warp", warp.serialize());
   }

   @Override
   protected void restoreState(ParamStore state) {
      super.restoreState(state);
      // setText runs first, so the lines are rebuilt from the restored template and map before
      // anything else is restored.
      setText(state.getString("text", ""), state.getMap("textMap", null), state.getInt("textWrapLength", -1), state.getBoolean("textWrapBreakWord", false));
      font = state.getValue("textFont", font);
      fontSource = state.getString("textFontSource", "");
      textSize = state.getFloat("textSize", textSize);
      // If "textColors" is present, its six ints are, in order, the start/end colors for text,
      // outline and background. They take priority over the separate color keys.
      String colorString = state.getString("textColors", "");
      if (colorString == null || colorString.isEmpty()) {
         textColor.parse(state.getString("textColor", textColor.serialize()));
         outlineColor.parse(state.getString("textOutlineColor", outlineColor.serialize()));
         backgroundColor.parse(state.getString("textBackgroundColor", backgroundColor.serialize()));
      } else { // combined color list
         int[] colors = parseColors(colorString, new int[] {0xffffffff, 0xffffffff, 0xff000000, 0xff000000, 0xffffff, 0xffffff});
         textColor.loadOrDefault("", colors[0], colors[1]);
         outlineColor.loadOrDefault("", colors[2], colors[3]);
         backgroundColor.loadOrDefault("", colors[4], colors[5]);
      }
      outlineSize = state.getInt("textOutlineSize", outlineSize);
      align = state.getInt("textAlign", align);
      orientation = state.getInt("textOrientation", orientation);
      letterSpacing = Math.min(Math.max(state.getInt("textLetterSpacing", letterSpacing), -25), 25);
      lineHeight = Math.min(Math.max(state.getInt("textLineHeight", lineHeight), 50), 150);
      // A non-empty "textPadding" key supplies the same padding for both axes. Otherwise each axis
      // reads its own key. Both paths clamp to 0..100.
      String paddingString = state.getString("textPadding", "");
      if (paddingString == null || paddingString.isEmpty()) {
         paddingX = Math.min(Math.max(state.getInt("textPaddingX", paddingX), 0), 100);
         paddingY = Math.min(Math.max(state.getInt("textPaddingY", paddingY), 0), 100);
      } else { // single padding for both axes
         paddingX = Math.min(Math.max(state.getInt("textPadding", paddingX), 0), 100);
         paddingY = Math.min(Math.max(state.getInt("textPadding", paddingY), 0), 100);
      }
      initialPosition.deserialize(state.getString("initialPosition", ""));
      keepAspectRatio = state.getBoolean("keepAspectRatio", keepAspectRatio);
      gradientAngle = state.getInt("textGradientAngle", gradientAngle);
      outlineGradientAngle = state.getInt("textOutlineGradientAngle", outlineGradientAngle);
      backgroundGradientAngle = state.getInt("textBackgroundGradientAngle", backgroundGradientAngle);
      // The blur setters are used instead of plain fields so the mask filters are rebuilt.
      setTextBlur(state.getInt("textBlur", textBlur));
      setOutlineBlur(state.getInt("outlineBlur", outlineBlur));
      setBackgroundBlur(state.getInt("backgroundBlur", backgroundBlur));
      warp.parse(state.getString("warp", ""));
   }

   /**
    * Compares each field with the stored value. Most defaults are the current value, so a missing
    * key counts as unchanged. Text, wrap settings and warp use fixed defaults, so text "Hi" with
    * no stored key counts as changed. textMap, fontSource and initialPosition are not compared.
    */
   @Override
   protected boolean isStateChanged(ParamStore state) {
      return super.isStateChanged(state) ||
            !text.equals(state.getString("text", "")) ||
            wrapLength != state.getInt("textWrapLength", -1) ||
            wrapBreakWord != state.getBoolean("textWrapBreakWord", false) ||
            !font.equals(state.getValue("textFont", font)) ||
            textSize != state.getFloat("textSize", textSize) ||
            !textColor.serialize().equals(state.getString("textColor", textColor.serialize())) ||
            !outlineColor.serialize().equals(state.getString("textOutlineColor", outlineColor.serialize())) ||
            !backgroundColor.serialize().equals(state.getString("textBackgroundColor", backgroundColor.serialize())) ||
            outlineSize != state.getInt("textOutlineSize", outlineSize) ||
            align != state.getInt("textAlign", align) ||
            orientation != state.getInt("textOrientation", orientation) ||
            letterSpacing != state.getInt("textLetterSpacing", letterSpacing) ||
            lineHeight != state.getInt("textLineHeight", lineHeight) ||
            paddingX != state.getInt("textPaddingX", paddingX) ||
            paddingY != state.getInt("textPaddingY", paddingY) ||
            keepAspectRatio != state.getBoolean("keepAspectRatio", keepAspectRatio) ||
            gradientAngle != state.getInt("textGradientAngle", gradientAngle) ||
            outlineGradientAngle != state.getInt("textOutlineGradientAngle", outlineGradientAngle) ||
            backgroundGradientAngle != state.getInt("textBackgroundGradientAngle", backgroundGradientAngle) ||
            textBlur != state.getInt("textBlur", textBlur) ||
            outlineBlur != state.getInt("outlineBlur", outlineBlur) ||
            backgroundBlur != state.getInt("backgroundBlur", backgroundBlur) ||
            !warp.serialize().equals(state.getString("warp", ""));
   }

   /**
    * Writes the map under the same key restoreState reads.
    */
   public static void putTextMap(ParamStore params, Map<String, String> map) {
      params.setMap("textMap", map);
   }

   @Override
   public boolean isFreeAspect() {
      // && binds tighter than ||, so warped horizontal text is always free aspect, and otherwise
      // the base class decides.
      return !isVerticalText() && !warp.isEmpty() || super.isFreeAspect();
   }

   @Override
   protected void constrainLockedAspect(RectF rt0, RectF rt1, int handle, boolean onMoving) {
      // With the lock on, and the text not warped horizontally, resizing follows the neutral
      // textWidth:textHeight ratio. Nothing is constrained until a measure exists.
      if (keepAspectRatio && (isVerticalText() || warp.isEmpty())) {
         float w0 = textWidth, h0 = textHeight;
         if (w0 <= 0 || h0 <= 0) {
            return;
         }
         constrainAspect(rt0, rt1, handle, w0, h0);
      } else {
         super.constrainLockedAspect(rt0, rt1, handle, onMoving);
      }
   }

   /**
    * Inverts the box formula in layout. For example, height 60, 1 line, lineHeight 100 and
    * paddingY 10 give 60 * 100/120 = 50.
    */
   private void updateFontSize() {
      if (isVerticalText()) {
         textSize = getWidth() * 100.0f / (Math.max(lines.size(), 1) * lineHeight + paddingX * 2);
      } else {
         textSize = getHeight() * 100.0f / (Math.max(lines.size(), 1) * lineHeight + paddingY * 2);
      }
   }

   @Override
   protected void onInteractionEnd(boolean scaled) {
      super.onInteractionEnd(scaled);
      // Only scaling changes textSize. Moves leave it alone.
      if (scaled) {
         updateFontSize();
         onFinish();
      }
   }

   @Override
   public void resetLockRatio(boolean defval) {
      super.resetLockRatio(defval);
      keepAspectRatio = defval;
   }

   @Override
   public boolean isAspectFixed() {
      return keepAspectRatio;
   }

   /**
    * Converts one dimension to the other using the neutral ratio. For example, textWidth 420,
    * textHeight 140 and a width of 180 with height true give 60.
    */
   @Override
   public float applyLockRatio(float value, boolean height) {
      if (keepAspectRatio) {
         float w0 = textWidth, h0 = textHeight;
         if (w0 > 0 && h0 > 0) {
            if (height) {
               value = h0 * value / w0;
            } else {
               value = w0 * value / h0;
            }
         }
      } else {
         value = super.applyLockRatio(value, height);
      }
      return value;
   }

   @Override
   public boolean supportsFlip() {
      // drawText handles content flips itself, by mirroring the canvas and negating the shadow
      // offset.
      return true;
   }
}
