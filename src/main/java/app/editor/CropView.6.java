package app.editor;

import android.graphics.Canvas;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import java.util.ArrayList;

import lib.f.DragHandler;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.shape.Brush;
import lib.shape.EditableItem;
import lib.shape.ImageAdjuster;
import lib.shape.LayerStack;
import lib.shape.ShapeView;

/**
 * Editor canvas view that draws the image for whichever tool is active, chosen by the bit-valued
 * mode (1, 2, 4 ... 512), plus the crop, straighten, pixel-grid, clone and fit overlays on top of
 * it.
 */
public class CropView extends View implements DragHandler.HandlerCallback {

    private static final class BrushState {
        float x;
        float y;
        Brush brush;
        boolean active;
        int mode;
        float size;
        float offsetX;
        float offsetY;
        long[] times;
    }

    public interface Listener {
        void onChanged(ChangeEvent event);
    }

    private static class Command {
        String label;
        int kind;
        Listener callback;
    }

    private float lastX;
    private float lastY;
    private float scale;
    private float rotation;
    private Paint gridLinePaint;
    private Paint cropOverlayPaint;
    private Paint maskPaint;
    private Paint shaderPaint;
    private Paint handlePaint;
    private Paint overlayPaint;
    private Paint pathPaint;
    private Paint pixelPaint;
    private Paint cropPaint;
    private Paint rotatedBitmapPaint;
    private Paint cropMaskPaint;
    private Paint cornerPaint;
    private Paint fitPaint;
    private Paint borderPaint;
    private Paint textPaint;
    private BoundedOverlay frameOverlay;
    private BitmapHolder sourceImage;
    private BitmapHolder workImage;
    private Paint bitmapPaint;
    private Brush brush;
    private CurveDrawer brushPreview;
    private Brush guideLayer;
    private BoundedOverlay bitmapOverlay;
    private Brush gridHandle;
    private int brushSize;
    private int arrowSize;
    private Path arrowPath;
    private LayerStack transformer;
    private int cornerRadius;
    private int hitRadius;
    private int crossSize;
    private int backgroundGridSizeY;
    private int backgroundGridPositionX;
    private int gridShadowColor;
    private int gridColor;
    private int pixelGridColor;
    private int pixelGridShadowColor;
    private int gridHighOutColor;
    private int alphaLevel;
    private int accentColor;
    private int strokeWidth;
    private int handleStrokeWidth;
    private int edgeWidth;
    private boolean centered;
    private String toolName = "";
    private int mode = 0;
    private boolean loaded = false;
    private RectF viewRect = new RectF();
    private Rect imageRect = new Rect();
    private Rect selectionRect = new Rect();
    private RectF cropRectF = new RectF();
    private float maxScale = 2.0f;
    private boolean filtering = false;
    private boolean committing = false;
    private int[] imageSize = new int[2];
    private int[] offsetPercent = new int[2];
    private boolean hasSource = false;
    private boolean animating = false;
    private Layer overlayController = null;
    private EditableItem activeHandle2 = null;
    private boolean enabled2 = true;
    private ImageAdjuster colorProvider = new ImageAdjuster();
    private int blendMode = 1;
    private boolean filterInverted = false;
    private boolean filterUsesMask = false;
    private ShapeView activeEffect = null;
    private MaskFilter blurMask = null;
    private boolean fitToScreen = true;
    private int brushStyle = 1;
    private ArrayList<Brush> strokes = new ArrayList<>();
    private int drawingMode = 1;
    private int gridMode = 4;
    private float offsetX = 0.0f;
    private float offsetY = 0.0f;
    private int alphaBase = 10;
    private Rect srcRect = new Rect();
    private Rect dstRect = new Rect();
    private int cachedWidth = 0;
    private int cachedHeight = 0;
    private int cachedSpacing = 0;
    private final Path clipPath = new Path();
    private int circleMode = 1;
    private boolean clearPath = false;
    private ArrayList<Long> timestamps = new ArrayList<>();
    private PointF anchorPoint = new PointF();
    private PointF canvasOffset = new PointF();
    private int rotateMode = 1;
    private boolean isDirty = false;
    private int fillColor = 0;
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
    private PointF lastPoint = new PointF();
    private PorterDuffXfermode srcMode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
    private PorterDuffXfermode dstOverMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
    private PorterDuffXfermode srcAtopMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
    private PorterDuffXfermode srcOverMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);
    private PorterDuffXfermode dstOutMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    private RectF scaledCropRect = new RectF();
    private Path gridLinesPath = new Path();

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isCropEnabled()) {
            canvas.save();
            // All drawing is inset by 2 px on each side, so width and height below are the view
            // size minus 4. The crop mask in mode 256 draws from -2 to width + 2 to cover this
            // border as well.
            canvas.translate(2.0f, 2.0f);
            int width = getWidth() - 4;
            int height = getHeight() - 4;
            // hasSource takes precedence over the mode, so while it is set every mode shows the
            // plain source bitmap.
            if (mode == 1 || hasSource) {
                fitImageToView(width, height, true);
                updateDisplayBounds(width, height);
                canvas.save();
                // Scaling about the origin means that viewRect is in unscaled image units.
                // Anything drawn outside this save/restore must multiply viewRect by scale itself.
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
                // The effect is inverted when exactly one of filterInverted and filterUsesMask is
                // set; with both set they cancel out.
                boolean inverse = filterInverted != filterUsesMask;
                // Only when disabled and cancelled are both set is the untouched source shown
                // instead of the work image.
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
                            // The clip keeps the black fill and the gradient mask below inside the
                            // image bounds instead of painting the whole view.
                            canvas.clipRect(0.0f, 0.0f, viewRect.width(), viewRect.height());
                            Shader effectGradient = activeEffect.createGradient(255, false);
                            if (effectGradient != null) {
                                maskPaint.setMaskFilter(null);
                                // Layering order matters. First comes an opaque black base. The
                                // gradient is then written as alpha, either replacing the base
                                // (SRC) or punching it out (DST_OUT when inverted). SRC_ATOP
                                // paints the source only where that alpha is. DST_OVER fills the
                                // rest with the work image behind it. Reordering these steps
                                // changes which image shows through where.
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
                                // The paint is put back to SRC, the default that later users of
                                // maskPaint rely on.
                                maskPaint.setXfermode(srcMode);
                            } else {
                                // When there is no gradient, one image is the background and the
                                // other is painted only inside the effect's path, softened by
                                // blurMask. When inverted, the roles swap.
                                BitmapUtils.drawBitmapAt(canvas, inverse ? workImage.getBitmap() : sourceImage.getBitmap(), 0.0f, 0.0f, bitmapPaint, false);
                                Shader shader = inverse ? sourceImage.getShader() : workImage.getShader();
                                maskPaint.setShader(shader);
                                maskPaint.setStyle(Paint.Style.FILL);
                                maskPaint.setMaskFilter(blurMask);
                                canvas.drawPath(activeEffect.buildPath(true), maskPaint);
                                // The mask filter and shader are cleared so that they do not leak
                                // into the next use of the shared paint.
                                maskPaint.setMaskFilter(null);
                                maskPaint.setShader(null);
                            }
                            canvas.restore();
                        }
                    } else if (blendMode == 3) {
                        canvas.save();
                        canvas.clipRect(0.0f, 0.0f, viewRect.width(), viewRect.height());
                        BitmapUtils.drawBitmapAt(canvas, inverse ? workImage.getBitmap() : sourceImage.getBitmap(), 0.0f, 0.0f, bitmapPaint, false);

                        // In brush mode, shader paints the brushed strokes and shader2 is the
                        // counterpart image. Both swap roles when inverted.
                        Shader shader = inverse ? sourceImage.getShader() : workImage.getShader();
                        Shader shader2 = inverse ? workImage.getShader() : sourceImage.getShader();
                        maskPaint.setShader(shader);
                        shaderPaint.setShader(shader2);
                        for (Brush shape : strokes) {
                            shape.draw(canvas, maskPaint, shaderPaint, true);
                        }
                        // With brushStyle 2 the in-progress stroke is shown by brushPreview after
                        // the clip is restored, not by guideLayer.
                        if (brushStyle != 2) {
                            guideLayer.draw(canvas, maskPaint, shaderPaint, true);
                        }
                        maskPaint.setShader(null);
                        shaderPaint.setShader(null);
                        canvas.restore();
                        if (brushStyle == 2) {
                            brushPreview.draw(canvas, scale);
                        }
                        if (!guideLayer.isEmpty()) {
                            handlePaint.setColor(gridColor);
                            // Stroke widths are divided by scale because this circle is drawn in
                            // the scaled canvas. This keeps the on-screen line at a constant pixel
                            // width.
                            handlePaint.setStrokeWidth(((float) handleStrokeWidth) / scale);
                            // Two passes, a wide stroke in gridColor followed by a thinner one in
                            // gridShadowColor, give an outlined ring that stays visible on any
                            // background.
                            canvas.drawCircle(lastPoint.x, lastPoint.y, guideLayer.getThickness() / 2.0f, handlePaint);
                            handlePaint.setColor(gridShadowColor);
                            handlePaint.setStrokeWidth(((float) strokeWidth) / scale);
                            canvas.drawCircle(lastPoint.x, lastPoint.y, guideLayer.getThickness() / 2.0f, handlePaint);
                        }
                    }
                    canvas.restore();
                    // The effect handles are drawn after the restore, in screen space, so they are
                    // given scale and the scaled viewRect origin explicitly.
                    if (blendMode == 2 && activeEffect != null && fitToScreen && !disabled) {
                        activeEffect.draw(canvas, scale, scale * viewRect.left, scale * viewRect.top, false);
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
                    if (drawingMode == 2) {
                        canvas.translate(viewRect.left, viewRect.top);
                        brushPreview.draw(canvas, scale);
                    } else {
                        // The clip keeps the stroke layer from bleeding past the image edges. The
                        // brushPreview branch above draws unclipped.
                        canvas.clipRect(viewRect);
                        canvas.translate(viewRect.left, viewRect.top);
                        pathPaint.setShader(sourceImage.getShader());
                        gridHandle.draw(canvas, overlayPaint, pathPaint, true);
                        pathPaint.setShader(null);
                    }
                    canvas.restore();
                }
            } else if (mode == 16) {
                if (!committing && workImage.isAvailable()) {
                    // gridMode 1 to 3 show a magnified pixel view; any other value falls back to
                    // the fitted whole-image view below.
                    if (gridMode == 1 || gridMode == 2 || gridMode == 3) {
                        // Pixel view: nearest-neighbour zoom around (offsetX, offsetY), with a cell grid once cells are large enough
                        canvas.save();
                        // This mode skips fitImageToView, so scale and viewRect are not refreshed
                        // here. alphaBase is the on-screen size of one source pixel.
                        canvas.clipRect(0, 0, width, height);
                        int gridHeight;
                        int gridWidth;
                        if (centered) {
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
                        if (centered) {
                            halfColumns = (int) Math.floor(columns / 2.0f);
                            halfRows = (int) Math.floor(rows / 2.0f);
                        } else {
                            // When not centered, the cell counts round up, and one extra column
                            // and row (extraCells/extraSize) are drawn, so that the fractional
                            // shift below never exposes an empty edge. For example, with a 1000 px
                            // width and alphaBase 30, there are 33.3 columns, so halfColumns is
                            // 17, and 35 source pixels are drawn across 1050 px.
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
                        if (centered) {
                            extraSize = 0;
                            extraCells = 0;
                        } else {
                            extraSize = alphaBase;
                            extraCells = 1;
                        }
                        // This translation is the sub-pixel part of offset, between 0 and -1 cell,
                        // so panning moves smoothly instead of jumping a whole cell at a time.
                        canvas.translate((cellX - offsetX) * alphaBase, (cellY - offsetY) * alphaBase);
                        srcRect.set(cellX - halfColumns, cellY - halfRows, halfColumns + cellX + extraCells, extraCells + (halfRows + cellY));
                        dstRect.set(left, top, right + extraSize, bottom + extraSize);
                        pixelPaint.setColor(-1);
                        // The bitmap is scaled srcRect to dstRect, which is exactly alphaBase
                        // screen pixels per source pixel. srcRect may extend past the bitmap at
                        // the image edges.
                        BitmapUtils.drawBitmapRect(canvas, workImage.getBitmap(), srcRect, dstRect, pixelPaint, false);
                        // Grid lines are drawn only once cells are at least edgeWidth pixels,
                        // because below that they would swamp the image.
                        if (alphaBase >= edgeWidth) {
                            // The grid path is rebuilt only when the grid size or the cell size
                            // changes. Otherwise the cached clipPath is reused, even though left
                            // and top also depend on the current width and height.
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
                                // This loop advances the local variable top itself, so top is no
                                // longer the grid's top edge after this point.
                                for (; top <= gridBottom; top += alphaBase) {
                                    clipPath.moveTo(left, top);
                                    clipPath.lineTo(gridRight, top);
                                }
                            }
                            pixelPaint.setColor(pixelGridColor);
                            pixelPaint.setStrokeWidth((float) strokeWidth);
                            canvas.drawPath(clipPath, pixelPaint);
                            // The second pass is offset by strokeWidth to draw a drop shadow under
                            // each grid line.
                            canvas.translate((float) strokeWidth, (float) strokeWidth);
                            pixelPaint.setColor(pixelGridShadowColor);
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
                    // brushSize / 2 is integer division, so odd sizes lose half a pixel of radius.
                    float temp6 = brushSize / 2;
                    float f;
                    float f3;
                    boolean drawArrow;
                    if (circleMode == 1) {
                        // In clearPath mode a ring pair appears once any timestamp exists.
                        // Otherwise it appears once the brush has a stroke. Without either, only
                        // the source ring and the arrow are drawn.
                        if (clearPath ? timestamps.size() > 0 : !brush.isEmpty()) {
                            if (clearPath) {
                                f = anchorPoint.x * scale;
                                f3 = anchorPoint.y * scale;
                            } else {
                                // The source ring follows the brush at a fixed distance
                                // canvasOffset behind the last touch point.
                                f = (lastPoint.x - canvasOffset.x) * scale;
                                f3 = (lastPoint.y - canvasOffset.y) * scale;
                            }
                            float f11 = lastPoint.x * scale;
                            float f12 = lastPoint.y * scale;
                            handlePaint.setColor(gridColor);
                            handlePaint.setStrokeWidth((float) handleStrokeWidth);
                            canvas.drawCircle(f, f3, temp6, handlePaint);
                            canvas.drawLine(f, f3, f11, f12, handlePaint);
                            canvas.drawCircle(f11, f12, temp6, handlePaint);
                            handlePaint.setColor(gridShadowColor);
                            handlePaint.setStrokeWidth((float) strokeWidth);
                            canvas.drawCircle(f, f3, temp6, handlePaint);
                            canvas.drawLine(f, f3, f11, f12, handlePaint);
                            canvas.drawCircle(f11, f12, temp6, handlePaint);
                            drawArrow = false;
                        } else {
                            f = anchorPoint.x * scale;
                            f3 = anchorPoint.y * scale;
                            handlePaint.setColor(gridColor);
                            handlePaint.setStrokeWidth((float) handleStrokeWidth);
                            canvas.drawCircle(f, f3, temp6, handlePaint);
                            handlePaint.setColor(gridShadowColor);
                            handlePaint.setStrokeWidth((float) strokeWidth);
                            canvas.drawCircle(f, f3, temp6, handlePaint);
                            drawArrow = true;
                        }
                    } else {
                        f = anchorPoint.x * scale;
                        f3 = anchorPoint.y * scale;
                        float f13 = lastPoint.x * scale;
                        float f14 = lastPoint.y * scale;
                        // In circleMode 2, a second, smaller ring of arrowSize is shown at the
                        // last point once painting has started.
                        boolean force = circleMode == 2 && !brush.isEmpty();
                        float temp10 = arrowSize / 2;
                        handlePaint.setColor(gridColor);
                        handlePaint.setStrokeWidth((float) handleStrokeWidth);
                        canvas.drawCircle(f, f3, temp6, handlePaint);
                        if (force) {
                            canvas.drawCircle(f13, f14, temp10, handlePaint);
                        }
                        handlePaint.setColor(gridShadowColor);
                        handlePaint.setStrokeWidth((float) strokeWidth);
                        canvas.drawCircle(f, f3, temp6, handlePaint);
                        if (force) {
                            canvas.drawCircle(f13, f14, temp10, handlePaint);
                        }
                        drawArrow = true;
                    }
                    if (drawArrow) {
                        // The arrow is placed just above the top of the source ring, at its centre
                        // x.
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
                fitImageToView(width, height, true);
                updateDisplayBounds(width, height);
                if (!disabled) {
                    // The transformer draws onto a cleared canvas because SRC with color 0 wipes
                    // everything drawn so far in this frame.
                    canvas.drawColor(0, PorterDuff.Mode.SRC);
                    transformer.drawScaled(canvas, scale, viewRect);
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
                if (rotateMode == 2) {
                    // In straighten mode the image is fitted at its own size and then enlarged by
                    // straightenScale. The clip below shrinks viewRect back by the same factor, so
                    // that the rotated image fully covers the visible area.
                    float straightenScale = computeStraightenScale(temp, temp2);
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
                    // Rotation and flip pivot on half of lastX/lastY, not on the centre of
                    // viewRect.
                    canvas.rotate(rotation, lastX / 2.0f, lastY / 2.0f);
                    canvas.scale(flipX ? -1.0f : 1.0f, flipY ? -1.0f : 1.0f, lastX / 2.0f, lastY / 2.0f);
                    // Filtering is requested only for angles that are not multiples of 90°, where
                    // pixels no longer line up.
                    BitmapUtils.drawBitmapAt(canvas, sourceImage.getBitmap(), viewRect.left, viewRect.top, bitmapPaint, rotation % 90.0f != 0.0f);
                    canvas.restore();
                    canvas.save();
                    // This is a 4 × 4 guide grid over the visible clip in screen space. Three
                    // interior lines are drawn each way.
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
                    gridLinePaint.setColor(gridHighOutColor);
                    gridLinePaint.setStrokeWidth((float) strokeWidth);
                    canvas.drawPath(gridLinesPath, gridLinePaint);
                    canvas.translate((float) strokeWidth, (float) strokeWidth);
                    // alphaLevel is used directly as the colour of the shadow pass.
                    gridLinePaint.setColor(alphaLevel);
                    canvas.drawPath(gridLinesPath, gridLinePaint);
                    canvas.restore();
                } else {
                    // The view is fitted to a square the size of the image diagonal, so any
                    // rotation of the image stays on screen. For example, a 3000 × 4000 image
                    // gives 5000.
                    int temp3 = (int) Math.sqrt(temp * temp + temp2 * temp2);
                    fitToSize(width, height, temp3, temp3, true);
                    updateDisplayBounds(width, height);
                    int[] rotatedSize = BitmapUtils.rotatedBounds(temp, temp2, rotation);
                    // This centres the rotated bounding box on the unrotated image. When the box
                    // is larger than the image the start values are negative. The int cast
                    // truncates them toward zero.
                    int startX = (int) (((float) temp - rotatedSize[0]) / 2.0f);
                    int startY = (int) (((float) temp2 - rotatedSize[1]) / 2.0f);
                    imageRect.set(startX, startY, rotatedSize[0] + startX, rotatedSize[1] + startY);
                    // The selection is reset to the rotated bounds only once per isDirty flag, and
                    // only if it differs. Event 18 is therefore posted only on a real change. Its
                    // second argument is always 0, because the rectangles are equal by then.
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
                    rotatedBitmapPaint.setColor(fillColor);
                    canvas.translate(viewRect.left, viewRect.top);
                    // The selection rectangle is first filled with fillColor. The image is then
                    // drawn over it with SRC_OVER, so the uncovered corners of a rotated image
                    // show the fill colour.
                    canvas.drawRect(selectionRect, rotatedBitmapPaint);
                    rotatedBitmapPaint.setColor(-1);
                    canvas.restore();
                    canvas.rotate(rotation, lastX / 2.0f, lastY / 2.0f);
                    canvas.scale(flipX ? -1.0f : 1.0f, flipY ? -1.0f : 1.0f, lastX / 2.0f, lastY / 2.0f);
                    rotatedBitmapPaint.setXfermode(srcOverMode);
                    BitmapUtils.drawBitmapAt(canvas, sourceImage.getBitmap(), viewRect.left, viewRect.top, rotatedBitmapPaint, rotation % 90.0f != 0.0f);
                    // The paint goes back to SRC afterwards, because other draws with
                    // rotatedBitmapPaint expect it.
                    rotatedBitmapPaint.setXfermode(srcMode);
                    canvas.restore();
                    scaledCropRect.left = (viewRect.left + selectionRect.left) * scale;
                    scaledCropRect.top = (viewRect.top + selectionRect.top) * scale;
                    scaledCropRect.right = (viewRect.left + selectionRect.right) * scale;
                    scaledCropRect.bottom = (viewRect.top + selectionRect.bottom) * scale;

                    float f5 = scaledCropRect.width() / 3.0f;
                    float f6 = scaledCropRect.height() / 3.0f;
                    cropPaint.setColor(gridColor);
                    cropPaint.setStrokeWidth((float) handleStrokeWidth);
                    int iter = 0;
                    // Two passes draw a rule-of-thirds frame. The first uses gridColor at the
                    // handle width; the loop body then switches to the shadow colour and stroke
                    // width for the second pass.
                    while (iter < 2) {
                        canvas.drawRect(scaledCropRect, cropPaint);
                        canvas.drawLine(scaledCropRect.left, scaledCropRect.top + f6, scaledCropRect.right, scaledCropRect.top + f6, cropPaint);
                        canvas.drawLine(scaledCropRect.left, scaledCropRect.bottom - f6, scaledCropRect.right, scaledCropRect.bottom - f6, cropPaint);
                        canvas.drawLine(scaledCropRect.left + f5, scaledCropRect.top, scaledCropRect.left + f5, scaledCropRect.bottom, cropPaint);
                        canvas.drawLine(scaledCropRect.right - f5, scaledCropRect.top, scaledCropRect.right - f5, scaledCropRect.bottom, cropPaint);
                        cropPaint.setColor(gridShadowColor);
                        cropPaint.setStrokeWidth((float) strokeWidth);
                        iter++;
                    }

                    cornerPaint.setStyle(Paint.Style.FILL);
                    cornerPaint.setStrokeWidth(0.0f);
                    cornerPaint.setColor(backgroundGridSizeY);
                    iter = 0;
                    // Corner dots are filled first, then outlined on the second pass. The style,
                    // width and colour changes inside the loop apply only to that pass.
                    while (iter < 2) {
                        canvas.drawCircle(scaledCropRect.left, scaledCropRect.top, (float) cornerRadius, cornerPaint);
                        canvas.drawCircle(scaledCropRect.right, scaledCropRect.top, (float) cornerRadius, cornerPaint);
                        canvas.drawCircle(scaledCropRect.left, scaledCropRect.bottom, (float) cornerRadius, cornerPaint);
                        canvas.drawCircle(scaledCropRect.right, scaledCropRect.bottom, (float) cornerRadius, cornerPaint);
                        cornerPaint.setStyle(Paint.Style.STROKE);
                        cornerPaint.setStrokeWidth((float) strokeWidth);
                        cornerPaint.setColor(backgroundGridPositionX);
                        iter++;
                    }
                }
                // The angle is truncated toward zero to one decimal place, not rounded. For
                // example, 12.37 displays as 12.3°.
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
                // Four rectangles darken everything outside the crop area, including the 2 px
                // inset border, without overdrawing the crop area itself.
                canvas.drawRect(-2.0f, -2.0f, (float) (width + 2), scaledCropRect.top, cropMaskPaint);
                canvas.drawRect(-2.0f, scaledCropRect.top, scaledCropRect.left, scaledCropRect.bottom, cropMaskPaint);
                canvas.drawRect(scaledCropRect.right, scaledCropRect.top, (float) (width + 2), scaledCropRect.bottom, cropMaskPaint);
                canvas.drawRect(-2.0f, scaledCropRect.bottom, (float) (width + 2), (float) (height + 2), cropMaskPaint);
                float f5 = scaledCropRect.width() / 3.0f;
                float f6 = scaledCropRect.height() / 3.0f;

                int i2 = 0;
                cropPaint.setColor(gridColor);
                cropPaint.setStrokeWidth((float) handleStrokeWidth);
                while (i2 < 2) {
                    canvas.drawRect(scaledCropRect, cropPaint);
                    canvas.drawLine(scaledCropRect.left, scaledCropRect.top + f6, scaledCropRect.right, scaledCropRect.top + f6, cropPaint);
                    canvas.drawLine(scaledCropRect.left, scaledCropRect.bottom - f6, scaledCropRect.right, scaledCropRect.bottom - f6, cropPaint);
                    canvas.drawLine(scaledCropRect.left + f5, scaledCropRect.top, scaledCropRect.left + f5, scaledCropRect.bottom, cropPaint);
                    canvas.drawLine(scaledCropRect.right - f5, scaledCropRect.top, scaledCropRect.right - f5, scaledCropRect.bottom, cropPaint);
                    canvas.drawLine(scaledCropRect.centerX() - ((float) crossSize), scaledCropRect.centerY(), crossSize + scaledCropRect.centerX(), scaledCropRect.centerY(), cropPaint);
                    canvas.drawLine(scaledCropRect.centerX(), scaledCropRect.centerY() - ((float) crossSize), scaledCropRect.centerX(), crossSize + scaledCropRect.centerY(), cropPaint);
                    cropPaint.setColor(gridShadowColor);
                    cropPaint.setStrokeWidth((float) strokeWidth);
                    i2 += 1;
                }
                // The label shows the crop offset and size in image pixels and is centred one text
                // height above the crop frame.
                String sizeLabel = selectionRect.left + "," + selectionRect.top + " - " + selectionRect.width() + " x " + selectionRect.height();
                float labelWidth = textPaint.measureText(sizeLabel);
                canvas.drawText(sizeLabel, scaledCropRect.centerX() - (labelWidth / 2.0f), scaledCropRect.top - textPaint.getTextSize(), textPaint);
            } else if (mode == 512) {
                if (fitMode == 2) {
                    // frameScale fits the target imageSize into the view. imageScale fits the
                    // source into that target and is capped at 1 unless allowUpscale is set.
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
                    // offsetPercent runs 0 to 100 across the spare space. For example, with a
                    // spare width of 200 and an offset of 50, the image starts 100 units in.
                    float imageLeft = (imageSize[0] / imageScale - viewRect.width()) * offsetPercent[0] / 100.0f;
                    float imageTop = (imageSize[1] / imageScale - viewRect.height()) * offsetPercent[1] / 100.0f;
                    fitPaint.setXfermode(srcOverMode);
                    BitmapUtils.drawBitmapAt(canvas, sourceImage.getBitmap(), imageLeft, imageTop, fitPaint, false);
                    fitPaint.setXfermode(srcMode);
                    // scaleX, scaleY, offsetX2 and offsetY2 record the transform just applied, so
                    // screen positions can be mapped back to the image. Any change to the
                    // transforms above must be reflected here.
                    scaleX = frameScale * imageScale;
                    scaleY = frameScale * imageScale;
                    offsetX2 = shiftX / imageScale + imageLeft;
                    offsetY2 = shiftY / imageScale + imageTop;
                    canvas.restore();
                    borderPaint.setColor(gridColor);
                    borderPaint.setStrokeWidth((float) handleStrokeWidth);
                    canvas.drawRect(frameLeft, frameTop, frameRight, frameBottom, borderPaint);
                    borderPaint.setColor(gridShadowColor);
                    borderPaint.setStrokeWidth((float) strokeWidth);
                    canvas.drawRect(frameLeft, frameTop, frameRight, frameBottom, borderPaint);
                } else {
                    // Fitting is capped at maxScale (2 by default), so small images are not blown
                    // up beyond that.
                    float viewScale = Math.min(Math.min(width / viewRect.width(), height / viewRect.height()), maxScale);
                    float ratioX = imageSize[0] / viewRect.width();
                    float ratioY = imageSize[1] / viewRect.height();
                    // shrink keeps the stretched image within the view. For example, with a target
                    // twice the source width, the ratio is 2, shrink is 0.5, and the x stretch
                    // nets to 1.
                    float shrink = 1.0f / Math.max(Math.max(ratioX, ratioY), 1.0f);
                    float halfTextWidth = viewRect.width() / 2.0f;
                    float halfHeight = viewRect.height() / 2.0f;
                    canvas.save();
                    canvas.clipRect(0, 0, width, height);
                    canvas.scale(viewScale, viewScale, 0.0f, 0.0f);
                    float shiftX = (width / viewScale - viewRect.width()) / 2.0f;
                    float shiftY = (height / viewScale - viewRect.height()) / 2.0f;
                    canvas.translate(shiftX, shiftY);
                    // The stretch pivots on the image centre, so the resized image stays centred
                    // in the frame.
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
                    // The outer rectangle is the target size and the inner rectangle is the source
                    // size, both at the same display scale.
                    float outerWidth = ratioX * (viewRect.width() * viewScale * shrink);
                    float outerHeight = ratioY * (viewRect.height() * viewScale * shrink);
                    borderPaint.setColor(gridColor);
                    borderPaint.setStrokeWidth((float) handleStrokeWidth);
                    canvas.drawRect(centerX - outerWidth / 2.0f, centerY - outerHeight / 2.0f, centerX + outerWidth / 2.0f, centerY + outerHeight / 2.0f, borderPaint);
                    borderPaint.setColor(gridShadowColor);
                    borderPaint.setStrokeWidth((float) strokeWidth);
                    canvas.drawRect(centerX - outerWidth / 2.0f, centerY - outerHeight / 2.0f, centerX + outerWidth / 2.0f, centerY + outerHeight / 2.0f, borderPaint);
                    float innerWidth = viewRect.width() * viewScale * shrink;
                    float innerHeight = viewRect.height() * viewScale * shrink;
                    borderPaint.setColor(gridColor);
                    borderPaint.setStrokeWidth((float) handleStrokeWidth);
                    canvas.drawRect(centerX - innerWidth / 2.0f, centerY - innerHeight / 2.0f, centerX + innerWidth / 2.0f, centerY + innerHeight / 2.0f, borderPaint);
                    borderPaint.setColor(gridShadowColor);
                    borderPaint.setStrokeWidth((float) strokeWidth);
                    canvas.drawRect(centerX - innerWidth / 2.0f, centerY - innerHeight / 2.0f, centerX + innerWidth / 2.0f, centerY + innerHeight / 2.0f, borderPaint);
                    canvas.restore();
                }
            }
            // These overlays are drawn for every mode, after the mode's own drawing, so they
            // always sit on top.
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
                // The handle's controls are drawn again in screen space, so their size does not
                // change with zoom.
                activeHandle2.drawAt(canvas, scale, scale * viewRect.left, scale * viewRect.top, false);
                frameOverlay.draw(canvas, scale, viewRect.left, viewRect.top);
            }
            drawOverlay(canvas);
            canvas.restore();
        }
    }

}
