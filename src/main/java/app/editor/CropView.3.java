package app.editor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;

import lib.debug.Logger;
import lib.error.NativeException;
import lib.gesture.DragHandler;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.BaseFilter;
import lib.shape.Brush;
import lib.shape.EditableItem;
import lib.shape.ImageAdjuster;
import lib.shape.LayerStack;
import lib.shape.ShapeView;
import app.locale.LocaleManager;

public class CropView extends View implements DragHandler.HandlerCallback {

   private static final int BACKGROUND_GRID_SIZE_DEFAULT = 100;
   private static final int BACKGROUND_GRID_COLOR1_DEFAULT = 0x80FFFFFF;
   private static final int BACKGROUND_GRID_COLOR2_DEFAULT = 0x80000000;

   private static final int MODE_FILTER = 4;
   private static final int MODE_SCRATCH = 8;

   private static final int POINTER_DRAW = 2;
   private static final int POINTER_ERASE_DRAW = 4;

   private int lastAction;
   private Paint cropOverlayPaint;
   private Paint maskPaint;
   private Paint overlayPaint;
   private Paint pathPaint;     // fills edit paths
   private Paint eraserPaint;
   private Paint bitmapPaint;
   private Paint fitPaint;
   private BoundedOverlay frameOverlay;  // overlay's bounds
   private BitmapHolder sourceImage;
   private BitmapHolder workImage;
   private Paint bitmapPaint2;
   private int drawingLassoHardness;
   private int drawingEraserSize;
   private int drawingEraserHardness;
   private CurveDrawer brushPreview;
   private int bitmapQuality;
   private int filterBrushSize;
   private int dragStart;
   private int dragEnd;
   private int activePointer;
   private int filterEraserHardness;
   private BoundedOverlay bitmapOverlay;  // object's bounds
   private int lastDrawingMode;
   private int drawingColor;
   private int drawingTouchTolerance;
   private int drawingBrushHardness;
   private LayerStack transformer;
   private int cornerSize;
   private int edgeWidth;
   private int cornerRadius;
   private int handleSize;
   private int handleRadius;
   private int touchRadius;
   private int guideWidth;
   private int borderWidth;
   private int markerSize;
   private int textSize;
   private int minPixelScale;
   private int maxPixelScale;
   private int viewWidth;
   private boolean centered;
   private String imagePath = "";
   private int mode = 0;
   private long lastReleaseTime = 0L;
   private boolean enabled = false;

   private RectF viewRect = new RectF();
   private Rect clipRect = new Rect();
   private Rect activeRect = null;  // area changed by the filter

   private boolean filtering = false;
   private boolean committing = false;  // set while strokes are redrawn outside the lock

   private int backgroundMode = 0;
   private int[] gradientSizes = new int[] { BACKGROUND_GRID_SIZE_DEFAULT, BACKGROUND_GRID_SIZE_DEFAULT };
   private int[] backgroundGridColor = new int[] { BACKGROUND_GRID_COLOR1_DEFAULT, BACKGROUND_GRID_COLOR2_DEFAULT };
   private int[] backgroundGridPosition = new int[] { -1, -1 };  // x, y: negative from start, zero centered, positive from end

   private Path gridPath = new Path();
   private int[] gridCache = new int[6];  // (width, height, sizeX, sizeY, posX, posY)

   private boolean animating = false;

   private int backgroundColor = 0xff000000;
   private boolean canvasBitmapInterpolation = true;

   private Layer overlayController = null;
   private EditableItem activeHandle = null;  // active overlay
   private boolean overlayObjectEnabled = true;

   private ImageAdjuster colorProvider = new ImageAdjuster();

   private int blendMode = 1;

   private BaseFilter filter = null;  // current filter
   private boolean filterInverted = false;
   private boolean filterUsesMask = false;

   private ShapeView activeEffect = null; // active effect

   private MaskFilter blurMask = null;

   private boolean fitToScreen = true;

   private int brushStyle = 1;
   private ArrayList<Brush> strokes = new ArrayList<>();
   private ArrayList<Brush> activeTiles = new ArrayList<>();  // undone strokes for redo

   private int drawingMode = 1;

   private ArrayList<PendingEdit> drawingUndoStack = new ArrayList<>();
   private ArrayList<PendingEdit> drawingRedoStack = new ArrayList<>();

   private int pixelMode = 4;
   private float offsetX = 0.0f;
   private float offsetY = 0.0f;
   private int pixelScale = 10;
   private int pixelBrushSize = 1;
   private int eraserSize = 1;
   private int focusIndex = -1;

   private BitmapPool historyManager = new BitmapPool();

   private static final class StrokeState {
      float anchorX;
      float anchorY;
      Brush brush;
      boolean closed;
      int colorIndex;
      float centerX;
      float size;
      float angle;
      long[] timestamps;
   }

   private static final class PendingEdit {
      Brush path;
      EditableItem handle;
      
      public PendingEdit(Brush path) {
         this.path = path;
      }
      
      public PendingEdit(EditableItem handle) {
         this.handle = handle;
      }
   }

   private static class Command {
      String label;  // command to display
      int kind;  // type of event
      Listener callback;
   }

   public interface Listener {
      void onResult(EditResult result);
   }

   public synchronized void setBackgroundGridSize(String backgroundGridSize) {
      int w = BACKGROUND_GRID_SIZE_DEFAULT;
      int h = BACKGROUND_GRID_SIZE_DEFAULT;
      if (backgroundGridSize != null) {
         // Expects "width,height"; a null, short or unparsable value falls back to the default
         // size for both, and extra fields are ignored.
         String[] parts = backgroundGridSize.split(",");
         if (parts.length >= 2) {
            try {
               // If only the second number fails, w keeps its parsed value while h stays the
               // default.
               w = Integer.parseInt(parts[0]);
               h = Integer.parseInt(parts[1]);
            } catch (Throwable e) {
               e.printStackTrace();
            }
         }
      }

      setBackgroundGridSize2(w, h);
   }

   public synchronized int getBackgroundGridColorAt(int index) {
      return index == 0? backgroundGridColor[0] : backgroundGridColor[1];
   }
   public synchronized void setBackgroundGridColorAt(int value1, int value2) {
      backgroundGridColor[0] = value1;
      backgroundGridColor[1] = value2;
   }
   public synchronized String getBackgroundGridColor() {
      return backgroundGridColor[0] + "," + backgroundGridColor[1];
   }
   /**
    * Same "first,second" format as the grid size; on parse failure the defaults are used.
    */
   public synchronized void setBackgroundGridColor(String value) {
      int value1 = BACKGROUND_GRID_COLOR1_DEFAULT;
      int value2 = BACKGROUND_GRID_COLOR2_DEFAULT;
      if (value != null) {
         String[] values = value.split(",");
         if (values.length >= 2) {
            try {
               value1 = Integer.parseInt(values[0]);
               value2 = Integer.parseInt(values[1]);
            } catch (Throwable e) {
               e.printStackTrace();
            }
         }
      }

      setBackgroundGridColorAt(value1, value2);   
   }
  
   public synchronized int getBackgroundGridPositionX() {
      return backgroundGridPosition[0];
   }
   public synchronized int getBackgroundGridPositionY() {
      return backgroundGridPosition[1];
   }
   public synchronized void setBackgroundGridPositionAt(int value1, int value2) {
      backgroundGridPosition[0] = value1;
      backgroundGridPosition[1] = value2;
   }

   private void resetGridPath() {
      // In background mode 3 the cached path is kept as is.
      if (backgroundMode == 3)
         return;
      
      gridCache[0] = -1;
      gridCache[1] = -1;
      gridPath.reset();
   }
   
   /**
    * Rebuilds the grid path only when the size or the grid settings changed.
    * 
    * @param width width of target bitmap
    * @param height height of target bitmap
    */
   private void buildGridPath(int width, int height) {
      int sizeX = gradientSizes[0];  // line distance
      int sizeY = gradientSizes[1];
      int posX = backgroundGridPosition[0];
      int posY = backgroundGridPosition[1];
      // The path is rebuilt only when any of the six cached inputs differ; resetGridPath sets
      // width and height to -1 to force the next rebuild.
      if (gridCache[0] != width ||  // width
            gridCache[1] != height ||  // height
            gridCache[2] != sizeX ||  // line distance x
            gridCache[3] != sizeY ||  // line distance y
            gridCache[4] != posX ||  // line start x
            gridCache[5] != posY) {  // line start y
         // update cache
         gridCache[0] = width;
         gridCache[1] = height;
         gridCache[2] = sizeX;
         gridCache[3] = sizeY;
         gridCache[4] = posX;
         gridCache[5] = posY;
         // rebuild grid path
         gridPath.reset();
         // build grid lines
         if (posX < 0) {  // left align
            // A line distance of zero or less would make these loops never end, so sizes must stay
            // positive.
            for (int x = 0; x <= width; x += sizeX) {
               gridPath.moveTo(x, 0);
               gridPath.lineTo(x, height);
            }
         } else if (posX > 0) {  // right align
            for (int x = width; x >= 0; x -= sizeX) {
               gridPath.moveTo(x, 0);
               gridPath.lineTo(x, height);
            }
         } else {  // center align
            int w2 = width / 2;
            // Offset of the first line so a line falls on the center; width 250, size 100 gives w2
            // 125, cx 125 - 100 = 25, lines at 25, 125, 225.
            int cx = w2 - w2 / sizeX * sizeX;
            for (int x = cx; x <= width; x += sizeX) {
               gridPath.moveTo(x, 0);
               gridPath.lineTo(x, height);
            }
         }
         // same for y
         if (posY < 0) {  // top align
            for (int y = 0; y <= height; y += sizeY) {
               gridPath.moveTo(0, y);
               gridPath.lineTo(width, y);
            }
         } else if (posY > 0) {  // bottom align
            for (int y = height; y >= 0; y -= sizeY) {
               gridPath.moveTo(0, y);
               gridPath.lineTo(width, y);
            }
         } else {  // center align
            int h2 = height / 2;
            // Same centering for rows; height 90, size 40 gives h2 45, cy 5, rows at 5, 45, 85.
            int cy = h2 - h2 / sizeY * sizeY;
            for (int y = cy; y <= height; y += sizeY) {
               gridPath.moveTo(0, y);
               gridPath.lineTo(width, y);
            }
         }
      }
   }

   public synchronized boolean getGridEnabled() {
      return animating;
   }

   public synchronized boolean swapGridEnabled(boolean value) {
      boolean oldValue = animating;
      if (value != animating) {
         animating = value;
      }
      return oldValue;
   }

   public synchronized int getCanvasBackgroundColor() {
      return backgroundColor;
   }

   public synchronized void setCanvasBackgroundColor(int backgroundColor) {
      // Alpha is forced to fully opaque, so 0x00112233 is stored as 0xff112233.
      this.backgroundColor = 0xff000000 | backgroundColor;
      setBackgroundColor(this.backgroundColor);
   }

   public synchronized boolean getCanvasBitmapInterpolation() {
      return this.canvasBitmapInterpolation;
   }

   public synchronized void setCanvasBitmapInterpolation(boolean canvasBitmapInterpolation) {
      // Paints and border are touched only on a real change, avoiding an invalidate when the value
      // is the same.
      if (canvasBitmapInterpolation != this.canvasBitmapInterpolation) {
         this.canvasBitmapInterpolation = canvasBitmapInterpolation;
         // apply to all bitmap paints
         bitmapPaint2.setFilterBitmap(this.canvasBitmapInterpolation);
         cropOverlayPaint.setFilterBitmap(this.canvasBitmapInterpolation);
         maskPaint.setFilterBitmap(this.canvasBitmapInterpolation);
         bitmapPaint.setFilterBitmap(this.canvasBitmapInterpolation);
         fitPaint.setFilterBitmap(this.canvasBitmapInterpolation);
         transformer.setDrawBorder(this.canvasBitmapInterpolation);
         
         postInvalidate();
      }      
   }
   
   public synchronized int getUndoStoreEngine() {
      return historyManager.getMode();
   }
   
   public synchronized int getUndoStepAt(int index) {
      return historyManager.setMode(index);
   }
   
   public synchronized int getUndoCount() {
      return historyManager.getLastIndex();
   }
   
   public synchronized int getRedoCount() {
      return historyManager.getRecycledCount();
   }
   
   /**
    * Undo and redo both sync sizes first, then reload the source from history and reset state
    * before notifying listeners.
    */
   public synchronized void undo() {
      syncSizeFromBuffer();
      historyManager.release(sourceImage);
      resetState();
      enabled = true;
      postInvalidate();
      postCurrentEvent(4, 0, 0.0f, null);
   }
   
   public synchronized void redo() {
      syncSizeFromBuffer();
      historyManager.restore(sourceImage);
      resetState();
      enabled = true;
      postInvalidate();
      postCurrentEvent(4, 0, 0.0f, null);
   }

   private synchronized boolean isCropEnabled() {
      return sourceImage.isAvailable();
   }

   public synchronized void setOverlayController(Layer overlayController) {
      this.overlayController = overlayController;

      if (this.overlayController != null) {
         this.overlayController.reset();
         this.overlayController.setVisible(true);
         this.overlayController.setListener(new Layer.Listener() {
            
            @Override
            public void onEvent(Layer.ToolEvent event) {
               postCurrentEvent(11, 0, 0.0f, event);
            }
         });
      }
   }

   // crop overlay
   public synchronized void setOverlayObject(EditableItem handle) {
      if (this.activeHandle != null)
         this.activeHandle.clearProperties();
      this.activeHandle = handle;

      if (this.activeHandle != null) {
         // init editor
         this.activeHandle.setIntSize((int) (viewRect.width() + 0.5f), (int) (viewRect.height() + 0.5f));
         this.activeHandle.setBoundedOverlay(frameOverlay);
         this.activeHandle.setRect(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom);
      }
   }   

   // edit overlay
   public synchronized void replaceOverlayObject(EditableItem handle) {
      // Unlike setOverlayObject, a null handle here throws, and the clip rect is not applied.
      if (this.activeHandle != null)
         this.activeHandle.clearProperties();
      this.activeHandle = handle;

      this.activeHandle.setIntSize((int) (viewRect.width() + 0.5f), (int) (viewRect.height() + 0.5f));
      this.activeHandle.setBoundedOverlay(frameOverlay);
   }

   public synchronized EditableItem getOverlayObject() {
      return activeHandle;
   }
   
   public synchronized void setOverlayObjectEnabled(boolean enabled) {
      this.overlayObjectEnabled = enabled;
   }

   public synchronized String getOverlayObjectAlignGuide() {
      return frameOverlay.getAlignGuide();
   }

   public synchronized void setOverlayObjectAlignGuide(String alignGuide) {
      frameOverlay.setAlignGuide(alignGuide);
   }

   public synchronized ImageAdjuster getColorTuner() {
      return colorProvider;
   }

   public void setFilter(BaseFilter filter) throws NativeException {
      if (mode == MODE_FILTER) {
         // Without a source image the filter is dropped, so later calls see no filter.
         if (!isCropEnabled())
            this.filter = null;
         else {
            this.filter = filter;
            if (this.filter != null) {
               // get mask flag
               filterUsesMask = (this.filter.getOrder() & 8) != 0;

               // create the work bitmap if missing
               if (!workImage.isAvailable()) {
                  Bitmap bitmap = BitmapUtils.createBitmap(sourceImage.getWidth(),
                        sourceImage.getHeight(), sourceImage.getConfig());
                  workImage.setBitmap(bitmap);
               }

               // apply filter right away
               try {
                  // Only the flag is set under the lock; the filter itself runs unlocked so
                  // rendering and other calls are not held up.
                  synchronized (this) {
                     filtering = true;
                  }
                  activeRect = this.filter.apply(sourceImage.getBitmap(), workImage.getBitmap(), false);
               } catch (UnsatisfiedLinkError e) {
                  e.printStackTrace();
                  // A missing native library surfaces as NativeException instead of an Error;
                  // filtering is still cleared in finally.
                  throw new NativeException(e);
               } finally {
                  synchronized (this) {
                     filtering = false;
                  }
               }
               postInvalidate();
               postCurrentEvent(7, 0, 0.0f, this.filter);
            }
         }
      }
   }

   private void applyFilter(boolean swap) throws NativeException {
      // filters without preview support are skipped when swap is set
      if (filter.supportsPreview())
         filter.markChanged();
      else {
         if (swap)
            return;
      }
      Logger.log(getClass(), "_applyFilter: " + swap);

      try {
         synchronized (this) {
            filtering = true;
         }
         activeRect = filter.apply(sourceImage.getBitmap(), workImage.getBitmap(), false);
      } catch (UnsatisfiedLinkError e) {
         e.printStackTrace();
         throw new NativeException(e);
      } finally {
         synchronized (this) {
            filtering = false;
         }
      }           
   }

   // set filter blending mode
   public synchronized void setFilterMode(int blendMode) {
      this.blendMode = blendMode;
      postCurrentEvent(8, this.blendMode, 0.0f, null);
   }

   // get filter blending mode
   public synchronized int getFilterMode() {
      return blendMode;
   }

   public synchronized void setFilterShapeObject(ShapeView effect) {
      if (mode == MODE_FILTER) {
         // Setting the same effect again only refits the view; the effect keeps its properties.
         if (activeEffect == effect) {
            // same object
            fitToScreen = true;
            postInvalidate();
         } else {
            // clear object
            if (this.activeEffect != null) {
               this.activeEffect.clearProperties();
               this.activeEffect = null;
            }
            this.activeEffect = effect;

            if (this.activeEffect != null) {
               // init effect
               this.activeEffect.setIntSize((int) (viewRect.width() + 0.5f), (int) (viewRect.height() + 0.5f));
               this.activeEffect.setBoundedOverlay(bitmapOverlay);
               this.activeEffect.setRect(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom);

               postCurrentEvent(9, 0, 0.0f, null);
            }

            fitToScreen = true;
            postInvalidate();
         }
      }
   }

   public synchronized EditableItem getFilterShapeObject() {
      return activeEffect;
   }

   public synchronized void setFilterShapeHardness(int hardness) {
      // Hardness is clamped to 0..100 before the blur mask is built, so -5 becomes 0 and 150
      // becomes 100.
      bitmapQuality = Math.min(Math.max(0, hardness), 100);

      // create blur mask
      blurMask = Brush.createBlurFilterFor(getContext(), Brush.getMaxThickness(getContext()), bitmapQuality);
   }

   public synchronized int getFilterShapeHardness() {
      return bitmapQuality;
   }

   public synchronized String getFilterShapeAlignGuide() {
      return bitmapOverlay.getAlignGuide();
   }

   public synchronized void setFilterShapeAlignGuide(String alignGuide) {
      bitmapOverlay.setAlignGuide(alignGuide);
   }

   public synchronized void setFilterBrushMode(int mode) {
      // change brush to paint
      if (mode == brushStyle) {
         if (brushStyle == POINTER_DRAW) {
            brushPreview.reset();
            postInvalidate();  // clear preview
         }
         return;
      }

      // reset brushCurve
      if (brushStyle == POINTER_DRAW && mode != POINTER_ERASE_DRAW
            || brushStyle == POINTER_ERASE_DRAW && mode != POINTER_DRAW) {
         brushPreview.reset();
      }
      brushStyle = mode;

      postInvalidate();  // clear preview
   }

   public synchronized int getFilterBrushMode() {
      return brushStyle;
   }

   public synchronized void setFilterBrushSize(int size) {
      filterBrushSize = size;
   }

   public synchronized int getFilterBrushSize() {
      return filterBrushSize;
   }

   public synchronized void setFilterBrushHardness(int hardness) {
      dragStart = Math.min(Math.max(0, hardness), 100);
   }

   public synchronized int getFilterBrushHardness() {
      return dragStart;
   }

   public synchronized void setFilterLassoHardness(int hardness) {
      dragEnd = Math.min(Math.max(0, hardness), 100);
   }

   public synchronized int getFilterLassoHardness() {
      return dragEnd;
   }

   public synchronized void setFilterEraserSize(int size) {
      activePointer = size;
   }

   public synchronized int getFilterEraserSize() {
      return activePointer;
   }

   public synchronized void setFilterEraserHardness(int hardness) {
      filterEraserHardness = Math.min(Math.max(0, hardness), 100);
   }

   public synchronized int getFilterEraserHardness() {
      return filterEraserHardness;
   }

   public synchronized int getFilterBrushUndoCount() {
      return strokes.size();
   }

   public synchronized int undoFilterBrush() {
      if (mode != MODE_FILTER) {
         return 0;
      }

      if (strokes.size() > 0) {
         // Undone strokes move to the redo list, so redo restores them in reverse order of undo.
         activeTiles.add(strokes.remove(strokes.size() - 1));  // move last one

         postInvalidate();

         // fire buttons state
         postCurrentEvent(10, strokes.size(), 0.0f, null);
      }

      return strokes.size();
   }

   public synchronized int getFilterBrushRedoCount() {
      return activeTiles.size();
   }

   public synchronized int redoFilterBrush() {
      if (mode != MODE_FILTER) {
         return 0;
      }
      int lenPath = activeTiles.size();
      if (lenPath > 0) {
         strokes.add(activeTiles.remove(lenPath - 1));  // move last one

         postInvalidate();

         // fire buttons state
         postCurrentEvent(10, strokes.size(), 0.0f, null);
      }

      return strokes.size();
   }

   public synchronized void clearFilterBrush() {
      if (mode == MODE_FILTER) {
         // Both stroke lists and the shape effect are cleared only in filter mode; in other modes
         // this call does nothing.
         strokes.clear();
         activeTiles.clear();

         if (activeEffect != null) {
            activeEffect.clearProperties();
            activeEffect = null;
         }
      }
   }

   public synchronized boolean isFilterInverted() {
      return filterInverted;
   }

   public synchronized void setFilterInverted(boolean b) {
      if (filterInverted != b) {
         filterInverted = b;
         postInvalidate();
      }
   }

   public synchronized void toggleFilterInverted() {
      filterInverted = !filterInverted;
      postInvalidate();
   }
   
   public synchronized void setDrawingMode(int mode) {
      // change brush to paint
      if (mode == drawingMode) {
         if (drawingMode == POINTER_DRAW) {
            brushPreview.reset();
            postInvalidate();  // clear preview
         }
         return;
      }

      // reset brushCurve
      if (drawingMode == POINTER_DRAW && mode != POINTER_ERASE_DRAW
            || drawingMode == POINTER_ERASE_DRAW && mode != POINTER_DRAW) {
         brushPreview.reset();
      }
      drawingMode = mode;

      postInvalidate();  // clear preview      
   }

   public synchronized int getDrawingMode() {
      return drawingMode;
   }

   public synchronized int getDrawingBrushSize() {
      return drawingTouchTolerance;
   }

   public synchronized void setDrawingBrushSize(int size) {
      drawingTouchTolerance = size;
   }

   public synchronized int getDrawingBrushHardness() {
      return drawingBrushHardness;
   }

   public synchronized void setDrawingBrushHardness(int hardness) {
      drawingBrushHardness = hardness;
   }

   public synchronized void setDrawingLassoHardness(int hardness) {
      drawingLassoHardness = Math.min(Math.max(0, hardness), 100);
   }

   public synchronized int getDrawingLassoHardness() {
      return drawingLassoHardness;
   }

   public synchronized int getDrawingEraserSize() {
      return drawingEraserSize;
   }

   public synchronized void setDrawingEraserSize(int size) {
      drawingEraserSize = size;
   }

   public synchronized int getDrawingEraserHardness() {
      return drawingEraserHardness;
   }

   public synchronized void setDrawingEraserHardness(int hardness) {
      drawingEraserHardness = hardness;
   }

   public synchronized int getDrawingColor() {
      return drawingColor;
   }

   public synchronized void setDrawingColor(int color) {
      drawingColor = color;
   }

   public synchronized void switchToEraser() {
      // remember the mode to restore in commitEdit()
      lastDrawingMode = drawingMode;
      drawingMode = POINTER_ERASE_DRAW;
      
      postInvalidate();
   }
   
   public synchronized void commitEdit(EditableItem handle) {
      // Restores the mode saved by switchToEraser; if that was never called this is the field's
      // default of zero.
      drawingMode = lastDrawingMode;

      if (handle != null) {
         // save event on undo stack
         PendingEdit event = new PendingEdit(handle);
         drawingUndoStack.add(event);
         // erase redo stack
         clearStrokes(drawingRedoStack);
         // draw the edit onto the work bitmap
         drawStroke(event);
         postInvalidate();
         // update undo button state
         postCurrentEvent(13, drawingUndoStack.size(), 0.0f, null);
      } else {
         postInvalidate();
      }
   }

   private void clearStrokes(ArrayList<PendingEdit> strokes) {
      for (PendingEdit event : strokes) {
         if (event.handle != null)
            event.handle.clearProperties();
      }
      strokes.clear();
   }
   
   private void drawStroke(PendingEdit stroke) {
      if (!workImage.isAvailable())
         return;

      final Canvas g = new Canvas(workImage.getBitmap());
      pathPaint.setShader(sourceImage.getShader());

      if (stroke.handle != null) {
         g.save();
         stroke.handle.drawWithTransform(g);
         g.restore();
      } else if (stroke.path != null) {
         stroke.path.draw(g, overlayPaint, pathPaint, true);  // draw path
      }

      pathPaint.setShader(null);
      BitmapUtils.releaseCanvas(g);
   }

   private void redrawAllStrokes() {
      // create compound image
      if (!workImage.isAvailable())
         return;

      // copy source image
      final Canvas g = new Canvas(workImage.getBitmap());
      // The source copy comes first because each stroke is painted over it; reversing the order
      // would hide all strokes.
      BitmapUtils.drawBitmapAt(g, sourceImage.getBitmap(), 0.0f, 0.0f, pathPaint, false);

      // Paths fill with the source image shader, so strokes reveal source pixels; the shader is
      // removed after the loop so pathPaint draws unshaded elsewhere.
      pathPaint.setShader(sourceImage.getShader());

      // draw paths
      for (PendingEdit event : drawingUndoStack) {
         if (event.handle != null) {
            g.save();
            event.handle.drawWithTransform(g);
            g.restore();            
         } else if (event.path != null) {
            event.path.draw(g, overlayPaint, pathPaint, true);  // draw path
         }
      }
      pathPaint.setShader(null);
      BitmapUtils.releaseCanvas(g);
   }

   public synchronized int getDrawingUndoCount() {
      return drawingUndoStack.size();
   }

   public int undoDrawing() {
      synchronized (this) {
         if (mode != MODE_SCRATCH)
            return 0;
         // move event from undo stack to redo stack
         if (drawingUndoStack.size() <= 0)
            return drawingUndoStack.size();

         drawingRedoStack.add(drawingUndoStack.remove(drawingUndoStack.size() - 1));
         // redo all events remaining on undo stack
         committing = true;
      }

      // Undo cannot erase a single stroke, so the work bitmap is rebuilt from the source image
      // plus every stroke still on the undo stack, in order.
      redrawAllStrokes();

      synchronized (this) {
         committing = false;
         
         postInvalidate();
   
         // update button state
         postCurrentEvent(13, drawingUndoStack.size(), 0.0f, null);
         
         return drawingUndoStack.size();
      }
   }

   public synchronized int getDrawingRedoCount() {
      return drawingRedoStack.size();
   }

   public int redoDrawing() {
      PendingEdit event;
      
      synchronized (this) {
         if (mode != MODE_SCRATCH)
            return 0;
         if (drawingRedoStack.size() <= 0)
            return drawingUndoStack.size();
   
         event = drawingRedoStack.remove(drawingRedoStack.size() - 1);  // retrieve latest
         drawingUndoStack.add(event);
         // Redo only adds one stroke on top of the current image, so it draws just that event
         // instead of replaying the whole stack.
         committing = true;
      }

      // draw event to work bitmap
      drawStroke(event);

      synchronized (this) {
         committing = false;
         postInvalidate();
         // fire buttons state
         postCurrentEvent(13, drawingUndoStack.size(), 0.0f, null);
         
         return drawingUndoStack.size();
      }
   }

   public synchronized void setPixelMode(int mode) {
      if (mode == pixelMode)
         return;  // no change
      pixelMode = mode;
      
      postInvalidate();
   }

   public synchronized int getPixelMode() {
      return pixelMode;
   }

   public synchronized void setPixelOffset(int offsetX, int offsetY) {
      this.offsetX = offsetX;
      this.offsetY = offsetY;
   }

   public synchronized int getPixelScale() {
      return LocaleManager.pxToDp(getContext(), pixelScale);
   }

   public synchronized void setPixelScale(int pixelSize) {
      // The value arrives in dp, is converted to px and clamped to the min and max pixel scale;
      // the getter converts back to dp.
      pixelSize = Math.min(Math.max(minPixelScale, LocaleManager.dpToPx(getContext(), pixelSize)), maxPixelScale);
      if (pixelSize != pixelScale) {
         pixelScale = pixelSize;

         postInvalidate();
      }
   }

   public synchronized int getPixelColor() {
      return focusIndex;
   }

   public synchronized void setPixelColor(int color) {
      focusIndex = color;
   }

   public synchronized int getPixelBrushSize() {
      return pixelBrushSize;
   }

   public synchronized void setPixelBrushSize(int pixelBrushSize) {
      // Brush and eraser sizes are clamped to 1..10 pixels.
      this.pixelBrushSize = Math.min(Math.max(pixelBrushSize, 1), 10);
   }

   public synchronized int getPixelEraserSize() {
      return eraserSize;
   }

   public synchronized void setPixelEraserSize(int eraserSize) {
      this.eraserSize = Math.min(Math.max(eraserSize, 1), 10);
   }

   private void drawLine(int x1, int y1, int x2, int y2) {
      if (!workImage.isAvailable())
         return;

      final Canvas g = new Canvas(workImage.getBitmap());
      if (pixelMode == 1) {
         // draw with color
         eraserPaint.setColor(focusIndex);
         eraserPaint.setStrokeWidth(pixelBrushSize);
      } else {
         eraserPaint.setColor(0xffffffff);
         eraserPaint.setStrokeWidth(eraserSize);
         // In erase mode the stroke paints the source image back through its shader, so the white
         // color only acts as an opaque carrier for the shader pixels.
         eraserPaint.setShader(sourceImage.getShader());
      }
      if (x1 != x2 || y1 != y2) {
         int dx = x2 - x1;
         int dy = y2 - y1;
         int len2x = dx >= 0? dx : -dx;
         int len2y = dy >= 0? dy : -dy;
         // The longer axis drives the loop so every step advances one pixel and the dot line has
         // no gaps; the shorter delta can be zero but the longer cannot, since equal points are
         // handled in the else branch below.
         if (len2x >= len2y) {
            // dx != 0
            float m = (float) dy / dx;
            if (dx >= 0) {
               // Start one past the first point and stop before the last: the start was drawn by
               // the previous segment and the end point is drawn once after the loop, so no pixel
               // is painted twice.
               for (int x = x1 + 1; x < x2; x++) {
                  int y = Math.round(y1 + (x - x1) * m);
                  g.drawPoint(x, y, eraserPaint);
               }
            } else {  // dx < 0
               for (int x = x1 - 1; x > x2; x--) {
                  int y = Math.round(y1 + (x - x1) * m);
                  g.drawPoint(x, y, eraserPaint);
               }
            }
         } else {  // steep line
            // dy != 0  
            float m = (float) dx / dy;
            if (dy >= 0) {
               for (int y = y1 + 1; y < y2; y++) {
                  int x = Math.round(x1 + (y - y1) * m);
                  g.drawPoint(x, y, eraserPaint); 
               }
            } else {  // dy < 0
               for (int y = y1 - 1; y > y2; y--) {
                  int x = Math.round(x1 + (y - y1) * m);
                  g.drawPoint(x, y, eraserPaint); 
               }
            }
         }
         // draw end point
         g.drawPoint(x2, y2, eraserPaint);
      } else {
         // touch on same point => draw single point
         g.drawPoint(x2, y2, eraserPaint);
      }
      // The shader is cleared so the next color stroke, which does not set a shader, draws with
      // its plain color.
      eraserPaint.setShader(null);
      BitmapUtils.releaseCanvas(g);
   }
   
}
