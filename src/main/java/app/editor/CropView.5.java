package app.editor;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.MaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import java.util.ArrayList;
import lib.debug.Logger;
import lib.error.CodedException;
import lib.error.NativeException;
import lib.error.OutOfMemoryException;
import lib.shape.Brush;
import lib.shape.ImageAdjuster;
import lib.shape.ShapeView;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.BaseFilter;
import lib.image.filter.jni.LNativeFilter;
import lib.storage.FileUtils;
import lib.ui.DragHandler;

public class CropView extends View implements DragHandler.HandlerCallback {

    private int viewWidth;
    private int viewHeight;
    private float drawingX;
    private float drawingY;
    private float scale;
    private int activeHandle;
    private float rotation;
    private Paint dashedPaint;
    private Paint cropImagePaint;
    private Paint bitmapClearPaint;
    private Paint maskPaint2;
    private Paint brushPaint;
    private BitmapHolder sourceImage;
    private BitmapHolder workImage;
    private BitmapShader patternShader;
    private Paint boundsPaint;
    private int cornerRadius;
    private int displayWidth;
    private int imageHeight;
    private int offsetY;
    private int clipX;
    private int backgroundGridPositionY;
    private int alphaLevel;
    private int gridColor;
    private int gridShadowColor;
    private int strokeWidth;
    private boolean valid;
    private String text = "";
    private int mode = 0;
    private long lastReleaseTime = 0L;
    private boolean enabled = false;
    private RectF viewRect = new RectF();
    private Rect clipRect2 = new Rect();
    private Rect selectionRect = new Rect();
    private Rect activeRect = null;
    private RectF cropRectF = new RectF();
    private float maxFitScale = 1.0F;
    private int[] imageSize = new int[2];
    private int[] offsetPercent = new int[2];
    private int backgroundMode = 0;
    private int[] backgroundGridColor = {-2130706433, Integer.MIN_VALUE};
    private Path gridPath = new Path();
    private boolean animating = false;
    private int backgroundColor = -16777216;
    private ImageAdjuster colorProvider = new ImageAdjuster();
    private int blendMode = 1;
    private BaseFilter filter = null;
    private boolean filterInverted = false;
    private boolean filterUsesMask = false;
    private ShapeView activeEffect = null;
    private MaskFilter blurMask = null;
    private ArrayList<Brush> strokes = new ArrayList<>();
    private int gridMode = 4;
    private int rotateMode = 1;
    private int fillColor = 0;
    private boolean flipX = false;
    private boolean flipY = false;
    private int fitMode = 1;
    private int fitFillColor = 0;
    private boolean allowUpscale = false;
    private float scaleX = 1.0F;
    private float scaleY = 1.0F;
    private float offsetX2 = 0.0F;
    private float offsetY2 = 0.0F;
    private PorterDuffXfermode srcMode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
    private PorterDuffXfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    private PorterDuffXfermode dstOverMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
    private PorterDuffXfermode srcAtopMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
    private PorterDuffXfermode srcOverMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);
    private PorterDuffXfermode dstAtopMode = new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP);
    private PorterDuffXfermode dstOutMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    private RectF offsetBounds = new RectF();
    private Path gridLinesPath = new Path();
    private Matrix tempMatrix = new Matrix();

    private static final class StrokeState {
        int colorIndex;
        Brush brush;
        float size;
        boolean closed;
        long[] timestamps;
        float centerX;
        float angle;
        float anchorX;
        float anchorY;
    }

    public interface Listener {
        void onChanged(ChangeEvent text);
    }

    private static class Command {
        String label;
        int kind;
        Listener callback;
    }

    public boolean commitFilter(String tag) throws CodedException {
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

        // Mode 2 bakes the adjuster's color filter into a fresh full-size copy of the source, so
        // the result keeps the source dimensions and config.
        if (mode == 2) {
            bitmap = BitmapUtils.createBitmap(sourceImage.getWidth(), sourceImage.getHeight(), sourceImage.getConfig());
            canvas = new Canvas(bitmap);
            bitmapClearPaint.setColorFilter(colorProvider.getFilter());
            BitmapUtils.drawBitmapAt(canvas, sourceImage.getBitmap(), 0f, 0f, bitmapClearPaint, false);
            BitmapUtils.releaseCanvas(canvas);
            setBitmapInternal(bitmap);
        } else if (mode == 4) {
            if (filter == null || !workImage.isAvailable()) {
                return false;
            }
            // The mask is inverted when exactly one of the two flags is set; setting both cancels
            // out.
            boolean needInvert = (filterInverted != filterUsesMask);
            // With no active rectangle the filter is blended through a mask; with one, the
            // filtered image is cut to that rectangle further down.
            if (activeRect == null) {
                if (blendMode == 2 || blendMode == 3) {
                    bitmap = null;
                    // The fast path is skipped only for a gradient or shape effect in mode 2 that
                    // reports itself transformable; brush strokes in mode 3 always try it first.
                    boolean fastPath = (blendMode == 2 && activeEffect != null) ? !activeEffect.isTransformable() : true;
                    // The fast path needs a second full-size ARGB_8888 bitmap, so it runs only
                    // when hasMemoryFor accepts four bytes per pixel with a 3.2 factor.
                    if (fastPath && sourceImage.getConfig() == Bitmap.Config.ARGB_8888
                            && hasMemoryFor(sourceImage.getWidth(), sourceImage.getHeight(), 4, 3.2f)) {
                        Logger.log(getClass(), "commit: trying fast mode");
                        int width = sourceImage.getWidth();
                        int height = sourceImage.getHeight();
                        // A failed allocation is logged and swallowed so that bitmap stays null
                        // and the slow path below takes over.
                        try {
                            bitmap = BitmapUtils.createBitmap(width, height, sourceImage.getConfig());
                        } catch (CodedException e) {
                            e.printStackTrace();
                        }
                        if (bitmap != null) {
                            // The filter has to be applied before the composite, because the steps
                            // below read the filtered pixels through workImage's bitmap and
                            // shader.
                            applyFilter(true);
                            canvas = new Canvas(bitmap);
                            maskPaint2.setXfermode(srcMode);
                            if (blendMode == 2) {
                                if (activeEffect != null) {
                                    Shader shader = activeEffect.createGradient(255, false);
                                    if (shader != null) {
                                        maskPaint2.setMaskFilter(null);
                                        // The canvas starts opaque black so the gradient pass can
                                        // write the mask into alpha, either replacing it or
                                        // cutting it away when inverted.
                                        canvas.drawARGB(255, 0, 0, 0);
                                        if (needInvert) {
                                            maskPaint2.setXfermode(dstOutMode);
                                        } else {
                                            maskPaint2.setXfermode(srcMode);
                                        }
                                        maskPaint2.setShader(shader);
                                        maskPaint2.setStyle(Paint.Style.FILL);
                                        canvas.drawPaint(maskPaint2);
                                        // SRC_ATOP draws the source only where the mask left
                                        // alpha, and DST_OVER then fills the remaining area with
                                        // the filtered image underneath.
                                        maskPaint2.setXfermode(srcAtopMode);
                                        maskPaint2.setShader(null);
                                        BitmapUtils.drawBitmapAt(canvas, sourceImage.getBitmap(), 0f, 0f, maskPaint2, false);
                                        maskPaint2.setXfermode(dstOverMode);
                                        maskPaint2.setShader(workImage.getShader());
                                        canvas.drawPaint(maskPaint2);
                                        maskPaint2.setShader(null);
                                    } else {
                                        // If the effect has no gradient, one image becomes the
                                        // background and the other is painted through the effect's
                                        // path with the blur mask; inversion swaps which image
                                        // goes where.
                                        BitmapUtils.drawBitmapAt(canvas, needInvert ? workImage.getBitmap() : sourceImage.getBitmap(), 0f, 0f, cropImagePaint, false);
                                        maskPaint2.setShader(needInvert ? sourceImage.getShader() : workImage.getShader());
                                        maskPaint2.setStyle(Paint.Style.FILL);
                                        maskPaint2.setMaskFilter(blurMask);
                                        canvas.drawPath(activeEffect.buildPath(true), maskPaint2);
                                        maskPaint2.setMaskFilter(null);
                                        maskPaint2.setShader(null);
                                    }
                                }
                            } else if (blendMode == 3) {
                                // For brush strokes, each brush gets one paint per image, so a
                                // stroke can reveal either the filtered or the original pixels
                                // depending on its own drawing.
                                BitmapUtils.drawBitmapAt(canvas, needInvert ? workImage.getBitmap() : sourceImage.getBitmap(), 0f, 0f, cropImagePaint, false);
                                maskPaint2.setShader(needInvert ? sourceImage.getShader() : workImage.getShader());
                                brushPaint.setShader(needInvert ? workImage.getShader() : sourceImage.getShader());
                                for (Brush brush : strokes) {
                                    brush.draw(canvas, maskPaint2, brushPaint, true);
                                }
                                maskPaint2.setShader(null);
                                brushPaint.setShader(null);
                            }
                            BitmapUtils.releaseCanvas(canvas);
                            // The filtered image has already been copied into bitmap, so workImage
                            // is normalized here and its bitmap is not taken.
                            workImage.normalizeBitmap();
                            Logger.log(getClass(), "commit: fast mode finished");
                        }
                    }
                    if (bitmap == null) {
                        // Slow path: the mask's alpha is stored to a temporary file and merged natively
                        Logger.log(getClass(), "commit: trying slow mode");
                        // The slow path reuses workImage's bitmap as the mask canvas to avoid a
                        // second allocation, so its filtered contents are overwritten here.
                        bitmap = workImage.getBitmap();
                        canvas = new Canvas(bitmap);
                        // The canvas is filled opaque white, and the drawing below clears or keeps
                        // alpha through CLEAR or DST_ATOP; only that alpha is stored.
                        canvas.drawARGB(255, 255, 255, 255);
                        maskPaint2.setXfermode(clearMode);
                        if (blendMode == 2) {
                            if (activeEffect != null) {
                                Shader shader = activeEffect.createGradient(255, false);
                                if (shader != null) {
                                    maskPaint2.setStyle(Paint.Style.FILL);
                                    maskPaint2.setMaskFilter(null);
                                    maskPaint2.setShader(shader);
                                    maskPaint2.setXfermode(dstAtopMode);
                                    canvas.drawPaint(maskPaint2);
                                    maskPaint2.setShader(null);
                                } else {
                                    maskPaint2.setStyle(Paint.Style.FILL);
                                    maskPaint2.setMaskFilter(blurMask);
                                    canvas.drawPath(activeEffect.buildPath(true), maskPaint2);
                                    maskPaint2.setMaskFilter(null);
                                }
                            }
                        } else {
                            for (Brush brush : strokes) {
                                brush.draw(canvas, maskPaint2, brushPaint, true);
                            }
                        }
                        BitmapUtils.releaseCanvas(canvas);
                        try {
                            path = FileUtils.getAppStoragePath(getContext(), "store", "tmp.a");
                            // storeAlpha2 writes the mask alpha to a temporary file under app
                            // storage, which frees the bitmap to receive the filtered result next.
                            merged = LNativeFilter.storeAlpha2(bitmap, path);
                        } catch (CodedException e2) {
                            e2.printStackTrace();
                            // The coded exception is rethrown unchanged; a missing native library
                            // is wrapped as NativeException so callers get one exception family.
                            throw e2;
                        } catch (UnsatisfiedLinkError e3) {
                            e3.printStackTrace();
                            throw new NativeException(e3);
                        }
                        if (!merged) {
                            return false;
                        }
                        // This applyFilter call fills bitmap again, and mergeBitmap then blends it
                        // with the source through the stored alpha file.
                        applyFilter(false);
                        try {
                            LNativeFilter.mergeBitmap(sourceImage.getBitmap(), bitmap, path, needInvert);
                        } catch (UnsatisfiedLinkError e4) {
                            e4.printStackTrace();
                            throw new NativeException(e4);
                        }
                        // Taking the bitmap detaches it from workImage, so the merged result
                        // passed on below is owned only by the caller.
                        workImage.takeBitmap();
                        Logger.log(getClass(), "commit: slow mode finished");
                    }
                    // A tag containing "FilterFitSize" trims the result to the bounds reported by
                    // the native padding scan. A null tag skips this step.
                    if (tag != null && tag.contains("FilterFitSize")) {
                        BitmapHolder temp = new BitmapHolder(getContext());
                        temp.setBitmap(bitmap);
                        synchronized (this) {
                            // The source swap is synchronized on this, likely so that code locking
                            // the view sees either the old or the new bitmap and never a partial
                            // switch.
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
                        // padding holds the left, top, right and bottom insets. For example,
                        // 10,5,10,5 on a 100x50 image gives the crop (10,5)-(90,45).
                        crop = new Rect(padding[0], padding[1], sourceImage.getWidth() - padding[2], sourceImage.getHeight() - padding[3]);
                        // "FilterReduceBoundary" moves each padded edge one pixel further inward,
                        // which drops a possible partly transparent edge row or column.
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
                        // The crop is clamped to at least 1x1, since large paddings or the
                        // one-pixel reduction can collapse or invert it, and the allocation below
                        // needs a positive size.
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
                    // For other blend modes the filtered work image replaces the source directly.
                    applyFilter(true);
                    setBitmapInternal(workImage.takeBitmap());
                }
            } else {
                applyFilter(true);
                // The whole image is filtered, and only activeRect is then cut out of it; the
                // drawing offset moves the rectangle's corner to the origin.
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
            // otherwise, before drawToBitmap renders into it.
            if (workImage.isAvailable()) {
                bitmap = workImage.takeBitmap();
            } else {
                bitmap = BitmapUtils.createBitmap(sourceImage.getWidth(), sourceImage.getHeight(), sourceImage.getConfig());
            }
            drawToBitmap(bitmap);
            setBitmapInternal(bitmap);
        } else if (mode == 8) {
            // Modes 8, 16 and 32 need a prepared work image, and a missing one is reported as out
            // of memory.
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
            // In straighten mode the output shrinks by computeStraightenScale and stays centered,
            // so the rotated image leaves no empty corners.
            if (rotateMode == 2) {
                int width = sourceImage.getWidth();
                int height = sourceImage.getHeight();
                float factor = computeStraightenScale(width, height);
                float adjustedAngle = rotation % 90.0f;
                int scaledWidth = (int) (width / factor);
                int scaledHeight = (int) (height / factor);
                bitmap = BitmapUtils.createBitmap(scaledWidth, scaledHeight, sourceImage.getConfig());
                float cropX = (width - scaledWidth) / 2;
                float cropY = (height - scaledHeight) / 2;
                float centerX = ((float) scaledWidth) / 2.0f;
                float centerY = ((float) scaledHeight) / 2.0f;
                canvas = new Canvas(bitmap);
                canvas.rotate(rotation, centerX, centerY);
                canvas.scale(flipX ? -1.0f : 1.0f, flipY ? -1.0f : 1.0f, centerX, centerY);
                // Filtering is turned on only when the angle is not a multiple of 90, because
                // quarter turns map pixels exactly.
                BitmapUtils.drawBitmapAt(canvas, sourceImage.getBitmap(), -cropX, -cropY, cropImagePaint, adjustedAngle != 0.0f);
                BitmapUtils.releaseCanvas(canvas);
                setBitmapInternal(bitmap);
            } else {
                int cropWidth = selectionRect.width();
                int cropHeight = selectionRect.height();
                float finalScale = 1.0f;
                // The width times height product is computed in int before widening to long, so
                // very large selections can overflow.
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
                float pivotX = (float) ((width / 2) - selectionRect.left);
                float pivotY = (float) ((height / 2) - selectionRect.top);
                canvas = new Canvas(bitmap);
                // The scale is applied first so that the rotation and flip below, around the image
                // center in selection coordinates, happen before the downscale.
                if (finalScale != 1.0f) {
                    canvas.scale(finalScale, finalScale);
                }
                canvas.rotate(rotation, pivotX, pivotY);
                canvas.scale(flipX ? -1.0f : 1.0f, flipY ? -1.0f : 1.0f, pivotX, pivotY);
                // fillColor fills the area left uncovered by the rotated image; SRC_OVER then lays
                // the image on top, and the paint goes back to SRC afterwards.
                canvas.drawARGB(Color.alpha(fillColor), Color.red(fillColor), Color.green(fillColor), Color.blue(fillColor));
                cropImagePaint.setXfermode(srcOverMode);
                BitmapUtils.drawBitmapAt(canvas, sourceImage.getBitmap(), translateX, translateY, cropImagePaint, rotated);
                cropImagePaint.setXfermode(srcMode);
                BitmapUtils.releaseCanvas(canvas);
                setBitmapInternal(bitmap);
            }
        } else if (mode == 256) {
            int width = selectionRect.width();
            int height = selectionRect.height();
            bitmap = BitmapUtils.createBitmap(width, height, sourceImage.getConfig());
            crop = new Rect(0, 0, width, height);
            canvas = new Canvas(bitmap);
            BitmapUtils.drawBitmapRect(canvas, sourceImage.getBitmap(), selectionRect, crop, cropImagePaint, false);
            BitmapUtils.releaseCanvas(canvas);
            setBitmapInternal(bitmap);
        } else if (mode == 512) {
            // Fit mode 2 letterboxes the image into imageSize. The scale is the smaller of the two
            // axis ratios and is capped at 1 unless upscaling is allowed.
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
                // offsetPercent places the image inside the leftover space in source units. For
                // example, 0 sticks it to the left or top, 50 centers it and 100 pushes it to the
                // far edge.
                float extraX = ((((float) targetWidth) / scale) - ((float) srcWidth)) * offsetPercent[0] / 100.0f;
                float extraY = ((((float) targetHeight) / scale) - ((float) srcHeight)) * offsetPercent[1] / 100.0f;
                BitmapUtils.drawBitmapAt(canvas, sourceImage.getBitmap(), extraX, extraY, cropImagePaint, false);
                cropImagePaint.setXfermode(srcMode);
                BitmapUtils.releaseCanvas(canvas);
                setBitmapInternal(bitmap);
            } else {
                setBitmapInternal(sourceImage.scaleTo(imageSize[0], imageSize[1]));
            }
        } else {
            // Any other mode changes no pixels and only resets state and redraws, yet still
            // returns true.
            resetState();
            postInvalidate();
        }
        return true;
    }

    private void fitToSize(int maxWidth, int maxHeight, int width, int height, boolean centered) {
        // In centered layout a margin of twice cornerRadius is taken off each axis, and each axis
        // stays at least 1 pixel so the scale ratio never divides by zero.
        int padding = centered ? cornerRadius * 2 : 0;
        viewWidth = maxWidth > padding ? maxWidth - padding : 1;
        viewHeight = maxHeight > padding ? maxHeight - padding : 1;
        // The fit scale is the smaller axis ratio, capped at maxFitScale.
        scale = Math.min(Math.min(((float) viewWidth) / width, ((float) viewHeight) / height), maxFitScale);
    }

    private void fitImageToView(int rightClip, int bottomClip, boolean centered) {
        fitToSize(rightClip, bottomClip, clipRect2.width(), clipRect2.height(), centered);
    }

    private void updateDisplayBounds(int p1, int p2) {
        // drawingX and drawingY are the view size in image units, and the offset centers clipRect2
        // inside them.
        drawingX = p1 / scale;
        drawingY = p2 / scale;
        offsetBounds.left = (drawingX / 2.0f) - ((clipRect2.left + clipRect2.right) / 2.0f);
        offsetBounds.top = (drawingY / 2.0f) - ((clipRect2.top + clipRect2.bottom) / 2.0f);
        offsetBounds.right = offsetBounds.left + viewRect.width();
        offsetBounds.bottom = offsetBounds.top + viewRect.height();
        if (offsetBounds.left != viewRect.left || offsetBounds.top != viewRect.top || offsetBounds.right != viewRect.right || offsetBounds.bottom != viewRect.bottom) {
            viewRect.set(offsetBounds);
            // The zoom percent is stored in activeHandle, and event 5 is posted only when the
            // rounded percent changes.
            int mode = Math.round(scale * 100.0f);
            if (mode != activeHandle) {
                activeHandle = mode;
                postCurrentEvent(5, activeHandle, 0.0f, null);
            }
        }
        cropRectF.set(viewRect);
    }

    private void updateViewLayout() {
        // Two pixels are kept on each side. A view too small for that skips the layout and leaves
        // the previous values.
        int width = getWidth() - 4;
        int height = getHeight() - 4;
        if (width <= 0 || height <= 0) {
            return;
        }
        // Straighten mode fits without the corner margin.
        boolean centered = (mode != 128 || rotateMode != 2);
        fitImageToView(width, height, centered);
        updateDisplayBounds(width, height);
    }

    private void drawOverlay(Canvas canvas) {

        if (mode == 16 && gridMode != 4) {
            return;
        }

        canvas.save();

        int width;
        int height;

        float left;
        float top;
        float right;
        float bottom;

        // In mode 512 cropRectF is used without scaling, and in mode 4 with an active rect the
        // overlay follows that rect.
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
            // The integer width and height are rounded to the nearest whole number and feed the
            // grid path in case 3.
            width = (int) ((cropRectF.right - cropRectF.left) + 0.5F);
            height = (int) ((cropRectF.bottom - cropRectF.top) + 0.5F);
        }

        switch (backgroundMode) {

            case 1:
                if (mode != 128) {
                    boundsPaint.setColor(alphaLevel);
                    canvas.drawRect(
                            (int) left,
                            (int) top,
                            (int) right,
                            (int) bottom,
                            boundsPaint
                    );
                    boundsPaint.setColor(backgroundGridPositionY);
                    canvas.drawRect(
                            (int) left - 1,
                            (int) top - 1,
                            (int) right + 1,
                            (int) bottom + 1,
                            boundsPaint
                    );
                }
                break;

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

            case 3:
                // Grid case 3 is hidden while animating and in rotate mode.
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
                // Each grid path is drawn twice, the second time shifted by the stroke width in
                // the second color, which gives the lines a shadow.
                canvas.translate(strokeWidth, strokeWidth);
                dashedPaint.setColor(backgroundGridColor[1]);
                canvas.drawPath(gridLinesPath, dashedPaint);
                break;

        }

        canvas.restore();

        // A background color other than opaque black is painted behind the existing content using
        // DST_OVER.
        if (backgroundColor != -16777216) {
            boundsPaint.setColor(backgroundColor);
            boundsPaint.setXfermode(dstOverMode);
            canvas.drawPaint(boundsPaint);
            boundsPaint.setXfermode(null);
        }

    }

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
        // The rectangle is split into quarters, giving three vertical and three horizontal lines.
        float spacingX = (endX - startX) / 4.0f;
        float spacingY = (endY - startY) / 4.0f;
        gridLinesPath.reset();
        for (int i = 1; i < 4; i++) {
            gridLinesPath.moveTo(i * spacingX + startX, startY);
            gridLinesPath.lineTo(i * spacingX + startX, endY);
            gridLinesPath.moveTo(startX, i * spacingY + startY);
            gridLinesPath.lineTo(endX, i * spacingY + startY);
        }
        dashedPaint.setColor(gridColor);
        dashedPaint.setStrokeWidth(strokeWidth);
        canvas.drawPath(gridLinesPath, dashedPaint);
        canvas.translate((float) strokeWidth, (float) strokeWidth);
        dashedPaint.setColor(gridShadowColor);
        canvas.drawPath(gridLinesPath, dashedPaint);
        canvas.restore();
    }

}
