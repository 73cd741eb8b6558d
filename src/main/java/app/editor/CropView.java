/*
 * Shows an image in an Android view and runs editing tools over it, picked by the integer mode
 * given to setImage: colour adjustment, masked filters, freehand drawing, pixel editing, clone
 * stamping, layered objects, rotation, cropping and resizing. resetState rebuilds tool defaults
 * and, for modes 8, 16 and 32, a workImage copy of sourceImage. onDraw fits the visible region
 * clipRect2 into the view, setting scale and viewRect, which touch handlers reuse to turn view
 * points into image points. commit bakes the tool's result into a bitmap for setBitmapInternal,
 * which records history and resets state; listeners hear of changes through posted ChangeEvent
 * messages.
 */
package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.DashPathEffect;
import android.graphics.MaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.SparseArray;
import android.view.View;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Message;
import android.view.MotionEvent;

import java.util.ArrayList;

import lib.error.CodedException;
import lib.util.DragHandler;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.BaseFilter;
import lib.log.Logger;
import lib.shape.Brush;
import lib.shape.EditableItem;
import lib.shape.ImageAdjuster;
import lib.shape.LayerStack;
import lib.shape.ShapeView;
import lib.error.FileDecodeException;
import lib.error.FileMissingException;
import lib.image.exif.ExifOrientation;
import lib.storage.FileUtils;
import lib.error.NativeException;
import lib.error.OutOfMemoryException;
import lib.image.filter.jni.LNativeFilter;
import lib.ui.widget.WidgetUtils;
import app.locale.LocaleManager;

/**
 * Events built by postEvent are sent through dragHandler and come back in handleMessage, the
 * HandlerCallback method, which hands each one to the listeners registered for its type.
 */
@SuppressWarnings("unused")
public class CropView extends View implements DragHandler.HandlerCallback {

   /**
    * These three defaults are used by setBackgroundGridSize and setBackgroundGridColor when the
    * string is null, has fewer than two comma-separated parts, or fails to parse.
    */
   private static final int BACKGROUND_GRID_SIZE_DEFAULT = 100;
   private static final int BACKGROUND_GRID_COLOR1_DEFAULT = 0x80FFFFFF;
   private static final int BACKGROUND_GRID_COLOR2_DEFAULT = 0x80000000;

   /**
    * Values of mode that the filter and drawing methods test by name; the other tool modes (2, 16,
    * 32, 64, 128, 256, 512) appear as literals throughout the class.
    */
   private static final int MODE_FILTER = 4;
   private static final int MODE_SCRATCH = 8;

   /**
    * Values compared with brushStyle and drawingMode. Style 2 builds its shape through
    * brushPreview, and style 4 paints nothing: handleMove pans and pinch-zooms the view with it
    * instead.
    */
   private static final int POINTER_DRAW = 2;
   private static final int POINTER_ERASE_DRAW = 4;

    /**
     * One finished clone-tool stroke, kept on edits or redoEdits and painted again by
     * drawStroke(Canvas, StrokeState). finishTouch fills it: anchorX/anchorY from canvasOffset,
     * cloned from clearPath, type from circleMode, centerX/centerY from anchorPoint and size as
     * the dot radius in image pixels.
     */
    private static final class StrokeState {
        float anchorX;
        float anchorY;
        Brush brush;
        boolean cloned;
        int type;
        float centerX;
        float centerY;
        float size;
        // Stamp points, each packed as (x << 32 | y).
        long[] points;
    }

    // Undo/redo unit: either a brush path or an item
    private static final class PendingEdit {
        /**
         * The two constructors each set one field, so an entry holds either a brush path or an
         * item; drawStroke(PendingEdit) and redrawAllStrokes test handle first, then path.
         */
        Brush path;
        EditableItem handle;

        public PendingEdit(Brush brush) {
            path = brush;
        }

        public PendingEdit(EditableItem item) {
            handle = item;
        }
    }

    /**
     * One registration made by addListener. A null label matches every event target, and kind is a
     * bit mask tested against the posting mode, which travels as the message's arg1.
     */
    private static class Command {
        String label;
        int kind;
        Listener callback;
    }

    public interface Listener {
        void onChanged(ChangeEvent event);
    }

    // -1 = not yet checked, 0 = no workaround, 1 = workaround needed
    private static int scaleWorkaroundState = -1;
    /**
     * Drawing area in view pixels after fitToSize subtracts the knob padding; resetState zeroes it
     * until the next layout pass.
     */
    private int viewWidth;
    private int viewHeight;
    private float lastX;
    private float lastY;
    /**
     * View pixels per image pixel. fitToSize recomputes it on each draw, and every touch handler
     * divides by it to map view coordinates to image coordinates.
     */
    private float scale;
    /**
     * Holds the last zoom percentage reported as event 5, so the event fires only when the rounded
     * percentage changes.
     */
    private int activeHandle;
    private float rotation;
    /**
     * The paints are built once in initialize and shared; methods that set a shader, colour filter
     * or transfer mode on one put it back afterwards so the next user finds the default.
     */
    private Paint dashedPaint;
    private Paint cropOverlayPaint;
    private Paint maskPaint;
    private Paint cropImagePaint;
    private Paint shaderPaint;
    private Paint handlePaint;
    private Paint overlayPaint;
    private Paint pathPaint;
    private Paint guidePaint;
    private Paint brushPaint;
    private Paint brushSrcPaint;
    private Paint brushPreviewPaint;
    private Paint pixelPaint;
    private Paint pathStrokePaint;
    private Paint pathSrcPaint;
    private Paint cropPaint;
    private Paint rotatedBitmapPaint;
    private Paint cropMaskPaint;
    private Paint cornerPaint;
    private Paint fitPaint;
    private Paint borderPaint;
    private Paint textPaint;
    /**
     * sourceImage is the committed picture. workImage is the tool's scratch bitmap that painting
     * tools draw into and commit takes over. checkerHolder holds the small checkerboard tile.
     */
    private BoundedOverlay frameOverlay;
    private BitmapHolder sourceImage;
    private BitmapHolder workImage;
    private BitmapHolder checkerHolder;
    private BitmapShader patternShader;
    private Matrix checkerMatrix;
    private Paint bitmapPaint;
    private Paint boundsPaint;
    /**
     * Tool settings in pixels or hardness 0 to 100; resetState puts each back to its default for
     * every new image or mode.
     */
    private int drawingLassoHardness;
    private int drawingEraserSize;
    private int drawingEraserHardness;
    /**
     * Reused brush for the clone tool: either the in-progress stroke or the single dot that
     * stampClone draws.
     */
    private Brush circleStroke;
    private CurveDrawer brushPreview;
    /**
     * Hardness of the shape mask in mode 4, clamped to 0..100; setFilterShapeHardness derives
     * blurMask from it.
     */
    private int filterStrength;
    private Brush brushStroke;
    private int filterBrushSize;
    private int filterBrushHardness;
    private int filterLassoHardness;
    private int filterEraserSize;
    private int filterEraserHardness;
    private BoundedOverlay bitmapOverlay;
    private int lastDrawingMode;
    private Brush drawingStroke;
    private int drawingColor;
    private int penSize;
    private int drawingBrushHardness;
    private Loupe magnifier;
    private int brushSize;
    private int brushHardness;
    private int stampEraseSize;
    private int stampEraseHardness;
    /**
     * Small triangle drawn above the clone source ring; built once in initialize.
     */
    private Path arrowPath;
    private LayerStack layerStack;
    /**
     * Knob radius in pixels. It sets the padding that fitToSize leaves around the image, the hit
     * distance for crop edges and the minimum crop size.
     */
    private int cornerRadius;
    /**
     * Distance in view pixels a finger may move before a touch stops counting as a tap (see
     * isWithinDragTolerance).
     */
    private int touchSlop;
    /**
     * Minimum finger travel, in view pixels, before a new point is added to a filter, drawing or
     * clone stroke; handleMove divides it by scale.
     */
    private int filterBrushTolerance;
    private int drawingTouchTolerance;
    private int touchTolerance;
    /**
     * A pinch is started or updated only when the two fingers are further apart than this, which
     * keeps the distance ratio stable.
     */
    private int minPinchDistance;
    private int crossSize;
    private int knobInColor;
    private int knobOutColor;
    private int boundInColor;
    private int boundOutColor;
    private int gridInColor;
    private int gridOutColor;
    private int gridHighInColor;
    private int gridHighOutColor;
    private int accentColor;
    /**
     * Thin line width, and also the offset of the second, shadow pass of grid and outline drawing.
     */
    private int strokeWidth;
    private int handleStrokeWidth;
    /**
     * Bounds in pixels for alphaBase, the pixel-mode cell size: 4dp to 64dp, with 16dp as the
     * default and as the size from which cell grid lines are shown.
     */
    private int minPixelScale;
    private int maxPixelScale;
    private int defaultAlphaBase;
    /**
     * Per-instance copy of the static scaleWorkaroundState, read by the pixel-mode drawing and
     * panning code.
     */
    private boolean scaleWorkaround;
    /**
     * Key last given to setImage; postCurrentEvent sends it as the event target, which listeners
     * with a label match against.
     */
    private String text = "";
    /**
     * Current tool, 0 until setImage is called. Each tool is one bit (1 to 512), so the value
     * doubles as the kind mask for listeners.
     */
    private int mode = 0;
    /**
     * Listener lists keyed by event type.
     */
    private final SparseArray<ArrayList<Command>> listeners = new SparseArray<>();
    /**
     * Holds the memory size set by setMaxMemorySize; hasMemoryFor compares it with byte counts,
     * and the load methods derive the pixel limit from it.
     */
    private long lastTapTime = 0L;
    /**
     * Pixel-count limit for results: the loader's maximum, or the memory size divided by 8 or 4.
     * Rotation commit and getMaxResizePixels read it.
     */
    private long lastReleaseTime = 0L;
    /**
     * Modified flag returned by isModified; setBitmapInternal, undo and redo set it, and the load
     * methods then override it.
     */
    private boolean enabled = false;
    /**
     * Image placement in image units: left and top are where the image origin lands in the scaled
     * canvas, and the size is the bitmap's size.
     */
    private RectF viewRect = new RectF();
    /**
     * Image bounds. In free rotation onDraw replaces them with the rotated bounds centered on the
     * image.
     */
    private Rect imageRect = new Rect();
    /**
     * clipRect is the limit for panning, clipRect2 the part of the image currently fitted into the
     * view, and selectionRect the crop selection, which mostly follows clipRect2.
     */
    private Rect clipRect = new Rect();
    private Rect clipRect2 = new Rect();
    private Rect selectionRect = new Rect();
    /**
     * Area the filter reported as its result. When set, commit and drawOverlay work on that area
     * instead of the whole image.
     */
    private Rect activeRect = null;
    /**
     * Copy of viewRect made by updateDisplayBounds. drawOverlay and drawGrid scale it into view
     * pixels, except in mode 512, where onDraw stores view pixels in it directly.
     */
    private RectF cropRectF = new RectF();
    /**
     * Bitmap size last recorded; -1 means unknown, and resetState then resets the zoom.
     */
    private int bitmapWidth = -1;
    private int bitmapHeight = -1;
    /**
     * Largest zoom; currentScale is the zoom wanted by the user, and fitToSize caps the fit scale
     * at currentScale.
     */
    private float maxScale = 2.0F;
    private float currentScale = 1.0F;
    /**
     * aspectLocked keeps the crop rectangle at aspectRatio while an edge is dragged. aspectPending
     * is the crop size lock: it turns off edge dragging, pinch zoom and the edge magnifier in mode
     * 256.
     */
    private boolean aspectLocked = false;
    private boolean aspectPending = false;
    /**
     * Set while a filter writes into workImage or commit runs; onDraw then leaves the work bitmap
     * out, which keeps a half-written bitmap off screen.
     */
    private boolean filtering = false;
    private boolean committing = false;
    private boolean isMoving = false;
    /**
     * Divisor that slows crop dragging in mode 256; 0 or 1 means full speed.
     */
    private int cropTouchScale = 0;
    private float[] aspectRatio = new float[2];
    /**
     * Resize target size in pixels, and the placement of the image in the spare room of the fit
     * frame, in percent: 0 is left or top, 50 is centered, 100 is right or bottom.
     */
    private int[] imageSize = new int[2];
    private int[] offsetPercent = new int[2];
    /**
     * When set, onDraw shows the unedited sourceImage whatever the mode.
     */
    private boolean hasSource = false;
    /**
     * Background drawn by drawOverlay: 1 is an outline around the image, 2 is a checkerboard
     * behind it, 3 is a grid over it.
     */
    private int backgroundMode = 0;
    private int backgroundCheckerboardScale = 100;
    /**
     * The same two values are the fallback in setBackgroundCheckerboardColor.
     */
    private int[] checkerboardColors = {-1, -4144960};
    private int[] gridSizes = {100, 100};
    /**
     * Equal to BACKGROUND_GRID_COLOR1_DEFAULT and BACKGROUND_GRID_COLOR2_DEFAULT, written as
     * signed ints.
     */
    private int[] backgroundGridColor = {-2130706433, Integer.MIN_VALUE};
    /**
     * Grid alignment per axis for buildGridPath: negative starts at the left or top edge, positive
     * at the right or bottom edge, 0 centers the lines.
     */
    private int[] backgroundGridPosition = {-1, -1};
    private Path gridPath = new Path();
    /**
     * Width, height, both spacings and both positions from the last grid build; buildGridPath
     * rebuilds gridPath only when one of them differs.
     */
    private int[] gridCache = new int[6];
    /**
     * When set, onDraw draws the 4x4 guide grid and drawOverlay leaves out the background grid.
     */
    private boolean animating = false;
    private int backgroundColor = -16777216;
    private boolean canvasBitmapInterpolation = true;
    private ImageSource imageInfo = new ImageSource();
    /**
     * Optional tool layer drawn over the image; it gets first claim on touches.
     */
    private Layer overlayController = null;
    /**
     * Optional editable item drawn over the image (text or a crop frame). enabled2 switches both
     * its drawing and its touch handling.
     */
    private EditableItem activeHandle2 = null;
    private boolean enabled2 = true;
    private ImageAdjuster colorProvider = new ImageAdjuster();
    /**
     * How the filter result is combined in mode 4: 1 shows it everywhere, 2 through the shape in
     * activeEffect, 3 through the brush strokes in strokes.
     */
    private int blendMode = 1;
    private BaseFilter filter = null;
    /**
     * The two flags combine as filterInverted != filterUsesMask; true swaps which image shows
     * inside the mask.
     */
    private boolean filterInverted = false;
    private boolean filterUsesMask = false;
    private ShapeView activeEffect = null;
    private MaskFilter blurMask = null;
    /**
     * In mode 4 the shape handles are drawn only while this is true; setFilterShapeObject and
     * touch-down set it.
     */
    private boolean fitToScreen = true;
    /**
     * Filter brush style: 1 paints, 2 draws a lasso, 3 erases, 4 pans and zooms.
     */
    private int brushStyle = 1;
    /**
     * Filter brush strokes (undo list) and the strokes taken off it (redo list). The redo list is
     * cleared when a new stroke is added.
     */
    private ArrayList<Brush> strokes = new ArrayList<>();
    private ArrayList<Brush> activeTiles = new ArrayList<>();
    /**
     * Drawing tool: 1 brush, 2 lasso, 3 eraser, 4 pan and zoom. lastDrawingMode remembers the mode
     * that switchToEraser replaced.
     */
    private int drawingMode = 1;
    private ArrayList<PendingEdit> drawingUndoStack = new ArrayList<>();
    private ArrayList<PendingEdit> drawingRedoStack = new ArrayList<>();
    /**
     * Pixel tool: 1 paints focusIndex cells, 2 paints the source back, 3 pans and zooms a
     * magnified cell grid, any other value shows the fitted image.
     */
    private int pixelMode = 4;
    /**
     * Cell at the view center in pixel mode, as fractional image coordinates; handleMove keeps
     * each between 0 and the image size.
     */
    private float offsetX = 0.0F;
    private float offsetY = 0.0F;
    /**
     * Size of one image pixel in view pixels in pixel mode, between minPixelScale and
     * maxPixelScale.
     */
    private int alphaBase = 10;
    private int pixelBrushSize = 1;
    private int eraserSize = 1;
    /**
     * Colour used by pixel mode 1.
     */
    private int focusIndex = -1;
    /**
     * In pixel mode these two hold the last painted cell, so drawLine can join it to the next one.
     */
    private int cropMode = 0;
    private int actionType = 0;
    private Rect srcRect = new Rect();
    private Rect dstRect = new Rect();
    /**
     * Key of clipPath, the cached cell grid: the grid area and cell size it was built for.
     */
    private int cachedWidth = 0;
    private int cachedHeight = 0;
    private int cachedSpacing = 0;
    /**
     * This field is final, so the grid path is rewound and reused, never replaced.
     */
    private final Path clipPath = new Path();
    /**
     * Clone tool mode: 1 clones from anchorPoint, 2 erases toward the source image, 3 pans and
     * zooms.
     */
    private int circleMode = 1;
    /**
     * Set by setCloneSourceFixed. When true, clone mode 1 stamps dots copied from the fixed
     * anchorPoint instead of drawing a continuous stroke.
     */
    private boolean clearPath = false;
    /**
     * Set by setCloneSourceReturnEnabled. While false, a continuous clone stroke moves anchorPoint
     * to its end point less the offset.
     */
    private boolean anchored = false;
    /**
     * Set by setCloneSourceLock; while true the source ring cannot be dragged.
     */
    private boolean clipped = false;
    private boolean circleSelected = false;
    /**
     * Packed stamp points of the fixed-source stroke in progress; finishTouch copies them into
     * StrokeState.points.
     */
    private ArrayList<Long> timestamps = new ArrayList<>();
    private int alpha = 255;
    /**
     * Clone source in image pixels. canvasOffset is the finger position minus the source at the
     * start of a stroke, so image point p is copied from p minus canvasOffset.
     */
    private PointF anchorPoint = new PointF();
    private PointF canvasOffset = new PointF();
    /**
     * Finished clone strokes (undo list) and those taken off it (redo list).
     */
    private ArrayList<StrokeState> edits = new ArrayList<>();
    private ArrayList<StrokeState> redoEdits = new ArrayList<>();
    /**
     * Rotation mode: 1 rotates freely with a crop frame, 2 straightens within minAngle..maxAngle
     * with an automatic crop.
     */
    private int rotateMode = 1;
    /**
     * isInteractive is the auto-crop switch; isDirty asks the next free-rotation draw to reset the
     * selection to the rotated bounds.
     */
    private boolean isInteractive = true;
    private boolean isDirty = false;
    private int fillColor = 0;
    private boolean flipX = false;
    private boolean flipY = false;
    private float minAngle = -15.0F;
    private float maxAngle = 15.0F;
    private int fitMode = 1;
    private int fitFillColor = 0;
    private boolean allowUpscale = false;
    /**
     * View mapping of the resize preview, written by onDraw in mode 512: view = (image + offset) ×
     * scale. drawOverlay and the magnifier use it to map between view and image.
     */
    private float scaleX = 1.0F;
    private float scaleY = 1.0F;
    private float offsetX2 = 0.0F;
    private float offsetY2 = 0.0F;
    /**
     * disabled is set while the magnifier is shown and cancelled while it picks colours (see
     * setMagnifying); touch and drawing code test both.
     */
    private boolean disabled = false;
    private boolean cancelled = false;
    /**
     * Gesture state: 0 idle, 1 one-finger drag, 2 pinch.
     */
    private int dragState = 0;
    /**
     * Crop edge bits from updateHitFlags: 1 left, 2 top, 4 right, 8 bottom, 16 inside the
     * selection, 32 inside the image.
     */
    private int hitFlags = 0;
    /**
     * downPoint and lastPoint are in image pixels, touchStartView and pivotView in view pixels,
     * pivotPoint is the pinch center in image pixels.
     */
    private PointF downPoint = new PointF();
    private PointF touchStartView = new PointF();
    private PointF pivotPoint = new PointF();
    private PointF pivotView = new PointF();
    private PointF lastPoint = new PointF();
    /**
     * True from touch-down until the finger leaves the tap slop, or a pinch starts.
     */
    private boolean touching = false;
    /**
     * Finger distance when the pinch started; applyZoom and pixel zoom divide the current distance
     * by it.
     */
    private float oldDist = 1.0F;
    /**
     * Values saved by startDrag and startPinch so a gesture is computed against its start, not the
     * previous event.
     */
    private float startScale = 0.0F;
    private float startRotation = 0.0F;
    private int startZoom = 0;
    private PointF startOffset = new PointF();
    /**
     * Reused: in crop gestures it holds each selection edge minus the touch point; in pixel pan it
     * holds the last cell delta.
     */
    private RectF edgeRect = new RectF();
    private Rect startMapRect = new Rect();
    /**
     * Transfer modes made once and swapped onto shared paints while compositing masks and
     * backgrounds.
     */
    private PorterDuffXfermode srcMode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
    private PorterDuffXfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    private PorterDuffXfermode dstOverMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
    private PorterDuffXfermode srcAtopMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
    private PorterDuffXfermode srcOverMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);
    private PorterDuffXfermode dstAtopMode = new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP);
    private PorterDuffXfermode dstOutMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    /**
     * Bitmap history behind undo, redo and the undo counts; setBitmapInternal adds each new bitmap
     * to it.
     */
    private BitmapPool historyManager = new BitmapPool();
    private DragHandler dragHandler = new DragHandler(this);
    /**
     * Colour adjustments redraw the view and post event 6 with the adjuster's value and name.
     */
    private ImageAdjuster.Listener adjusterListener = new ImageAdjuster.Listener() {
        @Override
        public void onAdjusted(String name, int value) {
            CropView.this.postInvalidate();
            CropView.this.postCurrentEvent(6, value, 0.0F, name);
        }
    };
    /**
     * Layer changes post event 16: arg 0 carries the selected count, and arg 1 packs the history
     * counts as undo << 8 | redo, so 3 undo and 2 redo steps give 770.
     */
    private LayerStack.LayerListener zoomListener = new LayerStack.LayerListener() {
        @Override
        public void onStackChanged() {
            CropView.this.postInvalidate();
            CropView.this.postCurrentEvent(16, 0, 0.0F, Integer.valueOf(CropView.this.layerStack.getSelectedCount()));
        }

        @Override
        public void onUndoRedoCountChanged(int undoCount, int redoCount) {
            CropView.this.postCurrentEvent(16, 1, 0.0F, Integer.valueOf(undoCount << 8 | redoCount));
        }
    };

    // Reusable objects, to avoid allocations while drawing
    private RectF offsetBounds = new RectF();
    private RectF scaledCropRect = new RectF();
    private Path gridLinesPath = new Path();
    private Matrix tempMatrix = new Matrix();
    private Rect intermediate = new Rect();

    public CropView(Context context) {
        super(context);
        initialize(context);
    }

    /**
     * Reads sizes and colours from resources, builds the checkerboard tile and all paints, then
     * the tool helpers. resetState comes last because it calls into frameOverlay, brushPreview,
     * layerStack, magnifier and the bitmap holders, so they must exist first.
     */
    private void initialize(Context context) {
        cornerRadius = LocaleManager.getDimensionPx(context, com.iuarshi.android.photo.editor.R.dimen.photo_view_knob_radius);
        touchSlop = LocaleManager.getDimensionPx(context, com.iuarshi.android.photo.editor.R.dimen.photo_view_tap_tolerance);
        filterBrushTolerance = LocaleManager.getDimensionPx(context, com.iuarshi.android.photo.editor.R.dimen.photo_view_filter_brush_tolerance);
        drawingTouchTolerance = LocaleManager.getDimensionPx(context, com.iuarshi.android.photo.editor.R.dimen.photo_view_drawing_touch_tolerance);
        touchTolerance = drawingTouchTolerance;
        minPinchDistance = LocaleManager.getDimensionPx(context, com.iuarshi.android.photo.editor.R.dimen.photo_view_multi_touch_min_distance);
        // crossSize is 5dp, converted to pixels for this display.
        crossSize = LocaleManager.dpToPx(context, 5);
        knobInColor = LocaleManager.getColor(context, com.iuarshi.android.photo.editor.R.color.knob_in);
        knobOutColor = LocaleManager.getColor(context, com.iuarshi.android.photo.editor.R.color.knob_out);
        boundInColor = LocaleManager.getColor(context, com.iuarshi.android.photo.editor.R.color.bound_in);
        boundOutColor = LocaleManager.getColor(context, com.iuarshi.android.photo.editor.R.color.bound_out);
        gridInColor = LocaleManager.getColor(context, com.iuarshi.android.photo.editor.R.color.grid_in);
        gridOutColor = LocaleManager.getColor(context, com.iuarshi.android.photo.editor.R.color.grid_out);
        gridHighInColor = LocaleManager.getColor(context, com.iuarshi.android.photo.editor.R.color.grid_high_in);
        gridHighOutColor = LocaleManager.getColor(context, com.iuarshi.android.photo.editor.R.color.grid_high_out);
        accentColor = LocaleManager.getThemeColor(context, com.iuarshi.android.photo.editor.R.attr.colorAccent);
        // The density bucket is used as a line width in pixels; handleStrokeWidth is the wider
        // width of the first pass.
        strokeWidth = LocaleManager.getDensityBucket(context);
        handleStrokeWidth = LocaleManager.getDensityBucketAlt(context);
        minPixelScale = LocaleManager.dpToPx(getContext(), 4);
        maxPixelScale = LocaleManager.dpToPx(getContext(), 64);
        defaultAlphaBase = LocaleManager.dpToPx(getContext(), 16);
        sourceImage = new BitmapHolder(context);
        workImage = new BitmapHolder(context);
        checkerHolder = new BitmapHolder(context);
        checkerMatrix = new Matrix();
        Bitmap checkerBitmap;
        // A failed tile leaves patternShader null, and the checkerboard background then draws with
        // no shader.
        try {
            // A 20x20 tile with no alpha channel; drawCheckerboard paints it and the shader
            // repeats it over the area.
            checkerBitmap = BitmapUtils.createBitmap(20, 20, Bitmap.Config.RGB_565);
            patternShader = new BitmapShader(checkerBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            // The tile is scaled by screen density times backgroundCheckerboardScale / 100. For
            // example, density 2.0 at 100% gives a scale of 2.0, so each 20px tile covers 40px on screen.
            float scale = LocaleManager.getDensity(context) * backgroundCheckerboardScale / 100.0F;
            checkerMatrix.reset();
            checkerMatrix.postScale(scale, scale);
            patternShader.setLocalMatrix(checkerMatrix);
        } catch (CodedException e) {
            patternShader = null;
            checkerBitmap = null;
        }
        // May store null when creation failed; drawCheckerboard checks isAvailable before
        // painting.
        checkerHolder.setBitmap(checkerBitmap);
        drawCheckerboard();
        setCanvasBackgroundColor(backgroundColor);

        // SRC makes the image replace the pixels below it, alpha included; drawOverlay then paints
        // the backgrounds behind it with DST_OVER.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        paint.setXfermode(srcMode);
        bitmapPaint = paint;

        Paint paint1 = new Paint();
        paint1.setAntiAlias(true);
        paint1.setDither(false);
        paint1.setFilterBitmap(false);
        // A stroke width of 0 draws hairlines, one pixel wide at any canvas scale.
        paint1.setStyle(Paint.Style.STROKE);
        paint1.setStrokeWidth(0.0F);
        boundsPaint = paint1;

        Paint paint2 = new Paint();
        paint2.setAntiAlias(true);
        paint2.setDither(false);
        paint2.setFilterBitmap(true);
        paint2.setColor(-1);
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setStrokeJoin(Paint.Join.ROUND);
        paint2.setStrokeCap(Paint.Cap.ROUND);
        paint2.setStrokeWidth(0.0F);
        // Dashes 8dp long with 6dp gaps, used for guide and background grid lines.
        int dashGap = LocaleManager.dpToPx(context, 6);
        int dashLength = LocaleManager.dpToPx(context, 8);
        paint2.setPathEffect(new DashPathEffect(new float[]{dashLength, dashGap}, 0.0F));
        dashedPaint = paint2;

        Paint paint3 = new Paint();
        paint3.setAntiAlias(true);
        paint3.setDither(false);
        paint3.setFilterBitmap(true);
        paint3.setXfermode(srcMode);
        cropOverlayPaint = paint3;

        Paint paint4 = new Paint();
        paint4.setAntiAlias(true);
        paint4.setDither(false);
        paint4.setFilterBitmap(true);
        paint4.setXfermode(srcMode);
        maskPaint = paint4;

        Paint paint5 = new Paint();
        paint5.setAntiAlias(true);
        paint5.setDither(false);
        paint5.setFilterBitmap(true);
        paint5.setXfermode(srcMode);
        cropImagePaint = paint5;

        Paint paint6 = new Paint();
        paint6.setAntiAlias(true);
        paint6.setDither(false);
        paint6.setFilterBitmap(true);
        paint6.setColor(-1);
        paint6.setStyle(Paint.Style.STROKE);
        paint6.setStrokeJoin(Paint.Join.ROUND);
        paint6.setStrokeCap(Paint.Cap.ROUND);
        paint6.setStrokeWidth(0.0F);
        paint6.setXfermode(srcMode);
        shaderPaint = paint6;

        Paint paint7 = new Paint();
        paint7.setAntiAlias(true);
        paint7.setDither(false);
        paint7.setFilterBitmap(true);
        paint7.setColor(-1);
        paint7.setStyle(Paint.Style.STROKE);
        paint7.setStrokeJoin(Paint.Join.ROUND);
        paint7.setStrokeCap(Paint.Cap.ROUND);
        paint7.setStrokeWidth(0.0F);
        paint7.setXfermode(srcMode);
        handlePaint = paint7;

        Paint paint8 = new Paint();
        paint8.setAntiAlias(true);
        paint8.setDither(false);
        paint8.setFilterBitmap(true);
        paint8.setColor(-1);
        paint8.setStyle(Paint.Style.STROKE);
        paint8.setStrokeJoin(Paint.Join.ROUND);
        paint8.setStrokeCap(Paint.Cap.ROUND);
        paint8.setStrokeWidth(0.0F);
        paint8.setXfermode(srcMode);
        overlayPaint = paint8;

        Paint paint9 = new Paint();
        paint9.setAntiAlias(true);
        paint9.setDither(false);
        paint9.setFilterBitmap(true);
        paint9.setColor(-1);
        paint9.setStyle(Paint.Style.STROKE);
        paint9.setStrokeJoin(Paint.Join.ROUND);
        paint9.setStrokeCap(Paint.Cap.ROUND);
        paint9.setStrokeWidth(0.0F);
        paint9.setXfermode(srcMode);
        pathPaint = paint9;

        Paint paint10 = new Paint();
        paint10.setAntiAlias(true);
        paint10.setDither(false);
        paint10.setFilterBitmap(true);
        paint10.setStyle(Paint.Style.STROKE);
        paint10.setStrokeJoin(Paint.Join.ROUND);
        paint10.setStrokeCap(Paint.Cap.ROUND);
        brushPaint = paint10;

        Paint paint11 = new Paint();
        paint11.setAntiAlias(true);
        paint11.setDither(false);
        paint11.setFilterBitmap(true);
        paint11.setStyle(Paint.Style.STROKE);
        paint11.setStrokeJoin(Paint.Join.ROUND);
        paint11.setStrokeCap(Paint.Cap.ROUND);
        paint11.setXfermode(srcMode);
        brushSrcPaint = paint11;

        Paint paint12 = new Paint();
        paint12.setAntiAlias(true);
        paint12.setDither(false);
        paint12.setFilterBitmap(false);
        paint12.setStyle(Paint.Style.STROKE);
        paint12.setStrokeJoin(Paint.Join.ROUND);
        paint12.setStrokeCap(Paint.Cap.ROUND);
        brushPreviewPaint = paint12;

        // Without anti-aliasing and with a butt cap, drawPoint fills a square of the stroke width,
        // so each painted cell is a crisp square.
        Paint paint13 = new Paint();
        paint13.setAntiAlias(false);
        paint13.setDither(false);
        paint13.setFilterBitmap(false);
        paint13.setStyle(Paint.Style.STROKE);
        paint13.setStrokeJoin(Paint.Join.ROUND);
        paint13.setStrokeCap(Paint.Cap.BUTT);
        paint13.setXfermode(srcMode);
        pixelPaint = paint13;

        Paint paint14 = new Paint();
        paint14.setAntiAlias(true);
        paint14.setDither(false);
        paint14.setFilterBitmap(true);
        paint14.setStyle(Paint.Style.STROKE);
        paint14.setStrokeJoin(Paint.Join.ROUND);
        paint14.setStrokeCap(Paint.Cap.ROUND);
        pathStrokePaint = paint14;

        Paint paint15 = new Paint();
        paint15.setAntiAlias(true);
        paint15.setDither(false);
        paint15.setFilterBitmap(true);
        paint15.setStyle(Paint.Style.STROKE);
        paint15.setStrokeJoin(Paint.Join.ROUND);
        paint15.setStrokeCap(Paint.Cap.ROUND);
        paint15.setXfermode(srcMode);
        pathSrcPaint = paint15;

        Paint paint16 = new Paint();
        paint16.setAntiAlias(true);
        paint16.setDither(false);
        paint16.setFilterBitmap(true);
        paint16.setStyle(Paint.Style.STROKE);
        cropPaint = paint16;

        Paint paint17 = new Paint();
        paint17.setAntiAlias(true);
        paint17.setDither(false);
        paint17.setFilterBitmap(true);
        paint17.setColor(-1);
        paint17.setStyle(Paint.Style.FILL);
        paint17.setXfermode(srcMode);
        rotatedBitmapPaint = paint17;

        Paint paint18 = new Paint();
        paint18.setAntiAlias(true);
        paint18.setDither(false);
        paint18.setFilterBitmap(true);
        // Fills the area outside the crop selection in mode 256.
        paint18.setColor(LocaleManager.getColor(context, com.iuarshi.android.photo.editor.R.color.crop_mask));
        paint18.setStyle(Paint.Style.FILL);
        cropMaskPaint = paint18;

        Paint paint19 = new Paint();
        paint19.setAntiAlias(true);
        paint19.setDither(false);
        paint19.setFilterBitmap(true);
        paint19.setStyle(Paint.Style.FILL);
        cornerPaint = paint19;

        Paint paint20 = new Paint();
        paint20.setAntiAlias(true);
        paint20.setDither(false);
        paint20.setFilterBitmap(true);
        paint20.setColor(-1);
        paint20.setStyle(Paint.Style.STROKE);
        paint20.setStrokeJoin(Paint.Join.ROUND);
        paint20.setStrokeCap(Paint.Cap.ROUND);
        paint20.setStrokeWidth(0.0F);
        guidePaint = paint20;

        Paint paint21 = new Paint();
        paint21.setAntiAlias(true);
        paint21.setDither(false);
        paint21.setFilterBitmap(true);
        paint21.setColor(-1);
        paint21.setStyle(Paint.Style.FILL);
        paint21.setXfermode(srcMode);
        fitPaint = paint21;

        Paint paint22 = new Paint();
        paint22.setAntiAlias(true);
        paint22.setDither(false);
        paint22.setFilterBitmap(true);
        paint22.setColor(-1);
        paint22.setStyle(Paint.Style.STROKE);
        paint22.setStrokeJoin(Paint.Join.ROUND);
        paint22.setStrokeCap(Paint.Cap.ROUND);
        paint22.setStrokeWidth(0.0F);
        borderPaint = paint22;

        Paint paint23 = new Paint();
        paint23.setAntiAlias(true);
        paint23.setDither(false);
        paint23.setFilterBitmap(true);
        paint23.setColor(-1);
        paint23.setStyle(Paint.Style.FILL);
        paint23.setTextSize(LocaleManager.dpToPx(context, 14));
        textPaint = paint23;

        // Tool helpers used by resetState and the touch handlers; the three Brush objects are
        // reused for strokes in progress.
        brushPreview = new CurveDrawer(context);
        brushStroke = new Brush(context, -1, 0.0F, 0);
        drawingStroke = new Brush(context, -1, 0.0F, 0);
        circleStroke = new Brush(context, -1, 0.0F, 0);
        frameOverlay = new BoundedOverlay(context);
        bitmapOverlay = new BoundedOverlay(context);
        layerStack = new LayerStack(context);
        // Stack changes and colour adjustments report through the listeners defined with the
        // fields.
        layerStack.setStackListener(zoomListener);
        colorProvider.setListener(adjusterListener);
        magnifier = new Loupe(context);

        // Equilateral triangle (1.732 ~ sqrt(3)) with its tip at the origin
        float arrowHalfWidth = LocaleManager.getScaledFloat(getContext(), 10.0F);
        float arrowHeight = 1.732F * arrowHalfWidth;
        // The tip is at the origin and the base above it, so after onDraw translates to the top of
        // the source ring the arrow points down at it.
        arrowPath = new Path();
        arrowPath.moveTo(0.0F, 0.0F);
        arrowPath.lineTo(-arrowHalfWidth, -arrowHeight);
        arrowPath.lineTo(arrowHalfWidth, -arrowHeight);
        arrowPath.close();

        resetState();
        detectDeviceWorkaround();
    }

    // Some Samsung models (SM-x92x and SM-P600) need a workaround for canvas scaling.
    // The check runs once per process; the result is cached in scaleWorkaroundState.
    private void detectDeviceWorkaround() {
        // The state is static, so the model check runs once per process and later views reuse its
        // result.
        if (scaleWorkaroundState < 0) {
            scaleWorkaroundState = 0;
            String model = Build.MODEL;
            if (model != null) {
                // Strips an 8-character vendor prefix so the same pattern check covers both
                // spellings of the model.
                if (model.startsWith("SAMSUNG-")) {
                    model = model.substring(8);
                }
                // Matches "SM-", a letter, "92" and a digit; the length check keeps charAt(6) in
                // range.
                if (model.startsWith("SM-") && model.length() >= 7 && Character.isLetter(model.charAt(3)) && model.charAt(4) == '9'
                        && model.charAt(5) == '2' && Character.isDigit(model.charAt(6))) {
                    scaleWorkaroundState = 1;
                }
                if (model.startsWith("SM-P600")) {
                    scaleWorkaroundState = 1;
                }
            }
        }
        scaleWorkaround = scaleWorkaroundState > 0;
        if (scaleWorkaround) {
            Logger.log(getClass(), "Turn on workaround for canvas scale issue");
        }
    }

    // Keeps the canvas size in sync with the current source bitmap.
    private void syncSizeFromBuffer() {
        bitmapWidth = sourceImage.getWidth();
        bitmapHeight = sourceImage.getHeight();
    }

    private void setCanvasSize(int width, int height) {
        bitmapWidth = width;
        bitmapHeight = height;
    }

    /**
     * Puts every tool back to its defaults for the current bitmap and mode. Zoom and the visible
     * region survive only when the size is unchanged and mode is not 128; filter strokes survive
     * as redo entries at the same size. It finishes by creating the work bitmap the mode needs.
     */
    private synchronized void resetState() {
        int width = sourceImage.getWidth();
        int height = sourceImage.getHeight();
        int oldViewWidth = viewWidth;
        int oldViewHeight = viewHeight;
        viewWidth = 0;
        viewHeight = 0;
        boolean sameSize = width == bitmapWidth && height == bitmapHeight;
        // The zoom resets for mode 128, for an unknown recorded size, or when either dimension
        // changed; for example a 4000x3000 bitmap replaced by a 2000x1500 one.
        boolean resetZoom = mode == 128 || bitmapWidth < 0 || width != bitmapWidth || bitmapHeight < 0 || height != bitmapHeight;
        // Called only after sameSize and resetZoom are computed, because it overwrites the old
        // size they compare against.
        syncSizeFromBuffer();
        if (resetZoom) {
            scale = 1.0f;
        }
        // Rotation starts at the maximum zoom; other modes start at 1 only when the zoom is reset.
        if (mode == 128) {
            currentScale = maxScale;
        } else if (resetZoom) {
            currentScale = 1.0f;
        }
        activeHandle = 0;
        rotation = 0.0f;
        aspectLocked = false;
        aspectPending = false;
        filtering = false;
        committing = false;
        isMoving = false;
        cropTouchScale = 1;
        aspectRatio[0] = width;
        aspectRatio[1] = height;
        imageSize[0] = width;
        imageSize[1] = height;
        offsetPercent[0] = 50;
        offsetPercent[1] = 50;
        hasSource = false;
        animating = false;
        viewRect.set(0.0f, 0.0f, width, height);
        imageRect.set(0, 0, width, height);
        // A kept visible region survives only when it still lies inside the image: for 1000x800, a
        // region (100,100,600,500) stays, while one reaching right 1200 is reset to the whole
        // image.
        if (resetZoom) {
            clipRect.set(imageRect);
            clipRect2.set(imageRect);
        } else {
            Rect rect = clipRect;
            clipRect.set(imageRect);
            if (clipRect2.left < rect.left || clipRect2.right > rect.right || clipRect2.top < rect.top || clipRect2.bottom > rect.bottom) {
                clipRect2.set(imageRect);
            }
        }
        // The crop selection starts as the visible region.
        selectionRect.set(clipRect2);
        activeRect = null;
        overlayController = null;
        if (activeHandle2 != null) {
            activeHandle2.clearProperties();
        }
        activeHandle2 = null;
        enabled2 = true;
        frameOverlay.setSize(width, height);
        frameOverlay.clearGuides();
        brushPreview.reset();
        colorProvider.reset();
        blendMode = 1;
        filter = null;
        filterInverted = false;
        filterUsesMask = false;
        if (activeEffect != null) {
            activeEffect.clearProperties();
        }
        activeEffect = null;
        filterStrength = 100;
        fitToScreen = true;
        brushStyle = 1;
        filterBrushSize = 8;
        filterBrushHardness = 100;
        filterLassoHardness = 100;
        filterEraserSize = 8;
        filterEraserHardness = 100;
        if (!sameSize) {
            strokes.clear();
            activeTiles.clear();
        } else if (strokes.size() > 0) {
            // Move the previous strokes onto the redo list in reverse order
            activeTiles.clear();
            // Each stroke is inserted at index 0, so [A, B, C] becomes [C, B, A]; redoFilterBrush
            // removes from the end, so A comes back first.
            for (Brush brush : strokes) {
                activeTiles.add(0, brush);
            }
            strokes.clear();
        }
        bitmapOverlay.setSize(width, height);
        drawingMode = 1;
        lastDrawingMode = 1;
        drawingColor = -1;
        penSize = 8;
        drawingBrushHardness = 100;
        drawingLassoHardness = 100;
        drawingEraserSize = 8;
        drawingEraserHardness = 100;
        // clearStrokes also clears the properties of item edits before emptying the stacks.
        clearStrokes(drawingUndoStack);
        clearStrokes(drawingRedoStack);
        pixelMode = 4;
        offsetX = 0.0f;
        offsetY = 0.0f;
        alphaBase = defaultAlphaBase;
        pixelBrushSize = 1;
        eraserSize = 1;
        focusIndex = -1;
        cropMode = 0;
        actionType = 0;
        cachedWidth = 0;
        cachedHeight = 0;
        cachedSpacing = 0;
        // Zeroing the cached size forces the pixel grid path to be rebuilt on the next pixel-mode
        // draw.
        clipPath.reset();
        circleMode = 1;
        clipped = false;
        circleSelected = false;
        brushSize = 8;
        brushHardness = 100;
        alpha = 255;
        stampEraseSize = 8;
        stampEraseHardness = 100;
        edits.clear();
        redoEdits.clear();
        // The clone source starts at the center of the visible region.
        anchorPoint.set(clipRect2.centerX(), clipRect2.centerY());
        rotateMode = 1;
        flipX = false;
        flipY = false;
        fitMode = 1;
        fitFillColor = 0;
        allowUpscale = false;
        scaleX = 1.0f;
        scaleY = 1.0f;
        offsetX2 = 0.0f;
        offsetY2 = 0.0f;
        layerStack.removeAll();
        layerStack.setCanvasSize(width, height);
        layerStack.setStateListener(imageInfo.getTask());
        // In object mode the image itself becomes a bitmap layer of the stack.
        if (mode == 64) {
            layerStack.addBitmapLayer(getContext(), sourceImage.getBitmap());
        }
        disabled = false;
        cancelled = false;
        magnifier.hide();
        // The old work bitmap is released before a new one is made, so two full-size copies are
        // not kept alive.
        workImage.normalizeBitmap();
        if (sourceImage.isAvailable()) {
            // Drawing, pixel and clone modes paint over a copy of the source. A failed copy is
            // only logged; commit then throws OutOfMemoryException for these modes.
            if (mode == 8 || mode == 16 || mode == 32) {
                try {
                    workImage.setBitmap(BitmapUtils.copyBitmap(sourceImage.getBitmap(), sourceImage.getConfig(), true));
                } catch (CodedException e) {
                    e.printStackTrace();
                }
            } else if (mode == 64) {
                try {
                    workImage.setBitmap(BitmapUtils.createBitmap(sourceImage.getWidth(), sourceImage.getHeight(), sourceImage.getConfig()));
                } catch (CodedException e) {
                    e.printStackTrace();
                }
            }
        }
        resetGridPath();
    }

    /**
     * Entries are appended, so registering the same callback twice calls it twice.
     */
    public void addListener(String label, int kind, int type, Listener callback) {
        ArrayList<Command> list = listeners.get(type);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(type, list);
        }
        Command entry = new Command();
        entry.label = label;
        entry.kind = kind;
        entry.callback = callback;
        list.add(entry);
    }

    @Override
    public void handleMessage(DragHandler source, Message message) {
        // A listener runs when its type matches, its label is null or equals the event target, and
        // its kind shares a bit with arg1; for example kind 12 (4 | 8) hears events posted in mode
        // 8 but not in mode 16. An exception in one callback is logged and the loop goes on.
        if (source == dragHandler && message.what == 0) {
            int kindInt = message.arg1;
            ChangeEvent event = (ChangeEvent) message.obj;
            ArrayList<Command> list = listeners.get(event.type);
            if (list != null) {
                for (Command entry : list) {
                    if ((entry.label == null || entry.label.equals(event.target)) && (entry.kind & kindInt) != 0) {
                        try {
                            entry.callback.onChanged(event);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * The bitmap reference and the rounded image size are captured when the event is built, not
     * when it is delivered.
     */
    private void postEvent(String targetLabel, int kind, int type, int arg, float value, Object data) {
        ChangeEvent event = new ChangeEvent(type, targetLabel, sourceImage.getBitmap(), (int) ((viewRect.width() + 0.5f)), (int) ((viewRect.height() + 0.5f)), arg, value, data);
        dragHandler.sendMessage(dragHandler.obtainMessage(0, kind, 0, event));
    }

    private void postCurrentEvent(int type, int arg, float value, Object data) {
        postEvent(text, mode, type, arg, value, data);
    }

    /**
     * Returns the zoom at which the image fits half the view, between 0.01 and 1. For a 1000x800
     * view and a 4000x3000 image: min(500/4000, 400/3000) = 0.125. Before layout or without an
     * image it returns 1.
     */
    private float getMinimumValueOfCurrentMaxScale() {
        float w = getWidth() / 2.0f;
        float h = getHeight() / 2.0f;
        float imageW = sourceImage.getWidth();
        float imageH = sourceImage.getHeight();
        if (w <= 0.0f || h <= 0.0f || imageW <= 0.0f || imageH <= 0.0f) {
            return 1.0f;
        }
        return Math.min(Math.max(Math.min(w / imageW, h / imageH), 0.01f), 1.0f);
    }

    /**
     * Switching only happens when the key or mode changes, and a null key is ignored. Listeners of
     * the old target and mode get event 2, then the new ones get event 1.
     */
    public synchronized void setImage(String key, int modeFrom) {
        BitmapUtils.clearCache();
        if (key != null) {
            if (!text.equals(key) || mode != modeFrom) {
                String oldText = text;
                int oldMode = mode;
                text = key;
                mode = modeFrom;
                // Leaving crop mode first re-fits the visible region to the current scale, before
                // resetState runs.
                if (oldMode != mode && oldMode == 256) {
                    applyScale(scale, false);
                }
                resetState();
                postInvalidate();
                postEvent(oldText, oldMode, 2, oldMode, 0.0f, null);
                postCurrentEvent(1, mode, 0.0f, null);
            }
        }
    }

    public Bitmap getBitmap() {
        return sourceImage.getBitmap();
    }

    public int getBitmapWidth() {
        return sourceImage.getWidth();
    }

    public int getBitmapHeight() {
        return sourceImage.getHeight();
    }

    /**
     * The new bitmap is handed to the history first, then taken back into sourceImage under the
     * lock. The old size is recorded before the swap so resetState can tell whether the size
     * changed. It ends by marking the image modified and posting event 4.
     */
    private void setBitmapInternal(Bitmap bitmap) {
        BitmapHolder holder = new BitmapHolder(getContext());
        holder.setBitmap(bitmap);
        historyManager.acquire(holder);
        syncSizeFromBuffer();
        synchronized (this) {
            sourceImage.setBitmap(holder.takeBitmap());
        }
        resetState();
        enabled = true;
        postInvalidate();
        postCurrentEvent(4, 0, 0.0f, null);
    }

    public void setMaxMemorySize(long size) {
        lastTapTime = size;
        Logger.log(getClass(), "setMaxMemorySize: " + size);
    }

    public long getMaxMemorySize() {
        return lastTapTime;
    }

    /**
     * Compares a byte estimate with the budget; for example 4000x3000 pixels at 4 bytes and
     * multiplier 3.2 needs 153,600,000 bytes.
     */
    public boolean hasMemoryFor(int width, int height, int bytesPerPixel, float multiplier) {
        return lastTapTime > width * height * bytesPerPixel * multiplier;
    }

    public boolean hasAlphaChannel() {
        Bitmap bitmap = sourceImage.getBitmap();
        return bitmap != null && bitmap.hasAlpha();
    }

    public boolean isModified() {
        return enabled;
    }

    public void setModified(boolean isModified) {
        enabled = isModified;
    }

    /**
     * Decodes with options from newDecodeOptions and wraps the filled options together with the
     * memory budget, for loadImage to use.
     */
    public BitmapLoadInfo readImageInfo(Uri uri) throws CodedException {
        BitmapFactory.Options probe = BitmapUtils.newDecodeOptions(Bitmap.Config.ARGB_8888, true);
        BitmapUtils.decodeUri(getContext(), uri, probe, false, false, null);
        return new BitmapLoadInfo(uri, probe, lastTapTime);
    }

    /**
     * Releases the current bitmaps and history, decodes the URI, converts unsupported configs,
     * applies the EXIF rotation and installs the result. The intermediate bitmaps are recycled in
     * finally blocks, so they are freed even when the conversion or rotation throws.
     */
    public void loadImage(BitmapLoadInfo info, boolean historyEntry) throws CodedException {
        if (info == null) {
            return;
        }
        Uri uri = info.getUri();
        Logger.log(getClass(), "loadBitmap: uri=" + uri);
        synchronized (this) {
            sourceImage.normalizeBitmap();
            workImage.normalizeBitmap();
            blurMask = null;
            historyManager.recycleAll();
        }
        // The recent list is flushed and reset before loading, so a failed decode leaves the view
        // with no image.
        RecentImages.getInstance().flush(getContext());
        RecentImages.getInstance().reset();
        // Pixel limit for later results, taken from the load info.
        lastReleaseTime = info.getMaxPixels();
        Logger.log(getClass(), "loadBitmap: mMaxPixels=" + lastReleaseTime);
        Bitmap source = BitmapUtils.decodeUri(getContext(), uri, info.getOptions(), true, false, null);
        imageInfo.load(getContext(), uri, info.getWidth(), info.getHeight());
        int exifOrientation = imageInfo.getMetadata().readOrientation();
        Bitmap bitmap;
        if (!BitmapUtils.isSupportedConfig(source.getConfig())) {
            Logger.log(getClass(), "converting Bitmap.Config");
            try {
                bitmap = BitmapUtils.copyBitmap(source, info.getPreferredConfig(), true);
            } finally {
                BitmapUtils.recycleBitmap(source);
                BitmapUtils.clearCache();
            }
        } else {
            bitmap = source;
        }

        ExifOrientation.OrientationInfo orientation = ExifOrientation.fromExifValue(exifOrientation);
        if (orientation.rotation != 0 || orientation.mirrored) {
            Bitmap rotated;
            try {
                rotated = BitmapUtils.rotateBitmap(bitmap, orientation.rotation, orientation.mirrored);
            } finally {
                BitmapUtils.recycleBitmap(bitmap);
                BitmapUtils.clearCache();
            }
            bitmap = rotated;
        }

        // With a history entry the image is recorded before it is installed; otherwise it is
        // recorded afterwards, and only if installation left an available bitmap.
        boolean hasCache = historyEntry && bitmap != null;
        if (hasCache) {
            RecentImages.getInstance().add(getContext(), imageInfo.getUri(), imageInfo.getMetadata());
        }
        setCanvasSize(-1, -1);
        setBitmapInternal(bitmap);
        // Overrides the true set by setBitmapInternal: a fresh load counts as modified only for a
        // history entry.
        enabled = historyEntry;
        if (!hasCache && sourceImage.isAvailable()) {
            RecentImages.getInstance().add(getContext(), imageInfo.getUri(), imageInfo.getMetadata());
        }
        postCurrentEvent(3, 0, 0.0f, imageInfo);
    }

    /**
     * Creates a new image of the given size filled with one colour, alpha included, and installs
     * it as modified.
     */
    public void setSolidImage(Uri uri, int width, int height, int color) throws CodedException {
        synchronized (this) {
            sourceImage.normalizeBitmap();
            workImage.normalizeBitmap();
            blurMask = null;
            historyManager.recycleAll();
        }
        RecentImages.getInstance().flush(getContext());
        RecentImages.getInstance().reset();
        imageInfo.loadFromPath(getContext(), uri, width, height);
        // The pixel limit is an eighth of the memory size; for example 512,000,000 bytes allow
        // 64,000,000 pixels.
        lastReleaseTime = lastTapTime / 8;
        Bitmap bitmap = BitmapUtils.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
        BitmapUtils.releaseCanvas(canvas);
        setCanvasSize(-1, -1);
        setBitmapInternal(bitmap);
        enabled = true;
        if (sourceImage.isAvailable()) {
            RecentImages.getInstance().add(getContext(), imageInfo.getUri(), imageInfo.getMetadata());
        }
        postCurrentEvent(3, 0, 0.0f, imageInfo);
    }

    /**
     * Restores an image from the recent list. The current bitmaps are released first, so when the
     * entry is missing (FileMissingException) or unreadable (FileDecodeException) the view is left
     * empty.
     */
    public void loadRecent(Uri uri) throws FileDecodeException, FileMissingException {
        Logger.log(getClass(), "loadRecent: uri=" + uri);
        synchronized (this) {
            sourceImage.normalizeBitmap();
            workImage.normalizeBitmap();
            blurMask = null;
            historyManager.recycleAll();
        }
        RecentImages.getInstance().reset();
        RecentImages.Entry entry = RecentImages.getInstance().find(getContext(), uri);
        if (entry == null) {
            String destPath = FileUtils.getPathSafely(getContext(), uri);
            throw new FileMissingException(uri.toString(), destPath);
        }
        BitmapHolder loaded = new BitmapHolder(getContext());
        if (!loaded.loadRecent(entry.id, entry.compressed)) {
            throw new FileDecodeException(uri.toString(), null);
        }
        imageInfo.loadFromPath(getContext(), uri, loaded.getWidth(), loaded.getHeight());
        // An outdated entry is recorded again under its file before the image is installed.
        if (entry.outdated) {
            RecentImages.getInstance().add(getContext(), entry.file, imageInfo.getMetadata());
        }
        imageInfo.refresh();
        // A compressed entry gets an eighth of the memory size as its pixel limit, an uncompressed
        // one a quarter.
        lastReleaseTime = entry.compressed ? lastTapTime / 8 : lastTapTime / 4;
        setCanvasSize(-1, -1);
        setBitmapInternal(loaded.takeBitmap());
        enabled = false;
        if (sourceImage.isAvailable()) {
            RecentImages.getInstance().add(getContext(), imageInfo.getUri(), imageInfo.getMetadata());
        }
        postCurrentEvent(3, 0, 0.0f, imageInfo);
    }

    public ImageSource getImageInfo() {
        return imageInfo;
    }

    public void setMaxRecent(int max) {
        RecentImages.getInstance().setMaxCount(getContext(), max);
    }

    /**
     * Frees the bitmaps, the checkerboard tile, the overlay item, drawing history and layers, and
     * hides the magnifier.
     */
    public void release() {
        sourceImage.normalizeBitmap();
        workImage.normalizeBitmap();
        patternShader = null;
        checkerHolder.normalizeBitmap();
        blurMask = null;
        if (activeHandle2 != null) {
            activeHandle2.clearProperties();
        }
        activeHandle2 = null;
        clearStrokes(drawingUndoStack);
        clearStrokes(drawingRedoStack);
        layerStack.removeAll();
        magnifier.hide();
    }

    public synchronized Rect getCroppingRect() {
        // Returns the field itself, not a copy, so a caller that changes it changes the live
        // selection.
        return selectionRect;
    }

    public synchronized boolean isCropped() {
        return !selectionRect.equals(imageRect);
    }

    public synchronized float getScale() {
        return scale;
    }

    /**
     * Keeps the center of the visible region and sets its size to the view size divided by zoom,
     * placed within imageRect; a 1000-pixel view at zoom 2 shows 500 image pixels. currentScale
     * gets the zoom clamped between the minimum and maxScale.
     */
    private void applyScale(float zoom, boolean notify) {
        int centerX = clipRect2.centerX();
        int centerY = clipRect2.centerY();
        int halfW = (int) ((viewWidth / zoom));
        int halfH = (int) ((viewHeight / zoom));
        float clampedZoom = Math.min(Math.max(zoom, getMinimumValueOfCurrentMaxScale()), maxScale);
        currentScale = clampedZoom;
        Rect rect = new Rect();
        BitmapUtils.centerRectWithin(rect, imageRect, centerX, centerY, halfW, halfH, false);
        if (!rect.equals(clipRect2)) {
            clipRect2.set(rect);
            selectionRect.set(clipRect2);
            aspectRatio[0] = clipRect2.width();
            aspectRatio[1] = clipRect2.height();
            if (notify && (mode == 256 || mode == 128)) {
                postCurrentEvent(18, selectionRect.equals(imageRect) ? 0 : 1, 0.0f, selectionRect);
            }
        }
    }

    /**
     * A positive zoom sizes the visible region to view / zoom inside clipRect. Zero or less means
     * fit the whole image: the zoom becomes min(viewWidth / imageWidth, viewHeight / imageHeight)
     * and the region is placed in imageRect. Redraws only when the region or the zoom changes.
     */
    public synchronized void setScale(float zoom) {
        if (isCropEnabled()) {
            int halfW = (int) ((viewRect.width() + 0.5f));
            int halfH = (int) ((viewRect.height() + 0.5f));
            int centerX = clipRect2.centerX();
            int centerY = clipRect2.centerY();
            Rect clipRef;
            if (zoom > 0.0f) {
                halfW = (int) ((viewWidth / zoom));
                halfH = (int) ((viewHeight / zoom));
                clipRef = clipRect;
            } else {
                zoom = Math.min((float) viewWidth / halfW, (float) viewHeight / halfH);
                clipRef = imageRect;
            }
            float clampedZoom = Math.min(Math.max(zoom, getMinimumValueOfCurrentMaxScale()), maxScale);
            boolean scaleChanged = currentScale != clampedZoom;
            currentScale = clampedZoom;
            Rect rect = new Rect();
            BitmapUtils.centerRectWithin(rect, clipRef, centerX, centerY, halfW, halfH, false);
            if (!rect.equals(clipRect2)) {
                clipRect2.set(rect);
                selectionRect.set(clipRect2);
                aspectRatio[0] = clipRect2.width();
                aspectRatio[1] = clipRect2.height();
                postInvalidate();
                if (mode == 256 || mode == 128) {
                    postCurrentEvent(18, selectionRect.equals(imageRect) ? 0 : 1, 0.0f, selectionRect);
                }
            } else if (scaleChanged) {
                postInvalidate();
            }
        }
    }

    public synchronized float getMinScale() {
        return getMinimumValueOfCurrentMaxScale();
    }

    public synchronized float getMaxScale() {
        return maxScale;
    }

    /**
     * Values below 1 or equal to the current maximum are ignored. Lowering the maximum re-fits the
     * view: with a maximum going from 4 to 2 and scale 3, applyScale(2) runs and notifies crop
     * listeners.
     */
    public synchronized void setMaxScale(float maxScale) {
        boolean reapply;
        if (maxScale >= 1.0f && this.maxScale != maxScale) {
            reapply = maxScale < this.maxScale;
            this.maxScale = maxScale;
            postInvalidate();
            if (reapply) {
                applyScale(Math.min(scale, this.maxScale), true);
            }
        }
    }

    public synchronized boolean getOriginalViewMode() {
        return hasSource;
    }

    /**
     * Turning the original view off also flips fitToScreen; the new state is returned.
     */
    public synchronized boolean setOriginalViewMode(boolean originalViewMode) {
        if (originalViewMode != hasSource) {
            hasSource = originalViewMode;
            if (!hasSource) {
                fitToScreen = !fitToScreen;
            }
            postInvalidate();
        }
        return hasSource;
    }

    public synchronized int getBackgroundMode() {
        return backgroundMode;
    }

    /**
     * Returns the previous mode. resetGridPath clears the cached background grid, except when the
     * new mode is the grid itself.
     */
    public synchronized int setBackgroundMode(int backgroundMode) {
        int previous = this.backgroundMode;
        if (backgroundMode != this.backgroundMode) {
            this.backgroundMode = backgroundMode;
            resetGridPath();
        }
        return previous;
    }

    public synchronized int getBackgroundCheckerboardScale() {
        return backgroundCheckerboardScale;
    }

    /**
     * Clamps to 50..200 percent; 250 becomes 200, and at density 3 each tile pixel then covers 6
     * screen pixels.
     */
    public synchronized void setBackgroundCheckerboardScale(int scale) {
        int clamped = Math.min(Math.max(scale, 50), 200);
        if (clamped != backgroundCheckerboardScale) {
            backgroundCheckerboardScale = clamped;
            checkerMatrix.reset();
            float density = LocaleManager.getDensity(getContext()) * backgroundCheckerboardScale / 100.0f;
            checkerMatrix.postScale(density, density);
            if (patternShader != null) {
                patternShader.setLocalMatrix(checkerMatrix);
            }
        }
    }

    /**
     * Index 0 gives the first colour; any other index gives the second.
     */
    public synchronized int getCheckerboardColorAt(int index) {
        return index == 0 ? checkerboardColors[0] : checkerboardColors[1];
    }

    /**
     * Fills the tile with the first colour and paints the top-left and bottom-right quarters with
     * the second; with integer halves a 20x20 tile gets 10-pixel squares.
     */
    private void drawCheckerboard() {
        if (checkerHolder.isAvailable()) {
            int width = checkerHolder.getWidth();
            int height = checkerHolder.getHeight();
            Bitmap bitmap = checkerHolder.getBitmap();
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setAntiAlias(false);
            paint.setDither(false);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(checkerboardColors[0]);
            canvas.drawRect(0.0f, 0.0f, width, height, paint);
            paint.setColor(checkerboardColors[1]);
            canvas.drawRect(0.0f, 0.0f, width / 2, height / 2, paint);
            canvas.drawRect(width / 2, height / 2, width, height, paint);
            BitmapUtils.releaseCanvas(canvas);
        }
    }

    /**
     * Both colours are made opaque first, so 0x00336699 is stored as 0xFF336699, and the tile is
     * repainted only when a value changes.
     */
    public synchronized void setBackgroundCheckerboardColors(int color1, int color2) {
        int c1 = color1 | 0xff000000;
        int c2 = 0xff000000 | color2;
        if (c1 != checkerboardColors[0] || c2 != checkerboardColors[1]) {
            checkerboardColors[0] = c1;
            checkerboardColors[1] = c2;
            drawCheckerboard();
        }
    }

    public synchronized String getBackgroundCheckerboardColor() {
        // Decimal signed ints joined by a comma, the format that setBackgroundCheckerboardColor
        // parses.
        return checkerboardColors[0] + "," + checkerboardColors[1];
    }

    /**
     * A value that fails to parse keeps its default while values parsed before it stay: in "5,x"
     * the first colour becomes 5 and the second keeps its default.
     */
    public synchronized void setBackgroundCheckerboardColor(String colors) {
        int color1 = -1;
        int color2 = -4144960;
        if (colors != null) {
            String[] parts = colors.split(",");
            if (parts.length >= 2) {
                try {
                    color1 = Integer.parseInt(parts[0]);
                    color2 = Integer.parseInt(parts[1]);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        setBackgroundCheckerboardColors(color1, color2);
    }

    public synchronized int getBackgroundGridWidth() {
        return gridSizes[0];
    }

    public synchronized int getBackgroundGridHeight() {
        return gridSizes[1];
    }

    /**
     * Values below 30 are raised to 30, so buildGridPath always steps at least 30 pixels. Nothing
     * is redrawn here; the next draw notices the new size through gridCache.
     */
    public synchronized void setBackgroundGridSize2(int width, int height) {
        gridSizes[0] = Math.max(width, 30);
        gridSizes[1] = Math.max(height, 30);
    }

    public synchronized String getBackgroundGridSize() {
        return gridSizes[0] + "," + gridSizes[1];
    }

   /**
    * Parsing follows setBackgroundCheckerboardColor: with "200,x" the width becomes 200 while the
    * height stays at BACKGROUND_GRID_SIZE_DEFAULT.
    */
   public synchronized void setBackgroundGridSize(String backgroundGridSize) {
      int w = BACKGROUND_GRID_SIZE_DEFAULT;
      int h = BACKGROUND_GRID_SIZE_DEFAULT;
      if (backgroundGridSize != null) {
         String[] parts = backgroundGridSize.split(",");
         if (parts.length >= 2) {
            try {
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
   /**
    * Unlike the checkerboard colours, these are stored as given, alpha included, so the grid lines
    * can be translucent.
    */
   public synchronized void setBackgroundGridColorAt(int value1, int value2) {
      backgroundGridColor[0] = value1;
      backgroundGridColor[1] = value2;
   }
   public synchronized String getBackgroundGridColor() {
      return backgroundGridColor[0] + "," + backgroundGridColor[1];
   }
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
   /**
    * Stored without a redraw; buildGridPath sees the change through gridCache on the next draw.
    */
   public synchronized void setBackgroundGridPositionAt(int value1, int value2) {
      backgroundGridPosition[0] = value1;
      backgroundGridPosition[1] = value2;
   }

   /**
    * Nothing is cleared while the grid is the active background. Otherwise width and height in the
    * cache become -1, which no drawn size matches, so the next build starts over.
    */
   private void resetGridPath() {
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
      int sizeX = gridSizes[0];  // line distance
      int sizeY = gridSizes[1];
      int posX = backgroundGridPosition[0];
      int posY = backgroundGridPosition[1];
      // Each of the six cached inputs is compared, so a change of size, spacing or alignment alone
      // is enough to rebuild.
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
            // Left alignment puts lines at 0, sizeX, 2·sizeX and so on up to the width.
            for (int x = 0; x <= width; x += sizeX) {
               gridPath.moveTo(x, 0);
               gridPath.lineTo(x, height);
            }
         } else if (posX > 0) {  // right align
            // Right alignment steps back from the right edge: width 250 and spacing 100 give lines
            // at 250, 150 and 50.
            for (int x = width; x >= 0; x -= sizeX) {
               gridPath.moveTo(x, 0);
               gridPath.lineTo(x, height);
            }
         } else {  // center align
            // The first line is the center reduced by whole spacings, so one line falls on the
            // center: width 250 and spacing 100 give w2 = 125, cx = 25, lines at 25, 125 and 225.
            int w2 = width / 2;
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

   /**
    * Returns the previous value and does not redraw; setFilterFlag is the variant that redraws.
    */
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

   /**
    * The colour is made opaque before it is stored and passed to the View background.
    */
   public synchronized void setCanvasBackgroundColor(int backgroundColor) {
      this.backgroundColor = 0xff000000 | backgroundColor;
      setBackgroundColor(this.backgroundColor);
   }

   public synchronized boolean getCanvasBitmapInterpolation() {
      return this.canvasBitmapInterpolation;
   }

   /**
    * Only an actual change updates the five bitmap paints and the layer borders, then redraws.
    */
   public synchronized void setCanvasBitmapInterpolation(boolean canvasBitmapInterpolation) {
      if (canvasBitmapInterpolation != this.canvasBitmapInterpolation) {
         this.canvasBitmapInterpolation = canvasBitmapInterpolation;
         // apply to all bitmap paints
         bitmapPaint.setFilterBitmap(this.canvasBitmapInterpolation);
         cropOverlayPaint.setFilterBitmap(this.canvasBitmapInterpolation);
         maskPaint.setFilterBitmap(this.canvasBitmapInterpolation);
         rotatedBitmapPaint.setFilterBitmap(this.canvasBitmapInterpolation);
         fitPaint.setFilterBitmap(this.canvasBitmapInterpolation);
         layerStack.setDrawBorder(this.canvasBitmapInterpolation);
         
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
    * Records the current size, lets the history put the previous bitmap into sourceImage, then
    * resets the tools; the restored image counts as modified and event 4 is posted.
    */
   public synchronized void undo() {
      syncSizeFromBuffer();
      historyManager.release(sourceImage);
      resetState();
      enabled = true;
      postInvalidate();
      postCurrentEvent(4, 0, 0.0f, null);
   }
   
   /**
    * Same sequence as undo, with the history's restore step.
    */
   public synchronized void redo() {
      syncSizeFromBuffer();
      historyManager.restore(sourceImage);
      resetState();
      enabled = true;
      postInvalidate();
      postCurrentEvent(4, 0, 0.0f, null);
   }

   /**
    * True whenever a source bitmap is present; most public methods use it as the has-an-image
    * guard.
    */
   private synchronized boolean isCropEnabled() {
      return sourceImage.isAvailable();
   }

   /**
    * The controller is reset and shown, and its tool events are passed on as event 11. Passing
    * null only detaches it.
    */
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
      // The previous item's properties are cleared first. The new one is sized to the image, bound
      // to frameOverlay's guides and placed over clipRect, which resetState sets to the whole
      // image.
      if (this.activeHandle2 != null)
         this.activeHandle2.clearProperties();
      this.activeHandle2 = handle;

      if (this.activeHandle2 != null) {
         // init editor
         this.activeHandle2.setIntSize((int) (viewRect.width() + 0.5f), (int) (viewRect.height() + 0.5f));
         this.activeHandle2.setConstraint(frameOverlay);
         this.activeHandle2.setRect(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom);
      }
   }   

   // edit overlay
   public synchronized void replaceOverlayObject(EditableItem handle) {
      // Unlike setOverlayObject, the new item is used without a null check and keeps its own
      // rectangle.
      if (this.activeHandle2 != null)
         this.activeHandle2.clearProperties();
      this.activeHandle2 = handle;

      this.activeHandle2.setIntSize((int) (viewRect.width() + 0.5f), (int) (viewRect.height() + 0.5f));
      this.activeHandle2.setConstraint(frameOverlay);
   }

   public synchronized EditableItem getOverlayObject() {
      return activeHandle2;
   }
   
   /**
    * Switches both the drawing and the touch handling of the overlay item.
    */
   public synchronized void setOverlayObjectEnabled(boolean enabled) {
      this.enabled2 = enabled;
   }

   public synchronized String getOverlayObjectAlignGuide() {
      return frameOverlay.getGuideString();
   }

   public synchronized void setOverlayObjectAlignGuide(String alignGuide) {
      frameOverlay.setGuideString(alignGuide);
   }

   public synchronized ImageAdjuster getColorTuner() {
      return colorProvider;
   }

   /**
    * Runs only in mode 4; without an image it only clears the filter. Bit 8 of the filter's order
    * sets filterUsesMask. The filter runs at once into workImage, made on demand, while filtering
    * keeps onDraw off that bitmap; a missing native library becomes a NativeException. Event 7
    * follows.
    */
   public void setFilter(BaseFilter filter) throws CodedException {
      if (mode == MODE_FILTER) {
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
                  synchronized (this) {
                     filtering = true;
                  }
                  // The filter's returned rectangle becomes activeRect; a null result means the
                  // whole image.
                  activeRect = this.filter.apply(sourceImage.getBitmap(), workImage.getBitmap(), false);
               } catch (UnsatisfiedLinkError e) {
                  e.printStackTrace();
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

   /**
    * A filter that supports preview is marked changed and run again. One without preview support
    * is skipped when swap is true, which keeps the result already in workImage; with swap false it
    * always runs.
    */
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
      // Stores the mode and posts event 8 without redrawing.
      this.blendMode = blendMode;
      postCurrentEvent(8, this.blendMode, 0.0f, null);
   }

   // get filter blending mode
   public synchronized int getFilterMode() {
      return blendMode;
   }

   public synchronized void setFilterShapeObject(ShapeView effect) {
      if (mode == MODE_FILTER) {
         // Selecting the current shape again only shows its handles. A new shape replaces and
         // clears the old one, gets sized to the image, bound to bitmapOverlay's guides and placed
         // over clipRect; event 9 is posted only for a non-null shape.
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
               this.activeEffect.setConstraint(bitmapOverlay);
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
      // Values are clamped to 0..100 and blurMask is rebuilt for the largest brush thickness at
      // that hardness.
      filterStrength = Math.min(Math.max(0, hardness), 100);

      // create blur mask
      blurMask = Brush.createBlurFilterFor(getContext(), Brush.getMaxThickness(getContext()), filterStrength);
   }

   public synchronized int getFilterShapeHardness() {
      return filterStrength;
   }

   public synchronized String getFilterShapeAlignGuide() {
      return bitmapOverlay.getGuideString();
   }

   public synchronized void setFilterShapeAlignGuide(String alignGuide) {
      bitmapOverlay.setGuideString(alignGuide);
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

   /**
    * Brush and eraser sizes are stored unclamped; hardness setters clamp to 0..100.
    */
   public synchronized void setFilterBrushSize(int size) {
      filterBrushSize = size;
   }

   public synchronized int getFilterBrushSize() {
      return filterBrushSize;
   }

   public synchronized void setFilterBrushHardness(int hardness) {
      filterBrushHardness = Math.min(Math.max(0, hardness), 100);
   }

   public synchronized int getFilterBrushHardness() {
      return filterBrushHardness;
   }

   public synchronized void setFilterLassoHardness(int hardness) {
      filterLassoHardness = Math.min(Math.max(0, hardness), 100);
   }

   public synchronized int getFilterLassoHardness() {
      return filterLassoHardness;
   }

   public synchronized void setFilterEraserSize(int size) {
      filterEraserSize = size;
   }

   public synchronized int getFilterEraserSize() {
      return filterEraserSize;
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

   /**
    * Moves the newest stroke to the redo list and returns how many strokes remain; outside mode 4
    * it returns 0. Event 10 carries the new count.
    */
   public synchronized int undoFilterBrush() {
      if (mode != MODE_FILTER) {
         return 0;
      }

      if (strokes.size() > 0) {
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

   /**
    * Takes the last entry of the redo list, the stroke undone most recently, back onto the stroke
    * list.
    */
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

   /**
    * Clears strokes, redo list and shape without a redraw or event.
    */
   public synchronized void clearFilterBrush() {
      if (mode == MODE_FILTER) {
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
   
   /**
    * Works like setFilterBrushMode for the drawing tool, including keeping the lasso when
    * switching between 2 and 4.
    */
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
      return penSize;
   }

   /**
    * Size, hardness and colour setters for the drawing tool store values unclamped, except the
    * lasso hardness.
    */
   public synchronized void setDrawingBrushSize(int size) {
      penSize = size;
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
   
   /**
    * Restores the mode saved by switchToEraser. A non-null item becomes an undo entry, clears redo
    * and is drawn into the work bitmap; event 13 carries the new undo count.
    */
   public synchronized void commitEdit(EditableItem handle) {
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

   /**
    * Clears the properties of item entries before emptying the list.
    */
   private void clearStrokes(ArrayList<PendingEdit> strokes) {
      for (PendingEdit event : strokes) {
         if (event.handle != null)
            event.handle.clearProperties();
      }
      strokes.clear();
   }
   
   /**
    * Draws one entry onto the work bitmap. An item draws itself with its own transform inside save
    * and restore; a brush draws with pathPaint, whose shader is the source image, and the shader
    * is removed afterwards so the shared paint does not keep the bitmap.
    */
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

   /**
    * Rebuilds the work bitmap from scratch: a copy of the source, then every undo entry in order,
    * so the cost grows with the stack.
    */
   private void redrawAllStrokes() {
      // create compound image
      if (!workImage.isAvailable())
         return;

      // copy source image
      final Canvas g = new Canvas(workImage.getBitmap());
      BitmapUtils.drawBitmapAt(g, sourceImage.getBitmap(), 0.0f, 0.0f, pathPaint, false);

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

   /**
    * Works only in mode 8, otherwise returns 0. The lists change under the lock, while the full
    * redraw runs outside it with committing set, so onDraw skips the half-drawn bitmap; the
    * remaining count is returned and posted as event 13.
    */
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

   /**
    * The redone entry is newer than everything on the work bitmap, so it is drawn on top instead
    * of redrawing the whole stack.
    */
   public int redoDrawing() {
      PendingEdit event;
      
      synchronized (this) {
         if (mode != MODE_SCRATCH)
            return 0;
         if (drawingRedoStack.size() <= 0)
            return drawingUndoStack.size();
   
         event = drawingRedoStack.remove(drawingRedoStack.size() - 1);  // retrieve latest
         drawingUndoStack.add(event);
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

   /**
    * Ignores the current value; any change redraws.
    */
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

   /**
    * alphaBase is stored in pixels and reported in dp.
    */
   public synchronized int getPixelScale() {
      return LocaleManager.pxToDp(getContext(), alphaBase);
   }

   public synchronized void setPixelScale(int pixelSize) {
      // The dp value is turned into pixels and clamped: at density 2, 10dp becomes 20 pixels,
      // while 1dp becomes 2 and is raised to minPixelScale (8).
      pixelSize = Math.min(Math.max(minPixelScale, LocaleManager.dpToPx(getContext(), pixelSize)), maxPixelScale);
      if (pixelSize != alphaBase) {
         alphaBase = pixelSize;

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

   /**
    * Brush and eraser sizes are clamped to 1..10 pixels.
    */
   public synchronized void setPixelBrushSize(int pixelBrushSize) {
      this.pixelBrushSize = Math.min(Math.max(pixelBrushSize, 1), 10);
   }

   public synchronized int getPixelEraserSize() {
      return eraserSize;
   }

   public synchronized void setPixelEraserSize(int eraserSize) {
      this.eraserSize = Math.min(Math.max(eraserSize, 1), 10);
   }

   /**
    * Paints the cells from (x1, y1) to (x2, y2) into the work bitmap, leaving out the start cell,
    * which the previous call already painted. Mode 1 paints focusIndex; other modes paint with the
    * source image as shader, putting the original pixels back.
    */
   private void drawLine(int x1, int y1, int x2, int y2) {
      if (!workImage.isAvailable())
         return;

      final Canvas g = new Canvas(workImage.getBitmap());
      if (pixelMode == 1) {
         // draw with color
         pixelPaint.setColor(focusIndex);
         pixelPaint.setStrokeWidth(pixelBrushSize);
      } else {
         pixelPaint.setColor(0xffffffff);
         pixelPaint.setStrokeWidth(eraserSize);
         pixelPaint.setShader(sourceImage.getShader());
      }
      if (x1 != x2 || y1 != y2) {
         int dx = x2 - x1;
         int dy = y2 - y1;
         int len2x = dx >= 0? dx : -dx;
         int len2y = dy >= 0? dy : -dy;
         // Steps along the longer axis and rounds the other: (0,0) to (4,2) has slope 0.5 and
         // paints (1,1), (2,1), (3,2) and then the end (4,2).
         if (len2x >= len2y) {
            // dx != 0
            float m = (float) dy / dx;
            if (dx >= 0) {
               for (int x = x1 + 1; x < x2; x++) {
                  int y = Math.round(y1 + (x - x1) * m);
                  g.drawPoint(x, y, pixelPaint);
               }
            } else {  // dx < 0
               for (int x = x1 - 1; x > x2; x--) {
                  int y = Math.round(y1 + (x - x1) * m);
                  g.drawPoint(x, y, pixelPaint);
               }
            }
         } else {  // steep line
            // dy != 0  
            float m = (float) dx / dy;
            if (dy >= 0) {
               for (int y = y1 + 1; y < y2; y++) {
                  int x = Math.round(x1 + (y - y1) * m);
                  g.drawPoint(x, y, pixelPaint); 
               }
            } else {  // dy < 0
               for (int y = y1 - 1; y > y2; y--) {
                  int x = Math.round(x1 + (y - y1) * m);
                  g.drawPoint(x, y, pixelPaint); 
               }
            }
         }
         // draw end point
         g.drawPoint(x2, y2, pixelPaint);
      } else {
         // touch on same point => draw single point
         g.drawPoint(x2, y2, pixelPaint);
      }
      // The shader is removed so the shared paint does not keep the source bitmap.
      pixelPaint.setShader(null);
      BitmapUtils.releaseCanvas(g);
   }

    public synchronized void setCloneMode(int cloneMode) {
        this.circleMode = cloneMode;
    }

    public synchronized int getCloneMode() {
        return circleMode;
    }

    /**
     * These setters store values without a redraw; the touch and draw code reads them on the next
     * gesture.
     */
    public synchronized void setCloneSourceFixed(boolean fixed) {
        this.clearPath = fixed;
    }

    public synchronized boolean getCloneSourceFixed() {
        return clearPath;
    }

    public synchronized void setCloneSourceReturnEnabled(boolean enabled) {
        this.anchored = enabled;
    }

    public synchronized boolean getCloneSourceReturnEnabled() {
        return anchored;
    }

    public synchronized void setCloneSourceLock(boolean lock) {
        this.clipped = lock;
    }

    public synchronized boolean getCloneSourceLock() {
        return clipped;
    }

    public synchronized int getCloneBrushSize() {
        return brushSize;
    }

    public synchronized void setCloneBrushSize(int size) {
        this.brushSize = size;
    }

    public synchronized int getCloneBrushHardness() {
        return brushHardness;
    }

    public synchronized void setCloneBrushHardness(int hardness) {
        this.brushHardness = hardness;
    }

    public synchronized int getCloneBrushAlpha() {
        return alpha;
    }

    public synchronized void setCloneBrushAlpha(int alpha) {
        this.alpha = alpha;
    }

    public synchronized int getCloneEraserSize() {
        return stampEraseSize;
    }

    public synchronized void setCloneEraserSize(int size) {
        this.stampEraseSize = size;
    }

    public synchronized int getCloneEraserHardness() {
        return stampEraseHardness;
    }

    public synchronized void setCloneEraserHardness(int hardness) {
        this.stampEraseHardness = hardness;
    }

    /**
     * Stamps one dot copied from the fixed source. The caller passes the finger position minus
     * canvasOffset, so the translation works out to finger − anchorPoint: with the source at
     * (100,100) and the finger at (300,150) the canvas shifts by (200,50), and the dot built at
     * the source shows the source pixels at the finger.
     */
    private void stampClone(float x, float y) {
        // Record the point packed as (x << 32 | y).
        timestamps.add(Long.valueOf((int) y & 0xffffffffL | ((int) x & 0xffffffffL) << 32));
        if (workImage.isAvailable()) {
            Canvas canvas = new Canvas(workImage.getBitmap());
            brushPaint.setShader(workImage.getShader());
            brushSrcPaint.setShader(null);
            float dx = canvasOffset.x + x - anchorPoint.x;
            float dy = canvasOffset.y + y - anchorPoint.y;
            float sourceX = anchorPoint.x;
            float sourceY = anchorPoint.y;
            canvas.translate(dx, dy);
            canvas.clipRect(0.0F, 0.0F, viewRect.width(), viewRect.height());
            circleStroke.reset();
            // brushSize is in view pixels; dividing by scale and 2 gives the radius in image
            // pixels.
            circleStroke.addDot(sourceX, sourceY, brushSize / scale / 2.0F);
            circleStroke.draw(canvas, brushPaint, brushSrcPaint, true);
            brushPaint.setShader(null);
            brushSrcPaint.setShader(null);
            BitmapUtils.releaseCanvas(canvas);
        }
    }

    /**
     * Shows the clone stroke in progress over the work bitmap. With a fixed source the stamps are
     * already in the bitmap, so only an erase stroke needs drawing. Otherwise clone mode shifts
     * the stroke, which is built around the source, by canvasOffset so it appears under the
     * finger.
     */
    private void drawCloneOverlay(Canvas canvas) {
        if (clearPath) {
            if (circleMode == 2) {
                brushPaint.setShader(workImage.getShader());
                brushSrcPaint.setShader(sourceImage.getShader());
                circleStroke.draw(canvas, brushPaint, brushSrcPaint, true);
                brushPaint.setShader(null);
                brushSrcPaint.setShader(null);
            }
        } else {
            brushPaint.setShader(workImage.getShader());
            brushSrcPaint.setShader(sourceImage.getShader());

            canvas.save();
            if (circleMode == 1) {
                canvas.translate(canvasOffset.x, canvasOffset.y);
                canvas.clipRect(0.0F, 0.0F, viewRect.width(), viewRect.height());
            }
            circleStroke.draw(canvas, brushPaint, brushSrcPaint, true);
            canvas.restore();

            brushPaint.setShader(null);
            brushSrcPaint.setShader(null);
        }
    }

    /**
     * Replays one finished clone stroke. A stamped clone stroke draws a dot at the source for each
     * recorded point, shifted as stampClone shifted it; other cloned strokes draw the saved brush
     * once.
     */
    private void drawStroke(Canvas canvas, StrokeState s) {
        if (s.cloned) {
            Brush brush = s.brush;
            if (s.type == 1) {
                if (s.points != null && s.points.length > 0) {
                    if (s.cloned) {
                        int length = s.points.length;
                        long[] points = s.points;
                        float size = s.size;
                        for (int n = 0; n < length; n++) {
                            long point = points[n];
                            canvas.save();
                            canvas.translate((int) (point >>> 32) + s.anchorX - s.centerX,
                                    (int) (point & 0xffffffffL) + s.anchorY - s.centerY);
                            canvas.clipRect(0.0F, 0.0F, viewRect.width(), viewRect.height());
                            brush.reset();
                            brush.addDot(s.centerX, s.centerY, size);
                            brush.draw(canvas, brushPaint, brushSrcPaint, true);
                            canvas.restore();
                        }
                    } else {
                        canvas.save();
                        canvas.translate(s.anchorX, s.anchorY);
                        canvas.clipRect(0.0F, 0.0F, viewRect.width(), viewRect.height());
                        int length = s.points.length;
                        long[] points = s.points;
                        float size = s.size;
                        for (int n = 0; n < length; n++) {
                            long point = points[n];
                            brush.reset();
                            brush.addDot((int) (point >>> 32), (int) (point & 0xffffffffL), size);
                            brush.draw(canvas, brushPaint, brushSrcPaint, true);
                        }
                        canvas.restore();
                    }
                }
            } else {
                brush.draw(canvas, brushPaint, brushSrcPaint, true);
            }
        } else {
            Brush brush = s.brush;
            int saveCount;
            // A brush reporting mode 0 is drawn in its own layer, shifted by the stroke's offset;
            // other brush modes draw directly.
            if (brush.getMode() == 0) {
                saveCount = canvas.saveLayer(0.0F, 0.0F, viewRect.width(), viewRect.height(), null, Canvas.ALL_SAVE_FLAG);
                canvas.translate(s.anchorX, s.anchorY);
                canvas.clipRect(0.0F, 0.0F, viewRect.width(), viewRect.height());
            } else {
                saveCount = canvas.save();
            }
            brush.draw(canvas, brushPaint, brushSrcPaint, true);
            canvas.restoreToCount(saveCount);
        }
    }

    /**
     * Draws one stroke onto the work bitmap with the work image and source image as the two
     * shaders, then clears them from the shared paints.
     */
    private void replayStroke(StrokeState s) {
        if (workImage.isAvailable()) {
            Canvas canvas = new Canvas(workImage.getBitmap());
            brushPaint.setShader(workImage.getShader());
            brushSrcPaint.setShader(sourceImage.getShader());
            drawStroke(canvas, s);
            brushPaint.setShader(null);
            brushSrcPaint.setShader(null);
            BitmapUtils.releaseCanvas(canvas);
        }
    }

    /**
     * Rebuilds the clone result from a copy of the source followed by every stroke still on the
     * undo list.
     */
    private void redrawUndoStack() {
        if (workImage.isAvailable()) {
            Canvas canvas = new Canvas(workImage.getBitmap());
            BitmapUtils.drawBitmapAt(canvas, sourceImage.getBitmap(), 0.0F, 0.0F, brushSrcPaint, false);
            brushPaint.setShader(workImage.getShader());
            brushSrcPaint.setShader(sourceImage.getShader());
            for (StrokeState s : edits) {
                drawStroke(canvas, s);
            }
            brushPaint.setShader(null);
            brushSrcPaint.setShader(null);
            BitmapUtils.releaseCanvas(canvas);
        }
    }

    public synchronized int getCloneUndoCount() {
        return edits.size();
    }

    /**
     * Works only in mode 32, and otherwise returns 0. With nothing to undo it returns the current
     * count unchanged. Lists are changed under the lock, but the slow redraw runs outside it while
     * committing is set, so other synchronized calls are not blocked during the redraw.
     */
    public int undoClone() {
        int count = 0;
        synchronized (this) {
            if (mode != 32) {
                return count;
            }
            if (edits.size() <= 0) {
                return edits.size();
            }
            redoEdits.add(edits.remove(edits.size() - 1));
            committing = true;
        }
        redrawUndoStack();
        synchronized (this) {
            committing = false;
            postInvalidate();
            postCurrentEvent(15, edits.size(), 0.0F, null);
            count = edits.size();
        }
        return count;
    }

    public synchronized int getCloneRedoCount() {
        return redoEdits.size();
    }

    /**
     * Works only in mode 32. The redone stroke is replayed on top outside the lock while
     * committing is set, like redoDrawing.
     */
    public int redoClone() {
        int count = 0;
        StrokeState s;
        synchronized (this) {
            if (mode != 32) {
                return count;
            }
            if (redoEdits.size() <= 0) {
                return edits.size();
            }
            s = redoEdits.remove(redoEdits.size() - 1);
            edits.add(s);
            committing = true;
        }
        replayStroke(s);
        synchronized (this) {
            committing = false;
            postInvalidate();
            postCurrentEvent(15, edits.size(), 0.0F, null);
            count = edits.size();
        }
        return count;
    }

    public LayerStack getObjectManager() {
        return layerStack;
    }

    public String getObjectDisabledHandle() {
        return layerStack.getDisabledHandle();
    }

    public void setObjectDisabledHandle(String handle) {
        layerStack.setDisabledHandle(handle);
        postInvalidate();
    }

    public String getObjectAlignGuide() {
        return layerStack.getGuideString();
    }

    public void setObjectAlignGuide(String guide) {
        layerStack.setGuideString(guide);
    }

    public String getObjectSelectionOption() {
        return layerStack.getSelectionOption();
    }

    public void setObjectSelectionOption(String option) {
        layerStack.setSelectionOption(option);
    }

    public synchronized EditableItem getSelectedObject() {
        return layerStack.getSelectedObject();
    }

    public synchronized boolean isObjectSelected() {
        return layerStack.getSelectedCount() > 0;
    }

    /**
     * The object is placed relative to the visible region, and event 16 reports the selection
     * count; insertObject does the same.
     */
    public synchronized void addObject(EditableItem item) {
        if (mode == 64) {
            layerStack.addObject(item, clipRect2);
            postInvalidate();
            postCurrentEvent(16, 0, 0.0F, Integer.valueOf(layerStack.getSelectedCount()));
        }
    }

    public synchronized void insertObject(EditableItem item) {
        if (mode == 64) {
            layerStack.addObject(item, clipRect2);
            postInvalidate();
            postCurrentEvent(16, 0, 0.0F, Integer.valueOf(layerStack.getSelectedCount()));
        }
    }

    public synchronized void addObjectCopy(EditableItem item) throws OutOfMemoryException {
        if (mode == 64) {
            layerStack.addObjectCopy(getContext(), item, clipRect2);
            postInvalidate();
            postCurrentEvent(16, 0, 0.0F, Integer.valueOf(layerStack.getSelectedCount()));
        }
    }

    public synchronized void pasteObject() throws OutOfMemoryException {
        if (mode == 64) {
            layerStack.pasteObject(getContext(), clipRect2);
            postInvalidate();
            postCurrentEvent(16, 0, 0.0F, Integer.valueOf(layerStack.getSelectedCount()));
        }
    }

    public synchronized void replaceObject(EditableItem oldItem, EditableItem newItem, boolean keepBounds) {
        if (mode == 64 && layerStack.replaceObject(oldItem, newItem, keepBounds)) {
            postInvalidate();
            postCurrentEvent(16, 0, 0.0F, Integer.valueOf(layerStack.getSelectedCount()));
        }
    }

    public synchronized void removeAllObjects() {
        if (mode == 64) {
            layerStack.removeAll();
            postInvalidate();
            postCurrentEvent(16, 0, 0.0F, Integer.valueOf(layerStack.getSelectedCount()));
        }
    }

    /**
     * Outside mode 64 nothing is selected and false is returned.
     */
    public synchronized boolean selectAllObjects(boolean select) {
        return mode != 64 ? false : layerStack.selectAll(select);
    }

    public synchronized void setObjectsLocked(boolean locked) {
        if (mode == 64) {
            layerStack.setLocked(locked);
        }
    }

    public synchronized void saveObjectState() {
        if (mode == 64) {
            layerStack.saveState();
        }
    }

    public synchronized void restoreObjectState() {
        if (mode == 64) {
            layerStack.restoreState();
        }
    }

    public synchronized void selectObject(EditableItem item) {
        if (mode == 64) {
            layerStack.setSelectedLayer(item, true);
        }
    }

    /**
     * Both return 0 outside object mode without touching the layers.
     */
    public synchronized int saveObjects(Context context, boolean selectedOnly, StringBuilder builder) {
        return mode != 64 ? 0 : layerStack.save(context, selectedOnly, builder);
    }

    public synchronized int loadObjects(Context context, String data) {
        return mode != 64 ? 0 : layerStack.load(context, data);
    }

    public synchronized void removeSelectedObjects() {
        if (mode == 64 && layerStack.removeSelected()) {
            postInvalidate();
            postCurrentEvent(16, 0, 0.0F, Integer.valueOf(layerStack.getSelectedCount()));
        }
    }

    /**
     * Clears the bitmap to transparent with SRC, then draws every layer into it; only mode 64 does
     * anything.
     */
    private void drawObjectsToBitmap(Bitmap bitmap) {
        if (mode == 64 && bitmap != null) {
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(0, PorterDuff.Mode.SRC);
            layerStack.draw(canvas);
            BitmapUtils.releaseCanvas(canvas);
        }
    }

    public synchronized void setRotationMode(int rotationMode) {
        // Resets the angle and the selection to the full image, then reports both; arg 0 says the
        // selection equals the image.
        if (mode == 128) {
            rotation = 0.0F;
            this.rotateMode = rotationMode;
            int width = sourceImage.getWidth();
            int height = sourceImage.getHeight();
            imageRect.set(0, 0, width, height);
            selectionRect.set(imageRect);
            postCurrentEvent(17, selectionRect.equals(imageRect) ? 0 : 1, rotation, null);
            postCurrentEvent(18, selectionRect.equals(imageRect) ? 0 : 1, 0.0F, selectionRect);
        }
    }

    public synchronized int getRotationMode() {
        return rotateMode;
    }

    // Maps any angle into the range (-180, 180].
    private float normalizeAngle(float angle) {
        // Negative angles first get enough whole turns added: -450 becomes 270, and 270 above 180
        // becomes -90. An angle of 540 gives 180, which is kept.
        float normalized = (angle < 0.0F ? angle + (Math.abs((int) (angle / 360.0F)) + 1) * 360 : angle) % 360.0F;
        return normalized > 180.0F ? normalized - 360.0F : normalized;
    }

    public synchronized void setRotationAutoCropEnabled(boolean enabled) {
        this.isInteractive = enabled;
        // Turning auto-crop on marks the selection to snap to the rotated bounds on the next draw;
        // turning it off leaves the selection as it is.
        if (this.isInteractive) {
            isDirty = true;
            postInvalidate();
        }
    }

    public synchronized boolean getRotationAutoCropEnabled() {
        return isInteractive;
    }

    public synchronized void setRotationBackgroundColor(int color) {
        this.fillColor = color;
    }

    public synchronized int getRotationBackgroundColor() {
        return fillColor;
    }

    /**
     * Works only in mode 128 with an image. Straighten mode clamps to minAngle..maxAngle; a change
     * redraws, marks the selection for auto-crop if enabled, and posts event 17 with the angle.
     */
    public synchronized void setRotationAngle(float angle) {
        if (mode == 128 && isCropEnabled()) {
            float normalized = normalizeAngle(angle);
            if (rotateMode == 2) {
                if (normalized < minAngle) {
                    normalized = minAngle;
                } else if (normalized > maxAngle) {
                    normalized = maxAngle;
                }
            }
            if (normalized != rotation) {
                rotation = normalized;
                isDirty = isInteractive;
                postInvalidate();
                postCurrentEvent(17, selectionRect.equals(imageRect) ? 0 : 1, rotation, null);
            }
        }
    }

    public boolean getRotationFlipX() {
        return flipX;
    }

    /**
     * Flip setters redraw and post event 17 only on a change.
     */
    public void setRotationFlipX(boolean flipX) {
        if (flipX != this.flipX) {
            this.flipX = flipX;
            postInvalidate();
            postCurrentEvent(17, selectionRect.equals(imageRect) ? 0 : 1, rotation, null);
        }
    }

    public boolean getRotationFlipY() {
        return flipY;
    }

    public void setRotationFlipY(boolean flipY) {
        if (flipY != this.flipY) {
            this.flipY = flipY;
            postInvalidate();
            postCurrentEvent(17, selectionRect.equals(imageRect) ? 0 : 1, rotation, null);
        }
    }

    /**
     * Stored without re-clamping the current angle; the next setRotationAngle or drag applies it.
     */
    public void setRotationStraightenRange(float min, float max) {
        this.minAngle = min;
        this.maxAngle = max;
    }

    /**
     * Returns the larger of the rotated-bounds-to-size ratios; if rotatedBounds gives 1414x1414
     * for 1000x1000 at 45°, the factor is about 1.41. Dividing the image size by it gives a frame
     * that the rotated image covers fully.
     */
    private float getStraightenScale(int width, int height) {
        int[] size = BitmapUtils.rotatedBounds(width, height, rotation);
        return Math.max((float) size[0] / width, (float) size[1] / height);
    }

    public float getRotationStraightenScale() {
        return getStraightenScale(sourceImage.getWidth(), sourceImage.getHeight());
    }

    /**
     * Works only in mode 256 with an image; a zero part means the image's own ratio. The new
     * selection keeps the old diagonal: 300x400 (diagonal 500) at 1:1 becomes 354x354, centered on
     * the old center inside the image.
     */
    public synchronized void setCropAspectRatio(float ratioX, float ratioY) {
        if (mode == 256 && isCropEnabled()) {
            if (ratioX == 0.0F || ratioY == 0.0F) {
                ratioX = sourceImage.getWidth();
                ratioY = sourceImage.getHeight();
            }
            aspectRatio[0] = ratioX;
            aspectRatio[1] = ratioY;
            int width = selectionRect.width();
            int height = selectionRect.height();
            // Keep the current diagonal length with the new ratio.
            float diagonal = (float) Math.sqrt(width * width + height * height);
            float ratioDiagonal = (float) Math.sqrt(ratioX * ratioX + ratioY * ratioY);
            int newWidth = (int) (ratioX * diagonal / ratioDiagonal + 0.5F);
            int newHeight = (int) (diagonal * ratioY / ratioDiagonal + 0.5F);
            int w = newWidth < 1 ? 1 : newWidth;
            int h = newHeight < 1 ? 1 : newHeight;
            Rect rect = new Rect();
            BitmapUtils.centerRectWithin(rect, imageRect, selectionRect.centerX(), selectionRect.centerY(), w, h, true);
            if (!rect.equals(selectionRect)) {
                selectionRect.set(rect);
                clipRect2.set(rect);
                postInvalidate();
                postCurrentEvent(18, selectionRect.equals(imageRect) ? 0 : 1, 0.0F, selectionRect);
            }
        }
    }

    /**
     * Sets the selection to at least 1x1, centered on the current center inside the image; the two
     * unused width and height calls have no effect.
     */
    public synchronized void setCropSize(int width, int height) {
        if (mode == 256 && isCropEnabled()) {
            selectionRect.width();
            selectionRect.height();
            int w = width < 1 ? 1 : width;
            int h = height < 1 ? 1 : height;
            Rect rect = new Rect();
            BitmapUtils.centerRectWithin(rect, imageRect, selectionRect.centerX(), selectionRect.centerY(), w, h, true);
            if (!rect.equals(selectionRect)) {
                selectionRect.set(rect);
                clipRect2.set(rect);
                postInvalidate();
                postCurrentEvent(18, selectionRect.equals(imageRect) ? 0 : 1, 0.0F, selectionRect);
            }
        }
    }

    public synchronized boolean getCropRatioLock() {
        return aspectLocked;
    }

    public synchronized boolean getCropSizeLock() {
        return aspectPending;
    }

    /**
     * Locking captures the visible region's current width and height as the ratio to keep.
     */
    public synchronized void setCropRatioLock(boolean locked) {
        if (aspectLocked != locked) {
            aspectLocked = locked;
            aspectRatio[0] = clipRect2.width();
            aspectRatio[1] = clipRect2.height();
            postInvalidate();
        }
    }

    public synchronized void setCropSizeLock(boolean locked) {
        if (this.aspectPending != locked) {
            this.aspectPending = locked;
            postInvalidate();
        }
    }

    public synchronized int getCropTouchScaleDown() {
        return cropTouchScale;
    }

    /**
     * Values above 1 divide crop drag movement, as in moveCropRect and handleMove.
     */
    public synchronized void setCropTouchScaleDown(int scaleDown) {
        this.cropTouchScale = scaleDown;
    }

    /**
     * Works only in mode 512: the target size resets to the source size and the placement to
     * centered, and event 19 reports the size.
     */
    public synchronized void setResizeMode(int resizeMode) {
        if (mode == 512) {
            this.fitMode = resizeMode;
            int width = sourceImage.getWidth();
            int height = sourceImage.getHeight();
            imageSize[0] = width;
            imageSize[1] = height;
            offsetPercent[0] = 50;
            offsetPercent[1] = 50;
            postInvalidate();
            postCurrentEvent(19, 0, 0.0F, new int[]{imageSize[0], imageSize[1]});
        }
    }

    public synchronized int getResizeMode() {
        return fitMode;
    }

    public synchronized long getMaxResizePixels() {
        // The pixel limit is at least the source's own pixel count and 95% of lastReleaseTime, and at
        // most 900,000,000. The casts to long keep the width times height product from
        // overflowing.
        return Math.min(Math.max((long) sourceImage.getWidth() * sourceImage.getHeight(), (long) (lastReleaseTime * 0.95F)), 900000000L);
    }

    /**
     * Clamps the width to 1..30000 and derives a height with the source's aspect: 4000x3000 at
     * width 1000 gives 750. Event 19 carries 1 when the size differs from the source.
     */
    public synchronized void setResizeWidth(int width) {
        if (mode == 512 && isCropEnabled()) {
            int newWidth = Math.min(Math.max(width, 1), 30000);
            if (imageSize[0] != newWidth) {
                int srcWidth = sourceImage.getWidth();
                int srcHeight = sourceImage.getHeight();
                int newHeight = newWidth == srcWidth ? srcHeight : Math.min(Math.max((int) ((float) newWidth / Math.max(srcWidth, 1) * srcHeight), 1), 30000);
                imageSize[0] = newWidth;
                imageSize[1] = newHeight;
                postInvalidate();
                postCurrentEvent(19, imageSize[0] != srcWidth || imageSize[1] != srcHeight ? 1 : 0, 0.0F, new int[]{imageSize[0], imageSize[1]});
            }
        }
    }

    /**
     * Computes the height setResizeWidth would choose, without storing it; 0 outside mode 512 or
     * without an image.
     */
    public synchronized int getResizeHeight(int width) {
        int height = 0;
        if (mode == 512 && isCropEnabled()) {
            int srcWidth = sourceImage.getWidth();
            int srcHeight = sourceImage.getHeight();
            height = Math.min(Math.max((int) ((float) Math.min(Math.max(width, 1), 30000) / Math.max(srcWidth, 1) * srcHeight), 1), 30000);
        }
        return height;
    }

    /**
     * Sets both sides independently, each clamped to 1..30000.
     */
    public synchronized void setResizeSize(int width, int height) {
        if (mode == 512 && isCropEnabled()) {
            int newWidth = Math.min(Math.max(width, 1), 30000);
            int newHeight = Math.min(Math.max(height, 1), 30000);
            if (imageSize[0] != newWidth || imageSize[1] != newHeight) {
                int srcWidth = sourceImage.getWidth();
                int srcHeight = sourceImage.getHeight();
                imageSize[0] = newWidth;
                imageSize[1] = newHeight;
                postInvalidate();
                postCurrentEvent(19, imageSize[0] != srcWidth || imageSize[1] != srcHeight ? 1 : 0, 0.0F, new int[]{imageSize[0], imageSize[1]});
            }
        }
    }

    /**
     * Sets the target frame for fit mode with the same clamping and event as setResizeSize.
     */
    public synchronized void setResizeFitSize(int width, int height) {
        if (mode == 512 && isCropEnabled()) {
            int newWidth = Math.min(Math.max(width, 1), 30000);
            int newHeight = Math.min(Math.max(height, 1), 30000);
            if (imageSize[0] != newWidth || imageSize[1] != newHeight) {
                int srcWidth = sourceImage.getWidth();
                int srcHeight = sourceImage.getHeight();
                imageSize[0] = newWidth;
                imageSize[1] = newHeight;
                postInvalidate();
                postCurrentEvent(19, imageSize[0] != srcWidth || imageSize[1] != srcHeight ? 1 : 0, 0.0F, new int[]{imageSize[0], imageSize[1]});
            }
        }
    }

    public synchronized int getResizeFitBackgroundColor() {
        return fitFillColor;
    }

    public synchronized void setResizeFitBackgroundColor(int color) {
        if (mode == 512) {
            this.fitFillColor = color;
        }
    }

    public synchronized int getResizeFitOffsetX() {
        return offsetPercent[0];
    }

    /**
     * Offsets are stored unclamped; commit and onDraw use them as the percentage of spare room
     * placed before the image.
     */
    public synchronized void setResizeFitOffsetX(int offset) {
        if (mode == 512 && offset != offsetPercent[0]) {
            offsetPercent[0] = offset;
            postInvalidate();
        }
    }

    public synchronized int getResizeFitOffsetY() {
        return offsetPercent[1];
    }

    public synchronized void setResizeFitOffsetY(int offset) {
        if (mode == 512 && offset != offsetPercent[1]) {
            offsetPercent[1] = offset;
            postInvalidate();
        }
    }

    public synchronized boolean getResizeFitScaleUpEnabled() {
        return allowUpscale;
    }

    public synchronized void setResizeFitScaleUpEnabled(boolean enabled) {
        this.allowUpscale = enabled;
    }

    /**
     * committing is set for the whole commit and is always cleared in finally, even when commitFilter
     * throws. In mode 4 commitFilter runs without holding the view lock, and in every other mode it
     * runs inside it.
     */
    public boolean commit(String option) throws CodedException {
        Logger.debug(getClass(), "commit: option=" + option);
        // Elapsed time is logged in the finally block, so it is logged even when the commit fails.
        long startTime = System.currentTimeMillis();
        boolean result;
        try {
            synchronized (this) {
                committing = true;
            }
            // The filter commit runs outside the view lock so onDraw can still run; it draws
            // nothing from the work bitmap while committing is set.
            if (mode == 4) {
                return commitFilter(option);
            }
            synchronized (this) {
                result = commitFilter(option);
            }
        } finally {
            synchronized (this) {
                committing = false;
            }
            long elapsed = System.currentTimeMillis() - startTime;
            Logger.debug(getClass(), "commit: elapsed time=" + elapsed + "ms");
        }
        return result;
    }

    public boolean commitFilter(String tag) throws CodedException {
        // Without an image nothing changes and false is returned.
        if (!isCropEnabled()) {
            return false;
        }
        Bitmap bitmap;
        Canvas canvas;
        String path;
        boolean merged;
        int[] padding;
        Rect crop;
        RectF destRect;

        // Colour adjustment is baked by drawing the source through the adjuster's colour filter
        // into a new bitmap.
        if (mode == 2) {
            bitmap = BitmapUtils.createBitmap(sourceImage.getWidth(), sourceImage.getHeight(), sourceImage.getConfig());
            canvas = new Canvas(bitmap);
            cropOverlayPaint.setColorFilter(colorProvider.getFilter());
            BitmapUtils.drawBitmapAt(canvas, sourceImage.getBitmap(), 0f, 0f, cropOverlayPaint, false);
            BitmapUtils.releaseCanvas(canvas);
            setBitmapInternal(bitmap);
        } else if (mode == 4) {
            // Without a filter or a work bitmap the commit fails with false.
            if (filter == null || !workImage.isAvailable()) {
                return false;
            }
            // The two flags cancel out: an inverted selection on a filter that already uses a mask
            // gives false.
            boolean needInvert = (filterInverted != filterUsesMask);
            if (activeRect == null) {
                // Shape and brush masks need the source and the filtered image combined; the
                // whole-image mode only installs the filtered bitmap.
                if (blendMode == 2 || blendMode == 3) {
                    bitmap = null;
                    // The in-memory path needs an untransformable shape (or brush strokes), an
                    // ARGB_8888 source and room for about 3.2 full bitmaps of 4 bytes per pixel.
                    boolean fastPath = (blendMode == 2 && activeEffect != null) ? !activeEffect.isTransformable() : true;
                    if (fastPath && sourceImage.getConfig() == Bitmap.Config.ARGB_8888
                            && hasMemoryFor(sourceImage.getWidth(), sourceImage.getHeight(), 4, 3.2f)) {
                        Logger.log(getClass(), "commit: trying fast mode");
                        int width = sourceImage.getWidth();
                        int height = sourceImage.getHeight();
                        try {
                            // A failed allocation leaves bitmap null, which sends the commit down
                            // the slow path below.
                            bitmap = BitmapUtils.createBitmap(width, height, sourceImage.getConfig());
                        } catch (CodedException e) {
                            e.printStackTrace();
                        }
                        if (bitmap != null) {
                            applyFilter(true);
                            canvas = new Canvas(bitmap);
                            maskPaint.setXfermode(srcMode);
                            if (blendMode == 2) {
                                if (activeEffect != null) {
                                    Shader shader = activeEffect.createGradient(255, false);
                                    if (shader != null) {
                                        maskPaint.setMaskFilter(null);
                                        // With the gradient as alpha (SRC, or DST_OUT for
                                        // inverse), SRC_ATOP puts the source only where that alpha
                                        // is, and DST_OVER fills the rest from the filtered image
                                        // behind it; the source shows where the mask is opaque.
                                        canvas.drawARGB(255, 0, 0, 0);
                                        if (needInvert) {
                                            maskPaint.setXfermode(dstOutMode);
                                        } else {
                                            maskPaint.setXfermode(srcMode);
                                        }
                                        maskPaint.setShader(shader);
                                        maskPaint.setStyle(Paint.Style.FILL);
                                        canvas.drawPaint(maskPaint);
                                        maskPaint.setXfermode(srcAtopMode);
                                        maskPaint.setShader(null);
                                        BitmapUtils.drawBitmapAt(canvas, sourceImage.getBitmap(), 0f, 0f, maskPaint, false);
                                        maskPaint.setXfermode(dstOverMode);
                                        maskPaint.setShader(workImage.getShader());
                                        canvas.drawPaint(maskPaint);
                                        maskPaint.setShader(null);
                                    } else {
                                        // Without a gradient the base image is drawn first and the
                                        // shape is filled, blurred by blurMask, with the other
                                        // image: the filtered image inside the shape, or the
                                        // source inside it when inverted.
                                        BitmapUtils.drawBitmapAt(canvas, needInvert ? workImage.getBitmap() : sourceImage.getBitmap(), 0f, 0f, cropImagePaint, false);
                                        maskPaint.setShader(needInvert ? sourceImage.getShader() : workImage.getShader());
                                        maskPaint.setStyle(Paint.Style.FILL);
                                        maskPaint.setMaskFilter(blurMask);
                                        canvas.drawPath(activeEffect.buildPath(true), maskPaint);
                                        maskPaint.setMaskFilter(null);
                                        maskPaint.setShader(null);
                                    }
                                }
                            } else if (blendMode == 3) {
                                // The brush strokes choose between the two paints, so painting
                                // shows one image and erasing brings back the other.
                                BitmapUtils.drawBitmapAt(canvas, needInvert ? workImage.getBitmap() : sourceImage.getBitmap(), 0f, 0f, cropImagePaint, false);
                                maskPaint.setShader(needInvert ? sourceImage.getShader() : workImage.getShader());
                                shaderPaint.setShader(needInvert ? workImage.getShader() : sourceImage.getShader());
                                for (Brush brush : strokes) {
                                    brush.draw(canvas, maskPaint, shaderPaint, true);
                                }
                                maskPaint.setShader(null);
                                shaderPaint.setShader(null);
                            }
                            BitmapUtils.releaseCanvas(canvas);
                            // The work bitmap is freed once the result is in its own bitmap.
                            workImage.normalizeBitmap();
                            Logger.log(getClass(), "commit: fast mode finished");
                        }
                    }
                    if (bitmap == null) {
                        // Slow path: the mask's alpha is stored to a temporary file and merged natively
                        Logger.log(getClass(), "commit: trying slow mode");
                        // The work bitmap is reused as the mask: painted opaque white, then cut by
                        // the strokes or shape. storeAlpha2 saves its alpha to a temporary file,
                        // the filter runs again into the same bitmap, and mergeBitmap combines
                        // source and filtered image with the stored alpha, with no third full-size
                        // bitmap.
                        bitmap = workImage.getBitmap();
                        canvas = new Canvas(bitmap);
                        canvas.drawARGB(255, 255, 255, 255);
                        maskPaint.setXfermode(clearMode);
                        if (blendMode == 2) {
                            if (activeEffect != null) {
                                Shader shader = activeEffect.createGradient(255, false);
                                if (shader != null) {
                                    maskPaint.setStyle(Paint.Style.FILL);
                                    maskPaint.setMaskFilter(null);
                                    maskPaint.setShader(shader);
                                    // DST_ATOP keeps the white only as far as the gradient is
                                    // opaque.
                                    maskPaint.setXfermode(dstAtopMode);
                                    canvas.drawPaint(maskPaint);
                                    maskPaint.setShader(null);
                                } else {
                                    maskPaint.setStyle(Paint.Style.FILL);
                                    maskPaint.setMaskFilter(blurMask);
                                    canvas.drawPath(activeEffect.buildPath(true), maskPaint);
                                    maskPaint.setMaskFilter(null);
                                }
                            }
                        } else {
                            for (Brush brush : strokes) {
                                brush.draw(canvas, maskPaint, shaderPaint, true);
                            }
                        }
                        BitmapUtils.releaseCanvas(canvas);
                        try {
                            path = FileUtils.getAppStoragePath(getContext(), "store", "tmp.a");
                            merged = LNativeFilter.storeAlpha2(bitmap, path);
                        } catch (CodedException e2) {
                            e2.printStackTrace();
                            throw e2;
                        } catch (UnsatisfiedLinkError e3) {
                            e3.printStackTrace();
                            throw new NativeException(e3);
                        }
                        // If the mask could not be stored the commit stops with false, before the
                        // filter runs again.
                        if (!merged) {
                            return false;
                        }
                        applyFilter(false);
                        try {
                            LNativeFilter.mergeBitmap(sourceImage.getBitmap(), bitmap, path, needInvert);
                        } catch (UnsatisfiedLinkError e4) {
                            e4.printStackTrace();
                            throw new NativeException(e4);
                        }
                        // The merged bitmap is detached from workImage so it is not freed with the
                        // holder; it is installed below.
                        workImage.takeBitmap();
                        Logger.log(getClass(), "commit: slow mode finished");
                    }
                    // The merged result becomes the source, and getPadding measures the margins to
                    // cut from the left, top, right and bottom. With FilterReduceBoundary one more
                    // pixel goes from each side that has a margin: 1000x800 with margins 10,0,10,0
                    // becomes (11,0,989,800), 978x800. A missing native library means no trimming.
                    if (tag != null && tag.contains("FilterFitSize")) {
                        BitmapHolder temp = new BitmapHolder(getContext());
                        temp.setBitmap(bitmap);
                        synchronized (this) {
                            sourceImage.setBitmap(temp.takeBitmap());
                        }
                        padding = new int[4];
                        try {
                            LNativeFilter.getPadding(sourceImage.getBitmap(), padding);
                        } catch (UnsatisfiedLinkError e8) {
                            padding[0] = 0;
                            padding[1] = 0;
                            padding[2] = 0;
                            padding[3] = 0;
                        }
                        crop = new Rect(padding[0], padding[1], sourceImage.getWidth() - padding[2], sourceImage.getHeight() - padding[3]);
                        if (tag.contains("FilterReduceBoundary")) {
                            if (padding[0] > 0) {
                                crop.left++;
                            }
                            if (padding[1] > 0) {
                                crop.top++;
                            }
                            if (padding[2] > 0) {
                                crop.right--;
                            }
                            if (padding[3] > 0) {
                                crop.bottom--;
                            }
                        }
                        // The crop is kept at least 1x1 so the bitmap size stays valid.
                        if (crop.width() < 1) {
                            crop.right = crop.left + 1;
                        }
                        if (crop.height() < 1) {
                            crop.bottom = crop.top + 1;
                        }
                        int resultWidth = crop.width();
                        int resultHeight = crop.height();
                        bitmap = BitmapUtils.createBitmap(resultWidth, resultHeight, sourceImage.getConfig());
                        destRect = new RectF(0f, 0f, (float) resultWidth, (float) resultHeight);
                        canvas = new Canvas(bitmap);
                        BitmapUtils.drawBitmapRectF(canvas, sourceImage.getBitmap(), crop, destRect, cropImagePaint, false);
                        BitmapUtils.releaseCanvas(canvas);
                    }
                    setBitmapInternal(bitmap);
                } else {
                    // Whole-image mode installs the filtered work bitmap as it is.
                    applyFilter(true);
                    setBitmapInternal(workImage.takeBitmap());
                }
            } else {
                // A filter that reports an area has its result copied in as the source and then
                // cut to that area: for (50,40,850,640) an 800x600 bitmap gets the image drawn at
                // (-50,-40).
                applyFilter(true);
                BitmapHolder temp = workImage.detachCopy();
                synchronized (this) {
                    sourceImage.setBitmap(temp.takeBitmap());
                }
                bitmap = BitmapUtils.createBitmap(activeRect.width(), activeRect.height(), sourceImage.getConfig());
                canvas = new Canvas(bitmap);
                BitmapUtils.drawBitmapAt(canvas, sourceImage.getBitmap(), -activeRect.left, -activeRect.top, cropImagePaint, false);
                BitmapUtils.releaseCanvas(canvas);
                setBitmapInternal(bitmap);
            }
        } else if (mode == 64) {
            // The work bitmap is reused when available, and a blank source-sized bitmap is created
            // otherwise, before drawObjectsToBitmap renders into it.
            if (workImage.isAvailable()) {
                bitmap = workImage.takeBitmap();
            } else {
                bitmap = BitmapUtils.createBitmap(sourceImage.getWidth(), sourceImage.getHeight(), sourceImage.getConfig());
            }
            drawObjectsToBitmap(bitmap);
            setBitmapInternal(bitmap);
        } else if (mode == 8) {
            // Drawing, pixel and clone results are the work bitmap itself; a missing one means
            // resetState could not copy the source.
            if (!workImage.isAvailable()) {
                throw new OutOfMemoryException();
            }
            setBitmapInternal(workImage.takeBitmap());
        } else if (mode == 16) {
            if (!workImage.isAvailable()) {
                throw new OutOfMemoryException();
            }
            setBitmapInternal(workImage.takeBitmap());
        } else if (mode == 32) {
            if (!workImage.isAvailable()) {
                throw new OutOfMemoryException();
            }
            setBitmapInternal(workImage.takeBitmap());
        } else if (mode == 128) {
            // In straighten mode the output shrinks by getStraightenScale and stays centered,
            // so the rotated image leaves no empty corners.
            if (rotateMode == 2) {
                int width = sourceImage.getWidth();
                int height = sourceImage.getHeight();
                float factor = getStraightenScale(width, height);
                // The last argument asks for filtering only when the angle is not a multiple of
                // 90°.
                float adjustedAngle = rotation % 90.0f;
                // A 1000x800 image with factor 1.2 gives an 833x666 result; the crop offsets use
                // integer halves, (1000 − 833) / 2 = 83.
                int scaledWidth = (int) (width / factor);
                int scaledHeight = (int) (height / factor);
                bitmap = BitmapUtils.createBitmap(scaledWidth, scaledHeight, sourceImage.getConfig());
                float cropX = (width - scaledWidth) / 2;
                float cropY = (height - scaledHeight) / 2;
                float centerX = ((float) scaledWidth) / 2.0f;
                float centerY = ((float) scaledHeight) / 2.0f;
                canvas = new Canvas(bitmap);
                // Rotation and flips use the result's center, and the source is drawn so its own
                // center lands there.
                canvas.rotate(rotation, centerX, centerY);
                canvas.scale(flipX ? -1.0f : 1.0f, flipY ? -1.0f : 1.0f, centerX, centerY);
                BitmapUtils.drawBitmapAt(canvas, sourceImage.getBitmap(), -cropX, -cropY, cropImagePaint, adjustedAngle != 0.0f);
                BitmapUtils.releaseCanvas(canvas);
                setBitmapInternal(bitmap);
            } else {
                // Free rotation outputs the selection size, shrunk evenly when it exceeds the
                // pixel limit: 6000x4000 (24M) against 12M scales by √0.5 to 4242x2828.
                int cropWidth = selectionRect.width();
                int cropHeight = selectionRect.height();
                float finalScale = 1.0f;
                long area = cropWidth * cropHeight;
                boolean rotated = rotation % 90.0f != 0.0f;
                // Limit the result to the maximum allowed pixel count
                if (area > lastReleaseTime) {
                    finalScale = (float) Math.sqrt((double) lastReleaseTime / area);
                    cropWidth = (int) (((float) cropWidth) * finalScale);
                    cropHeight = (int) (((float) cropHeight) * finalScale);
                }
                bitmap = BitmapUtils.createBitmap(cropWidth, cropHeight, sourceImage.getConfig());
                int width = sourceImage.getWidth();
                int height = sourceImage.getHeight();
                float translateX = (float) (-selectionRect.left);
                float translateY = (float) (-selectionRect.top);
                // Pivot is the image center in selection coordinates, which matches the rotation
                // center onDraw shows.
                float pivotX = (float) ((width / 2) - selectionRect.left);
                float pivotY = (float) ((height / 2) - selectionRect.top);
                canvas = new Canvas(bitmap);
                if (finalScale != 1.0f) {
                    canvas.scale(finalScale, finalScale);
                }
                canvas.rotate(rotation, pivotX, pivotY);
                canvas.scale(flipX ? -1.0f : 1.0f, flipY ? -1.0f : 1.0f, pivotX, pivotY);
                // The background colour fills the bitmap first and the image is drawn with
                // SRC_OVER, so corners outside the rotated image keep fillColor; the shared paint
                // goes back to SRC afterwards.
                canvas.drawARGB(Color.alpha(fillColor), Color.red(fillColor), Color.green(fillColor), Color.blue(fillColor));
                cropImagePaint.setXfermode(srcOverMode);
                BitmapUtils.drawBitmapAt(canvas, sourceImage.getBitmap(), translateX, translateY, cropImagePaint, rotated);
                cropImagePaint.setXfermode(srcMode);
                BitmapUtils.releaseCanvas(canvas);
                setBitmapInternal(bitmap);
            }
        } else if (mode == 256) {
            // Copies the selected area one to one into a new bitmap.
            int width = selectionRect.width();
            int height = selectionRect.height();
            bitmap = BitmapUtils.createBitmap(width, height, sourceImage.getConfig());
            crop = new Rect(0, 0, width, height);
            canvas = new Canvas(bitmap);
            BitmapUtils.drawBitmapRect(canvas, sourceImage.getBitmap(), selectionRect, crop, cropImagePaint, false);
            BitmapUtils.releaseCanvas(canvas);
            setBitmapInternal(bitmap);
        } else if (mode == 512) {
            // Fit mode scales the source to fit the target, not beyond 1 unless upscaling is
            // allowed, over a frame filled with fitFillColor. Spare room is shared by
            // offsetPercent: target 1000x1000 with source 2000x1000 gives scale 0.5, no spare
            // width, and 1000 spare height units, so 50% places the image at 500 and centers it.
            if (fitMode == 2) {
                int targetWidth = imageSize[0];
                int targetHeight = imageSize[1];
                bitmap = BitmapUtils.createBitmap(targetWidth, targetHeight, sourceImage.getConfig());
                int srcWidth = sourceImage.getWidth();
                int srcHeight = sourceImage.getHeight();
                float scale = Math.min(((float) targetWidth) / srcWidth, ((float) targetHeight) / srcHeight);
                if (!allowUpscale) {
                    scale = Math.min(scale, 1.0f);
                }
                canvas = new Canvas(bitmap);
                canvas.drawARGB((fitFillColor >> 24) & 255, (fitFillColor >> 16) & 255, (fitFillColor >> 8) & 255, fitFillColor & 255);
                canvas.scale(scale, scale);
                cropImagePaint.setXfermode(srcOverMode);
                float extraX = ((((float) targetWidth) / scale) - ((float) srcWidth)) * offsetPercent[0] / 100.0f;
                float extraY = ((((float) targetHeight) / scale) - ((float) srcHeight)) * offsetPercent[1] / 100.0f;
                BitmapUtils.drawBitmapAt(canvas, sourceImage.getBitmap(), extraX, extraY, cropImagePaint, false);
                cropImagePaint.setXfermode(srcMode);
                BitmapUtils.releaseCanvas(canvas);
                setBitmapInternal(bitmap);
            } else {
                // Plain resize rescales the source to the target size.
                setBitmapInternal(sourceImage.resizeBitmap(imageSize[0], imageSize[1]));
            }
        } else {
            // Other modes commit nothing new: the tools are reset and true is returned.
            resetState();
            postInvalidate();
        }
        return true;
    }

    /**
     * Centered layouts keep a knob-sized border: a 1000x800 view with knob radius 20 leaves
     * 960x760, and a 1920x1080 image then gets min(0.5, 0.7037) = 0.5, capped by currentScale.
     * Sizes below the border become 1.
     */
    private void fitToSize(int maxWidth, int maxHeight, int width, int height, boolean centered) {
        int padding = centered ? cornerRadius * 2 : 0;
        viewWidth = maxWidth > padding ? maxWidth - padding : 1;
        viewHeight = maxHeight > padding ? maxHeight - padding : 1;
        // The fit scale is the smaller axis ratio, capped at currentScale.
        scale = Math.min(Math.min(((float) viewWidth) / width, ((float) viewHeight) / height), currentScale);
    }

    /**
     * The scale comes from the visible region, so a smaller clipRect2 zooms in.
     */
    private void fitImageToView(int rightClip, int bottomClip, boolean centered) {
        fitToSize(rightClip, bottomClip, clipRect2.width(), clipRect2.height(), centered);
    }

    private void updateDisplayBounds(int p1, int p2) {
        // lastX and lastY are the view size in image units, and the offset centers clipRect2
        // inside them.
        lastX = p1 / scale;
        lastY = p2 / scale;
        offsetBounds.left = (lastX / 2.0f) - ((clipRect2.left + clipRect2.right) / 2.0f);
        offsetBounds.top = (lastY / 2.0f) - ((clipRect2.top + clipRect2.bottom) / 2.0f);
        offsetBounds.right = offsetBounds.left + viewRect.width();
        offsetBounds.bottom = offsetBounds.top + viewRect.height();
        // The zoom percentage is checked only when the placement changes, and event 5 fires only
        // when round(scale × 100) differs; a scale of 0.5 reports 50.
        if (offsetBounds.left != viewRect.left || offsetBounds.top != viewRect.top || offsetBounds.right != viewRect.right || offsetBounds.bottom != viewRect.bottom) {
            viewRect.set(offsetBounds);
            int mode = Math.round(scale * 100.0f);
            if (mode != activeHandle) {
                activeHandle = mode;
                postCurrentEvent(5, activeHandle, 0.0f, null);
            }
        }
        cropRectF.set(viewRect);
    }

    private void updateViewLayout() {
        // Uses the same 2-pixel inset on each side as onDraw. Straighten mode fits with no knob
        // border.
        int width = getWidth() - 4;
        int height = getHeight() - 4;
        if (width <= 0 || height <= 0) {
            return;
        }
        boolean centered = (mode != 128 || rotateMode != 2);
        fitImageToView(width, height, centered);
        updateDisplayBounds(width, height);
    }

    /**
     * Draws the background choice after the image. The image bounds are converted to view pixels
     * per mode; mode 512 already has them in view pixels, and a filter area replaces the image
     * bounds. Pixel views other than mode 4 draw none.
     */
    private void drawOverlay(Canvas canvas) {

        if (mode == 16 && pixelMode != 4) {
            return;
        }

        canvas.save();

        int width;
        int height;

        float left;
        float top;
        float right;
        float bottom;

        if (mode == 512) {
            left = cropRectF.left;
            top = cropRectF.top;
            right = cropRectF.right;
            bottom = cropRectF.bottom;
            width = (int) (viewRect.width() + 0.5F);
            height = (int) (viewRect.height() + 0.5F);
        } else if (mode == 4 && activeRect != null) {
            left = (cropRectF.left + activeRect.left) * scale;
            top = (cropRectF.top + activeRect.top) * scale;
            right = (cropRectF.left + activeRect.right) * scale;
            bottom = (cropRectF.top + activeRect.bottom) * scale;
            width = activeRect.right - activeRect.left;
            height = activeRect.bottom - activeRect.top;
        } else {
            left = cropRectF.left * scale;
            top = cropRectF.top * scale;
            right = cropRectF.right * scale;
            bottom = cropRectF.bottom * scale;
            width = (int) ((cropRectF.right - cropRectF.left) + 0.5F);
            height = (int) ((cropRectF.bottom - cropRectF.top) + 0.5F);
        }

        switch (backgroundMode) {

            // Two outlines, the inner colour one pixel outside the outer one; rotation mode draws
            // none.
            case 1:
                if (mode != 128) {
                    boundsPaint.setColor(boundOutColor);
                    canvas.drawRect(
                            (int) left,
                            (int) top,
                            (int) right,
                            (int) bottom,
                            boundsPaint
                    );
                    boundsPaint.setColor(boundInColor);
                    canvas.drawRect(
                            (int) left - 1,
                            (int) top - 1,
                            (int) right + 1,
                            (int) bottom + 1,
                            boundsPaint
                    );
                }
                break;

            // The checkerboard is painted with DST_OVER, clipped to the image, so it appears only
            // behind transparent parts.
            case 2:
                canvas.translate(left, top);
                canvas.clipRect(0.0F, 0.0F, right - left, bottom - top);
                boundsPaint.setColor(-1);
                boundsPaint.setXfermode(dstOverMode);
                boundsPaint.setShader(patternShader);
                canvas.drawPaint(boundsPaint);
                boundsPaint.setXfermode(null);
                boundsPaint.setShader(null);
                break;

            // The grid path in image pixels is mapped into view pixels, in fit resize mode with
            // the preview's offsets too, and drawn twice, the second time shifted by one stroke
            // width as a shadow.
            case 3:
                if (animating || mode == 128) {
                    break;
                }
                tempMatrix.reset();
                if (mode == 512) {
                    if (fitMode == 2) {
                        tempMatrix.postTranslate(offsetX2, offsetY2);
                        tempMatrix.postScale(scaleX, scaleY);
                        tempMatrix.postTranslate(-left, -top);
                    } else {
                        tempMatrix.postScale(scaleX, scaleY);
                    }
                } else {
                    tempMatrix.postScale(scale, scale);
                }
                buildGridPath(width, height);
                gridPath.transform(tempMatrix, gridLinesPath);
                canvas.translate(left, top);
                dashedPaint.setColor(backgroundGridColor[0]);
                dashedPaint.setStrokeWidth(strokeWidth);
                canvas.drawPath(gridLinesPath, dashedPaint);
                canvas.translate(strokeWidth, strokeWidth);
                dashedPaint.setColor(backgroundGridColor[1]);
                canvas.drawPath(gridLinesPath, dashedPaint);
                break;

        }

        canvas.restore();

        // A non-default view colour is painted behind everything drawn so far.
        if (backgroundColor != -16777216) {
            boundsPaint.setColor(backgroundColor);
            boundsPaint.setXfermode(dstOverMode);
            canvas.drawPaint(boundsPaint);
            boundsPaint.setXfermode(null);
        }

    }

    /**
     * Draws a 4x4 guide grid over the image area: three dashed lines on each axis at the quarters,
     * with a shifted shadow pass.
     */
    private void drawGrid(Canvas canvas) {
        canvas.save();
        float startX;
        float startY;
        float endX;
        float endY;
        if (mode == 512) {
            startX = cropRectF.left;
            startY = cropRectF.top;
            endX = cropRectF.right;
            endY = cropRectF.bottom;
        } else if (mode == 4 && activeRect != null) {
            startX = (cropRectF.left + activeRect.left) * scale;
            startY = (cropRectF.top + activeRect.top) * scale;
            endX = (cropRectF.left + activeRect.right) * scale;
            endY = (cropRectF.top + activeRect.bottom) * scale;
        } else {
            startX = cropRectF.left * scale;
            startY = cropRectF.top * scale;
            endX = cropRectF.right * scale;
            endY = cropRectF.bottom * scale;
        }
        float spacingX = (endX - startX) / 4.0f;
        float spacingY = (endY - startY) / 4.0f;
        gridLinesPath.reset();
        for (int i = 1; i < 4; i++) {
            gridLinesPath.moveTo(i * spacingX + startX, startY);
            gridLinesPath.lineTo(i * spacingX + startX, endY);
            gridLinesPath.moveTo(startX, i * spacingY + startY);
            gridLinesPath.lineTo(endX, i * spacingY + startY);
        }
        dashedPaint.setColor(gridInColor);
        dashedPaint.setStrokeWidth(strokeWidth);
        canvas.drawPath(gridLinesPath, dashedPaint);
        canvas.translate((float) strokeWidth, (float) strokeWidth);
        dashedPaint.setColor(gridOutColor);
        canvas.drawPath(gridLinesPath, dashedPaint);
        canvas.restore();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isCropEnabled()) {
            canvas.save();
            canvas.translate(2.0f, 2.0f);
            int width = getWidth() - 4;
            int height = getHeight() - 4;
            // The plain view and the original view draw the untouched source.
            if (mode == 1 || hasSource) {
                fitImageToView(width, height, true);
                updateDisplayBounds(width, height);
                canvas.save();
                canvas.scale(scale, scale, 0.0f, 0.0f);
                BitmapUtils.drawBitmapAt(canvas, sourceImage.getBitmap(), viewRect.left, viewRect.top, bitmapPaint, false);
                canvas.restore();
            } else if (mode == 2) {
                fitImageToView(width, height, true);
                updateDisplayBounds(width, height);
                canvas.save();
                canvas.scale(scale, scale, 0.0f, 0.0f);
                cropOverlayPaint.setColorFilter(colorProvider.getFilter());
                BitmapUtils.drawBitmapAt(canvas, sourceImage.getBitmap(), viewRect.left, viewRect.top, cropOverlayPaint, false);
                canvas.restore();
            } else if (mode == 4) {
                fitImageToView(width, height, true);
                updateDisplayBounds(width, height);
                boolean inverse = filterInverted != filterUsesMask;
                // While the magnifier picks colours, the unfiltered source is shown.
                if (disabled && cancelled) {
                    canvas.save();
                    canvas.scale(scale, scale, 0.0f, 0.0f);
                    canvas.translate(viewRect.left, viewRect.top);
                    BitmapUtils.drawBitmapAt(canvas, sourceImage.getBitmap(), 0.0f, 0.0f, bitmapPaint, false);
                    canvas.restore();
                } else if (!filtering && !committing && workImage.isAvailable()) {
                    canvas.save();
                    canvas.scale(scale, scale, 0.0f, 0.0f);
                    canvas.translate(viewRect.left, viewRect.top);
                    if (blendMode == 1) {
                        BitmapUtils.drawBitmapAt(canvas, workImage.getBitmap(), 0.0f, 0.0f, bitmapPaint, false);
                    } else if (blendMode == 2) {
                        if (activeEffect != null) {
                            canvas.save();
                            canvas.clipRect(0.0f, 0.0f, viewRect.width(), viewRect.height());
                            // Same compositing as the fast commit path, clipped to the image, so
                            // the preview matches the committed result.
                            Shader effectGradient = activeEffect.createGradient(255, false);
                            if (effectGradient != null) {
                                maskPaint.setMaskFilter(null);
                                canvas.drawARGB(255, 0, 0, 0);
                                if (inverse) {
                                    maskPaint.setXfermode(dstOutMode);
                                } else {
                                    maskPaint.setXfermode(srcMode);
                                }
                                maskPaint.setShader(effectGradient);
                                maskPaint.setStyle(Paint.Style.FILL);
                                canvas.drawPaint(maskPaint);
                                maskPaint.setXfermode(srcAtopMode);
                                maskPaint.setShader(null);
                                BitmapUtils.drawBitmapAt(canvas, sourceImage.getBitmap(), 0.0f, 0.0f, maskPaint, false);
                                maskPaint.setXfermode(dstOverMode);
                                maskPaint.setShader(workImage.getShader());
                                canvas.drawPaint(maskPaint);
                                maskPaint.setShader(null);
                                maskPaint.setXfermode(srcMode);
                            } else {
                                BitmapUtils.drawBitmapAt(canvas, inverse ? workImage.getBitmap() : sourceImage.getBitmap(), 0.0f, 0.0f, bitmapPaint, false);
                                Shader shader = inverse ? sourceImage.getShader() : workImage.getShader();
                                maskPaint.setShader(shader);
                                maskPaint.setStyle(Paint.Style.FILL);
                                maskPaint.setMaskFilter(blurMask);
                                canvas.drawPath(activeEffect.buildPath(true), maskPaint);
                                maskPaint.setMaskFilter(null);
                                maskPaint.setShader(null);
                            }
                            canvas.restore();
                        }
                    } else if (blendMode == 3) {
                        canvas.save();
                        canvas.clipRect(0.0f, 0.0f, viewRect.width(), viewRect.height());
                        BitmapUtils.drawBitmapAt(canvas, inverse ? workImage.getBitmap() : sourceImage.getBitmap(), 0.0f, 0.0f, bitmapPaint, false);

                        Shader shader = inverse ? sourceImage.getShader() : workImage.getShader();
                        Shader shader2 = inverse ? workImage.getShader() : sourceImage.getShader();
                        maskPaint.setShader(shader);
                        shaderPaint.setShader(shader2);
                        for (Brush shape : strokes) {
                            shape.draw(canvas, maskPaint, shaderPaint, true);
                        }
                        // With brushStyle 2 the in-progress stroke is shown by brushPreview after
                        // the clip is restored, not by brushStroke.
                        if (brushStyle != 2) {
                            brushStroke.draw(canvas, maskPaint, shaderPaint, true);
                        }
                        maskPaint.setShader(null);
                        shaderPaint.setShader(null);
                        canvas.restore();
                        if (brushStyle == 2) {
                            brushPreview.draw(canvas, scale);
                        }
                        // While a filter stroke is in progress a two-pass ring the brush's size
                        // follows the last point.
                        if (!brushStroke.isEmpty()) {
                            handlePaint.setColor(boundOutColor);
                            handlePaint.setStrokeWidth(((float) handleStrokeWidth) / scale);
                            // Two passes, a wide stroke in boundOutColor followed by a thinner one in
                            // boundInColor, give an outlined ring that stays visible on any
                            // background.
                            canvas.drawCircle(lastPoint.x, lastPoint.y, brushStroke.getThickness() / 2.0f, handlePaint);
                            handlePaint.setColor(boundInColor);
                            handlePaint.setStrokeWidth(((float) strokeWidth) / scale);
                            canvas.drawCircle(lastPoint.x, lastPoint.y, brushStroke.getThickness() / 2.0f, handlePaint);
                        }
                    }
                    canvas.restore();
                    // Shape handles and alignment guides are drawn in view pixels, after the
                    // scaled canvas is restored.
                    if (blendMode == 2 && activeEffect != null && fitToScreen && !disabled) {
                        activeEffect.drawAt(canvas, scale, scale * viewRect.left, scale * viewRect.top, false);
                        bitmapOverlay.draw(canvas, scale, viewRect.left, viewRect.top);
                    }
                }
            } else if (mode == 8) {
                fitImageToView(width, height, true);
                updateDisplayBounds(width, height);
                if (!committing && workImage.isAvailable()) {
                    canvas.save();
                    canvas.scale(scale, scale, 0.0f, 0.0f);
                    BitmapUtils.drawBitmapAt(canvas, workImage.getBitmap(), viewRect.left, viewRect.top, bitmapPaint, false);
                    // Lasso shows brushPreview; brush and eraser show the stroke in progress
                    // clipped to the image, with the source as shader.
                    if (drawingMode == 2) {
                        canvas.translate(viewRect.left, viewRect.top);
                        brushPreview.draw(canvas, scale);
                    } else {
                        canvas.clipRect(viewRect);
                        canvas.translate(viewRect.left, viewRect.top);
                        pathPaint.setShader(sourceImage.getShader());
                        drawingStroke.draw(canvas, overlayPaint, pathPaint, true);
                        pathPaint.setShader(null);
                    }
                    canvas.restore();
                }
            } else if (mode == 16) {
                if (!committing && workImage.isAvailable()) {
                    // pixelMode 1 to 3 show a magnified pixel view; any other value falls back to
                    // the fitted whole-image view below.
                    if (pixelMode == 1 || pixelMode == 2 || pixelMode == 3) {
                        // Pixel view: nearest-neighbour zoom around (offsetX, offsetY), with a cell grid once cells are large enough
                        canvas.save();
                        canvas.clipRect(0, 0, width, height);
                        int gridHeight;
                        int gridWidth;
                        // The workaround uses the inset size, rounds half counts down and adds no
                        // extra cell. Otherwise the full view size is used, halves round up and
                        // one extra cell covers the partly visible edge.
                        if (scaleWorkaround) {
                            gridHeight = height;
                            gridWidth = width;
                        } else {
                            gridWidth = getWidth();
                            gridHeight = getHeight();
                        }
                        int cellX = (int) Math.floor(offsetX);
                        int cellY = (int) Math.floor(offsetY);
                        float columns = (float) gridWidth / alphaBase;
                        float rows = (float) gridHeight / alphaBase;
                        int halfColumns;
                        int halfRows;
                        if (scaleWorkaround) {
                            halfColumns = (int) Math.floor(columns / 2.0f);
                            halfRows = (int) Math.floor(rows / 2.0f);
                        } else {
                            halfColumns = (int) Math.ceil(columns / 2.0f);
                            halfRows = (int) Math.ceil(rows / 2.0f);
                        }
                        int centerX = width / 2;
                        int centerY = height / 2;
                        int halfSpanX = alphaBase * halfColumns;
                        int halfSpanY = halfRows * alphaBase;
                        int left = centerX - halfSpanX;
                        int right = centerX + halfSpanX;
                        int top = centerY - halfSpanY;
                        int bottom = centerY + halfSpanY;
                        int extraSize;
                        int extraCells;
                        if (scaleWorkaround) {
                            extraSize = 0;
                            extraCells = 0;
                        } else {
                            extraSize = alphaBase;
                            extraCells = 1;
                        }
                        // Shifts by the fractional part of the offset: offsetX 10.25 with 20-pixel
                        // cells moves the grid 5 pixels left.
                        canvas.translate((cellX - offsetX) * alphaBase, (cellY - offsetY) * alphaBase);
                        srcRect.set(cellX - halfColumns, cellY - halfRows, halfColumns + cellX + extraCells, extraCells + (halfRows + cellY));
                        dstRect.set(left, top, right + extraSize, bottom + extraSize);
                        pixelPaint.setColor(-1);
                        BitmapUtils.drawBitmapRect(canvas, workImage.getBitmap(), srcRect, dstRect, pixelPaint, false);
                        // Grid lines are drawn only once cells are at least defaultAlphaBase pixels,
                        // because below that they would swamp the image.
                        if (alphaBase >= defaultAlphaBase) {
                            if (gridWidth != cachedWidth || gridHeight != cachedHeight || alphaBase != cachedSpacing) {
                                cachedWidth = gridWidth;
                                cachedHeight = gridHeight;
                                cachedSpacing = alphaBase;
                                clipPath.reset();
                                int gridRight = right + extraSize;
                                int gridBottom = bottom + extraSize;
                                for (int lineX = left; lineX <= gridRight; lineX += alphaBase) {
                                    clipPath.moveTo(lineX, top);
                                    clipPath.lineTo(lineX, gridBottom);
                                }
                                for (; top <= gridBottom; top += alphaBase) {
                                    clipPath.moveTo(left, top);
                                    clipPath.lineTo(gridRight, top);
                                }
                            }
                            pixelPaint.setColor(gridInColor);
                            pixelPaint.setStrokeWidth((float) strokeWidth);
                            canvas.drawPath(clipPath, pixelPaint);
                            canvas.translate((float) strokeWidth, (float) strokeWidth);
                            pixelPaint.setColor(gridOutColor);
                            canvas.drawPath(clipPath, pixelPaint);
                        }
                        canvas.restore();
                    } else {
                        fitImageToView(width, height, true);
                        updateDisplayBounds(width, height);
                        canvas.save();
                        canvas.scale(scale, scale, 0.0f, 0.0f);
                        BitmapUtils.drawBitmapAt(canvas, workImage.getBitmap(), viewRect.left, viewRect.top, bitmapPaint, false);
                        canvas.restore();
                    }
                }
            } else if (mode == 32) {
                // Clone mode draws the work bitmap and the stroke preview in image space, then the
                // rings in view pixels.
                fitImageToView(width, height, true);
                updateDisplayBounds(width, height);
                if (!committing && workImage.isAvailable()) {
                    canvas.save();
                    canvas.scale(scale, scale, 0.0f, 0.0f);
                    BitmapUtils.drawBitmapAt(canvas, workImage.getBitmap(), viewRect.left, viewRect.top, bitmapPaint, false);
                    canvas.clipRect(viewRect);
                    canvas.translate(viewRect.left, viewRect.top);
                    drawCloneOverlay(canvas);
                    canvas.restore();
                    canvas.save();
                    canvas.translate(viewRect.left * scale, viewRect.top * scale);
                    // brushSize / 2 is integer division, so an odd brush size loses half a pixel
                    // of radius.
                    float temp6 = brushSize / 2;
                    float f;
                    float f3;
                    boolean drawArrow;
                    if (circleMode == 1) {
                        // During a stroke a ring marks where pixels are copied from: the anchor
                        // for stamping, finger minus offset otherwise. A line joins it to a ring
                        // at the finger. Before a stroke only the source ring and arrow are shown.
                        if (clearPath ? timestamps.size() > 0 : !circleStroke.isEmpty()) {
                            if (clearPath) {
                                f = anchorPoint.x * scale;
                                f3 = anchorPoint.y * scale;
                            } else {
                                f = (lastPoint.x - canvasOffset.x) * scale;
                                f3 = (lastPoint.y - canvasOffset.y) * scale;
                            }
                            float f11 = lastPoint.x * scale;
                            float f12 = lastPoint.y * scale;
                            handlePaint.setColor(boundOutColor);
                            handlePaint.setStrokeWidth((float) handleStrokeWidth);
                            canvas.drawCircle(f, f3, temp6, handlePaint);
                            canvas.drawLine(f, f3, f11, f12, handlePaint);
                            canvas.drawCircle(f11, f12, temp6, handlePaint);
                            handlePaint.setColor(boundInColor);
                            handlePaint.setStrokeWidth((float) strokeWidth);
                            canvas.drawCircle(f, f3, temp6, handlePaint);
                            canvas.drawLine(f, f3, f11, f12, handlePaint);
                            canvas.drawCircle(f11, f12, temp6, handlePaint);
                            drawArrow = false;
                        } else {
                            f = anchorPoint.x * scale;
                            f3 = anchorPoint.y * scale;
                            handlePaint.setColor(boundOutColor);
                            handlePaint.setStrokeWidth((float) handleStrokeWidth);
                            canvas.drawCircle(f, f3, temp6, handlePaint);
                            handlePaint.setColor(boundInColor);
                            handlePaint.setStrokeWidth((float) strokeWidth);
                            canvas.drawCircle(f, f3, temp6, handlePaint);
                            drawArrow = true;
                        }
                    } else {
                        // Erase and pan modes show the source ring; erase mode adds a second ring
                        // at the finger once a stroke has started.
                        f = anchorPoint.x * scale;
                        f3 = anchorPoint.y * scale;
                        float f13 = lastPoint.x * scale;
                        float f14 = lastPoint.y * scale;
                        // In circleMode 2, a second, smaller ring of stampEraseSize is shown at the
                        // last point once painting has started.
                        boolean force = circleMode == 2 && !circleStroke.isEmpty();
                        float temp10 = stampEraseSize / 2;
                        handlePaint.setColor(boundOutColor);
                        handlePaint.setStrokeWidth((float) handleStrokeWidth);
                        canvas.drawCircle(f, f3, temp6, handlePaint);
                        if (force) {
                            canvas.drawCircle(f13, f14, temp10, handlePaint);
                        }
                        handlePaint.setColor(boundInColor);
                        handlePaint.setStrokeWidth((float) strokeWidth);
                        canvas.drawCircle(f, f3, temp6, handlePaint);
                        if (force) {
                            canvas.drawCircle(f13, f14, temp10, handlePaint);
                        }
                        drawArrow = true;
                    }
                    if (drawArrow) {
                        canvas.translate(f, f3 - temp6 - handleStrokeWidth);
                        handlePaint.setStyle(Paint.Style.FILL);
                        handlePaint.setColor(accentColor);
                        canvas.drawPath(arrowPath, handlePaint);
                        handlePaint.setStyle(Paint.Style.STROKE);
                        handlePaint.setColor(-1);
                        handlePaint.setStrokeWidth((float) handleStrokeWidth);
                        canvas.drawPath(arrowPath, handlePaint);
                    }
                    canvas.restore();
                }
            } else if (mode == 64) {
                // Objects are drawn as layers. While the magnifier is active, the flattened work
                // bitmap made by setMagnifying is shown instead, or the source if there is none.
                fitImageToView(width, height, true);
                updateDisplayBounds(width, height);
                if (!disabled) {
                    canvas.drawColor(0, PorterDuff.Mode.SRC);
                    layerStack.drawScaled(canvas, scale, viewRect);
                } else if (workImage.isAvailable()) {
                    canvas.save();
                    canvas.scale(scale, scale, 0.0f, 0.0f);
                    BitmapUtils.drawBitmapAt(canvas, workImage.getBitmap(), viewRect.left, viewRect.top, bitmapPaint, false);
                    canvas.restore();
                } else {
                    canvas.save();
                    canvas.scale(scale, scale, 0.0f, 0.0f);
                    BitmapUtils.drawBitmapAt(canvas, sourceImage.getBitmap(), viewRect.left, viewRect.top, bitmapPaint, false);
                    canvas.restore();
                }
            } else if (mode == 128) {
                int temp = sourceImage.getWidth();
                int temp2 = sourceImage.getHeight();
                // Straighten mode fits the whole image, then enlarges by the straighten factor and
                // clips to the image size divided by it, so the rotated image fills the clip. The
                // guide grid over the clip uses the highlight colours.
                if (rotateMode == 2) {
                    float straightenScale = getStraightenScale(temp, temp2);
                    fitToSize(width, height, temp, temp2, false);
                    scale *= straightenScale;
                    updateDisplayBounds(width, height);
                    canvas.save();
                    RectF clip = cropRectF;
                    float clipWidth = viewRect.width() / straightenScale;
                    float clipHeight = viewRect.height() / straightenScale;
                    clip.left = viewRect.centerX() - clipWidth / 2.0f;
                    clip.top = viewRect.centerY() - clipHeight / 2.0f;
                    clip.right = clipWidth + clip.left;
                    clip.bottom = clip.top + clipHeight;
                    canvas.scale(scale, scale, 0.0f, 0.0f);
                    canvas.clipRect(clip);
                    canvas.rotate(rotation, lastX / 2.0f, lastY / 2.0f);
                    canvas.scale(flipX ? -1.0f : 1.0f, flipY ? -1.0f : 1.0f, lastX / 2.0f, lastY / 2.0f);
                    BitmapUtils.drawBitmapAt(canvas, sourceImage.getBitmap(), viewRect.left, viewRect.top, bitmapPaint, rotation % 90.0f != 0.0f);
                    canvas.restore();
                    canvas.save();
                    float gridWidth = clip.width() * scale;
                    float gridHeight = clip.height() * scale;
                    float gridLeft = clip.centerX() * scale - gridWidth / 2.0f;
                    float gridTop = clip.centerY() * scale - gridHeight / 2.0f;
                    float gridRight = gridLeft + gridWidth;
                    float gridBottom = gridTop + gridHeight;
                    float stepX = gridWidth / 4.0f;
                    float stepY = gridHeight / 4.0f;
                    gridLinesPath.reset();
                    for (int i = 1; i < 4; i++) {
                        gridLinesPath.moveTo(i * stepX + gridLeft, gridTop);
                        gridLinesPath.lineTo(i * stepX + gridLeft, gridBottom);
                        gridLinesPath.moveTo(gridLeft, i * stepY + gridTop);
                        gridLinesPath.lineTo(gridRight, i * stepY + gridTop);
                    }
                    dashedPaint.setColor(gridHighInColor);
                    dashedPaint.setStrokeWidth((float) strokeWidth);
                    canvas.drawPath(gridLinesPath, dashedPaint);
                    canvas.translate((float) strokeWidth, (float) strokeWidth);
                    // gridHighOutColor is used directly as the colour of the shadow pass.
                    dashedPaint.setColor(gridHighOutColor);
                    canvas.drawPath(gridLinesPath, dashedPaint);
                    canvas.restore();
                } else {
                    // Free rotation fits a square with the image's diagonal, so the image fits at
                    // any angle. imageRect becomes the rotated bounds centered on the image, and a
                    // pending auto-crop resets the selection to them.
                    int temp3 = (int) Math.sqrt(temp * temp + temp2 * temp2);
                    fitToSize(width, height, temp3, temp3, true);
                    updateDisplayBounds(width, height);
                    int[] rotatedSize = BitmapUtils.rotatedBounds(temp, temp2, rotation);
                    int startX = (int) (((float) temp - rotatedSize[0]) / 2.0f);
                    int startY = (int) (((float) temp2 - rotatedSize[1]) / 2.0f);
                    imageRect.set(startX, startY, rotatedSize[0] + startX, rotatedSize[1] + startY);
                    if (isDirty) {
                        isDirty = false;
                        if (!selectionRect.equals(imageRect)) {
                            selectionRect.set(imageRect);
                            postCurrentEvent(18, selectionRect.equals(imageRect) ? 0 : 1, 0.0f, selectionRect);
                        }
                    }
                    cropRectF.left = viewRect.left + selectionRect.left;
                    cropRectF.top = viewRect.top + selectionRect.top;
                    cropRectF.right = viewRect.left + selectionRect.right;
                    cropRectF.bottom = viewRect.top + selectionRect.bottom;
                    canvas.save();
                    canvas.scale(scale, scale, 0.0f, 0.0f);
                    canvas.save();
                    // The selection is filled with fillColor before the rotated image is drawn
                    // over it with SRC_OVER, which previews the commit's background.
                    rotatedBitmapPaint.setColor(fillColor);
                    canvas.translate(viewRect.left, viewRect.top);
                    canvas.drawRect(selectionRect, rotatedBitmapPaint);
                    rotatedBitmapPaint.setColor(-1);
                    canvas.restore();
                    canvas.rotate(rotation, lastX / 2.0f, lastY / 2.0f);
                    canvas.scale(flipX ? -1.0f : 1.0f, flipY ? -1.0f : 1.0f, lastX / 2.0f, lastY / 2.0f);
                    rotatedBitmapPaint.setXfermode(srcOverMode);
                    BitmapUtils.drawBitmapAt(canvas, sourceImage.getBitmap(), viewRect.left, viewRect.top, rotatedBitmapPaint, rotation % 90.0f != 0.0f);
                    rotatedBitmapPaint.setXfermode(srcMode);
                    canvas.restore();
                    scaledCropRect.left = (viewRect.left + selectionRect.left) * scale;
                    scaledCropRect.top = (viewRect.top + selectionRect.top) * scale;
                    scaledCropRect.right = (viewRect.left + selectionRect.right) * scale;
                    scaledCropRect.bottom = (viewRect.top + selectionRect.bottom) * scale;

                    float f5 = scaledCropRect.width() / 3.0f;
                    float f6 = scaledCropRect.height() / 3.0f;
                    cropPaint.setColor(boundOutColor);
                    cropPaint.setStrokeWidth((float) handleStrokeWidth);
                    int iter = 0;
                    // Two passes draw a rule-of-thirds frame. The first uses boundOutColor at the
                    // handle width; the loop body then switches to the shadow colour and stroke
                    // width for the second pass.
                    while (iter < 2) {
                        canvas.drawRect(scaledCropRect, cropPaint);
                        canvas.drawLine(scaledCropRect.left, scaledCropRect.top + f6, scaledCropRect.right, scaledCropRect.top + f6, cropPaint);
                        canvas.drawLine(scaledCropRect.left, scaledCropRect.bottom - f6, scaledCropRect.right, scaledCropRect.bottom - f6, cropPaint);
                        canvas.drawLine(scaledCropRect.left + f5, scaledCropRect.top, scaledCropRect.left + f5, scaledCropRect.bottom, cropPaint);
                        canvas.drawLine(scaledCropRect.right - f5, scaledCropRect.top, scaledCropRect.right - f5, scaledCropRect.bottom, cropPaint);
                        cropPaint.setColor(boundInColor);
                        cropPaint.setStrokeWidth((float) strokeWidth);
                        iter++;
                    }

                    cornerPaint.setStyle(Paint.Style.FILL);
                    cornerPaint.setStrokeWidth(0.0f);
                    cornerPaint.setColor(knobInColor);
                    iter = 0;
                    while (iter < 2) {
                        canvas.drawCircle(scaledCropRect.left, scaledCropRect.top, (float) cornerRadius, cornerPaint);
                        canvas.drawCircle(scaledCropRect.right, scaledCropRect.top, (float) cornerRadius, cornerPaint);
                        canvas.drawCircle(scaledCropRect.left, scaledCropRect.bottom, (float) cornerRadius, cornerPaint);
                        canvas.drawCircle(scaledCropRect.right, scaledCropRect.bottom, (float) cornerRadius, cornerPaint);
                        cornerPaint.setStyle(Paint.Style.STROKE);
                        cornerPaint.setStrokeWidth((float) strokeWidth);
                        cornerPaint.setColor(knobOutColor);
                        iter++;
                    }
                }
                // The angle is truncated to one decimal: 12.37 shows 12.3°, and -12.37 shows
                // -12.3°.
                String value = ((((float) ((int) (rotation * 10.0f))) / 10.0f) + "°");
                canvas.drawText(value, (width - textPaint.measureText(value)) / 2.0f, textPaint.getTextSize(), textPaint);
            } else if (mode == 256) {
                fitImageToView(width, height, true);
                updateDisplayBounds(width, height);
                canvas.save();
                canvas.scale(scale, scale, 0.0f, 0.0f);
                BitmapUtils.drawBitmapAt(canvas, sourceImage.getBitmap(), viewRect.left, viewRect.top, bitmapPaint, false);
                canvas.restore();
                scaledCropRect.left = (viewRect.left + selectionRect.left) * scale;
                scaledCropRect.top = (viewRect.top + selectionRect.top) * scale;
                scaledCropRect.right = (viewRect.left + selectionRect.right) * scale;
                scaledCropRect.bottom = (viewRect.top + selectionRect.bottom) * scale;
                // Four bands darken everything outside the selection, then thirds lines and a
                // center cross are drawn in two passes, with the position and size label above.
                canvas.drawRect(-2.0f, -2.0f, (float) (width + 2), scaledCropRect.top, cropMaskPaint);
                canvas.drawRect(-2.0f, scaledCropRect.top, scaledCropRect.left, scaledCropRect.bottom, cropMaskPaint);
                canvas.drawRect(scaledCropRect.right, scaledCropRect.top, (float) (width + 2), scaledCropRect.bottom, cropMaskPaint);
                canvas.drawRect(-2.0f, scaledCropRect.bottom, (float) (width + 2), (float) (height + 2), cropMaskPaint);
                float f5 = scaledCropRect.width() / 3.0f;
                float f6 = scaledCropRect.height() / 3.0f;

                int i2 = 0;
                cropPaint.setColor(boundOutColor);
                cropPaint.setStrokeWidth((float) handleStrokeWidth);
                while (i2 < 2) {
                    canvas.drawRect(scaledCropRect, cropPaint);
                    canvas.drawLine(scaledCropRect.left, scaledCropRect.top + f6, scaledCropRect.right, scaledCropRect.top + f6, cropPaint);
                    canvas.drawLine(scaledCropRect.left, scaledCropRect.bottom - f6, scaledCropRect.right, scaledCropRect.bottom - f6, cropPaint);
                    canvas.drawLine(scaledCropRect.left + f5, scaledCropRect.top, scaledCropRect.left + f5, scaledCropRect.bottom, cropPaint);
                    canvas.drawLine(scaledCropRect.right - f5, scaledCropRect.top, scaledCropRect.right - f5, scaledCropRect.bottom, cropPaint);
                    canvas.drawLine(scaledCropRect.centerX() - ((float) crossSize), scaledCropRect.centerY(), crossSize + scaledCropRect.centerX(), scaledCropRect.centerY(), cropPaint);
                    canvas.drawLine(scaledCropRect.centerX(), scaledCropRect.centerY() - ((float) crossSize), scaledCropRect.centerX(), crossSize + scaledCropRect.centerY(), cropPaint);
                    cropPaint.setColor(boundInColor);
                    cropPaint.setStrokeWidth((float) strokeWidth);
                    i2 += 1;
                }
                String sizeLabel = selectionRect.left + "," + selectionRect.top + " - " + selectionRect.width() + " x " + selectionRect.height();
                float labelWidth = textPaint.measureText(sizeLabel);
                canvas.drawText(sizeLabel, scaledCropRect.centerX() - (labelWidth / 2.0f), scaledCropRect.top - textPaint.getTextSize(), textPaint);
            } else if (mode == 512) {
                if (fitMode == 2) {
                    // Fit resize mode: the target frame is fitted into the view (a 2000x1000
                    // target in a 1000x800 view gives 0.5), and the image is drawn inside as
                    // commit will place it. scaleX, scaleY and the offsets are saved for
                    // drawOverlay and the magnifier.
                    float frameScale = Math.min((float) width / imageSize[0], (float) height / imageSize[1]);
                    float imageScale = Math.min(imageSize[0] / viewRect.width(), imageSize[1] / viewRect.height());
                    if (!allowUpscale) {
                        imageScale = Math.min(imageScale, 1.0f);
                    }
                    canvas.save();
                    canvas.clipRect(0, 0, width, height);
                    float frameLeft = (width - imageSize[0] * frameScale) / 2.0f;
                    float frameTop = (height - imageSize[1] * frameScale) / 2.0f;
                    float frameRight = frameLeft + imageSize[0] * frameScale;
                    float frameBottom = frameTop + imageSize[1] * frameScale;
                    cropRectF.set(frameLeft, frameTop, frameRight, frameBottom);
                    fitPaint.setColor(fitFillColor);
                    canvas.drawRect(frameLeft, frameTop, frameRight, frameBottom, fitPaint);
                    fitPaint.setColor(-1);
                    canvas.scale(frameScale, frameScale, 0.0f, 0.0f);
                    float shiftX = (width / frameScale - imageSize[0]) / 2.0f;
                    float shiftY = (height / frameScale - imageSize[1]) / 2.0f;
                    canvas.translate(shiftX, shiftY);
                    canvas.scale(imageScale, imageScale);
                    float imageLeft = (imageSize[0] / imageScale - viewRect.width()) * offsetPercent[0] / 100.0f;
                    float imageTop = (imageSize[1] / imageScale - viewRect.height()) * offsetPercent[1] / 100.0f;
                    fitPaint.setXfermode(srcOverMode);
                    BitmapUtils.drawBitmapAt(canvas, sourceImage.getBitmap(), imageLeft, imageTop, fitPaint, false);
                    fitPaint.setXfermode(srcMode);
                    scaleX = frameScale * imageScale;
                    scaleY = frameScale * imageScale;
                    offsetX2 = shiftX / imageScale + imageLeft;
                    offsetY2 = shiftY / imageScale + imageTop;
                    canvas.restore();
                    borderPaint.setColor(boundOutColor);
                    borderPaint.setStrokeWidth((float) handleStrokeWidth);
                    canvas.drawRect(frameLeft, frameTop, frameRight, frameBottom, borderPaint);
                    borderPaint.setColor(boundInColor);
                    borderPaint.setStrokeWidth((float) strokeWidth);
                    canvas.drawRect(frameLeft, frameTop, frameRight, frameBottom, borderPaint);
                } else {
                    // Plain resize mode shows the source fitted to the view, stretched by target /
                    // source on each axis and shrunk so the larger of target and source fits. The
                    // outer outline is the target, the inner one the source: source 1000x500 to
                    // 2000x1000 gives shrink 0.5 and draws the image at its fitted size inside the
                    // target outline.
                    float viewScale = Math.min(Math.min(width / viewRect.width(), height / viewRect.height()), maxScale);
                    float ratioX = imageSize[0] / viewRect.width();
                    float ratioY = imageSize[1] / viewRect.height();
                    float shrink = 1.0f / Math.max(Math.max(ratioX, ratioY), 1.0f);
                    float halfTextWidth = viewRect.width() / 2.0f;
                    float halfHeight = viewRect.height() / 2.0f;
                    canvas.save();
                    canvas.clipRect(0, 0, width, height);
                    canvas.scale(viewScale, viewScale, 0.0f, 0.0f);
                    float shiftX = (width / viewScale - viewRect.width()) / 2.0f;
                    float shiftY = (height / viewScale - viewRect.height()) / 2.0f;
                    canvas.translate(shiftX, shiftY);
                    canvas.scale(shrink * ratioX, shrink * ratioY, halfTextWidth, halfHeight);
                    BitmapUtils.drawBitmapAt(canvas, sourceImage.getBitmap(), 0.0f, 0.0f, fitPaint, false);
                    scaleX = viewScale * shrink * ratioX;
                    scaleY = viewScale * shrink * ratioY;
                    offsetX2 = (shiftX + halfTextWidth) / (shrink * ratioX) - halfTextWidth;
                    offsetY2 = (shiftY + halfHeight) / (shrink * ratioY) - halfHeight;
                    cropRectF.left = offsetX2 * scaleX;
                    cropRectF.top = offsetY2 * scaleY;
                    cropRectF.right = cropRectF.left + viewRect.width() * scaleX;
                    cropRectF.bottom = cropRectF.top + viewRect.height() * scaleY;
                    canvas.restore();
                    canvas.save();
                    canvas.translate(shiftX * viewScale, shiftY * viewScale);
                    float centerX = halfTextWidth * viewScale;
                    float centerY = halfHeight * viewScale;
                    float outerWidth = ratioX * (viewRect.width() * viewScale * shrink);
                    float outerHeight = ratioY * (viewRect.height() * viewScale * shrink);
                    borderPaint.setColor(boundOutColor);
                    borderPaint.setStrokeWidth((float) handleStrokeWidth);
                    canvas.drawRect(centerX - outerWidth / 2.0f, centerY - outerHeight / 2.0f, centerX + outerWidth / 2.0f, centerY + outerHeight / 2.0f, borderPaint);
                    borderPaint.setColor(boundInColor);
                    borderPaint.setStrokeWidth((float) strokeWidth);
                    canvas.drawRect(centerX - outerWidth / 2.0f, centerY - outerHeight / 2.0f, centerX + outerWidth / 2.0f, centerY + outerHeight / 2.0f, borderPaint);
                    float innerWidth = viewRect.width() * viewScale * shrink;
                    float innerHeight = viewRect.height() * viewScale * shrink;
                    borderPaint.setColor(boundOutColor);
                    borderPaint.setStrokeWidth((float) handleStrokeWidth);
                    canvas.drawRect(centerX - innerWidth / 2.0f, centerY - innerHeight / 2.0f, centerX + innerWidth / 2.0f, centerY + innerHeight / 2.0f, borderPaint);
                    borderPaint.setColor(boundInColor);
                    borderPaint.setStrokeWidth((float) strokeWidth);
                    canvas.drawRect(centerX - innerWidth / 2.0f, centerY - innerHeight / 2.0f, centerX + innerWidth / 2.0f, centerY + innerHeight / 2.0f, borderPaint);
                    canvas.restore();
                }
            }
            // Overlays come after the mode's image: guides, then the controller and the overlay
            // item, which are hidden while the magnifier is active.
            if (animating) {
                drawGrid(canvas);
            }
            if (overlayController != null && !disabled) {
                overlayController.draw(canvas);
            }
            if (activeHandle2 != null && enabled2 && !disabled) {
                canvas.save();
                canvas.scale(scale, scale, 0.0f, 0.0f);
                canvas.clipRect(viewRect);
                canvas.translate(viewRect.left, viewRect.top);
                activeHandle2.drawWithTransform(canvas);
                canvas.restore();
                activeHandle2.drawAt(canvas, scale, scale * viewRect.left, scale * viewRect.top, false);
                frameOverlay.draw(canvas, scale, viewRect.left, viewRect.top);
            }
            drawOverlay(canvas);
            canvas.restore();
        }
    }

    public void setMagnifierSize(int size) {
        magnifier.setSize(size);
    }

    /**
     * Repeated calls with the same state are ignored. Turning on flattens the layers (object
     * mode), shows the loupe and picks what it samples: the source when picking colours or outside
     * modes 4, 8, 16 and 64, otherwise the work bitmap if present. The first sample is the view
     * center mapped per mode.
     */
    public void setMagnifying(boolean enable, boolean colorMode) {
        if (disabled == enable) return;
        disabled = enable;
        cancelled = colorMode;
        if (disabled) {
            drawObjectsToBitmap(workImage.getBitmap());
            magnifier.showAt(this, true);
            // Set sample bitmap for the loupe to pick colors from
            if (cancelled) {
                magnifier.setColorSource(sourceImage);
            } else if (mode != 4 && mode != 8 && mode != 16 && mode != 64) {
                magnifier.setColorSource(sourceImage);
            } else {
                magnifier.setColorSource(workImage.isAvailable() ? workImage : sourceImage);
            }

            float vcX = getWidth() / 2.0F;
            float vcY = getHeight() / 2.0F;
            if (mode == 512)
                magnifier.updateSample(vcX / scaleX - offsetX2, vcY / scaleY - offsetY2, scaleX, scaleY);
            else if (mode == 16)
                magnifier.updateSample(offsetX, offsetY, alphaBase, alphaBase);
            else// when drawing, start with focal point centered
                magnifier.updateSample(vcX / scale - viewRect.left, vcY / scale - viewRect.top, scale, scale);
        } else {
            magnifier.hide();
        }
        postInvalidate();
    }

    /**
     * While the magnifier is active each touch moves its sample and the event goes no further; the
     * return value tells the touch handlers to stop.
     */
    private boolean moveMagnifier(float vx, float vy, float ubx, float uby) {
        if (!disabled) return false;
        if (mode == 512)
            magnifier.updateSample(vx / scaleX - offsetX2, vy / scaleY - offsetY2, scaleX, scaleY);
        else if (mode == 16) {
            // In pixel mode the view center maps to (offsetX, offsetY) and every image pixel spans
            // alphaBase view pixels; with a width of 1080, vx 640 and zoom 10, fX is offsetX +
            // (640 - 540) / 10 = offsetX + 10. getWidth() / 2 is integer division.
            float fX = offsetX + (vx - getWidth() / 2) / alphaBase;
            float fY = offsetY + (vy - getHeight() / 2) / alphaBase;
            magnifier.updateSample(fX, fY, alphaBase, alphaBase);
        }
        else// when drawing, update focal point
            magnifier.updateSample(ubx, uby, scale, scale);
        return true;
    }

    private boolean isMagnifying() {
        return disabled;
    }

    /**
     * Same mapping as moveMagnifier, under a second name.
     */
    private boolean moveMagnifierAt(float vx, float vy, float ubx, float uby) {
        if (!disabled) return false;
        if (mode == 512)
            magnifier.updateSample(vx / scaleX - offsetX2, vy / scaleY - offsetY2, scaleX, scaleY);
        else if (mode == 16) {
            float fX = offsetX + (vx - getWidth() / 2) / alphaBase;
            float fY = offsetY + (vy - getHeight() / 2) / alphaBase;
            magnifier.updateSample(fX, fY, alphaBase, alphaBase);
        }
        else// when drawing, update focal point
            magnifier.updateSample(ubx, uby, scale, scale);
        return true;
    }

    /**
     * Releasing the finger ends magnification and reports the picked colour as event 20's arg.
     */
    private boolean cancelMagnifier(float vx, float vy) {
        if (disabled) {
            disabled = false;
            cancelled = false;
            magnifier.hide();
            postInvalidate();
            postCurrentEvent(20, magnifier.getColor(), 0.0F, null);
            return true;
        }
        return false;
    }

    /**
     * Shows the loupe at a touch, zoomed into the image the mode edits. Stroke tools pass the
     * brush size in image pixels; crop mode moves the focus onto the dragged edges. For the
     * overlay item it appears only for editable text.
     */
    private void showPreview(float ubx, float uby, boolean overlay) {
        if (disabled) return;
        if (overlay) {
            if (activeHandle2.isTextEditable()) {
                magnifier.setVisible(this);
                magnifier.setZoomSource(sourceImage);
                magnifier.updateSample(ubx, uby, scale, scale);
            }
        } else {
            magnifier.setVisible(this);
            if (mode == 4) {
                if (blendMode == 3) {
                    if (brushStyle == 1)
                        magnifier.setZoomSourceScaled(sourceImage, filterBrushSize / scale);
                    else if (brushStyle == 3)
                        magnifier.setZoomSourceScaled(sourceImage, filterEraserSize / scale);
                    else if (brushStyle == 2)
                        magnifier.setZoomSourceScaled(sourceImage, 0.0F);
                }
            } else if (mode == 256) {
                magnifier.setZoomSource(sourceImage);
                // stick the focal point to the dragged crop edges
                if (hasHitFlag(1))
                    ubx = selectionRect.left;
                else if (hasHitFlag(4))
                    ubx = selectionRect.right;
                if (hasHitFlag(2))
                    uby = selectionRect.top;
                else if (hasHitFlag(8))
                    uby = selectionRect.bottom;
            }
            else if (mode == 8) {
                if (drawingMode == 1)
                    magnifier.setZoomSourceScaled(workImage, penSize / scale);
                else if (drawingMode == 3)
                    magnifier.setZoomSourceScaled(workImage, drawingEraserSize / scale);
                else if (drawingMode == 2)
                    magnifier.setZoomSourceScaled(sourceImage, 0.0F);
            } else if (mode == 32) {
                if (circleSelected)
                    magnifier.setZoomSourceScaled(workImage, brushSize / scale);
                else if (circleMode == 1)
                    magnifier.setZoomSourceScaled(workImage, brushSize / scale);
                else if (circleMode == 2)
                    magnifier.setZoomSourceScaled(workImage, stampEraseSize / scale);
            }
            else
                magnifier.setZoomSource(sourceImage);
            magnifier.updateSample(ubx, uby, scale, scale);
        }
    }

    /**
     * Moves the loupe; crop mode keeps it on the dragged edges as in showPreview.
     */
    private void updatePreview(float ubx, float uby, boolean overlay) {
        if (disabled) return;
        if (overlay) {
            if (activeHandle2.isTextEditable())
                magnifier.updateSample(ubx, uby, scale, scale);
        } else {
            if (mode == 256) {
                if (hasHitFlag(1))
                    ubx = selectionRect.left;
                else if (hasHitFlag(4))
                    ubx = selectionRect.right;
                if (hasHitFlag(2))
                    uby = selectionRect.top;
                else if (hasHitFlag(8))
                    uby = selectionRect.bottom;
            }
            magnifier.updateSample(ubx, uby, scale, scale);
        }
    }

    private void hidePreview(float ubx, float uby)  {
        // The colour-picking magnifier keeps its loupe; only the touch preview is hidden.
        if (disabled) return;
        magnifier.hide();
    }

    // Hit flags: 1 left, 2 top, 4 right, 8 bottom edge of the crop rectangle,
    // 16 inside the crop rectangle, 32 inside the image bounds
    private void updateHitFlags(float ubx, float uby) {
        // The knob radius in image pixels sets the hit distance: radius 20 at scale 0.5 gives 40.
        // An edge counts when the touch is that close to it and within the edge's span widened by
        // the same distance.
        float anchorDelta = cornerRadius / scale;
        hitFlags = 0;
        edgeRect.set(selectionRect.left - ubx, selectionRect.top - uby, selectionRect.right - ubx, selectionRect.bottom - uby);
        if (Math.abs(edgeRect.left) < anchorDelta && edgeRect.top < anchorDelta && edgeRect.bottom > -anchorDelta)
            hitFlags |= 1;
        if (Math.abs(edgeRect.top) < anchorDelta && edgeRect.left < anchorDelta && edgeRect.right > -anchorDelta)
            hitFlags |= 2;
        if (Math.abs(edgeRect.right) < anchorDelta && edgeRect.top < anchorDelta && edgeRect.bottom > -anchorDelta)
            hitFlags |= 4;
        if (Math.abs(edgeRect.bottom) < anchorDelta && edgeRect.left < anchorDelta && edgeRect.right > -anchorDelta)
            hitFlags |= 8;
        if (selectionRect.contains((int) ubx, (int) uby))
            hitFlags |= 0x10;
        if (imageRect.contains((int) ubx, (int) uby))
            hitFlags |= 0x20;
    }

    /**
     * Every bit of the argument must be set, so hasHitFlag(3) means left and top, the top-left
     * corner.
     */
    private boolean hasHitFlag(int flag) {
        return ((hitFlags & flag) == flag);
    }

    /**
     * Records where the gesture started and takes a snapshot of scale, rotation, zoom, offsets and
     * clipRect2; later drag and pinch steps are computed against this snapshot, not against the last
     * event.
     */
    private void startDrag(float ubx, float uby, float vx, float vy) {
        downPoint.set(ubx, uby);
        touchStartView.set(vx, vy);
        lastPoint.set(downPoint);
        startScale = scale;
        startRotation = rotation;
        startZoom = alphaBase;
        startOffset.set(offsetX, offsetY);
        startMapRect.set(clipRect2);
        dragState = 1;
    }


    /**
     * Converts the touch into image pixels: x 300 at scale 0.5 with viewRect.left 40 is 600 − 40 =
     * 560. The magnifier, overlay controller and overlay item claim the touch in that order before
     * the mode's own handling; false passes the event on to View.
     */
    private boolean handleTouchDown(MotionEvent e) {
        if (!isCropEnabled())
            return false;

        float vx = e.getX();
        float vy = e.getY();
        float ubx = vx / scale - viewRect.left;
        float uby = vy / scale - viewRect.top;

        if (moveMagnifier(vx, vy, ubx, uby)) {
            return true;
        }

        touching = true;
        startDrag(ubx, uby, vx, vy);

        if (overlayController != null && overlayController.onTouch(0, vx, vy)) {
            return true;
        }

        if (activeHandle2 != null
                && enabled2
                && activeHandle2.onTouchDown(scale, ubx, uby, vx, vy)) {
            showPreview(activeHandle2.getContentWidth(), activeHandle2.getContentHeight(), true);
            postInvalidate();
            return true;
        } else if (mode == 1 || mode == 2 || mode == 512) {
            return true;

        } else if (mode == 4) {
            if (!fitToScreen) {
                fitToScreen = true;
                postInvalidate();
            }
            if (blendMode == 2) {
                if (activeEffect != null && activeEffect.onTouchDown(scale, ubx, uby, vx, vy)) {
                    postInvalidate();
                    return true;
                }
            } else if (blendMode == 3) {
                if (brushStyle == 1) {
                    // Stroke sizes are given in image pixels, so the brush keeps its size on
                    // screen at any zoom.
                    brushStroke.startStroke(0, ubx, uby, -1, filterBrushSize / scale, filterBrushHardness);
                    showPreview(ubx, uby, false);
                } else if (brushStyle == 2) {
                    if (brushPreview.onTouchDown(ubx, uby, scale))
                        showPreview(brushPreview.getOffsetX() + ubx, brushPreview.getOffsetY() + uby, false);
                } else if (brushStyle == 3) {
                    brushStroke.startStroke(1, ubx, uby, -1, filterEraserSize / scale, filterEraserHardness);
                    showPreview(ubx, uby, false);
                }
            }
            return true;

        } else if (mode == 8) {
            if (drawingMode == 1) {
                drawingStroke.startStroke(0, ubx, uby, drawingColor, penSize / scale, drawingBrushHardness);
                showPreview(ubx, uby, false);
            } else if (drawingMode == 2) {
                if (brushPreview.onTouchDown(ubx, uby, scale))
                    showPreview(brushPreview.getOffsetX() + ubx, brushPreview.getOffsetY() + uby, false);
            } else if (drawingMode == 3) {
                drawingStroke.startStroke(1, ubx, uby, -1, drawingEraserSize / scale, drawingEraserHardness);
                showPreview(ubx, uby, false);
            }
            return true;

        } else if (mode == 16) {
            if (pixelMode == 1 || pixelMode == 2) {
                // The cell under the finger is painted at once; getWidth() / 2 is integer
                // division.
                cropMode = (int) Math.floor(offsetX + (vx - getWidth() / 2) / alphaBase);
                actionType = (int) Math.floor(offsetY + (vy - getHeight() / 2) / alphaBase);
                drawLine(cropMode, actionType, cropMode, actionType);
                postInvalidate();
            } else if (pixelMode == 3) {
                // A new grid pan starts with no previous cell delta.
                edgeRect.set(0.0F, 0.0F, 0.0F, 0.0F);
            }
            return true;

        } else if (mode == 32) {
            circleSelected = false;
            // A touch within a brush width of the source, tested as a square, grabs the source
            // ring instead of painting.
            if (Math.abs(ubx - anchorPoint.x) < brushSize / scale && Math.abs(uby - anchorPoint.y) < brushSize / scale) {
                circleSelected = true;
                showPreview(ubx, uby, false);

            } else if (circleMode == 1) {
                // Records finger minus source so everything later in the stroke can be mapped back
                // to the source.
                canvasOffset.set(ubx - anchorPoint.x, uby - anchorPoint.y);
                if (clearPath) {
                    circleStroke.configure(0, -1, 0, 0.0F, brushHardness);
                    timestamps.clear();
                    stampClone(ubx - canvasOffset.x, uby - canvasOffset.y);
                } else {
                    // Alpha goes into the top byte of white: alpha 128 gives 0x80FFFFFF.
                    int argb = alpha << 24 | 0xFFFFFF;
                    circleStroke.startStroke(0, anchorPoint.x, anchorPoint.y, argb, (int) (brushSize / scale), brushHardness);
                    circleStroke.setStyle(1);
                }
                showPreview(ubx, uby, false);
            } else if (circleMode == 2) {
                canvasOffset.set(0.0F, 0.0F);
                circleStroke.startStroke(1, ubx, uby, -1, stampEraseSize / scale, stampEraseHardness);
                circleStroke.setStyle(1);
                showPreview(ubx, uby, false);
            }
            return true;

        } else if (mode == 64) {
            if (layerStack.handleTouchDown(scale, ubx, uby, vx, vy)) {
                postInvalidate();
                postCurrentEvent(16, 0, 0.0F, Integer.valueOf(layerStack.getSelectedCount()));
            } else {
                postInvalidate();
            }
            return true;

        } else if (mode == 128) {
            updateHitFlags(ubx, uby);
            // A corner takes two edge bits, so 3, 6, 12 and 9 are the four corners. Inside the
            // image the touch becomes a rotate drag with only bit 32 kept; elsewhere the event is
            // not handled.
            if (hasHitFlag(3) ||
                    hasHitFlag(6) ||
                    hasHitFlag(12) ||
                    hasHitFlag(9))
                return true;
            if (hasHitFlag(32)) {
                hitFlags = 32;
                return true;
            }
            hitFlags = 0;
            return false;

        } else if (mode == 256) {
            updateHitFlags(ubx, uby);
            // A touch on an edge starts a resize, any other touch a move of the visible region.
            if (hasHitFlag(1) || hasHitFlag(2) || hasHitFlag(4) || hasHitFlag(8)) {
                if (!aspectPending)
                    showPreview(ubx, uby, false);
                return true;
            }
            hitFlags = 0;
            return true;
        }
        return false;
    }

    private float pinchDistance(MotionEvent e) {
        float dx = e.getX(0) - e.getX(1);
        float dy = e.getY(0) - e.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private void midpoint(PointF p, MotionEvent e) {
        p.set((e.getX(0) + e.getX(1)) / 2.0F, (e.getY(0) + e.getY(1)) / 2.0F);
    }

    /**
     * A second finger cancels single-finger interactions, then starts a pinch only for modes and
     * styles that pan; painting tools return false and the event goes to View. The dragState check
     * keeps a third finger from restarting a running pinch.
     */
    private boolean startPinch(MotionEvent e) {
        if (!isCropEnabled() || isMagnifying())
            return false;
        touching = false;

        if (overlayController != null)
            overlayController.onTouch(3, e.getX(), e.getY());

        if (activeHandle2 != null && enabled2) {
            activeHandle2.cancelInteraction();
            postCurrentEvent(12, 0, 0.0F, null);
        }

        if (mode == 4 && blendMode == 2 && activeEffect != null) {
            activeEffect.cancelInteraction();
        }
        if (mode == 64) {
            layerStack.cancelTouch();
        }

        // only the tools that allow zooming start a pinch
        if (dragState != 2
                && (mode == 1
                || mode == 2
                || mode == 4 && (blendMode == 1 || blendMode == 2 || blendMode == 3 && brushStyle == 4)
                || mode == 8 && drawingMode == 4
                || mode == 16 && (pixelMode == 4 || pixelMode == 3)
                || mode == 32 && circleMode == 3
                || mode == 64
                || mode == 256
                || mode == 512 && fitMode == 1)) {
            oldDist = pinchDistance(e);
            // Fingers closer together than minPinchDistance would make the ratio unstable. The
            // event is still consumed, but dragState stays as it was and no pinch starts.
            if (oldDist > minPinchDistance) {
                midpoint(pivotView, e);
                // The pinch center in image pixels, which applyZoom keeps fixed.
                pivotPoint.x = pivotView.x / scale - viewRect.left;
                pivotPoint.y = pivotView.y / scale - viewRect.top;

                startMapRect.set(clipRect2);

                startOffset.x = offsetX;
                startOffset.y = offsetY;
                dragState = 2;
            }
            return true;
        }
        return false;
    }

    // Keeps the crop rectangle at the locked aspect ratio while one of its edges is dragged
    private void fitToAspect(Rect intermediate, Rect previous) {
        if (mode != 256 || !aspectLocked)
            return;

        int maxWidth = intermediate.width();
        int maxHeight = intermediate.height();
        int centerX = previous.centerX();
        int centerY = previous.centerY();
        int rectCenterX = intermediate.centerX();
        int rectCenterY = intermediate.centerY();

        boolean fromHeight;
        // A left or right edge lets the width decide the height, tested first, so corners follow
        // the width. A top or bottom edge lets the height decide the width. A ratio of 4:3 and
        // width 400 give height 300; a result of 0 restores the previous rectangle.
        if (hasHitFlag(1) || hasHitFlag(4))
            fromHeight = false;
        else if (hasHitFlag(2) || hasHitFlag(8))
            fromHeight = true;
        else {
            intermediate.set(previous);
            return;
        }

        if (fromHeight) {
            maxWidth = (int) (aspectRatio[0] * maxHeight / aspectRatio[1]);
            if (maxWidth <= 0) {
                intermediate.set(previous);
                return;
            }
        } else {
            maxHeight = (int) (aspectRatio[1] * maxWidth / aspectRatio[0]);
            if (maxHeight <= 0) {
                intermediate.set(previous);
                return;
            }
            // The width-driven case centers on the new horizontal center and the old vertical one,
            // so the other edges stay put.
            rectCenterY = centerY;
            centerX = rectCenterX;
        }
        BitmapUtils.centerRectWithin(intermediate, imageRect, centerX, rectCenterY, maxWidth, maxHeight, true);
    }

    /**
     * Moves each grabbed edge to the touch plus the offset saved in edgeRect at touch-down, so the
     * edge keeps its distance from the finger: with the edge 3 pixels left of the finger, a finger
     * at 200 puts it at 197. Edges stay inside the image and two knob radii apart; the return
     * value says whether an edge was grabbed.
     */
    private boolean resizeCropRect(float x, float y) {
        float minimumRectangleResize = cornerRadius * 2.0F / scale;
        intermediate.set(selectionRect);
        boolean match = false;
        if (hasHitFlag(1)) {
            intermediate.left = (int) Math.max(Math.min(edgeRect.left + x, intermediate.right - minimumRectangleResize), imageRect.left);
            match = true;
        } else if (hasHitFlag(4)) {
            intermediate.right = (int) Math.min(Math.max(edgeRect.right + x, intermediate.left + minimumRectangleResize), imageRect.right);
            match = true;
        }
        if (hasHitFlag(2)) {
            intermediate.top = (int) Math.max(Math.min(edgeRect.top + y, intermediate.bottom - minimumRectangleResize), imageRect.top);
            match = true;
        } else if (hasHitFlag(8)) {
            intermediate.bottom = (int) Math.min(Math.max(edgeRect.bottom + y, minimumRectangleResize + intermediate.top), imageRect.bottom);
            match = true;
        }
        fitToAspect(intermediate, selectionRect);

        if (!intermediate.equals(selectionRect)) {
            selectionRect.set(intermediate);
            postInvalidate();
            postCurrentEvent(18, !selectionRect.equals(imageRect) ? 1 : 0, 0.0F, selectionRect);
        }
        return match;
    }

    private boolean moveCropRect(float x, float y) {

        float dX, dY;
        // With cropTouchScale above 1, each step moves only part of the remaining distance and
        // lastPoint moves along with it, which gives a damped drag; for example, factor 4
        // moves a quarter of the gap.
        if (mode == 256 && cropTouchScale > 1) {
            dX = (lastPoint.x - x) / cropTouchScale;
            dY = (lastPoint.y - y) / cropTouchScale;
            lastPoint.x = x + dX;
            lastPoint.y = y + dY;
        } else {
            // The offset is measured from downPoint, which stays fixed: after updateViewLayout
            // shifts viewRect, the image point under the finger changes, and the gap shrinks as
            // the view catches up.
            dX = downPoint.x - x;
            dY = downPoint.y - y;
        }

        // The offset is clamped so clipRect2 stays inside clipRect; a positive dX is limited by the
        // space left on the right.
        dX = Math.min(Math.max(dX, clipRect.left - clipRect2.left), clipRect.right - clipRect2.right);
        dY = Math.min(Math.max(dY, clipRect.top - clipRect2.top), clipRect.bottom - clipRect2.bottom);

        if (dX != 0 || dY != 0) {
            clipRect2.offset((int) dX, (int) dY);
            selectionRect.set(clipRect2);
            updateViewLayout();
            postInvalidate();

            if (mode == 256 || mode == 128) {
                postCurrentEvent(18, selectionRect.equals(imageRect) ? 0 : 1, 0.0F, selectionRect);
            }
        }
        return true;
    }

    /**
     * Scales the start region by the finger distance ratio and re-centers it so the pinch center
     * stays under the fingers: origin 500, pivot 300 and ratio 2 give a shift of 100 and a new
     * center at 400. Crop mode stops at the maximum zoom or below one pixel; other modes keep the
     * region at least the view's size divided by maxScale.
     */
    private boolean applyZoom(float x) {
        if (x > minPinchDistance) {
            float relScale = x / oldDist;

            float originX = startMapRect.centerX();
            float originY = startMapRect.centerY();
            float newWidth = startMapRect.width() / relScale;
            float newHeight = startMapRect.height() / relScale;
            float newScale = Math.min(Math.max(startScale * relScale, getMinimumValueOfCurrentMaxScale()), maxScale);

            boolean drawAfter = currentScale != newScale;
            currentScale = newScale;

            // the minimum number of displayed pixels
            float limitScaleWidth = viewWidth / maxScale;
            float limitScaleHeight = viewHeight / maxScale;
            boolean keepAspect = false;
            if (mode == 256) {
                if (currentScale >= maxScale && newWidth < limitScaleWidth && newHeight < limitScaleHeight
                        || newWidth < 1.0F || newHeight < 1.0F) {
                    if (drawAfter)
                        postInvalidate();
                    return true;
                }
                if (aspectLocked)
                    keepAspect = true;
            } else {
                // When zooming in, the region is sized from the start region and shrunk only as
                // far as needed to fit the view at the new scale.
                if (relScale > 1.0F) {
                    newWidth = startMapRect.width();
                    newHeight = startMapRect.height();
                    float fitX = currentScale * newWidth / viewWidth;
                    float fitY = currentScale * newHeight / viewHeight;
                    if (fitX > 1.0F || fitY > 1.0F) {
                        relScale = Math.max(fitX, fitY);
                        newWidth /= relScale;
                        newHeight /= relScale;
                    }
                }
                if (newWidth < limitScaleWidth)
                    newWidth = limitScaleWidth;
                if (newHeight < limitScaleHeight)
                    newHeight = limitScaleHeight;
            }

            // keep the pinched point in place
            float shiftX = (pivotPoint.x - originX) / relScale + originX - pivotPoint.x;
            float shiftY = (pivotPoint.y - originY) / relScale + originY - pivotPoint.y;

            Rect rect = new Rect();
            BitmapUtils.centerRectWithin(rect, clipRect, (int) (originX - shiftX), (int) (originY - shiftY), (int) newWidth, (int) newHeight, keepAspect);

            if (!rect.equals(clipRect2)) {
                clipRect2.set(rect);
                selectionRect.set(clipRect2);
                postInvalidate();
                if (mode == 256 || mode == 128) {
                    postCurrentEvent(18, selectionRect.equals(imageRect) ? 0 : 1, 0.0F, selectionRect);
                }
            } else if (drawAfter)
                postInvalidate();
        }
        return true;
    }

    /**
     * touching is set by handleTouchDown and cleared here or by startPinch, so once the finger
     * leaves the slop the gesture is no longer a tap.
     */
    private boolean isWithinDragTolerance(float x, float y) {
        if (!touching) // no initial start point
            return touching;

        float fX = Math.abs(x - touchStartView.x);
        float fY = Math.abs(y - touchStartView.y);

        if (fX > touchSlop || fY > touchSlop)
            touching = false;
        return touching;
    }

    /**
     * Dispatches a move by dragState. One-finger drags go to the overlays first and then to the
     * mode's tool; pinches call applyZoom or the pixel zoom. Returns false when no gesture is
     * running or the mode is unknown.
     */
    private boolean handleMove(MotionEvent event) {
        boolean handled = true;
        if (!isCropEnabled()) {
            handled = false;
        } else {
            float x = event.getX();
            float y = event.getY();
            float imageX = x / scale - viewRect.left;
            float imageY = y / scale - viewRect.top;
            if (!moveMagnifier(x, y, imageX, imageY)) {
                if (dragState == 0) {
                    handled = false;
                } else {
                    if (dragState == 1) {
                        // Only the side effect of clearing touching is needed here; the result is
                        // read again in finishTouch.
                        isWithinDragTolerance(x, y);
                    }
                    if (dragState == 1) {
                        if (overlayController != null && overlayController.onTouch(2, x, y)) {
                            return handled;
                        }
                        if (activeHandle2 != null && enabled2 && activeHandle2.onTouchMove(scale, imageX, imageY)) {
                            updatePreview(activeHandle2.getContentWidth(), activeHandle2.getContentHeight(), true);
                            postInvalidate();
                            return handled;
                        }
                    }
                    if (mode != 1 && mode != 2) {
                        if (mode == 4) {
                            if (dragState == 1) {
                                if (blendMode == 1) {
                                    moveCropRect(imageX, imageY);
                                } else if (blendMode == 2) {
                                    if (activeEffect != null && activeEffect.onTouchMove(scale, imageX, imageY)) {
                                        postInvalidate();
                                    } else {
                                        moveCropRect(imageX, imageY);
                                    }
                                } else if (blendMode == 3) {
                                    if (brushStyle != 1 && brushStyle != 2 && brushStyle != 3) {
                                        if (brushStyle == 4) {
                                            moveCropRect(imageX, imageY);
                                        }
                                    } else {
                                        // Stroke points are added only after moving at least
                                        // filterBrushTolerance view pixels on either axis; dividing
                                        // by scale expresses that threshold in image units. This
                                        // drops jitter and limits the path size.
                                        float dx = Math.abs(imageX - lastPoint.x);
                                        float dy = Math.abs(imageY - lastPoint.y);
                                        float threshold = filterBrushTolerance / scale;
                                        if (dx >= threshold || dy >= threshold) {
                                            if (brushStyle == 2) {
                                                brushPreview.onTouchMove(imageX, imageY, scale);
                                                updatePreview(brushPreview.getOffsetX() + imageX, brushPreview.getOffsetY() + imageY, false);
                                            } else {
                                                // The last point is the control and the midpoint the
                                                // end, which smooths the stroke: last (10,10) and
                                                // now (20,14) give control (10,10) and end (15,12).
                                                brushStroke.quadTo(lastPoint.x, lastPoint.y, (lastPoint.x + imageX) / 2.0F,
                                                        (lastPoint.y + imageY) / 2.0F);
                                                updatePreview(imageX, imageY, false);
                                            }
                                            lastPoint.x = imageX;
                                            lastPoint.y = imageY;
                                            postInvalidate();
                                        }
                                    }
                                }
                            } else if (dragState == 2) {
                                if (blendMode == 1) {
                                    applyZoom(pinchDistance(event));
                                } else if (blendMode == 2) {
                                    applyZoom(pinchDistance(event));
                                } else if (blendMode == 3 && brushStyle != 1 && brushStyle != 2 && brushStyle != 3
                                        && brushStyle == 4) {
                                    applyZoom(pinchDistance(event));
                                }
                            }
                        } else if (mode == 8) {
                            if (dragState == 1) {
                                if (drawingMode != 1 && drawingMode != 2 && drawingMode != 3) {
                                    if (drawingMode == 4) {
                                        moveCropRect(imageX, imageY);
                                    }
                                } else {
                                    float dx = Math.abs(imageX - lastPoint.x);
                                    float dy = Math.abs(imageY - lastPoint.y);
                                    float threshold = drawingTouchTolerance / scale;
                                    if (dx >= threshold || dy >= threshold) {
                                        if (drawingMode == 2) {
                                            brushPreview.onTouchMove(imageX, imageY, scale);
                                            updatePreview(brushPreview.getOffsetX() + imageX, brushPreview.getOffsetY() + imageY, false);
                                        } else {
                                            drawingStroke.quadTo(lastPoint.x, lastPoint.y, (lastPoint.x + imageX) / 2.0F,
                                                    (lastPoint.y + imageY) / 2.0F);
                                            updatePreview(imageX, imageY, false);
                                        }
                                        lastPoint.x = imageX;
                                        lastPoint.y = imageY;
                                        postInvalidate();
                                    }
                                }
                            } else if (dragState == 2 && drawingMode == 4) {
                                applyZoom(pinchDistance(event));
                            }
                        } else if (mode == 16) {
                            if (dragState == 1) {
                                if (pixelMode != 1 && pixelMode != 2) {
                                    if (pixelMode == 3) {
                                        // Grid panning converts the finger's pixel travel from
                                        // touchStartView into cells by dividing by alphaBase. edgeRect
                                        // caches the last cell delta, so identical moves cause no
                                        // redraw.
                                        float moveX = (touchStartView.x - x) / alphaBase;
                                        // For example a start offset of 50 and a finger moved 100
                                        // pixels left with 20-pixel cells gives moveX 5 and a new
                                        // offset of 55, kept between 0 and the image width.
                                        float moveY = (touchStartView.y - y) / alphaBase;
                                        if (scaleWorkaround) {
                                            moveX = (int) moveX;
                                            moveY = (int) moveY;
                                        }
                                        if (moveX != edgeRect.left || moveY != edgeRect.top) {
                                            edgeRect.set(moveX, moveY, 0.0F, 0.0F);
                                            float newX = Math.min(Math.max(0.0F, moveX + startOffset.x), viewRect.width());
                                            float newY = Math.min(Math.max(0.0F, moveY + startOffset.y), viewRect.height());
                                            if (scaleWorkaround) {
                                                newX = (int) newX;
                                                newY = (int) newY;
                                            }
                                            if (newX != offsetX || newY != offsetY) {
                                                offsetX = newX;
                                                offsetY = newY;
                                                postInvalidate();
                                            }
                                        }
                                    } else if (pixelMode == 4) {
                                        moveCropRect(imageX, imageY);
                                    }
                                } else {
                                    // Cell under the finger, relative to the view center.
                                    int cellX = (int) Math.floor(offsetX + (x - getWidth() / 2) / alphaBase);
                                    int cellY = (int) Math.floor(offsetY + (y - getHeight() / 2) / alphaBase);
                                    // cropMode and actionType hold the last painted cell here.
                                    // Cells are painted only when the finger enters a new one, and
                                    // drawLine gets the previous cell as well as the new one.
                                    if (cellX != cropMode || cellY != actionType) {
                                        drawLine(cropMode, actionType, cellX, cellY);
                                        cropMode = cellX;
                                        actionType = cellY;
                                        postInvalidate();
                                    }
                                }
                            } else if (dragState == 2) {
                                if (pixelMode == 3) {
                                    float distance = pinchDistance(event);
                                    if (distance > minPinchDistance) {
                                        // The zoom scales the pinch-start zoom by how far the
                                        // current finger distance is from oldDist, then
                                        // clamps it to [minPixelScale, maxPixelScale]. For example, a
                                        // start zoom of 20 with the distance doubled gives 40, if
                                        // 40 is in range.
                                        alphaBase = Math.min(Math.max(minPixelScale, (int) (distance * startZoom / oldDist)),
                                                maxPixelScale);
                                        float centerX = getWidth() / 2.0F;
                                        float centerY = getHeight() / 2.0F;
                                        // The pinch-start offset is measured in cells at the old
                                        // zoom (startZoom) and the new one (alphaBase). Their
                                        // difference is added to startOffset, so the cell under
                                        // pivotView stays put while the grid zooms. For example, a
                                        // point 200 px from center is 10 cells at zoom 20 and 5
                                        // cells at zoom 40, which shifts the offset by 5.
                                        float startX = (pivotView.x - centerX) / startZoom;
                                        float startY = (pivotView.y - centerY) / startZoom;
                                        float zoomedX = (pivotView.x - centerX) / alphaBase;
                                        float zoomedY = (pivotView.y - centerY) / alphaBase;
                                        float newX = Math.min(Math.max(0.0F, startX + startOffset.x - zoomedX), viewRect.width());
                                        float newY = Math.min(Math.max(0.0F, startOffset.y + startY - zoomedY), viewRect.height());
                                        if (scaleWorkaround) {
                                            newX = (int) newX;
                                            newY = (int) newY;
                                        }
                                        offsetX = newX;
                                        offsetY = newY;
                                        postInvalidate();
                                    }
                                } else if (pixelMode == 4) {
                                    applyZoom(pinchDistance(event));
                                }
                            }
                        } else if (mode == 32) {
                            if (dragState == 1) {
                                // The source ring follows the finger unless locked; the loupe
                                // follows in either case.
                                if (circleSelected) {
                                    if (!clipped) {
                                        anchorPoint.set(imageX, imageY);
                                        lastPoint.x = imageX;
                                        lastPoint.y = imageY;
                                        postInvalidate();
                                    }
                                    updatePreview(imageX, imageY, false);
                                } else if (circleMode != 1 && circleMode != 2) {
                                    if (circleMode == 3) {
                                        moveCropRect(imageX, imageY);
                                    }
                                } else {
                                    float dx = Math.abs(imageX - lastPoint.x);
                                    float dy = Math.abs(imageY - lastPoint.y);
                                    float threshold = touchTolerance / scale;
                                    if (dx >= threshold || dy >= threshold) {
                                        if (circleMode == 1) {
                                            // Stamping adds one dot from the fixed source each
                                            // time the finger passes the threshold.
                                            if (clearPath) {
                                                stampClone(imageX - canvasOffset.x, imageY - canvasOffset.y);
                                            } else {
                                                // A continuous clone stroke is built in source
                                                // coordinates by subtracting canvasOffset, and
                                                // drawCloneOverlay shifts it back under the finger.
                                                circleStroke.quadTo(lastPoint.x - canvasOffset.x, lastPoint.y - canvasOffset.y,
                                                        (lastPoint.x + imageX) / 2.0F - canvasOffset.x,
                                                        (lastPoint.y + imageY) / 2.0F - canvasOffset.y);
                                            }
                                        } else {
                                            circleStroke.quadTo(lastPoint.x, lastPoint.y, (lastPoint.x + imageX) / 2.0F,
                                                    (lastPoint.y + imageY) / 2.0F);
                                        }
                                        lastPoint.x = imageX;
                                        lastPoint.y = imageY;
                                        postInvalidate();
                                        updatePreview(imageX, imageY, false);
                                    }
                                }
                            } else if (dragState == 2 && circleMode != 1 && circleMode != 2 && circleMode == 3) {
                                applyZoom(pinchDistance(event));
                            }
                        } else if (mode == 64) {
                            if (dragState == 1) {
                                if (layerStack.onTouchMove(scale, imageX, imageY)) {
                                    postInvalidate();
                                } else {
                                    moveCropRect(imageX, imageY);
                                }
                            } else if (dragState == 2) {
                                applyZoom(pinchDistance(event));
                            }
                        } else if (mode == 128) {
                            if (rotateMode == 2) {
                                // Fine rotation: a quarter of the finger's angular movement, clamped.
                                float centerX = clipRect2.width() / 2.0F;
                                float centerY = clipRect2.height() / 2.0F;
                                double lastAngle = Math.atan2(lastPoint.y - centerY, lastPoint.x - centerX);
                                // Each step compares the angle of the finger around the region
                                // center with that of the previous point: a 20° sweep turns the
                                // image by 5°.
                                rotation = normalizeAngle(normalizeAngle(
                                        (float) ((Math.atan2(imageY - centerY, imageX - centerX) - lastAngle) * 180.0 / Math.PI))
                                        / 4.0F + rotation);
                                if (rotation < minAngle) {
                                    rotation = minAngle;
                                } else if (rotation > maxAngle) {
                                    rotation = maxAngle;
                                }
                                lastPoint.set(imageX, imageY);
                                isDirty = false;
                                postInvalidate();
                                postCurrentEvent(17, !selectionRect.equals(imageRect) ? 1 : 0, rotation, null);
                            } else if (!resizeCropRect(imageX, imageY) && hasHitFlag(32)) {
                                float centerX = clipRect2.width() / 2.0F;
                                float centerY = clipRect2.height() / 2.0F;
                                double downAngle = Math.atan2(downPoint.y - centerY, downPoint.x - centerX);
                                double delta = Math.atan2(imageY - centerY, imageX - centerX) - downAngle;
                                rotation = normalizeAngle(startRotation + (float) (delta * 180.0 / Math.PI));
                                isDirty = isInteractive;
                                postInvalidate();
                                postCurrentEvent(17, !selectionRect.equals(imageRect) ? 1 : 0, rotation, null);
                            }
                        } else if (mode == 256) {
                            if (dragState == 1) {
                                float targetX;
                                float targetY;
                                if (cropTouchScale > 1) {
                                    // Slow the movement down relative to the touch-down point.
                                    float startX = downPoint.x;
                                    targetX = (imageX - downPoint.x) / cropTouchScale + startX;
                                    targetY = downPoint.y + (imageY - downPoint.y) / cropTouchScale;
                                } else {
                                    targetY = imageY;
                                    targetX = imageX;
                                }
                                // With the size lock on, or when no edge was grabbed, the drag
                                // moves the visible region instead.
                                if (!aspectPending && resizeCropRect(targetX, targetY)) {
                                    updatePreview(targetX, targetY, false);
                                } else {
                                    moveCropRect(imageX, imageY);
                                }
                            } else if (dragState == 2 && !aspectPending) {
                                applyZoom(pinchDistance(event));
                            }
                        } else {
                            handled = false;
                        }
                    } else if (dragState == 1) {
                        moveCropRect(imageX, imageY);
                    } else if (dragState == 2) {
                        applyZoom(pinchDistance(event));
                    }
                }
            }
        }
        return handled;
    }

    /**
     * Ends the gesture. The magnifier release takes priority; otherwise the mode's stroke is
     * turned into an undo entry or finished, then the overlays get the release, and a release
     * still within the slop is reported as a tap. dragState and hitFlags are cleared at the end.
     */
    private boolean finishTouch(MotionEvent event) {
        if (isCropEnabled()) {
            float x = event.getX();
            float y = event.getY();
            float imageX = x / scale - viewRect.left;
            float imageY = y / scale - viewRect.top;
            if (!cancelMagnifier(imageX, imageY) && dragState != 0) {
                boolean needsInvalidate = false;
                if (mode == 4) {
                    if (dragState == 1) {
                        if (blendMode == 2) {
                            // Event 9 reports a changed shape.
                            if (activeEffect != null && activeEffect.onTouchUp(scale, imageX, imageY)) {
                                postCurrentEvent(9, 0, 0.0F, null);
                            }
                        } else if (blendMode == 3) {
                            if (brushStyle != 1 && brushStyle != 3) {
                                if (brushStyle == 2) {
                                    if (brushPreview.onTouchUp(scale)) {
                                        Path path = new Path();
                                        path.addPath(brushPreview.getPath());
                                        // The path is copied before brushPreview is reset, so the new
                                        // Brush does not share the lasso's path.
                                        brushPreview.reset();
                                        Brush stroke = new Brush(getContext(), path, null, -1, 0.0F, filterLassoHardness);
                                        stroke.setStyle(0);
                                        strokes.add(stroke);
                                        activeTiles.clear();
                                        brushStroke.reset();
                                        postCurrentEvent(10, strokes.size(), 0.0F, null);
                                    }
                                    needsInvalidate = true;
                                }
                            } else {
                                boolean addStroke;
                                // An erase stroke with nothing to erase is dropped without an undo
                                // entry.
                                if (brushStyle == 3 && strokes.size() <= 0) {
                                    addStroke = false;
                                } else {
                                    addStroke = true;
                                }
                                if (addStroke) {
                                    // The stroke is closed at the last point, copied onto the undo
                                    // list, and the redo list is cleared.
                                    brushStroke.lineTo(lastPoint.x, lastPoint.y);
                                    strokes.add(new Brush(brushStroke));
                                    activeTiles.clear();
                                }
                                brushStroke.reset();
                                if (addStroke) {
                                    postCurrentEvent(10, strokes.size(), 0.0F, null);
                                }
                                needsInvalidate = true;
                            }
                        }
                    }
                    bitmapOverlay.clearGuides();
                    hidePreview(imageX, imageY);
                } else if (mode == 8) {
                    if (dragState == 1) {
                        if (drawingMode != 1 && drawingMode != 3) {
                            if (drawingMode == 2) {
                                if (brushPreview.onTouchUp(scale)) {
                                    Path path = new Path();
                                    path.addPath(brushPreview.getPath());
                                    brushPreview.reset();
                                    Brush stroke = new Brush(getContext(), path, null, drawingColor, 0.0F, drawingLassoHardness);
                                    stroke.setStyle(0);
                                    // The lasso brush is wrapped in a second copy for the undo
                                    // entry, then drawn into the work bitmap like any other entry.
                                    PendingEdit edit = new PendingEdit(new Brush(stroke));
                                    drawingUndoStack.add(edit);
                                    clearStrokes(drawingRedoStack);
                                    drawStroke(edit);
                                    drawingStroke.reset();
                                    postCurrentEvent(13, drawingUndoStack.size(), 0.0F, null);
                                }
                                needsInvalidate = true;
                            }
                        } else {
                            boolean addStroke;
                            if (drawingMode == 3 && drawingUndoStack.size() <= 0) {
                                addStroke = false;
                            } else {
                                addStroke = true;
                            }
                            if (addStroke) {
                                drawingStroke.lineTo(lastPoint.x, lastPoint.y);
                                PendingEdit edit = new PendingEdit(new Brush(drawingStroke));
                                drawingUndoStack.add(edit);
                                clearStrokes(drawingRedoStack);
                                drawStroke(edit);
                            }
                            drawingStroke.reset();
                            if (addStroke) {
                                postCurrentEvent(13, drawingUndoStack.size(), 0.0F, null);
                            }
                            needsInvalidate = true;
                        }
                    }
                    hidePreview(imageX, imageY);
                } else if (mode == 16) {
                    if (dragState == 1 && (pixelMode == 1 || pixelMode == 2)) {
                        // Pixel painting already happened during the drag; event 14 reports that a
                        // stroke ended.
                        postCurrentEvent(14, 0, 0.0F, null);
                        needsInvalidate = true;
                    }
                    hidePreview(imageX, imageY);
                } else if (mode == 32) {
                    if (dragState == 1) {
                        if (circleSelected) {
                            if (!clipped) {
                                // Dropping the source ring moves the source, unless it is locked.
                                anchorPoint.set(lastPoint.x, lastPoint.y);
                                needsInvalidate = true;
                            }
                        } else if (circleMode == 1 || circleMode == 2) {
                            boolean addStroke;
                            if (circleMode == 2 && edits.size() <= 0) {
                                addStroke = false;
                            } else {
                                addStroke = true;
                            }
                            if (addStroke) {
                                StrokeState state = new StrokeState();
                                state.anchorX = canvasOffset.x;
                                state.anchorY = canvasOffset.y;
                                state.cloned = clearPath;
                                state.type = circleMode;
                                state.centerX = anchorPoint.x;
                                state.centerY = anchorPoint.y;
                                state.size = brushSize / scale / 2.0F;
                                if (circleMode == 1) {
                                    // Without the return option the source moves with the stroke:
                                    // source (100,100), offset (200,0) and a stroke ending at
                                    // (450,120) give a new source at (250,120).
                                    if (!clearPath && !anchored) {
                                        anchorPoint.set(lastPoint.x - state.anchorX, lastPoint.y - state.anchorY);
                                    }
                                    // Stamps are already in the work bitmap, so only the dot brush
                                    // and the point list are stored. A continuous stroke is closed
                                    // and baked into the bitmap by replayStroke.
                                    if (state.cloned) {
                                        state.brush = new Brush(circleStroke);
                                        state.brush.reset();
                                        int size = timestamps.size();
                                        state.points = new long[size];
                                        for (int index = 0; index < size; index++) {
                                            state.points[index] = timestamps.get(index).longValue();
                                        }
                                    } else {
                                        circleStroke.lineTo(lastPoint.x - canvasOffset.x, lastPoint.y - canvasOffset.y);
                                        state.brush = new Brush(circleStroke);
                                        replayStroke(state);
                                    }
                                } else {
                                    circleStroke.lineTo(lastPoint.x, lastPoint.y);
                                    state.brush = new Brush(circleStroke);
                                    replayStroke(state);
                                }
                                edits.add(state);
                                redoEdits.clear();
                            }
                            circleStroke.reset();
                            timestamps.clear();
                            if (addStroke) {
                                postCurrentEvent(15, edits.size(), 0.0F, null);
                            }
                            needsInvalidate = true;
                        }
                    }
                    hidePreview(imageX, imageY);
                } else if (mode == 64) {
                    layerStack.onTouchUp(scale, imageX, imageY);
                } else if (mode == 256) {
                    // The visible region takes the new selection once the drag ends.
                    clipRect2.set(selectionRect);
                    hidePreview(imageX, imageY);
                }
                if (dragState == 1) {
                    boolean consumed;
                    if (overlayController != null && overlayController.onTouch(1, x, y)) {
                        consumed = true;
                        // An overlay that takes the release redraws by itself, so no extra redraw
                        // is asked for.
                        needsInvalidate = false;
                    } else {
                        consumed = false;
                    }
                    if (activeHandle2 != null && enabled2 && activeHandle2.onTouchUp(scale, imageX, imageY)) {
                        consumed = true;
                        needsInvalidate = false;
                        postCurrentEvent(12, 0, 0.0F, null);
                    }
                    if (!consumed) {
                        // A release that counts as a tap reports the touch-down point in image
                        // pixels, truncated to ints.
                        if (isWithinDragTolerance(x, y)) {
                            postCurrentEvent(21, 0, 0.0F, new int[]{(int) downPoint.x, (int) downPoint.y});
                        } else {
                            needsInvalidate = true;
                        }
                    }
                } else {
                    needsInvalidate = true;
                }
                if (activeHandle2 != null && enabled2) {
                    hidePreview(activeHandle2.getContentWidth(), activeHandle2.getContentHeight());
                }
                frameOverlay.clearGuides();
                if (needsInvalidate) {
                    postInvalidate();
                }
                dragState = 0;
                hitFlags = 0;
            }
        }
        return true;
    }

    private boolean handlePointerUp(MotionEvent event) {
        // Continue the drag with the pointer that stays down.
        int pointerIndex;
        // Bits 8 to 15 of the action give the index of the lifting finger. When finger 0 lifts,
        // finger 1 continues, and the drag restarts from its position so the next move does not
        // jump; the pinch becomes a one-finger drag.
        if ((event.getAction() & 0xff00) >> 8 == 0) {
            pointerIndex = 1;
        } else {
            pointerIndex = 0;
        }
        float x = event.getX(pointerIndex);
        float y = event.getY(pointerIndex);
        startDrag(x / scale - viewRect.left, y / scale - viewRect.top, x, y);
        postInvalidate();
        return true;
    }

    private boolean handleActionUp(MotionEvent event) {
        finishTouch(event);
        return true;
    }

    private boolean handleCancel(MotionEvent event) {
        finishTouch(event);
        return true;
    }

    /**
     * Each action goes to its handler; anything not handled falls through to View.onTouchEvent.
     * isMoving is true from down until up or cancel.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = true;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                isMoving = true;
                if (handleTouchDown(event)) {
                    return handled;
                }
                break;
            case MotionEvent.ACTION_UP:
                isMoving = false;
                if (handleActionUp(event)) {
                    return handled;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (handleMove(event)) {
                    return handled;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                isMoving = false;
                if (handleCancel(event)) {
                    return handled;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (startPinch(event)) {
                    return handled;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (handlePointerUp(event)) {
                    return handled;
                }
                break;
            default:
                break;
        }
        handled = super.onTouchEvent(event);
        return handled;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The loupe is placed again whenever the view is laid out.
        magnifier.positionNear(this);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        WidgetUtils.useSoftwareLayerIfAccelerated(this);
    }

    // The object page has something to lose while the layer history holds a step.
    public synchronized boolean isEditing() {
        return layerStack.getHistoryCount(true) > 0;
    }

    // A text object whose orientation changed is fitted into the visible area again.
    public synchronized void updateObject(EditableItem item) {
        layerStack.fitLayerToRect(item, clipRect2);
        postInvalidate();
    }

    // Bit 0x80 of a filter's order shows the guide grid while that filter is open.
    public synchronized void setFilterFlag(boolean flag) {
        animating = flag;
        postInvalidate();
    }

    // Drops the previous filter before a new one is applied, so its result cannot be committed.
    public synchronized void resetFilter() {
        filter = null;
        activeRect = null;
    }
}
