package app.editor;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import lib.gesture.DragHandler;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.shape.Brush;
import lib.shape.EditableItem;
import lib.shape.LayerStack;
import lib.shape.ShapeView;

public class CropView extends View implements DragHandler.HandlerCallback {

    private int viewportWidth;
    private int viewportHeight;
    private float layoutX;
    private float layoutY;
    private float scale;
    private float rotation;
    private BitmapHolder sourceImage;
    private BitmapHolder workImage;
    private int patternEraseSize;
    private int patternEraseHardness;
    private Brush stampLayer;
    private CloneFilter filter;
    private Brush workLayer;
    private int filterBrushSize;
    private int filterBrushHardness;
    private int eraseBrushSize;
    private int eraseBrushHardness;
    private Brush patternLayer;
    private int patternColor;
    private int patternBrushSize;
    private int patternBrushHardness;
    private LoupeView magnifier;
    private int brushSize;
    private int brushHardness;
    private int stampEraseSize;
    private int stampEraseHardness;
    private LayerStack transformer;
    private int cornerRadius;
    private int touchSlop;
    private int handleLength;
    private int handleThickness;
    private int frameWidth;
    private int minPinchDistance;
    private int frameColor;
    private String modeTag = "";
    private int mode = 0;
    private long lastEventTime = 0L;
    private boolean busy = false;
    private RectF viewRect = new RectF();
    private Rect imageBounds = new Rect();
    private Rect mAllowed = new Rect();
    private Rect mapRect = new Rect();
    private Rect imageRect = new Rect();
    private float maxScale = 2.0F;
    private float zoomLevel = 1.0F;
    private boolean aspectLocked = false;
    private boolean aspectPending = false;
    private int offsetFactor = 0;
    private float[] aspectRatio = new float[2];
    private TouchObserver touchObserver = null;
    private EditableItem activeHandle2 = null;
    private boolean enabled2 = true;
    private int blendMode = 1;
    private ShapeView activeEffect = null;
    private boolean autoStretch = true;
    private int brushStyle = 1;
    private int drawingMode = 1;
    private int pixelTool = 4;
    private float offsetX = 0.0F;
    private float offsetY = 0.0F;
    private int pixelZoom = 10;
    private int pixelX = 0;
    private int pixelY = 0;
    private int stampMode = 1;
    private boolean eraseMode = false;
    private boolean handleSelected = false;
    private ArrayList<Long> pathStamps = new ArrayList<>();
    private int alpha = 255;
    private PointF stampPosition = new PointF();
    private PointF stampOffset = new PointF();
    private int resizeTool = 1;
    private float scaleX = 1.0F;
    private float scaleY = 1.0F;
    private float offsetX2 = 0.0F;
    private float offsetY2 = 0.0F;
    private boolean disabled = false;
    private boolean cancelled = false;
    private int touchMode = 0;
    private int hitFlags = 0;
    private PointF touchStartPoint = new PointF();
    private PointF touchStartView = new PointF();
    private PointF pivotPoint = new PointF();
    private PointF pivotView = new PointF();
    private PointF touchCurrentPoint = new PointF();
    private boolean touching = false;
    private float oldDist = 1.0F;
    private float startScale = 0.0F;
    private float startRotation = 0.0F;
    private int startZoom = 0;
    private PointF startOffset = new PointF();
    private RectF edgeRect = new RectF();
    private Rect startMapRect = new Rect();
    private Rect intermediate = new Rect();

    private static final class BrushState {
        float x;
        float y;
        Brush brush;
        boolean active;
        int color;
        float size;
        float offsetX;
        float offsetY;
        long[] stamps;
    }

    private static class PendingTask {
        String name;
        int flags;
        Callback callback;
    }

    public interface Callback {
        void onResult(TaskResult result);
    }

    public void setMagnifierSize(int size) {
        magnifier.setSize(size);
    }

    public void setMagnifying(boolean enable, boolean colorMode) {
        // The field named disabled holds the magnifier state, so a repeated call with the same
        // flag returns early and does not redraw or reset the color source.
        if (disabled == enable) return;
        disabled = enable;
        cancelled = colorMode;
        if (disabled) {
            // The current view content is rendered into the work bitmap first, so a loupe sampling
            // from workImage sees the strokes drawn so far.
            drawToBitmap(workImage.getBitmap());
            magnifier.showAt(this, true);
            // Set sample bitmap for the loupe to pick colors from
            if (cancelled) {
                magnifier.setColorSource(sourceImage);
            } else if (mode != 4 && mode != 8 && mode != 16 && mode != 64) {
                magnifier.setColorSource(sourceImage);
            } else {
                // Modes 4, 8, 16 and 64 paint into workImage, so colors are picked from it; if it
                // is not available, the unedited source image is used.
                magnifier.setColorSource(workImage.isAvailable() ? workImage : sourceImage);
            }

            float vcX = getWidth() / 2.0F;
            float vcY = getHeight() / 2.0F;
            // Each mode maps the view center to image space with its own transform: mode 512
            // divides by scaleX/scaleY and subtracts offsetX2/offsetY2, mode 16 uses the
            // pixel-editor offset and zoom, and the rest use scale and viewRect.
            if (mode == 512)
                magnifier.updateSample(vcX / scaleX - offsetX2, vcY / scaleY - offsetY2, scaleX, scaleY);
            else if (mode == 16)
                magnifier.updateSample(offsetX, offsetY, pixelZoom, pixelZoom);
            else// when drawing, start with focal point centered
                magnifier.updateSample(vcX / scale - viewRect.left, vcY / scale - viewRect.top, scale, scale);
        } else {
            magnifier.hide();
        }
        postInvalidate();
    }

    /**
     * Returns true while the loupe is shown, so touch handlers consume the event and skip normal
     * tool handling.
     */
    private boolean moveMagnifier(float vx, float vy, float ubx, float uby) {
        if (!disabled) return false;
        if (mode == 512)
            magnifier.updateSample(vx / scaleX - offsetX2, vy / scaleY - offsetY2, scaleX, scaleY);
        else if (mode == 16) {
            // In pixel mode the view center maps to (offsetX, offsetY) and every image pixel spans
            // pixelZoom view pixels; with a width of 1080, vx 640 and zoom 10, fX is offsetX +
            // (640 - 540) / 10 = offsetX + 10. getWidth() / 2 is integer division.
            float fX = offsetX + (vx - getWidth() / 2) / pixelZoom;
            float fY = offsetY + (vy - getHeight() / 2) / pixelZoom;
            magnifier.updateSample(fX, fY, pixelZoom, pixelZoom);
        }
        else// when drawing, update focal point
            magnifier.updateSample(ubx, uby, scale, scale);
        return true;
    }

    private boolean isMagnifying() {
        return disabled;
    }

    /**
     * Same mapping as moveMagnifier, kept as a separate entry point.
     */
    private boolean moveMagnifierAt(float vx, float vy, float ubx, float uby) {
        if (!disabled) return false;
        if (mode == 512)
            magnifier.updateSample(vx / scaleX - offsetX2, vy / scaleY - offsetY2, scaleX, scaleY);
        else if (mode == 16) {
            float fX = offsetX + (vx - getWidth() / 2) / pixelZoom;
            float fY = offsetY + (vy - getHeight() / 2) / pixelZoom;
            magnifier.updateSample(fX, fY, pixelZoom, pixelZoom);
        }
        else// when drawing, update focal point
            magnifier.updateSample(ubx, uby, scale, scale);
        return true;
    }

    /**
     * Hides the loupe and reports the picked color as event 20; this must come after the hide so
     * that listeners see the final state. Returns false if the loupe was not showing.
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
     * Opens the zoom preview unless the color-picking loupe already owns the magnifier. With
     * overlay set, the preview follows the active handle only when its item is text-editable; in
     * that case the caller passes the content size as the focal point.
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
                        magnifier.setZoomSourceScaled(sourceImage, eraseBrushSize / scale);
                    else if (brushStyle == 2)
                        magnifier.setZoomSourceScaled(sourceImage, 0.0F);
                }
            } else if (mode == 256) {
                magnifier.setZoomSource(sourceImage);
                // stick the focal point to the dragged crop edges
                if (hasHitFlag(1))
                    ubx = imageRect.left;
                else if (hasHitFlag(4))
                    ubx = imageRect.right;
                if (hasHitFlag(2))
                    uby = imageRect.top;
                else if (hasHitFlag(8))
                    uby = imageRect.bottom;
            }
            else if (mode == 8) {
                if (drawingMode == 1)
                    magnifier.setZoomSourceScaled(workImage, patternBrushSize / scale);
                else if (drawingMode == 3)
                    magnifier.setZoomSourceScaled(workImage, patternEraseSize / scale);
                else if (drawingMode == 2)
                    magnifier.setZoomSourceScaled(sourceImage, 0.0F);
            } else if (mode == 32) {
                if (handleSelected)
                    magnifier.setZoomSourceScaled(workImage, brushSize / scale);
                else if (stampMode == 1)
                    magnifier.setZoomSourceScaled(workImage, brushSize / scale);
                else if (stampMode == 2)
                    magnifier.setZoomSourceScaled(workImage, stampEraseSize / scale);
            }
            else
                magnifier.setZoomSource(sourceImage);
            magnifier.updateSample(ubx, uby, scale, scale);
        }
    }

    /**
     * Keeps the preview focal point on the dragged crop edge in the same way showPreview does, so
     * the loupe does not jump between down and move events.
     */
    private void updatePreview(float ubx, float uby, boolean overlay) {
        if (disabled) return;
        if (overlay) {
            if (activeHandle2.isTextEditable())
                magnifier.updateSample(ubx, uby, scale, scale);
        } else {
            if (mode == 256) {
                if (hasHitFlag(1))
                    ubx = imageRect.left;
                else if (hasHitFlag(4))
                    ubx = imageRect.right;
                if (hasHitFlag(2))
                    uby = imageRect.top;
                else if (hasHitFlag(8))
                    uby = imageRect.bottom;
            }
            magnifier.updateSample(ubx, uby, scale, scale);
        }
    }

    private void hidePreview(float ubx, float uby)  {
        if (disabled) return;
        magnifier.hide();
    }

    // Hit flags: 1 left, 2 top, 4 right, 8 bottom edge of the crop rectangle,
    // 16 inside the crop rectangle, 32 inside the image bounds
    private void updateHitFlags(float ubx, float uby) {
        // The touch tolerance is cornerRadius view pixels changed to image units, so hit areas
        // keep the same size on screen at any zoom level.
        float anchorDelta = cornerRadius / scale;
        hitFlags = 0;
        // edgeRect holds signed distances from the touch to each crop edge. An edge is hit when
        // its distance is within tolerance and the touch lies within the span of that edge,
        // widened by the tolerance at both ends.
        edgeRect.set(imageRect.left - ubx, imageRect.top - uby, imageRect.right - ubx, imageRect.bottom - uby);
        if (Math.abs(edgeRect.left) < anchorDelta && edgeRect.top < anchorDelta && edgeRect.bottom > -anchorDelta)
            hitFlags |= 1;
        if (Math.abs(edgeRect.top) < anchorDelta && edgeRect.left < anchorDelta && edgeRect.right > -anchorDelta)
            hitFlags |= 2;
        if (Math.abs(edgeRect.right) < anchorDelta && edgeRect.top < anchorDelta && edgeRect.bottom > -anchorDelta)
            hitFlags |= 4;
        if (Math.abs(edgeRect.bottom) < anchorDelta && edgeRect.left < anchorDelta && edgeRect.right > -anchorDelta)
            hitFlags |= 8;
        // The casts to int truncate the coordinates, so a touch a fraction of a pixel past the
        // left or top edge may still count as inside.
        if (imageRect.contains((int) ubx, (int) uby))
            hitFlags |= 0x10;
        if (imageBounds.contains((int) ubx, (int) uby))
            hitFlags |= 0x20;
    }

    /**
     * Every bit of flag must be set; for example, hasHitFlag(3) is true only when both the left
     * and top edges are hit, which is a corner.
     */
    private boolean hasHitFlag(int flag) {
        return ((hitFlags & flag) == flag);
    }

    /**
     * Records where the gesture started and takes a snapshot of scale, rotation, zoom, offsets and
     * mapRect; later drag and pinch steps are computed against this snapshot, not against the last
     * event.
     */
    private void startDrag(float ubx, float uby, float vx, float vy) {
        touchStartPoint.set(ubx, uby);
        touchStartView.set(vx, vy);
        touchCurrentPoint.set(touchStartPoint);
        startScale = scale;
        startRotation = rotation;
        startZoom = pixelZoom;
        startOffset.set(offsetX, offsetY);
        startMapRect.set(mapRect);
        touchMode = 1;
    }


    /**
     * The view-to-image mapping is ubx = vx / scale - viewRect.left; for example, vx 300 at scale
     * 2 with left 50 gives ubx 100.
     */
    private boolean handleTouchDown(MotionEvent e) {
        if (!isCropEnabled())
            return false;

        float vx = e.getX();
        float vy = e.getY();
        float ubx = vx / scale - viewRect.left;
        float uby = vy / scale - viewRect.top;

        // A showing loupe takes every touch-down, so no tool stroke starts while a color is being
        // picked.
        if (moveMagnifier(vx, vy, ubx, uby)) {
            return true;
        }

        touching = true;
        startDrag(ubx, uby, vx, vy);

        // An observer that returns true consumes the touch after the drag start has been recorded.
        if (touchObserver != null && touchObserver.onTouch(0, vx, vy)) {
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
            if (!autoStretch) {
                autoStretch = true;
                postInvalidate();
            }
            if (blendMode == 2) {
                if (activeEffect != null && activeEffect.onTouchDown(scale, ubx, uby, vx, vy)) {
                    postInvalidate();
                    return true;
                }
            } else if (blendMode == 3) {
                if (brushStyle == 1) {
                    workLayer.startStroke(0, ubx, uby, -1, filterBrushSize / scale, filterBrushHardness);
                    showPreview(ubx, uby, false);
                } else if (brushStyle == 2) {
                    if (filter.onTouchDown(ubx, uby, scale))
                        showPreview(filter.getOffsetX() + ubx, filter.getOffsetY() + uby, false);
                } else if (brushStyle == 3) {
                    workLayer.startStroke(1, ubx, uby, -1, eraseBrushSize / scale, eraseBrushHardness);
                    showPreview(ubx, uby, false);
                }
            }
            return true;

        } else if (mode == 8) {
            if (drawingMode == 1) {
                patternLayer.startStroke(0, ubx, uby, patternColor, patternBrushSize / scale, patternBrushHardness);
                showPreview(ubx, uby, false);
            } else if (drawingMode == 2) {
                if (filter.onTouchDown(ubx, uby, scale))
                    showPreview(filter.getOffsetX() + ubx, filter.getOffsetY() + uby, false);
            } else if (drawingMode == 3) {
                patternLayer.startStroke(1, ubx, uby, -1, patternEraseSize / scale, patternEraseHardness);
                showPreview(ubx, uby, false);
            }
            return true;

        } else if (mode == 16) {
            if (pixelTool == 1 || pixelTool == 2) {
                pixelX = (int) Math.floor(offsetX + (vx - getWidth() / 2) / pixelZoom);
                pixelY = (int) Math.floor(offsetY + (vy - getHeight() / 2) / pixelZoom);
                selectRegion(pixelX, pixelY, pixelX, pixelY);
                postInvalidate();
            } else if (pixelTool == 3) {
                edgeRect.set(0.0F, 0.0F, 0.0F, 0.0F);
            }
            return true;

        } else if (mode == 32) {
            handleSelected = false;
            // A touch within one brush radius of the stamp source, in both axes, selects the
            // source handle so it can be moved and does not start painting.
            if (Math.abs(ubx - stampPosition.x) < brushSize / scale && Math.abs(uby - stampPosition.y) < brushSize / scale) {
                handleSelected = true;
                showPreview(ubx, uby, false);

            } else if (stampMode == 1) {
                stampOffset.set(ubx - stampPosition.x, uby - stampPosition.y);
                if (eraseMode) {
                    stampLayer.configure(0, -1, 0, 0.0F, brushHardness);
                    pathStamps.clear();
                    addCloneStamp(ubx - stampOffset.x, uby - stampOffset.y);
                } else {
                    // The chosen alpha goes in the top byte and white in the RGB bytes; for
                    // example, alpha 128 gives 0x80FFFFFF.
                    int argb = alpha << 24 | 0xFFFFFF;
                    stampLayer.startStroke(0, stampPosition.x, stampPosition.y, argb, (int) (brushSize / scale), brushHardness);
                    stampLayer.setStyle(1);
                }
                showPreview(ubx, uby, false);
            } else if (stampMode == 2) {
                stampOffset.set(0.0F, 0.0F);
                stampLayer.startStroke(1, ubx, uby, -1, stampEraseSize / scale, stampEraseHardness);
                stampLayer.setStyle(1);
                showPreview(ubx, uby, false);
            }
            return true;

        } else if (mode == 64) {
            if (transformer.handleTouchDown(scale, ubx, uby, vx, vy)) {
                postInvalidate();
                postCurrentEvent(16, 0, 0.0F, Integer.valueOf(transformer.getSelectedCount()));
            } else {
                postInvalidate();
            }
            return true;

        } else if (mode == 128) {
            updateHitFlags(ubx, uby);
            // In mode 128 only corner hits (3, 6, 12, 9) resize. A touch inside the image bounds
            // falls back to pure flag 32, which means a move, and any other touch is refused.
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
            if (hasHitFlag(1) || hasHitFlag(2) || hasHitFlag(4) || hasHitFlag(8)) {
                if (!aspectPending)
                    showPreview(ubx, uby, false);
                return true;
            }
            // In crop mode a touch that is not on an edge is still consumed, but it clears the
            // flags so the drag does nothing.
            hitFlags = 0;
            return true;
        }
        return false;
    }

    /**
     * Reads pointers 0 and 1 without checking the count, so the caller must make sure the event
     * has at least two pointers.
     */
    private float pinchDistance(MotionEvent e) {
        float dx = e.getX(0) - e.getX(1);
        float dy = e.getY(0) - e.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private void midpoint(PointF p, MotionEvent e) {
        p.set((e.getX(0) + e.getX(1)) / 2.0F, (e.getY(0) + e.getY(1)) / 2.0F);
    }

    /**
     * Any touch already in progress (observer, handle, effect, transform) is cancelled first, so
     * the second finger does not leave a stroke or move half-applied.
     */
    private boolean startPinch(MotionEvent e) {
        if (!isCropEnabled() || isMagnifying())
            return false;
        touching = false;

        if (touchObserver != null)
            touchObserver.onTouch(3, e.getX(), e.getY());

        if (activeHandle2 != null && enabled2) {
            activeHandle2.cancelTouch();
            postCurrentEvent(12, 0, 0.0F, null);
        }

        if (mode == 4 && blendMode == 2 && activeEffect != null) {
            activeEffect.cancelTouch();
        }
        if (mode == 64) {
            transformer.cancelTouch();
        }

        // only the tools that allow zooming start a pinch
        if (touchMode != 2
                && (mode == 1
                || mode == 2
                || mode == 4 && (blendMode == 1 || blendMode == 2 || blendMode == 3 && brushStyle == 4)
                || mode == 8 && drawingMode == 4
                || mode == 16 && (pixelTool == 4 || pixelTool == 3)
                || mode == 32 && stampMode == 3
                || mode == 64
                || mode == 256
                || mode == 512 && resizeTool == 1)) {
            oldDist = pinchDistance(e);
            // Fingers closer together than minPinchDistance would make the ratio unstable. The
            // event is still consumed, but touchMode stays as it was and no pinch starts.
            if (oldDist > minPinchDistance) {
                midpoint(pivotView, e);
                // The pinch center is stored in image coordinates, so applyZoom can keep that
                // image point under the fingers.
                pivotPoint.x = pivotView.x / scale - viewRect.left;
                pivotPoint.y = pivotView.y / scale - viewRect.top;

                startMapRect.set(mapRect);

                startOffset.x = offsetX;
                startOffset.y = offsetY;
                touchMode = 2;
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
        if (hasHitFlag(1) || hasHitFlag(4))
            fromHeight = false;
        else if (hasHitFlag(2) || hasHitFlag(8))
            fromHeight = true;
        else {
            // No edge flag is set, so the previous rectangle is kept without change.
            intermediate.set(previous);
            return;
        }

        if (fromHeight) {
            maxWidth = (int) (aspectRatio[0] * maxHeight / aspectRatio[1]);
            // A computed size of 0 or less, as with an extreme ratio or a tiny dragged size, drops
            // this step and keeps the previous rectangle.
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
            rectCenterY = centerY;
            centerX = rectCenterX;
        }
        BitmapUtils.centerRect(intermediate, imageBounds, centerX, rectCenterY, maxWidth, maxHeight, true);
    }

    private boolean resizeCropRect(float x, float y) {
        // The crop cannot get narrower than two corner radii on screen; for example, radius 24 at
        // scale 2 gives 24 image pixels.
        float minimumRectangleResize = cornerRadius * 2.0F / scale;
        intermediate.set(imageRect);
        boolean match = false;
        if (hasHitFlag(1)) {
            intermediate.left = (int) Math.max(Math.min(edgeRect.left + x, intermediate.right - minimumRectangleResize), imageBounds.left);
            match = true;
        } else if (hasHitFlag(4)) {
            intermediate.right = (int) Math.min(Math.max(edgeRect.right + x, intermediate.left + minimumRectangleResize), imageBounds.right);
            match = true;
        }
        if (hasHitFlag(2)) {
            intermediate.top = (int) Math.max(Math.min(edgeRect.top + y, intermediate.bottom - minimumRectangleResize), imageBounds.top);
            match = true;
        } else if (hasHitFlag(8)) {
            intermediate.bottom = (int) Math.min(Math.max(edgeRect.bottom + y, minimumRectangleResize + intermediate.top), imageBounds.bottom);
            match = true;
        }
        fitToAspect(intermediate, imageRect);

        // The change is posted only when the rectangle really changed. The event argument is 1
        // when the crop differs from the full image bounds.
        if (!intermediate.equals(imageRect)) {
            imageRect.set(intermediate);
            postInvalidate();
            postCurrentEvent(18, !imageRect.equals(imageBounds) ? 1 : 0, 0.0F, imageRect);
        }
        return match;
    }

    private boolean moveCropRect(float x, float y) {

        float dX, dY;
        // With offsetFactor above 1, each step moves only part of the remaining distance and
        // touchCurrentPoint moves along with it, which gives a damped drag; for example, factor 4
        // moves a quarter of the gap.
        if (mode == 256 && offsetFactor > 1) {
            dX = (touchCurrentPoint.x - x) / offsetFactor;
            dY = (touchCurrentPoint.y - y) / offsetFactor;
            touchCurrentPoint.x = x + dX;
            touchCurrentPoint.y = y + dY;
        } else {
            dX = touchStartPoint.x - x;
            dY = touchStartPoint.y - y;
        }

        // The offset is clamped so mapRect stays inside mAllowed; a positive dX is limited by the
        // space left on the right.
        dX = Math.min(Math.max(dX, mAllowed.left - mapRect.left), mAllowed.right - mapRect.right);
        dY = Math.min(Math.max(dY, mAllowed.top - mapRect.top), mAllowed.bottom - mapRect.bottom);

        if (dX != 0 || dY != 0) {
            mapRect.offset((int) dX, (int) dY);
            imageRect.set(mapRect);
            updateViewLayout();
            postInvalidate();

            if (mode == 256 || mode == 128) {
                postCurrentEvent(18, imageRect.equals(imageBounds) ? 0 : 1, 0.0F, imageRect);
            }
        }
        return true;
    }

    private boolean applyZoom(float x) {
        if (x > minPinchDistance) {
            // Sizes are relative to the snapshot taken at the pinch start, not to the last frame,
            // so rounding errors do not add up over the gesture.
            float relScale = x / oldDist;

            float originX = startMapRect.centerX();
            float originY = startMapRect.centerY();
            float newWidth = startMapRect.width() / relScale;
            float newHeight = startMapRect.height() / relScale;
            float newScale = Math.min(Math.max(startScale * relScale, getMinimumValueOfCurrentMaxScale()), maxScale);

            // drawAfter records a change in scale even when the rectangle does not change, so the
            // view still redraws.
            boolean drawAfter = zoomLevel != newScale;
            zoomLevel = newScale;

            // the minimum number of displayed pixels
            float limitScaleWidth = viewportWidth / maxScale;
            float limitScaleHeight = viewportHeight / maxScale;
            boolean keepAspect = false;
            if (mode == 256) {
                // In crop mode, zoom stops once maxScale is reached and fewer pixels than the
                // viewport at maxScale would show, or when a side drops below one pixel.
                if (zoomLevel >= maxScale && newWidth < limitScaleWidth && newHeight < limitScaleHeight
                        || newWidth < 1.0F || newHeight < 1.0F) {
                    if (drawAfter)
                        postInvalidate();
                    return true;
                }
                if (aspectLocked)
                    keepAspect = true;
            } else {
                // On zoom-in outside crop mode, the size is reset to the starting rectangle and
                // shrunk only enough that the area fits the viewport at the new zoom.
                if (relScale > 1.0F) {
                    newWidth = startMapRect.width();
                    newHeight = startMapRect.height();
                    float fitX = zoomLevel * newWidth / viewportWidth;
                    float fitY = zoomLevel * newHeight / viewportHeight;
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
            BitmapUtils.centerRect(rect, mAllowed, (int) (originX - shiftX), (int) (originY - shiftY), (int) newWidth, (int) newHeight, keepAspect);

            if (!rect.equals(mapRect)) {
                mapRect.set(rect);
                imageRect.set(mapRect);
                postInvalidate();
                if (mode == 256 || mode == 128) {
                    postCurrentEvent(18, imageRect.equals(imageBounds) ? 0 : 1, 0.0F, imageRect);
                }
            } else if (drawAfter)
                postInvalidate();
        }
        return true;
    }

    /**
     * Returns true only while the finger has stayed within touchSlop on both axes since the
     * touch-down. Once it leaves, touching is cleared for the rest of the gesture.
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
}
