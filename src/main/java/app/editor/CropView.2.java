package app.editor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.MaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;

import java.util.ArrayList;

import app.locale.LocaleManager;
import lib.debug.Logger;
import lib.error.CodedException;
import lib.error.FileDecodeException;
import lib.error.FileMissingException;
import lib.handler.DragHandler;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.image.exif.ExifUtils;
import lib.image.filter.BaseFilter;
import lib.shape.Brush;
import lib.shape.ColorProvider;
import lib.shape.EditableItem;
import lib.shape.ImageAdjuster;
import lib.shape.ShapeEffect;
import lib.storage.FileUtils;

public class CropView extends View implements DragHandler.HandlerCallback {
    private int viewWidth;
    private int viewHeight;
    private float scale;
    private int activeHandle;
    private float rotation;
    private FrameLayer frameOverlay;
    private BitmapHolder sourceImage;
    private BitmapHolder workImage;
    private BitmapHolder checkerBitmap;
    private BitmapShader patternShader;
    private Matrix checkerMatrix;
    private int penOpacity;
    private int penEraserSize;
    private int penEraserHardness;
    private BrushPreview brushPreview;
    private int filterStrength;
    private int brushSize;
    private int brushHardness;
    private int brushOpacity;
    private int eraserSize;
    private int eraserHardness;
    private FrameLayer bottomSpan;
    private int historyIndex;
    private int penColor;
    private int penSize;
    private int penHardness;
    private GridOverlay gridOverlay;
    private int cacheQuality;
    private int cacheStrength;
    private int retouchSize;
    private int retouchHardness;
    private ImageAdjuster transformer;
    private int touchState;
    private int pointerId;
    private int downX;
    private int downY;
    private int lastX;
    private int lastY;
    private int defaultAlphaBase;
    private int touchSlop;
    private boolean touching;
    private String text = "";
    private int mode = 0;
    private final SparseArray<ArrayList<Command>> listeners = new SparseArray<>();
    private long lastTapTime = 0L;
    private long lastReleaseTime = 0L;
    private boolean enabled = false;
    private RectF viewRect = new RectF();
    private Rect imageRect = new Rect();
    private Rect clipRect = new Rect();
    private Rect clipRect2 = new Rect();
    private Rect selectionRect = new Rect();
    private Rect activeRect = null;
    private int bitmapWidth = -1;
    private int bitmapHeight = -1;
    private float maxScale = 2.0f;
    private float currentScale = 1.0f;
    private boolean aspectLocked = false;
    private boolean aspectPending = false;
    private boolean filtering = false;
    private boolean committing = false;
    private boolean isMoving = false;
    private int cropTouchScale = 0;
    private float[] aspectRatio = new float[2];
    private int[] imageSize = new int[2];
    private int[] offsetPercent = new int[2];
    private boolean hasSource = false;
    private int backgroundMode = 0;
    private int backgroundCheckerboardScale = 100;
    private int[] checkerboardColors = {-1, -4144960};
    private int[] gridSizes = {100, 100};
    private boolean animating = false;
    private ImageSource imageInfo = new ImageSource();
    private OverlayController overlayController = null;
    private EditableItem activeItem = null;
    private boolean itemEnabled = true;
    private ColorProvider colorProvider = new ColorProvider();
    private int gridMode = 1;
    private BaseFilter filter = null;
    private boolean filterInverted = false;
    private boolean filterUsesMask = false;
    private ShapeEffect activeEffect = null;
    private MaskFilter blurMask = null;
    private boolean fitToScreen = true;
    private int brushStyle = 1;
    private ArrayList<Brush> strokes = new ArrayList<>();
    private ArrayList<Brush> redoStrokes = new ArrayList<>();
    private int drawingMode = 1;
    private ArrayList<DrawingItem> drawingUndoStack = new ArrayList<>();
    private ArrayList<DrawingItem> drawingRedoStack = new ArrayList<>();
    private int bitmapQuality = 4;
    private float offsetX = 0.0f;
    private float offsetY = 0.0f;
    private int alphaBase = 10;
    private int pixelBrushSize = 1;
    private int gridSpacing = 1;
    private int focusIndex = -1;
    private int cropMode = 0;
    private int actionType = 0;
    private int cachedWidth = 0;
    private int cachedHeight = 0;
    private int cachedSpacing = 0;
    private final Path clipPath = new Path();
    private int circleMode = 1;
    private boolean clipped = false;
    private boolean circleSelected = false;
    private int alpha = 255;
    private PointF anchorPoint = new PointF();
    private ArrayList<StrokeState> edits = new ArrayList<>();
    private ArrayList<StrokeState> redoEdits = new ArrayList<>();
    private int rotateMode = 1;
    private boolean flipX = false;
    private boolean flipY = false;
    private int fitMode = 1;
    private int fitFillColor = 0;
    private boolean allowUpscale = false;
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    private float offsetX2 = 0.0f;
    private float offsetY2 = 0.0f;
    private boolean disabled = false;
    private boolean cancelled = false;
    private HistoryManager historyManager = new HistoryManager();
    private DragHandler dragHandler = new DragHandler(this);

    private static final class StrokeState {
        float centerX;
        float centerY;
        Brush brush;
        boolean closed;
        int colorIndex;
        float scaleX;
        float scaleY;
        float angle;
        long[] timestamps;
    }

    private static class Command {
        String label;
        int kind;
        Listener callback;
    }

    public interface Listener {
        void onChanged(ChangeEvent event);
    }

    private synchronized void resetState() {
        int width = sourceImage.getWidth();
        int height = sourceImage.getHeight();
        int oldViewWidth = viewWidth;
        int oldViewHeight = viewHeight;
        viewWidth = 0;
        viewHeight = 0;
        boolean sameSize = width == bitmapWidth && height == bitmapHeight;
        // Zoom is reset when in mode 128, when no size has been recorded yet (-1), or when the
        // bitmap dimensions differ from the recorded ones. A same-size reload keeps the user's
        // zoom and viewport.
        boolean resetZoom = mode == 128 || bitmapWidth < 0 || width != bitmapWidth || bitmapHeight < 0 || height != bitmapHeight;
        syncSizeFromBuffer();
        if (resetZoom) {
            scale = 1.0f;
        }
        // Mode 128 always starts at the maximum zoom. Other modes go back to 1.0 only when the
        // zoom is being reset.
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
        if (resetZoom) {
            clipRect.set(imageRect);
            clipRect2.set(imageRect);
        } else {
            // rect is the same object as clipRect, not a copy. After the next line, the bounds
            // check compares clipRect2 against the full image rectangle, so a viewport that still
            // fits inside the image is kept.
            Rect rect = clipRect;
            clipRect.set(imageRect);
            if (clipRect2.left < rect.left || clipRect2.right > rect.right || clipRect2.top < rect.top || clipRect2.bottom > rect.bottom) {
                clipRect2.set(imageRect);
            }
        }
        // The selection starts as the visible viewport, and the anchor point further down is taken
        // from its centre.
        selectionRect.set(clipRect2);
        activeRect = null;
        overlayController = null;
        if (activeItem != null) {
            activeItem.release();
        }
        activeItem = null;
        itemEnabled = true;
        frameOverlay.setSize(width, height);
        frameOverlay.setTarget(null);
        brushPreview.reset();
        colorProvider.reset();
        gridMode = 1;
        filter = null;
        filterInverted = false;
        filterUsesMask = false;
        if (activeEffect != null) {
            activeEffect.release();
        }
        activeEffect = null;
        filterStrength = 100;
        fitToScreen = true;
        brushStyle = 1;
        brushSize = 8;
        brushHardness = 100;
        brushOpacity = 100;
        eraserSize = 8;
        eraserHardness = 100;
        // A different-size image drops all strokes, since they cannot be replayed on it. A
        // same-size image turns the old strokes into redo entries, with the newest stroke first.
        if (!sameSize) {
            strokes.clear();
            redoStrokes.clear();
        } else if (strokes.size() > 0) {
            // Move the previous strokes onto the redo list in reverse order
            redoStrokes.clear();
            // Inserting each stroke at index 0 reverses the order. For example, strokes [a, b, c]
            // become redo [c, b, a].
            for (Brush brush : strokes) {
                redoStrokes.add(0, brush);
            }
            strokes.clear();
        }
        bottomSpan.setSize(width, height);
        drawingMode = 1;
        historyIndex = 1;
        penColor = -1;
        penSize = 8;
        penHardness = 100;
        penOpacity = 100;
        penEraserSize = 8;
        penEraserHardness = 100;
        clearStrokes(drawingUndoStack);
        clearStrokes(drawingRedoStack);
        bitmapQuality = 4;
        offsetX = 0.0f;
        offsetY = 0.0f;
        alphaBase = defaultAlphaBase;
        pixelBrushSize = 1;
        gridSpacing = 1;
        focusIndex = -1;
        cropMode = 0;
        actionType = 0;
        cachedWidth = 0;
        cachedHeight = 0;
        cachedSpacing = 0;
        clipPath.reset();
        circleMode = 1;
        clipped = false;
        circleSelected = false;
        cacheQuality = 8;
        cacheStrength = 100;
        alpha = 255;
        retouchSize = 8;
        retouchHardness = 100;
        edits.clear();
        redoEdits.clear();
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
        transformer.reset();
        transformer.setSize(width, height);
        transformer.setProperties(imageInfo.getProperties());
        // Only mode 64 hands the source bitmap to the transformer. It also gets a blank work
        // bitmap of the source's size further down.
        if (mode == 64) {
            transformer.setSource(getContext(), sourceImage.getBitmap());
        }
        disabled = false;
        cancelled = false;
        gridOverlay.reset();
        // The work bitmap is always dropped here. Modes 8, 16 and 32 get a copy of the source and
        // mode 64 gets an empty bitmap; any other mode leaves it empty. A copy or create failure
        // is only printed, so the work bitmap stays empty.
        workImage.recycle();
        if (sourceImage.hasBitmap()) {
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
     * Listeners are grouped by event type. A null label matches every target, and kind is a bit
     * mask tested against the mode the event was posted with.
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
        // Only what 0 messages from this view's own handler are dispatched. Messages from other
        // handlers are ignored.
        if (source == dragHandler && message.what == 0) {
            int kindInt = message.arg1;
            ChangeEvent event = (ChangeEvent) message.obj;
            ArrayList<Command> list = listeners.get(event.type);
            if (list != null) {
                for (Command entry : list) {
                    // An event reaches a listener when the labels match (or the listener's label
                    // is null) and the listener's kind shares at least one bit with the event's
                    // kind.
                    if ((entry.label == null || entry.label.equals(event.target)) && (entry.kind & kindInt) != 0) {
                        try {
                            // An exception from one callback is printed and does not stop the
                            // remaining listeners.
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
     * Events go through the handler, so listeners run later on the handler's thread, not inside
     * the caller's synchronized block. The reported size is the view rect rounded to the nearest
     * pixel, e.g. 99.6 gives 100.
     */
    private void postEvent(String targetLabel, int kind, int type, int arg, float value, Object data) {
        ChangeEvent event = new ChangeEvent(type, targetLabel, sourceImage.getBitmap(), (int) ((viewRect.width() + 0.5f)), (int) ((viewRect.height() + 0.5f)), arg, value, data);
        dragHandler.sendMessage(dragHandler.obtainMessage(0, kind, 0, event));
    }

    private void postCurrentEvent(int type, int arg, float value, Object data) {
        // The current key is the target label and the current mode is the kind, so only listeners
        // whose kind mask includes this mode receive it.
        postEvent(text, mode, type, arg, value, data);
    }

    /**
     * Returns the zoom at which the whole image fits into half the view, limited to 0.01..1. For
     * example, a 1080x1920 view and a 4000x3000 image give min(540/4000, 960/3000) = 0.135. If the
     * view or image has no size yet, it returns 1.
     */
    private float getMinimumValueOfCurrentMaxScale() {
        float w = getWidth() / 2.0f;
        float h = getHeight() / 2.0f;
        float imageW = sourceImage.getWidth();
        float imageH = sourceImage.getHeight();
        if (w <= 0.0f || h <= 0.0f || imageW <= 0.0f || imageH <= 0.0f) {
            return 1.0f;
        }
        // The inner min takes the tighter axis so that both dimensions fit.
        return Math.min(Math.max(Math.min(w / imageW, h / imageH), 0.01f), 1.0f);
    }

    public synchronized void setImage(String key, int modeFrom) {
        BitmapUtils.clearCache();
        if (key != null) {
            // Nothing happens when both the key and the mode are unchanged, so repeated calls do
            // not reset the state or post events.
            if (!text.equals(key) || mode != modeFrom) {
                String oldText = text;
                int oldMode = mode;
                text = key;
                mode = modeFrom;
                // When leaving mode 256, the current scale is applied while the old viewport still
                // exists, before resetState rebuilds it.
                if (oldMode != mode && oldMode == 256) {
                    applyScale(scale, false);
                }
                resetState();
                postInvalidate();
                // Listeners of the old key and mode get event 2 first, then the new ones get event
                // 1.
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
     * The bitmap is first registered with the history manager. The holder then detaches it into
     * sourceImage, so the displayed bitmap and the history entry start from the same pixels.
     */
    private void setBitmapInternal(Bitmap bitmap) {
        BitmapHolder holder = new BitmapHolder(getContext());
        holder.setBitmap(bitmap);
        historyManager.add(holder);
        syncSizeFromBuffer();
        synchronized (this) {
            sourceImage.setBitmap(holder.detachBitmap());
        }
        resetState();
        enabled = true;
        postInvalidate();
        postCurrentEvent(4, 0, 0.0f, null);
    }

    /**
     * The memory budget is stored in lastTapTime. The readers below depend on that field.
     */
    public void setMaxMemorySize(long size) {
        lastTapTime = size;
        Logger.log(getClass(), "setMaxMemorySize: " + size);
    }

    public long getMaxMemorySize() {
        return lastTapTime;
    }

    /**
     * Compares the budget against width * height * bytesPerPixel * multiplier. For example, 4000 *
     * 3000 * 4 * 1.5 = 72,000,000 bytes.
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
     * Decodes with the probe options so the returned info carries the image's details together
     * with the current memory budget.
     */
    public BitmapLoadInfo readImageInfo(Uri uri) throws CodedException {
        BitmapFactory.Options probe = BitmapUtils.newDecodeOptions(Bitmap.Config.ARGB_8888, true);
        BitmapUtils.decodeUri(getContext(), uri, probe, false, false, null);
        return new BitmapLoadInfo(uri, probe, lastTapTime);
    }

    public void loadImage(BitmapLoadInfo info, boolean historyEntry) throws CodedException {
        if (info == null) {
            return;
        }
        Uri uri = info.getUri();
        Logger.log(getClass(), "loadBitmap: uri=" + uri);
        // Old bitmaps and history are released under the view lock before decoding, so memory is
        // freed before the new image is allocated.
        synchronized (this) {
            sourceImage.recycle();
            workImage.recycle();
            blurMask = null;
            historyManager.clear();
        }
        RecentImages.getInstance().flush(getContext());
        RecentImages.getInstance().reset();
        lastReleaseTime = info.getMaxPixels();
        Logger.log(getClass(), "loadBitmap: mMaxPixels=" + lastReleaseTime);
        Bitmap source = BitmapUtils.decodeUri(getContext(), uri, info.getOptions(), true, false, null);
        imageInfo.load(getContext(), uri, info.getWidth(), info.getHeight());
        int exifOrientation = imageInfo.getExif().getOrientation();
        Bitmap bitmap;
        // An unsupported decoded config is copied into the requested config. The decoded bitmap is
        // recycled in finally, so it is freed even when the copy throws.
        if (!BitmapUtils.isSupportedConfig(source.getConfig())) {
            Logger.log(getClass(), "converting Bitmap.Config");
            try {
                bitmap = BitmapUtils.copyBitmap(source, info.getConfig(), true);
            } finally {
                BitmapUtils.recycleBitmap(source);
                BitmapUtils.clearCache();
            }
        } else {
            bitmap = source;
        }

        ExifUtils.Orientation orientation = ExifUtils.getOrientation(exifOrientation);
        // EXIF rotation or mirroring is applied to the pixels once, so every later step works on
        // an upright bitmap. The unrotated bitmap is always recycled, even when rotation throws.
        if (orientation.degrees != 0 || orientation.flipped) {
            Bitmap rotated;
            try {
                rotated = BitmapUtils.rotateBitmap(bitmap, orientation.degrees, orientation.flipped);
            } finally {
                BitmapUtils.recycleBitmap(bitmap);
                BitmapUtils.clearCache();
            }
            bitmap = rotated;
        }

        // A history load records the recent entry before the bitmap is installed. Otherwise it is
        // recorded afterwards, and only if a bitmap was set.
        boolean hasCache = historyEntry && bitmap != null;
        if (hasCache) {
            RecentImages.getInstance().add(getContext(), imageInfo.getUri(), imageInfo.getExif());
        }
        setCanvasSize(-1, -1);
        setBitmapInternal(bitmap);
        // A history load marks the image as modified; a plain open does not.
        enabled = historyEntry;
        if (!hasCache && sourceImage.hasBitmap()) {
            RecentImages.getInstance().add(getContext(), imageInfo.getUri(), imageInfo.getExif());
        }
        postCurrentEvent(3, 0, 0.0f, imageInfo);
    }

    public void setSolidImage(Uri uri, int width, int height, int color) {
        synchronized (this) {
            sourceImage.recycle();
            workImage.recycle();
            blurMask = null;
            historyManager.clear();
        }
        RecentImages.getInstance().flush(getContext());
        RecentImages.getInstance().reset();
        imageInfo.create(getContext(), uri, width, height);
        // The pixel limit for a solid image is one eighth of the memory budget.
        lastReleaseTime = lastTapTime / 8;
        Bitmap bitmap = BitmapUtils.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Fills the new bitmap with the colour's own alpha, so a translucent colour gives a
        // translucent canvas.
        canvas.drawARGB(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
        BitmapUtils.releaseCanvas(canvas);
        setCanvasSize(-1, -1);
        setBitmapInternal(bitmap);
        enabled = true;
        if (sourceImage.hasBitmap()) {
            RecentImages.getInstance().add(getContext(), imageInfo.getUri(), imageInfo.getExif());
        }
        postCurrentEvent(3, 0, 0.0f, imageInfo);
    }

    public void loadRecent(Uri uri) throws FileDecodeException, FileMissingException {
        Logger.log(getClass(), "loadRecent: uri=" + uri);
        synchronized (this) {
            sourceImage.recycle();
            workImage.recycle();
            blurMask = null;
            historyManager.clear();
        }
        RecentImages.getInstance().reset();
        RecentImages.Entry entry = RecentImages.getInstance().find(getContext(), uri);
        // An unknown uri is reported as missing, with the resolved path where one can be found.
        if (entry == null) {
            String destPath = FileUtils.getPathSafely(getContext(), uri);
            throw new FileMissingException(uri.toString(), destPath);
        }
        BitmapHolder loaded = new BitmapHolder(getContext());
        if (!loaded.load(entry.file, entry.compressed)) {
            throw new FileDecodeException(uri.toString(), null);
        }
        imageInfo.create(getContext(), uri, loaded.getWidth(), loaded.getHeight());
        // An outdated entry is rewritten from its file with the fresh EXIF data before the info is
        // refreshed.
        if (entry.outdated) {
            RecentImages.getInstance().add(getContext(), entry.file, imageInfo.getExif());
        }
        imageInfo.refresh();
        // Compressed recents get one eighth of the budget and uncompressed ones get one quarter.
        lastReleaseTime = entry.compressed ? lastTapTime / 8 : lastTapTime / 4;
        setCanvasSize(-1, -1);
        setBitmapInternal(loaded.detachBitmap());
        // Reopening a recent image starts unmodified.
        enabled = false;
        if (sourceImage.hasBitmap()) {
            RecentImages.getInstance().add(getContext(), imageInfo.getUri(), imageInfo.getExif());
        }
        postCurrentEvent(3, 0, 0.0f, imageInfo);
    }

    public ImageSource getImageInfo() {
        return imageInfo;
    }

    public void setMaxRecent(int max) {
        RecentImages.getInstance().setMaxCount(max);
    }

    public void release() {
        sourceImage.recycle();
        workImage.recycle();
        patternShader = null;
        checkerBitmap.recycle();
        blurMask = null;
        if (activeItem != null) {
            activeItem.release();
        }
        activeItem = null;
        clearStrokes(drawingUndoStack);
        clearStrokes(drawingRedoStack);
        transformer.reset();
        gridOverlay.release();
    }

    public synchronized Rect getCroppingRect() {
        return selectionRect;
    }

    public synchronized boolean isCropped() {
        // Returns true when the selection differs from the full image rectangle.
        return !selectionRect.equals(imageRect);
    }

    public synchronized float getScale() {
        return scale;
    }

    private void applyScale(float zoom, boolean notify) {
        int centerX = clipRect2.centerX();
        int centerY = clipRect2.centerY();
        int halfW = (int) ((viewWidth / zoom));
        int halfH = (int) ((viewHeight / zoom));
        // The zoom is limited to the range from the fit-to-half-view minimum up to maxScale. The
        // viewport size, however, is computed from the unclamped zoom.
        float clampedZoom = Math.min(Math.max(zoom, getMinimumValueOfCurrentMaxScale()), maxScale);
        currentScale = clampedZoom;
        Rect rect = new Rect();
        // Centres a rectangle of viewWidth/zoom by viewHeight/zoom around the old centre, kept
        // within the image bounds.
        BitmapUtils.centerRectWithin(rect, imageRect, centerX, centerY, halfW, halfH, false);
        if (!rect.equals(clipRect2)) {
            clipRect2.set(rect);
            selectionRect.set(clipRect2);
            aspectRatio[0] = clipRect2.width();
            aspectRatio[1] = clipRect2.height();
            // Only modes 256 and 128 report crop changes. The first argument is 0 for the full
            // image and 1 for a cropped one.
            if (notify && (mode == 256 || mode == 128)) {
                postCurrentEvent(18, selectionRect.equals(imageRect) ? 0 : 1, 0.0f, selectionRect);
            }
        }
    }

    public synchronized void setScale(float zoom) {
        if (isCropEnabled()) {
            int halfW = (int) ((viewRect.width() + 0.5f));
            int halfH = (int) ((viewRect.height() + 0.5f));
            int centerX = clipRect2.centerX();
            int centerY = clipRect2.centerY();
            Rect clipRef;
            // A positive zoom sets the viewport size from the view dimensions and bounds it by
            // clipRect. Zero or a negative value fits the whole view rect instead, and bounds it
            // by the image.
            if (zoom > 0.0f) {
                halfW = (int) ((viewWidth / zoom));
                halfH = (int) ((viewHeight / zoom));
                clipRef = clipRect;
            } else {
                // For example, a 1000x500 view over a 2000x2000 rect gives min(0.5, 0.25) = 0.25.
                zoom = Math.min((float) viewWidth / halfW, (float) viewHeight / halfH);
                clipRef = imageRect;
            }
            float clampedZoom = Math.min(Math.max(zoom, getMinimumValueOfCurrentMaxScale()), maxScale);
            // When only the zoom changes and the rectangle does not, the view is redrawn but no
            // crop event is posted.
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

    public synchronized void setMaxScale(float maxScale) {
        boolean reapply;
        // Values below 1 and unchanged values are ignored. The current zoom is reapplied, with
        // notification, only when the limit shrinks.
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

    public synchronized boolean setOriginalViewMode(boolean originalViewMode) {
        if (originalViewMode != hasSource) {
            hasSource = originalViewMode;
            // Leaving original view mode flips fitToScreen each time; entering it does not.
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

    public synchronized int setBackgroundMode(int backgroundMode) {
        int previous = this.backgroundMode;
        if (backgroundMode != this.backgroundMode) {
            this.backgroundMode = backgroundMode;
            // The grid path is rebuilt only on an actual change, and the previous mode is always
            // returned.
            resetGridPath();
        }
        return previous;
    }

    public synchronized int getBackgroundCheckerboardScale() {
        return backgroundCheckerboardScale;
    }

    public synchronized void setBackgroundCheckerboardScale(int scale) {
        // The scale is limited to 50..200 percent and multiplied by screen density. For example,
        // density 2 at 150 percent scales the tile by 3.
        int clamped = Math.min(Math.max(scale, 50), 200);
        if (clamped != backgroundCheckerboardScale) {
            backgroundCheckerboardScale = clamped;
            checkerMatrix.reset();
            float density = LocaleManager.getDensity(getContext()) * backgroundCheckerboardScale / 100.0f;
            checkerMatrix.postScale(density, density);
            // The shader may not exist yet. In that case the matrix is kept for when it is
            // created.
            if (patternShader != null) {
                patternShader.setLocalMatrix(checkerMatrix);
            }
        }
    }

    public synchronized int getCheckerboardColorAt(int index) {
        // Any index other than 0 returns the second colour.
        return index == 0 ? checkerboardColors[0] : checkerboardColors[1];
    }

    /**
     * Redraws the tile in place: the first colour fills it, then the second colour paints the
     * top-left and bottom-right quarters, which gives a 2x2 checker.
     */
    private void drawCheckerboard() {
        if (checkerBitmap.hasBitmap()) {
            int width = checkerBitmap.getWidth();
            int height = checkerBitmap.getHeight();
            Bitmap bitmap = checkerBitmap.getBitmap();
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

    public synchronized void setBackgroundCheckerboardColors(int color1, int color2) {
        // Alpha is forced to opaque, so 0x808080 becomes 0xff808080. This keeps the checkerboard
        // from blending with what is behind it.
        int c1 = color1 | 0xff000000;
        int c2 = 0xff000000 | color2;
        if (c1 != checkerboardColors[0] || c2 != checkerboardColors[1]) {
            checkerboardColors[0] = c1;
            checkerboardColors[1] = c2;
            drawCheckerboard();
        }
    }

    public synchronized String getBackgroundCheckerboardColor() {
        return checkerboardColors[0] + "," + checkerboardColors[1];
    }

    public synchronized void setBackgroundCheckerboardColor(String colors) {
        int color1 = -1;
        int color2 = -4144960;
        if (colors != null) {
            String[] parts = colors.split(",");
            // Fewer than two parts keeps both defaults. If only the second number fails to parse,
            // the first parsed colour is kept together with the default second colour.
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

    public synchronized void setBackgroundGridSize2(int width, int height) {
        // Each grid dimension is at least 30, e.g. (10, 50) is stored as (30, 50). Unlike the
        // other setters, this does not redraw.
        gridSizes[0] = Math.max(width, 30);
        gridSizes[1] = Math.max(height, 30);
    }

    public synchronized String getBackgroundGridSize() {
        return gridSizes[0] + "," + gridSizes[1];
    }

}
