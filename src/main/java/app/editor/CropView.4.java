package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;

import lib.error.CodedException;
import lib.error.OutOfMemoryException;
import lib.gesture.DragHandler;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.log.Logger;
import lib.shape.Brush;
import lib.shape.EditableItem;
import lib.shape.LayerStack;

// Image editing view: clone stamp, objects, rotation, crop and resize.
public class CropView extends View implements DragHandler.HandlerCallback {
    private int mMinCropSize;
    private float mScale;
    private float mRotation;
    private Paint mSrcPaint;
    private Paint mMaskPaint;
    private BitmapHolder mSourceImage;
    private BitmapHolder mWorkImage;
    private Brush mCloneBrush;
    private int mCloneBrushSize;
    private int mCloneBrushHardness;
    private int mCloneEraserSize;
    private int mCloneEraserHardness;
    private LayerStack mObjectManager;
    private int mViewWidth;
    private int mViewHeight;
    private int mTouchSlop;
    private int mHandleSize;
    private int mHandleHitSize;
    private int mMinHandleSize;
    private int mBorderColor;
    private int mHandleColor;
    private int mGuideColor;
    private int mGridColor;
    private int mDimColor;
    private int mSelectionColor;
    private int mTextColor;
    private int mTextSize;
    private boolean mTouching;
    private String mLastOption = "";
    private int mMode = 0;
    private long mMaxPixels = 0L;
    private boolean mInitialized = false;
    private RectF mImageBounds = new RectF();
    private Rect mImageRect = new Rect();
    private Rect mSelectionRect = new Rect();
    private Rect mCropArea = new Rect();
    private boolean mBusy = false;
    private boolean mCropRatioLock = false;
    private boolean mCropSizeLock = false;
    private int mCropTouchScaleDown = 0;
    private float[] mCropRatio = new float[2];
    private int[] mResizeSize = new int[2];
    private int[] mResizeFitOffset = new int[2];
    private int mCloneMode = 1;
    private boolean mCloneSourceFixed = false;
    private boolean mCloneSourceReturn = false;
    private boolean mCloneLock = false;
    private ArrayList<Long> mCloneStamps = new ArrayList<>();
    private int mCloneBrushAlpha = 255;
    private PointF mCloneSourceXY = new PointF();
    private PointF mCloneOffsetXY = new PointF();
    private ArrayList<StrokeState> mCloneUndos = new ArrayList<>();
    private ArrayList<StrokeState> mCloneRedos = new ArrayList<>();
    private int mRotationMode = 1;
    private boolean mRotationAutoCrop = true;
    private boolean mRotationAutoCropPending = false;
    private int mRotationBackgroundColor = 0;
    private boolean mRotationFlipX = false;
    private boolean mRotationFlipY = false;
    private float mStraightenMin = -15.0F;
    private float mStraightenMax = 15.0F;
    private int mResizeMode = 1;
    private int mResizeFitBackgroundColor = 0;
    private boolean mResizeFitScaleUp = false;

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

    private static class PendingRequest {
        String name;
        int value;
        Callback callback;
    }

    public interface Callback {
        void onResult(EditResult result);
    }

    public synchronized void setCloneMode(int cloneMode) {
        this.mCloneMode = cloneMode;
    }

    public synchronized int getCloneMode() {
        return mCloneMode;
    }

    public synchronized void setCloneSourceFixed(boolean fixed) {
        this.mCloneSourceFixed = fixed;
    }

    public synchronized boolean getCloneSourceFixed() {
        return mCloneSourceFixed;
    }

    public synchronized void setCloneSourceReturnEnabled(boolean enabled) {
        this.mCloneSourceReturn = enabled;
    }

    public synchronized boolean getCloneSourceReturnEnabled() {
        return mCloneSourceReturn;
    }

    public synchronized void setCloneSourceLock(boolean lock) {
        this.mCloneLock = lock;
    }

    public synchronized boolean getCloneSourceLock() {
        return mCloneLock;
    }

    public synchronized int getCloneBrushSize() {
        return mCloneBrushSize;
    }

    public synchronized void setCloneBrushSize(int size) {
        this.mCloneBrushSize = size;
    }

    public synchronized int getCloneBrushHardness() {
        return mCloneBrushHardness;
    }

    public synchronized void setCloneBrushHardness(int hardness) {
        this.mCloneBrushHardness = hardness;
    }

    public synchronized int getCloneBrushAlpha() {
        return mCloneBrushAlpha;
    }

    public synchronized void setCloneBrushAlpha(int alpha) {
        this.mCloneBrushAlpha = alpha;
    }

    public synchronized int getCloneEraserSize() {
        return mCloneEraserSize;
    }

    public synchronized void setCloneEraserSize(int size) {
        this.mCloneEraserSize = size;
    }

    public synchronized int getCloneEraserHardness() {
        return mCloneEraserHardness;
    }

    public synchronized void setCloneEraserHardness(int hardness) {
        this.mCloneEraserHardness = hardness;
    }

    private void stampClone(float x, float y) {
        // Record the point packed as (x << 32 | y).
        mCloneStamps.add(Long.valueOf((int) y & 0xffffffffL | ((int) x & 0xffffffffL) << 32));
        if (mWorkImage.isAvailable()) {
            Canvas canvas = new Canvas(mWorkImage.getBitmap());
            mSrcPaint.setShader(mWorkImage.getShader());
            mMaskPaint.setShader(null);
            // The dab samples the image at the fixed clone source and lands at the source plus
            // this shift, which is the offset plus how far the touch moved from the source.
            // Example: offset (10, 0), source (100, 50), touch (130, 60) gives a shift of (40,
            // 10).
            float dx = mCloneOffsetXY.x + x - mCloneSourceXY.x;
            float dy = mCloneOffsetXY.y + y - mCloneSourceXY.y;
            float sourceX = mCloneSourceXY.x;
            float sourceY = mCloneSourceXY.y;
            canvas.translate(dx, dy);
            // The clip is applied after the translate, so it stays in image coordinates relative
            // to the shifted origin. It keeps a dab from painting outside the image bounds.
            canvas.clipRect(0.0F, 0.0F, mImageBounds.width(), mImageBounds.height());
            mCloneBrush.reset();
            // The brush size is in view pixels, so it is divided by the view scale to get an
            // image-space radius. Example: size 40 at scale 2 gives a radius of 10.
            mCloneBrush.addDot(sourceX, sourceY, mCloneBrushSize / mScale / 2.0F);
            mCloneBrush.draw(canvas, mSrcPaint, mMaskPaint, true);
            // Both paints are shared with other drawing paths, so their shaders are cleared once
            // the dab is drawn.
            mSrcPaint.setShader(null);
            mMaskPaint.setShader(null);
            BitmapUtils.releaseCanvas(canvas);
        }
    }

    /**
     * This draws the live clone preview onto the view canvas. With a fixed source, only mode 2
     * draws anything. With a moving source, the brush is drawn, and in mode 1 it is shifted by the
     * clone offset and clipped to the image.
     */
    private void drawCloneOverlay(Canvas canvas) {
        if (mCloneSourceFixed) {
            if (mCloneMode == 2) {
                mSrcPaint.setShader(mWorkImage.getShader());
                mMaskPaint.setShader(mSourceImage.getShader());
                mCloneBrush.draw(canvas, mSrcPaint, mMaskPaint, true);
                mSrcPaint.setShader(null);
                mMaskPaint.setShader(null);
            }
        } else {
            mSrcPaint.setShader(mWorkImage.getShader());
            mMaskPaint.setShader(mSourceImage.getShader());

            // The save and restore pair undoes the mode 1 translate and clip, so drawing after
            // this call is not shifted.
            canvas.save();
            if (mCloneMode == 1) {
                canvas.translate(mCloneOffsetXY.x, mCloneOffsetXY.y);
                canvas.clipRect(0.0F, 0.0F, mImageBounds.width(), mImageBounds.height());
            }
            mCloneBrush.draw(canvas, mSrcPaint, mMaskPaint, true);
            canvas.restore();

            mSrcPaint.setShader(null);
            mMaskPaint.setShader(null);
        }
    }

    /**
     * Replays one recorded stroke onto a canvas that already has the work and source shaders set
     * on the paints. Stamped strokes (type 1) redraw one dab per stored point. Other strokes draw
     * the brush as it is stored.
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
                            // Each stored point is unpacked the same way stampClone packs it. The
                            // brush dab is placed at the stroke centre and the canvas is moved so
                            // the centre lands on the point plus (anchor minus centre).
                            canvas.translate((int) (point >>> 32) + s.anchorX - s.centerX,
                                    (int) (point & 0xffffffffL) + s.anchorY - s.centerY);
                            canvas.clipRect(0.0F, 0.0F, mImageBounds.width(), mImageBounds.height());
                            // The brush is reset before each dot so earlier dots of the same
                            // stroke are not drawn again.
                            brush.reset();
                            brush.addDot(s.centerX, s.centerY, size);
                            brush.draw(canvas, mSrcPaint, mMaskPaint, true);
                            canvas.restore();
                        }
                    } else {
                        canvas.save();
                        canvas.translate(s.anchorX, s.anchorY);
                        canvas.clipRect(0.0F, 0.0F, mImageBounds.width(), mImageBounds.height());
                        int length = s.points.length;
                        long[] points = s.points;
                        float size = s.size;
                        for (int n = 0; n < length; n++) {
                            long point = points[n];
                            brush.reset();
                            brush.addDot((int) (point >>> 32), (int) (point & 0xffffffffL), size);
                            brush.draw(canvas, mSrcPaint, mMaskPaint, true);
                        }
                        canvas.restore();
                    }
                }
            } else {
                brush.draw(canvas, mSrcPaint, mMaskPaint, true);
            }
        } else {
            Brush brush = s.brush;
            int saveCount;
            // Brush mode 0 draws inside an offscreen layer the size of the image, shifted by the
            // anchor and clipped. restoreToCount then composites that layer back in one step.
            if (brush.getMode() == 0) {
                saveCount = canvas.saveLayer(0.0F, 0.0F, mImageBounds.width(), mImageBounds.height(), null, Canvas.ALL_SAVE_FLAG);
                canvas.translate(s.anchorX, s.anchorY);
                canvas.clipRect(0.0F, 0.0F, mImageBounds.width(), mImageBounds.height());
            } else {
                saveCount = canvas.save();
            }
            brush.draw(canvas, mSrcPaint, mMaskPaint, true);
            canvas.restoreToCount(saveCount);
        }
    }

    /**
     * Applies one stroke straight onto the work bitmap without clearing it. This is enough for
     * redo, because the stroke goes on top of everything already drawn.
     */
    private void replayStroke(StrokeState s) {
        if (mWorkImage.isAvailable()) {
            Canvas canvas = new Canvas(mWorkImage.getBitmap());
            mSrcPaint.setShader(mWorkImage.getShader());
            mMaskPaint.setShader(mSourceImage.getShader());
            drawStroke(canvas, s);
            mSrcPaint.setShader(null);
            mMaskPaint.setShader(null);
            BitmapUtils.releaseCanvas(canvas);
        }
    }

    /**
     * Rebuilds the work bitmap from the source image and then replays every stroke still on the
     * undo list in order. Undo needs this full rebuild because one stroke cannot be removed from
     * the pixels.
     */
    private void redrawUndoStack() {
        if (mWorkImage.isAvailable()) {
            Canvas canvas = new Canvas(mWorkImage.getBitmap());
            // The source is drawn before the shaders are set, while the mask paint still has no
            // shader from the previous cleanup.
            BitmapUtils.drawBitmap(canvas, mSourceImage.getBitmap(), 0.0F, 0.0F, mMaskPaint, false);
            mSrcPaint.setShader(mWorkImage.getShader());
            mMaskPaint.setShader(mSourceImage.getShader());
            for (StrokeState s : mCloneUndos) {
                drawStroke(canvas, s);
            }
            mSrcPaint.setShader(null);
            mMaskPaint.setShader(null);
            BitmapUtils.releaseCanvas(canvas);
        }
    }

    public synchronized int getCloneUndoCount() {
        return mCloneUndos.size();
    }

    /**
     * Works only in mode 32, and otherwise returns 0. With nothing to undo it returns the current
     * count unchanged. Lists are changed under the lock, but the slow redraw runs outside it while
     * mBusy is set, so other synchronized calls are not blocked during the redraw.
     */
    public int undoClone() {
        int count = 0;
        synchronized (this) {
            if (mMode != 32) {
                return count;
            }
            if (mCloneUndos.size() <= 0) {
                return mCloneUndos.size();
            }
            // The undone stroke moves onto the redo list, so redoClone can replay it.
            mCloneRedos.add(mCloneUndos.remove(mCloneUndos.size() - 1));
            mBusy = true;
        }
        redrawUndoStack();
        synchronized (this) {
            mBusy = false;
            postInvalidate();
            // Event 15 reports the new undo count to listeners after every undo or redo.
            postCurrentEvent(15, mCloneUndos.size(), 0.0F, null);
            count = mCloneUndos.size();
        }
        return count;
    }

    public synchronized int getCloneRedoCount() {
        return mCloneRedos.size();
    }

    /**
     * Same locking pattern as undoClone. With nothing to redo it returns the undo count, not 0.
     */
    public int redoClone() {
        int count = 0;
        StrokeState s;
        synchronized (this) {
            if (mMode != 32) {
                return count;
            }
            if (mCloneRedos.size() <= 0) {
                return mCloneUndos.size();
            }
            // Moving the stroke back onto the undo list keeps it in future full redraws.
            s = mCloneRedos.remove(mCloneRedos.size() - 1);
            mCloneUndos.add(s);
            mBusy = true;
        }
        replayStroke(s);
        synchronized (this) {
            mBusy = false;
            postInvalidate();
            postCurrentEvent(15, mCloneUndos.size(), 0.0F, null);
            count = mCloneUndos.size();
        }
        return count;
    }

    public LayerStack getObjectManager() {
        return mObjectManager;
    }

    public String getObjectDisabledHandle() {
        return mObjectManager.getDisabledHandle();
    }

    public void setObjectDisabledHandle(String handle) {
        mObjectManager.setDisabledHandle(handle);
        postInvalidate();
    }

    public String getObjectAlignGuide() {
        return mObjectManager.getAlignGuide();
    }

    public void setObjectAlignGuide(String guide) {
        mObjectManager.setAlignGuide(guide);
    }

    public String getObjectSelectionOption() {
        return mObjectManager.getSelectionOption();
    }

    public void setObjectSelectionOption(String option) {
        mObjectManager.setSelectionOption(option);
    }

    public synchronized EditableItem getSelectedObject() {
        return mObjectManager.getSelectedObject();
    }

    public synchronized boolean isObjectSelected() {
        return mObjectManager.hasSelection();
    }

    /**
     * The object editing calls below only act in mode 64 and are silently ignored in any other
     * mode. Event 16 carries the new object count.
     */
    public synchronized void addObject(EditableItem item) {
        if (mMode == 64) {
            mObjectManager.addObject(item, mSelectionRect);
            postInvalidate();
            postCurrentEvent(16, 0, 0.0F, Integer.valueOf(mObjectManager.getObjectCount()));
        }
    }

    public synchronized void insertObject(EditableItem item) {
        if (mMode == 64) {
            mObjectManager.insertObject(item, mSelectionRect);
            postInvalidate();
            postCurrentEvent(16, 0, 0.0F, Integer.valueOf(mObjectManager.getObjectCount()));
        }
    }

    public synchronized void addObjectCopy(EditableItem item) throws OutOfMemoryException {
        if (mMode == 64) {
            mObjectManager.addObjectCopy(getContext(), item, mSelectionRect);
            postInvalidate();
            postCurrentEvent(16, 0, 0.0F, Integer.valueOf(mObjectManager.getObjectCount()));
        }
    }

    public synchronized void pasteObject() throws OutOfMemoryException {
        if (mMode == 64) {
            mObjectManager.pasteObject(getContext(), mSelectionRect);
            postInvalidate();
            postCurrentEvent(16, 0, 0.0F, Integer.valueOf(mObjectManager.getObjectCount()));
        }
    }

    public synchronized void replaceObject(EditableItem oldItem, EditableItem newItem, boolean keepBounds) {
        if (mMode == 64 && mObjectManager.replaceObject(oldItem, newItem, keepBounds)) {
            postInvalidate();
            postCurrentEvent(16, 0, 0.0F, Integer.valueOf(mObjectManager.getObjectCount()));
        }
    }

    public synchronized void removeAllObjects() {
        if (mMode == 64) {
            mObjectManager.removeAll();
            postInvalidate();
            postCurrentEvent(16, 0, 0.0F, Integer.valueOf(mObjectManager.getObjectCount()));
        }
    }

    public synchronized boolean selectAllObjects(boolean select) {
        // Returns false without touching the selection outside mode 64.
        return mMode != 64 ? false : mObjectManager.selectAll(select);
    }

    public synchronized void setObjectsLocked(boolean locked) {
        if (mMode == 64) {
            mObjectManager.setLocked(locked);
        }
    }

    public synchronized void saveObjectState() {
        if (mMode == 64) {
            mObjectManager.saveState();
        }
    }

    public synchronized void restoreObjectState() {
        if (mMode == 64) {
            mObjectManager.restoreState();
        }
    }

    public synchronized void selectObject(EditableItem item) {
        if (mMode == 64) {
            mObjectManager.select(item);
        }
    }

    public synchronized int saveObjects(Context context, boolean selectedOnly, StringBuilder builder) {
        // Returns 0 outside mode 64, which looks the same as saving no objects.
        return mMode != 64 ? 0 : mObjectManager.save(context, selectedOnly, builder);
    }

    public synchronized int loadObjects(Context context, String data) {
        return mMode != 64 ? 0 : mObjectManager.load(context, data);
    }

    public synchronized void removeSelectedObjects() {
        if (mMode == 64 && mObjectManager.removeSelected()) {
            postInvalidate();
            postCurrentEvent(16, 0, 0.0F, Integer.valueOf(mObjectManager.getObjectCount()));
        }
    }

    /**
     * Clears the bitmap to fully transparent with SRC mode before drawing the objects, so no
     * earlier pixels are left behind.
     */
    private void drawObjectsToBitmap(Bitmap bitmap) {
        if (mMode == 64 && bitmap != null) {
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(0, PorterDuff.Mode.SRC);
            mObjectManager.draw(canvas);
            BitmapUtils.releaseCanvas(canvas);
        }
    }

    /**
     * Changing the rotation mode resets the angle and the crop to the full source image. Both
     * rotation (17) and crop (18) events are posted so listeners resync.
     */
    public synchronized void setRotationMode(int rotationMode) {
        if (mMode == 128) {
            mRotation = 0.0F;
            this.mRotationMode = rotationMode;
            int width = mSourceImage.getWidth();
            int height = mSourceImage.getHeight();
            mImageRect.set(0, 0, width, height);
            mCropArea.set(mImageRect);
            postCurrentEvent(17, mCropArea.equals(mImageRect) ? 0 : 1, mRotation, null);
            postCurrentEvent(18, mCropArea.equals(mImageRect) ? 0 : 1, 0.0F, mCropArea);
        }
    }

    public synchronized int getRotationMode() {
        return mRotationMode;
    }

    // Maps any angle into the range (-180, 180].
    private float normalizeAngle(float angle) {
        // Negative angles are first raised by enough whole turns to become non-negative, because
        // Java's % keeps the sign of the dividend. Example: -190 becomes 170, and 190 becomes
        // -170.
        float normalized = (angle < 0.0F ? angle + (Math.abs((int) (angle / 360.0F)) + 1) * 360 : angle) % 360.0F;
        return normalized > 180.0F ? normalized - 360.0F : normalized;
    }

    public synchronized void setRotationAutoCropEnabled(boolean enabled) {
        this.mRotationAutoCrop = enabled;
        if (this.mRotationAutoCrop) {
            // Turning auto crop on marks a crop as pending. Turning it off leaves any pending flag
            // as it is.
            mRotationAutoCropPending = true;
            postInvalidate();
        }
    }

    public synchronized boolean getRotationAutoCropEnabled() {
        return mRotationAutoCrop;
    }

    public synchronized void setRotationBackgroundColor(int color) {
        this.mRotationBackgroundColor = color;
    }

    public synchronized int getRotationBackgroundColor() {
        return mRotationBackgroundColor;
    }

    public synchronized void setRotationAngle(float angle) {
        if (mMode == 128 && isCropEnabled()) {
            float normalized = normalizeAngle(angle);
            // In mode 2 the angle is clamped to the straighten range. The range is set separately
            // and defaults to -15 through 15.
            if (mRotationMode == 2) {
                if (normalized < mStraightenMin) {
                    normalized = mStraightenMin;
                } else if (normalized > mStraightenMax) {
                    normalized = mStraightenMax;
                }
            }
            if (normalized != mRotation) {
                mRotation = normalized;
                // A crop is requested only when auto crop is on. The event's int is 1 when the
                // crop differs from the full image rect.
                mRotationAutoCropPending = mRotationAutoCrop;
                postInvalidate();
                postCurrentEvent(17, mCropArea.equals(mImageRect) ? 0 : 1, mRotation, null);
            }
        }
    }

    /**
     * The flip accessors are not synchronized, unlike the other setters.
     */
    public boolean getRotationFlipX() {
        return mRotationFlipX;
    }

    public void setRotationFlipX(boolean flipX) {
        if (flipX != this.mRotationFlipX) {
            this.mRotationFlipX = flipX;
            postInvalidate();
            postCurrentEvent(17, mCropArea.equals(mImageRect) ? 0 : 1, mRotation, null);
        }
    }

    public boolean getRotationFlipY() {
        return mRotationFlipY;
    }

    public void setRotationFlipY(boolean flipY) {
        if (flipY != this.mRotationFlipY) {
            this.mRotationFlipY = flipY;
            postInvalidate();
            postCurrentEvent(17, mCropArea.equals(mImageRect) ? 0 : 1, mRotation, null);
        }
    }

    public void setRotationStraightenRange(float min, float max) {
        this.mStraightenMin = min;
        this.mStraightenMax = max;
    }

    /**
     * Returns the factor by which the image must grow so that, once rotated, it still covers its
     * original width and height. It is the larger of the two ratios of rotated size to original
     * size.
     */
    private float getStraightenScale(int width, int height) {
        int[] size = BitmapUtils.getRotatedSize(width, height, mRotation);
        return Math.max((float) size[0] / width, (float) size[1] / height);
    }

    public float getRotationStraightenScale() {
        return getStraightenScale(mSourceImage.getWidth(), mSourceImage.getHeight());
    }

    public synchronized void setCropAspectRatio(float ratioX, float ratioY) {
        if (mMode == 256 && isCropEnabled()) {
            // A zero in either part of the ratio means the ratio of the source image's own size.
            if (ratioX == 0.0F || ratioY == 0.0F) {
                ratioX = mSourceImage.getWidth();
                ratioY = mSourceImage.getHeight();
            }
            mCropRatio[0] = ratioX;
            mCropRatio[1] = ratioY;
            int width = mCropArea.width();
            int height = mCropArea.height();
            // Keep the current diagonal length with the new ratio.
            float diagonal = (float) Math.sqrt(width * width + height * height);
            float ratioDiagonal = (float) Math.sqrt(ratioX * ratioX + ratioY * ratioY);
            int newWidth = (int) (ratioX * diagonal / ratioDiagonal + 0.5F);
            int newHeight = (int) (diagonal * ratioY / ratioDiagonal + 0.5F);
            // Each side is at least 1 pixel. fitRect then places the crop around the current
            // centre inside the image rect.
            int w = newWidth < 1 ? 1 : newWidth;
            int h = newHeight < 1 ? 1 : newHeight;
            Rect rect = new Rect();
            BitmapUtils.fitRect(rect, mImageRect, mCropArea.centerX(), mCropArea.centerY(), w, h, true);
            // The selection and the listeners are updated only when the fitted rect really
            // changed.
            if (!rect.equals(mCropArea)) {
                mCropArea.set(rect);
                mSelectionRect.set(rect);
                postInvalidate();
                postCurrentEvent(18, mCropArea.equals(mImageRect) ? 0 : 1, 0.0F, mCropArea);
            }
        }
    }

    public synchronized void setCropSize(int width, int height) {
        if (mMode == 256 && isCropEnabled()) {
            mCropArea.width();
            mCropArea.height();
            // Sizes below 1 are raised to 1 before fitting, so a zero or negative size still gives
            // a 1-pixel crop.
            int w = width < 1 ? 1 : width;
            int h = height < 1 ? 1 : height;
            Rect rect = new Rect();
            BitmapUtils.fitRect(rect, mImageRect, mCropArea.centerX(), mCropArea.centerY(), w, h, true);
            if (!rect.equals(mCropArea)) {
                mCropArea.set(rect);
                mSelectionRect.set(rect);
                postInvalidate();
                postCurrentEvent(18, mCropArea.equals(mImageRect) ? 0 : 1, 0.0F, mCropArea);
            }
        }
    }

    public synchronized boolean getCropRatioLock() {
        return mCropRatioLock;
    }

    public synchronized boolean getCropSizeLock() {
        return mCropSizeLock;
    }

    public synchronized void setCropRatioLock(boolean locked) {
        if (mCropRatioLock != locked) {
            mCropRatioLock = locked;
            // The locked ratio is taken from the current selection size each time the lock state
            // changes.
            mCropRatio[0] = mSelectionRect.width();
            mCropRatio[1] = mSelectionRect.height();
            postInvalidate();
        }
    }

    public synchronized void setCropSizeLock(boolean locked) {
        if (this.mCropSizeLock != locked) {
            this.mCropSizeLock = locked;
            postInvalidate();
        }
    }

    public synchronized int getCropTouchScaleDown() {
        return mCropTouchScaleDown;
    }

    public synchronized void setCropTouchScaleDown(int scaleDown) {
        this.mCropTouchScaleDown = scaleDown;
    }

    /**
     * Changing the resize mode resets the target size to the source size and the fit offsets to 50
     * on each axis.
     */
    public synchronized void setResizeMode(int resizeMode) {
        if (mMode == 512) {
            this.mResizeMode = resizeMode;
            int width = mSourceImage.getWidth();
            int height = mSourceImage.getHeight();
            mResizeSize[0] = width;
            mResizeSize[1] = height;
            mResizeFitOffset[0] = 50;
            mResizeFitOffset[1] = 50;
            postInvalidate();
            postCurrentEvent(19, 0, 0.0F, new int[]{mResizeSize[0], mResizeSize[1]});
        }
    }

    public synchronized int getResizeMode() {
        return mResizeMode;
    }

    public synchronized long getMaxResizePixels() {
        // The pixel limit is at least the source's own pixel count and 95% of mMaxPixels, and at
        // most 900,000,000. The casts to long keep the width times height product from
        // overflowing.
        return Math.min(Math.max((long) mSourceImage.getWidth() * mSourceImage.getHeight(), (long) (mMaxPixels * 0.95F)), 900000000L);
    }

    public synchronized void setResizeWidth(int width) {
        if (mMode == 512 && isCropEnabled()) {
            // Widths are clamped to 1 through 30000. Height follows the source aspect ratio,
            // except that the source width maps exactly to the source height, so float rounding
            // cannot change the original size.
            int newWidth = Math.min(Math.max(width, 1), 30000);
            if (mResizeSize[0] != newWidth) {
                int srcWidth = mSourceImage.getWidth();
                int srcHeight = mSourceImage.getHeight();
                // Example: a 4000x3000 source resized to width 1000 gets a height of 750. The
                // Math.max(srcWidth, 1) call avoids dividing by zero on an empty source.
                int newHeight = newWidth == srcWidth ? srcHeight : Math.min(Math.max((int) ((float) newWidth / Math.max(srcWidth, 1) * srcHeight), 1), 30000);
                mResizeSize[0] = newWidth;
                mResizeSize[1] = newHeight;
                postInvalidate();
                // Event 19's int is 1 only when the target size differs from the source size.
                postCurrentEvent(19, mResizeSize[0] != srcWidth || mResizeSize[1] != srcHeight ? 1 : 0, 0.0F, new int[]{mResizeSize[0], mResizeSize[1]});
            }
        }
    }

    /**
     * Works out the same aspect-correct height as setResizeWidth without changing any state. It
     * returns 0 outside mode 512 or when cropping is disabled.
     */
    public synchronized int getResizeHeight(int width) {
        int height = 0;
        if (mMode == 512 && isCropEnabled()) {
            int srcWidth = mSourceImage.getWidth();
            int srcHeight = mSourceImage.getHeight();
            height = Math.min(Math.max((int) ((float) Math.min(Math.max(width, 1), 30000) / Math.max(srcWidth, 1) * srcHeight), 1), 30000);
        }
        return height;
    }

    public synchronized void setResizeSize(int width, int height) {
        if (mMode == 512 && isCropEnabled()) {
            int newWidth = Math.min(Math.max(width, 1), 30000);
            int newHeight = Math.min(Math.max(height, 1), 30000);
            if (mResizeSize[0] != newWidth || mResizeSize[1] != newHeight) {
                int srcWidth = mSourceImage.getWidth();
                int srcHeight = mSourceImage.getHeight();
                mResizeSize[0] = newWidth;
                mResizeSize[1] = newHeight;
                postInvalidate();
                postCurrentEvent(19, mResizeSize[0] != srcWidth || mResizeSize[1] != srcHeight ? 1 : 0, 0.0F, new int[]{mResizeSize[0], mResizeSize[1]});
            }
        }
    }

    public synchronized void setResizeFitSize(int width, int height) {
        if (mMode == 512 && isCropEnabled()) {
            int newWidth = Math.min(Math.max(width, 1), 30000);
            int newHeight = Math.min(Math.max(height, 1), 30000);
            if (mResizeSize[0] != newWidth || mResizeSize[1] != newHeight) {
                int srcWidth = mSourceImage.getWidth();
                int srcHeight = mSourceImage.getHeight();
                mResizeSize[0] = newWidth;
                mResizeSize[1] = newHeight;
                postInvalidate();
                postCurrentEvent(19, mResizeSize[0] != srcWidth || mResizeSize[1] != srcHeight ? 1 : 0, 0.0F, new int[]{mResizeSize[0], mResizeSize[1]});
            }
        }
    }

    public synchronized int getResizeFitBackgroundColor() {
        return mResizeFitBackgroundColor;
    }

    public synchronized void setResizeFitBackgroundColor(int color) {
        if (mMode == 512) {
            this.mResizeFitBackgroundColor = color;
        }
    }

    public synchronized int getResizeFitOffsetX() {
        return mResizeFitOffset[0];
    }

    public synchronized void setResizeFitOffsetX(int offset) {
        if (mMode == 512 && offset != mResizeFitOffset[0]) {
            mResizeFitOffset[0] = offset;
            postInvalidate();
        }
    }

    public synchronized int getResizeFitOffsetY() {
        return mResizeFitOffset[1];
    }

    public synchronized void setResizeFitOffsetY(int offset) {
        if (mMode == 512 && offset != mResizeFitOffset[1]) {
            mResizeFitOffset[1] = offset;
            postInvalidate();
        }
    }

    public synchronized boolean getResizeFitScaleUpEnabled() {
        return mResizeFitScaleUp;
    }

    public synchronized void setResizeFitScaleUpEnabled(boolean enabled) {
        this.mResizeFitScaleUp = enabled;
    }

    /**
     * mBusy is set for the whole commit and is always cleared in finally, even when applyCommit
     * throws. In mode 4 applyCommit runs without holding the view lock, and in every other mode it
     * runs inside it.
     */
    public boolean commit(String option) throws CodedException {
        Logger.debug(getClass(), "commit: option=" + option);
        long startTime = System.currentTimeMillis();
        boolean result;
        try {
            synchronized (this) {
                mBusy = true;
            }
            if (mMode == 4) {
                return applyCommit(option);
            }
            synchronized (this) {
                result = applyCommit(option);
            }
        } finally {
            synchronized (this) {
                mBusy = false;
            }
            long elapsed = System.currentTimeMillis() - startTime;
            Logger.debug(getClass(), "commit: elapsed time=" + elapsed + "ms");
        }
        return result;
    }
}
