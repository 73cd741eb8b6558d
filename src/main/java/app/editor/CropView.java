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

import java.util.ArrayList;

import lib.error.CodedException;
import lib.gesture.DragHandler;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.BaseFilter;
import lib.log.Logger;
import lib.shape.Brush;
import lib.shape.EditableItem;
import lib.shape.ImageAdjuster;
import lib.shape.LayerStack;
import lib.shape.ShapeView;
import app.locale.LocaleManager;

@SuppressWarnings("unused")
public class CropView extends View implements DragHandler.HandlerCallback {

    // Recorded stroke
    private static final class StrokeState {
        float anchorX;
        float anchorY;
        Brush brush;
        boolean closed;
        int colorIndex;
        float angle;
        float centerX;
        float size;
        long[] timestamps;
    }

    // Undo/redo unit: either a brush path or an item
    private static final class PendingEdit {
        Brush path;
        EditableItem handle;

        /**
         * Each constructor sets exactly one field, so the other field being null tells the two
         * kinds of edit apart.
         */
        public PendingEdit(Brush brush) {
            path = brush;
        }

        public PendingEdit(EditableItem item) {
            handle = item;
        }
    }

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
    private int viewWidth;
    private int viewHeight;
    private float lastTouchX;
    private float lastTouchY;
    private float currentScale;
    private int touchMode;
    private float startDistance;
    private Paint dashPaint;
    private Paint overlayBitmapPaint;
    private Paint maskBitmapPaint;
    private Paint filterBitmapPaint;
    private Paint maskStrokePaint;
    private Paint filterStrokePaint;
    private Paint drawStrokePaint;
    private Paint eraseStrokePaint;
    private Paint guidePaint;
    private Paint brushPaint;
    private Paint brushSrcPaint;
    private Paint brushPreviewPaint;
    private Paint pixelStrokePaint;
    private Paint pathPaint;
    private Paint pathSrcPaint;
    private Paint shapeStrokePaint;
    private Paint fillPaint;
    private Paint cropMaskPaint;
    private Paint shapeFillPaint;
    private Paint maskFillPaint;
    private Paint markerPaint;
    private Paint textPaint;
    private BoundedOverlay mainOverlay;
    private BitmapHolder sourceHolder;
    private BitmapHolder workHolder;
    private BitmapHolder checkerHolder;
    private BitmapShader checkerShader;
    private Matrix checkerMatrix;
    private Paint bitmapPaint;
    private Paint outlinePaint;
    private int drawColor;
    private int drawWidth;
    private int drawAlpha;
    private Brush eraseBrush;
    private CurveDrawer curveDrawer;
    private int filterMode;
    private Brush drawBrush;
    private int brushMode;
    private int brushShape;
    private int brushHardness;
    private int brushSpacing;
    private int brushOpacity;
    private BoundedOverlay brushOverlay;
    private int brushType;
    private Brush maskBrush;
    private int shapeColor;
    private int shapeWidth;
    private int shapeStyle;
    private Loupe loupe;
    private int gridRows;
    private int gridColumns;
    private int lastPointX;
    private int lastPointY;
    private Path arrowPath;
    private LayerStack layerStack;
    private int knobRadius;
    private int tapTolerance;
    private int filterBrushTolerance;
    private int drawingTouchTolerance;
    private int touchTolerance;
    private int multiTouchMinDistance;
    private int edgePadding;
    private int knobInColor;
    private int knobOutColor;
    private int boundInColor;
    private int boundOutColor;
    private int gridInColor;
    private int gridOutColor;
    private int gridHighInColor;
    private int gridHighOutColor;
    private int accentColor;
    private int densityBucket;
    private int densityBucketAlt;
    private int smallGap;
    private int thumbSize;
    private int mediumGap;
    private boolean scaleWorkaround;
    private String currentTag = "";
    private int currentTagValue = 0;
    /**
     * Commands are stored in lists keyed by an int, so several commands can share one key.
     */
    private final SparseArray<ArrayList<Command>> commandMap = new SparseArray<>();
    private long lastTouchTime = 0L;
    private long lastTapTime = 0L;
    private boolean longPressed = false;
    private RectF drawRect = new RectF();
    private Rect srcRect = new Rect();
    private Rect dstRect = new Rect();
    private Rect clipRect = new Rect();
    private Rect boundsRect = new Rect();
    private Rect dirtyRect = null;
    private RectF boundsRectF = new RectF();
    /**
     * This stays -1 until a size is assigned from the source holder or set directly.
     */
    private int canvasWidth = -1;
    private int canvasHeight = -1;
    private float maxScale = 2.0F;
    private float minScale = 1.0F;
    private boolean isScaling = false;
    private boolean isPanning = false;
    private boolean isDragging = false;
    private boolean isMultiTouch = false;
    private boolean isLocked = false;
    private int dragMode = 0;
    private float[] tempPoint = new float[2];
    private int[] tempLocation = new int[2];
    private int[] tempSize = new int[2];
    private boolean showGrid = false;
    private int gridType = 0;
    private int checkerScalePercent = 100;
    private int[] checkerColors = {-1, -4144960};
    private int[] checkerPercents = {100, 100};
    private int[] overlayColors = {-2130706433, Integer.MIN_VALUE};
    private int[] overlayStyles = {-1, -1};
    private Path clipPath = new Path();
    private int[] gridParams = new int[6];
    private boolean transparentBackground = false;
    private int canvasBackgroundColor = -16777216;
    private boolean fitToView = true;
    private ViewState viewState = new ViewState();
    private ImageSource imageSource = null;
    private EditableItem selectedItem = null;
    private boolean itemsVisible = true;
    private ImageAdjuster imageAdjuster = new ImageAdjuster();
    private int adjustMode = 1;
    private BaseFilter currentFilter = null;
    private boolean filterEnabled = false;
    private boolean filterPreview = false;
    private ShapeView shapeView = null;
    private MaskFilter blurMaskFilter = null;
    private boolean brushAntiAlias = true;
    private int brushStyle = 1;
    private ArrayList<Brush> undoBrushes = new ArrayList<>();
    private ArrayList<Brush> redoBrushes = new ArrayList<>();
    private int maskMode = 1;
    private ArrayList<PendingEdit> undoEdits = new ArrayList<>();
    private ArrayList<PendingEdit> redoEdits = new ArrayList<>();
    private int gridDivisions = 4;
    private float gridOffsetX = 0.0F;
    private float gridOffsetY = 0.0F;
    private int minCropSize = 10;
    private int aspectWidth = 1;
    private int aspectHeight = 1;
    private int activeKnob = -1;
    private int cropWidth = 0;
    private int cropHeight = 0;
    private Rect cropRect = new Rect();
    private Rect startCropRect = new Rect();
    private int cropOffsetX = 0;
    private int cropOffsetY = 0;
    private int cropRotation = 0;
    /**
     * This field is final, so the lasso is rewound and reused, never replaced.
     */
    private final Path lassoPath = new Path();
    private int selectionMode = 1;
    private boolean selectionActive = false;
    private boolean selectionInverted = false;
    private boolean selectionChanged = false;
    private boolean selectionClosed = false;
    private ArrayList<Long> strokeTimes = new ArrayList<>();
    private int layerAlpha = 255;
    private PointF strokeStart = new PointF();
    private PointF strokeEnd = new PointF();
    private ArrayList<StrokeState> undoStrokes = new ArrayList<>();
    private ArrayList<StrokeState> redoStrokes = new ArrayList<>();
    private int layerMode = 1;
    private boolean snapEnabled = true;
    private boolean snapActive = false;
    private int rotationStep = 0;
    private boolean flipHorizontal = false;
    private boolean flipVertical = false;
    private float minAngle = -15.0F;
    private float maxAngle = 15.0F;
    private int straightenMode = 1;
    private int straightenState = 0;
    private boolean perspectiveEnabled = false;
    private float itemScaleX = 1.0F;
    private float itemScaleY = 1.0F;
    private float itemTranslateX = 0.0F;
    private float itemTranslateY = 0.0F;
    private boolean itemMoving = false;
    private boolean itemRotating = false;
    private int firstPointerId = 0;
    private int secondPointerId = 0;
    private PointF touchDown = new PointF();
    private PointF touchLast = new PointF();
    private PointF touchCurrent = new PointF();
    private PointF pinchStart = new PointF();
    private PointF pinchCenter = new PointF();
    private boolean pinching = false;
    private float pinchScale = 1.0F;
    private float pinchAngle = 0.0F;
    private float pinchDistance = 0.0F;
    private int pinchMode = 0;
    private PointF pivotPoint = new PointF();
    private RectF tempRectF = new RectF();
    private Rect tempRect = new Rect();
    private PorterDuffXfermode srcMode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
    private PorterDuffXfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    private PorterDuffXfermode dstOverMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
    private PorterDuffXfermode srcAtopMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
    private PorterDuffXfermode srcOverMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);
    private PorterDuffXfermode dstAtopMode = new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP);
    private PorterDuffXfermode dstOutMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    private DrawingState drawingState = new DrawingState();
    private DragHandler dragHandler = new DragHandler(this);
    private ImageAdjuster.Listener adjusterListener = new ImageAdjuster.Listener() {
        @Override
        public void onAdjusted(String name, int value) {
            // postInvalidate may be called from any thread, so the adjuster can report from
            // outside the UI thread.
            CropView.this.postInvalidate();
            // The adjuster's name and value are forwarded as event 6, with the value in the int
            // slot.
            CropView.this.postCurrentEvent(6, value, 0.0F, name);
        }
    };
    private LayerStack.LayerListener zoomListener = new LayerStack.LayerListener() {
        @Override
        public void onStackChanged() {
            CropView.this.postInvalidate();
            // The selected count is boxed so it can travel as the event's object argument.
            CropView.this.postCurrentEvent(16, 0, 0.0F, Integer.valueOf(CropView.this.layerStack.getSelectedCount()));
        }

        @Override
        public void onUndoRedoCountChanged(int undoCount, int redoCount) {
            // Both counts are packed into one int, with undo in the high bits and redo in the low
            // 8 bits. For example, undo 3 and redo 2 give 3 << 8 | 2 = 770. The redo count decodes
            // correctly only while it stays below 256.
            CropView.this.postCurrentEvent(16, 1, 0.0F, Integer.valueOf(undoCount << 8 | redoCount));
        }
    };

    // Reusable objects, to avoid allocations while drawing
    private RectF offsetBounds = new RectF();
    private RectF scaledCropRect = new RectF();
    private Path gridLinesPath = new Path();
    private Matrix tempMatrix = new Matrix();
    private Rect tempBounds = new Rect();

    public CropView(Context context) {
        super(context);
        initialize(context);
    }

    private void initialize(Context context) {
        knobRadius = LocaleManager.getDimensionPx(context, com.iuarshi.android.photo.editor.R.dimen.photo_view_knob_radius);
        tapTolerance = LocaleManager.getDimensionPx(context, com.iuarshi.android.photo.editor.R.dimen.photo_view_tap_tolerance);
        filterBrushTolerance = LocaleManager.getDimensionPx(context, com.iuarshi.android.photo.editor.R.dimen.photo_view_filter_brush_tolerance);
        drawingTouchTolerance = LocaleManager.getDimensionPx(context, com.iuarshi.android.photo.editor.R.dimen.photo_view_drawing_touch_tolerance);
        // The general touch tolerance starts out equal to the drawing tolerance.
        touchTolerance = drawingTouchTolerance;
        multiTouchMinDistance = LocaleManager.getDimensionPx(context, com.iuarshi.android.photo.editor.R.dimen.photo_view_multi_touch_min_distance);
        // edgePadding is 5dp, converted to pixels for this display.
        edgePadding = LocaleManager.dpToPx(context, 5);
        knobInColor = LocaleManager.getColor(context, com.iuarshi.android.photo.editor.R.color.knob_in);
        knobOutColor = LocaleManager.getColor(context, com.iuarshi.android.photo.editor.R.color.knob_out);
        boundInColor = LocaleManager.getColor(context, com.iuarshi.android.photo.editor.R.color.bound_in);
        boundOutColor = LocaleManager.getColor(context, com.iuarshi.android.photo.editor.R.color.bound_out);
        gridInColor = LocaleManager.getColor(context, com.iuarshi.android.photo.editor.R.color.grid_in);
        gridOutColor = LocaleManager.getColor(context, com.iuarshi.android.photo.editor.R.color.grid_out);
        gridHighInColor = LocaleManager.getColor(context, com.iuarshi.android.photo.editor.R.color.grid_high_in);
        gridHighOutColor = LocaleManager.getColor(context, com.iuarshi.android.photo.editor.R.color.grid_high_out);
        accentColor = LocaleManager.getThemeColor(context, com.iuarshi.android.photo.editor.R.attr.colorAccent);
        densityBucket = LocaleManager.getDensityBucket(context);
        densityBucketAlt = LocaleManager.getDensityBucketAlt(context);
        smallGap = LocaleManager.dpToPx(getContext(), 4);
        thumbSize = LocaleManager.dpToPx(getContext(), 64);
        mediumGap = LocaleManager.dpToPx(getContext(), 16);
        sourceHolder = new BitmapHolder(context);
        workHolder = new BitmapHolder(context);
        checkerHolder = new BitmapHolder(context);
        checkerMatrix = new Matrix();
        Bitmap checkerBitmap;
        try {
            // The tile is 20x20 pixels in RGB_565, which has no alpha channel. REPEAT tiling fills
            // any area with it.
            checkerBitmap = BitmapUtils.createBitmap(20, 20, Bitmap.Config.RGB_565);
            checkerShader = new BitmapShader(checkerBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            // The tile is scaled by screen density times checkerScalePercent / 100. For example,
            // density 2.0 at 100% gives a scale of 2.0, so each 20px tile covers 40px on screen.
            float scale = LocaleManager.getDensity(context) * checkerScalePercent / 100.0F;
            checkerMatrix.reset();
            checkerMatrix.postScale(scale, scale);
            checkerShader.setLocalMatrix(checkerMatrix);
        } catch (CodedException e) {
            checkerShader = null;
            checkerBitmap = null;
        }
        // The holder must own the tile bitmap before drawCheckerboard runs.
        checkerHolder.setBitmap(checkerBitmap);
        drawCheckerboard();
        // This runs before any paints are built, so it must not depend on them.
        setCanvasBackgroundColor(canvasBackgroundColor);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        // SRC mode replaces the destination pixels, alpha included, instead of blending over them.
        paint.setXfermode(srcMode);
        bitmapPaint = paint;

        Paint paint1 = new Paint();
        paint1.setAntiAlias(true);
        paint1.setDither(false);
        paint1.setFilterBitmap(false);
        paint1.setStyle(Paint.Style.STROKE);
        // A stroke width of 0 draws a hairline, one pixel wide whatever the canvas scale.
        paint1.setStrokeWidth(0.0F);
        outlinePaint = paint1;

        Paint paint2 = new Paint();
        paint2.setAntiAlias(true);
        paint2.setDither(false);
        paint2.setFilterBitmap(true);
        paint2.setColor(-1);
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setStrokeJoin(Paint.Join.ROUND);
        paint2.setStrokeCap(Paint.Cap.ROUND);
        // This is a hairline stroke, like the outline paint, so the dashes keep their width under
        // zoom.
        paint2.setStrokeWidth(0.0F);
        // The dash pattern is 8dp drawn, then 6dp gap, starting at phase 0.
        int dashGap = LocaleManager.dpToPx(context, 6);
        int dashLength = LocaleManager.dpToPx(context, 8);
        paint2.setPathEffect(new DashPathEffect(new float[]{dashLength, dashGap}, 0.0F));
        dashPaint = paint2;

        Paint paint3 = new Paint();
        paint3.setAntiAlias(true);
        paint3.setDither(false);
        paint3.setFilterBitmap(true);
        paint3.setXfermode(srcMode);
        overlayBitmapPaint = paint3;

        Paint paint4 = new Paint();
        paint4.setAntiAlias(true);
        paint4.setDither(false);
        paint4.setFilterBitmap(true);
        paint4.setXfermode(srcMode);
        maskBitmapPaint = paint4;

        Paint paint5 = new Paint();
        paint5.setAntiAlias(true);
        paint5.setDither(false);
        paint5.setFilterBitmap(true);
        paint5.setXfermode(srcMode);
        filterBitmapPaint = paint5;

        Paint paint6 = new Paint();
        paint6.setAntiAlias(true);
        paint6.setDither(false);
        paint6.setFilterBitmap(true);
        paint6.setColor(-1);
        paint6.setStyle(Paint.Style.STROKE);
        paint6.setStrokeJoin(Paint.Join.ROUND);
        paint6.setStrokeCap(Paint.Cap.ROUND);
        paint6.setStrokeWidth(0.0F);
        // The mask, filter, draw and erase stroke paints start out identical. Each one is
        // configured separately later, so they must stay separate objects.
        paint6.setXfermode(srcMode);
        maskStrokePaint = paint6;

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
        filterStrokePaint = paint7;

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
        drawStrokePaint = paint8;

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
        eraseStrokePaint = paint9;

        Paint paint10 = new Paint();
        paint10.setAntiAlias(true);
        paint10.setDither(false);
        paint10.setFilterBitmap(true);
        paint10.setStyle(Paint.Style.STROKE);
        paint10.setStrokeJoin(Paint.Join.ROUND);
        paint10.setStrokeCap(Paint.Cap.ROUND);
        // No width or color is set here, so both must be applied before this paint is used.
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

        Paint paint13 = new Paint();
        // Anti-aliasing is off and the caps are BUTT, so strokes cover whole pixels and stop
        // exactly at their end points.
        paint13.setAntiAlias(false);
        paint13.setDither(false);
        paint13.setFilterBitmap(false);
        paint13.setStyle(Paint.Style.STROKE);
        paint13.setStrokeJoin(Paint.Join.ROUND);
        paint13.setStrokeCap(Paint.Cap.BUTT);
        paint13.setXfermode(srcMode);
        pixelStrokePaint = paint13;

        Paint paint14 = new Paint();
        paint14.setAntiAlias(true);
        paint14.setDither(false);
        paint14.setFilterBitmap(true);
        paint14.setStyle(Paint.Style.STROKE);
        paint14.setStrokeJoin(Paint.Join.ROUND);
        paint14.setStrokeCap(Paint.Cap.ROUND);
        pathPaint = paint14;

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
        shapeStrokePaint = paint16;

        Paint paint17 = new Paint();
        paint17.setAntiAlias(true);
        paint17.setDither(false);
        paint17.setFilterBitmap(true);
        paint17.setColor(-1);
        paint17.setStyle(Paint.Style.FILL);
        paint17.setXfermode(srcMode);
        fillPaint = paint17;

        Paint paint18 = new Paint();
        paint18.setAntiAlias(true);
        paint18.setDither(false);
        paint18.setFilterBitmap(true);
        // The crop mask color comes from resources, not from a constant.
        paint18.setColor(LocaleManager.getColor(context, com.iuarshi.android.photo.editor.R.color.crop_mask));
        paint18.setStyle(Paint.Style.FILL);
        cropMaskPaint = paint18;

        Paint paint19 = new Paint();
        paint19.setAntiAlias(true);
        paint19.setDither(false);
        paint19.setFilterBitmap(true);
        paint19.setStyle(Paint.Style.FILL);
        shapeFillPaint = paint19;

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
        maskFillPaint = paint21;

        Paint paint22 = new Paint();
        paint22.setAntiAlias(true);
        paint22.setDither(false);
        paint22.setFilterBitmap(true);
        paint22.setColor(-1);
        paint22.setStyle(Paint.Style.STROKE);
        paint22.setStrokeJoin(Paint.Join.ROUND);
        paint22.setStrokeCap(Paint.Cap.ROUND);
        paint22.setStrokeWidth(0.0F);
        markerPaint = paint22;

        Paint paint23 = new Paint();
        paint23.setAntiAlias(true);
        paint23.setDither(false);
        paint23.setFilterBitmap(true);
        paint23.setColor(-1);
        paint23.setStyle(Paint.Style.FILL);
        // The text size is 14dp, converted to pixels.
        paint23.setTextSize(LocaleManager.dpToPx(context, 14));
        textPaint = paint23;

        curveDrawer = new CurveDrawer(context);
        // The three brushes are created with the same arguments and differ only in how they are
        // used later.
        drawBrush = new Brush(context, -1, 0.0F, 0);
        maskBrush = new Brush(context, -1, 0.0F, 0);
        eraseBrush = new Brush(context, -1, 0.0F, 0);
        mainOverlay = new BoundedOverlay(context);
        brushOverlay = new BoundedOverlay(context);
        layerStack = new LayerStack(context);
        // The listener is attached right after the stack is built, so that later stack changes
        // reach this view.
        layerStack.setStackListener(zoomListener);
        imageAdjuster.setListener(adjusterListener);
        loupe = new Loupe(context);

        // Equilateral triangle (1.732 ~ sqrt(3)) with its tip at the origin
        float arrowHalfWidth = LocaleManager.dpToPxFloat(getContext(), 10.0F);
        // With a 10dp half width, the height is about 17.3dp, so all three sides are 20dp long.
        float arrowHeight = 1.732F * arrowHalfWidth;
        arrowPath = new Path();
        // The tip sits at the origin and the base lies above it at -arrowHeight. Translating and
        // rotating the path to an end point puts the tip on that point.
        arrowPath.moveTo(0.0F, 0.0F);
        arrowPath.lineTo(-arrowHalfWidth, -arrowHeight);
        arrowPath.lineTo(arrowHalfWidth, -arrowHeight);
        arrowPath.close();

        // resetState runs only after every paint, brush and overlay exists, because it may touch
        // any of them.
        resetState();
        // The device check runs last and only sets scaleWorkaround.
        detectDeviceWorkaround();
    }

    // Some Samsung models (SM-x92x and SM-P600) need a workaround for canvas scaling.
    // The check runs once per process; the result is cached in scaleWorkaroundState.
    private void detectDeviceWorkaround() {
        // The state is static, so the model check runs once per process and every later instance
        // reuses its result. It is set to 0 before testing, so a null or non-matching model leaves
        // the workaround off.
        if (scaleWorkaroundState < 0) {
            scaleWorkaroundState = 0;
            String model = Build.MODEL;
            if (model != null) {
                // Some builds report the model with a "SAMSUNG-" prefix. The 8 characters of that
                // prefix are dropped so the same patterns apply, e.g. "SAMSUNG-SM-T920" becomes
                // "SM-T920".
                if (model.startsWith("SAMSUNG-")) {
                    model = model.substring(8);
                }
                // This matches "SM-", then a letter, then "92", then a digit: "SM-T920" matches,
                // "SM-T930" does not. The length check comes first so that charAt(6) cannot run
                // past the end of a short model string.
                if (model.startsWith("SM-") && model.length() >= 7 && Character.isLetter(model.charAt(3)) && model.charAt(4) == '9'
                        && model.charAt(5) == '2' && Character.isDigit(model.charAt(6))) {
                    scaleWorkaroundState = 1;
                }
                // This is a prefix match, so any model string beginning with "SM-P600" also turns
                // the workaround on.
                if (model.startsWith("SM-P600")) {
                    scaleWorkaroundState = 1;
                }
            }
        }
        // The instance flag is set on every construction, even when the static check was skipped.
        scaleWorkaround = scaleWorkaroundState > 0;
        if (scaleWorkaround) {
            Logger.log(getClass(), "Turn on workaround for canvas scale issue");
        }
    }

    // Keeps the canvas size in sync with the current source bitmap.
    private void syncSizeFromBuffer() {
        // The canvas takes its size from the source holder, so this must run after the source
        // bitmap changes.
        canvasWidth = sourceHolder.getWidth();
        canvasHeight = sourceHolder.getHeight();
    }

    /**
     * This sets the canvas size directly, without reading the source holder.
     */
    private void setSourceSize(int width, int height) {
        canvasWidth = width;
        canvasHeight = height;
    }
}
