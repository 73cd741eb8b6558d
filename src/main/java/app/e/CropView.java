package app.e;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import lib.shape.Brush;
import lib.shape.EditableItem;
import lib.shape.LayerStack;
import lib.shape.ShapeView;
import lib.f.DragHandler;
import lib.ui.widget.WidgetUtils;

public class CropView extends View implements DragHandler.HandlerCallback {

    private float scale;

    private float rotationAngle;

    private TouchOverlay touchOverlay;

    private int drawingSize;

    private Brush circleStroke;

    private LassoPath lassoPath;

    private Brush brushStroke;

    private int brushSize;

    private TouchOverlay brushOverlay;

    private Brush drawingStroke;

    private int drawingColor;

    private LayoutListener layoutListener;

    private int circleSize;

    private LayerStack layerStack;

    private int viewPadding;

    private int handleSize;

    private int brushMoveThreshold;

    private int drawingMoveThreshold;

    private int circleMoveThreshold;

    private int minPinchDistance;

    private int iconSize;

    private int minGridZoom;

    private int maxGridZoom;

    private int drawingAlpha;

    private boolean snapToPixels;

    private String text = "";

    private int mode = 0;

    private boolean enabled = false;

    private RectF viewRect = new RectF();

    private Rect imageRect = new Rect();

    private Rect clipRect2 = new Rect();

    private Rect selectionRect = new Rect();

    private boolean isMoving = false;

    private boolean aspectPending = false;

    private int cropTouchScale = 0;

    private Layer overlayController = null;

    private EditableItem activeHandle2 = null;

    private boolean enabled2 = true;

    private int blendMode = 1;

    private ShapeView activeEffect = null;

    private int brushStyle = 1;

    private ArrayList<Brush> strokes = new ArrayList<>();

    private ArrayList<Brush> activeTiles = new ArrayList<>();

    private int drawingMode = 1;

    private ArrayList<PendingEdit> drawingUndoStack = new ArrayList<>();

    private ArrayList<PendingEdit> drawingRedoStack = new ArrayList<>();

    private int gridMode = 4;

    private float offsetX = 0;

    private float offsetY = 0;

    private int alphaBase = 10;

    private int cropMode = 0;

    private int actionType = 0;

    private int circleMode = 1;

    private boolean clearPath = false;

    private boolean anchored = false;

    private boolean clipped = false;

    private boolean circleSelected = false;

    private ArrayList<Long> timestamps = new ArrayList<>();

    private PointF anchorPoint = new PointF();

    private PointF canvasOffset = new PointF();

    private ArrayList<StrokeState> edits = new ArrayList<>();

    private ArrayList<StrokeState> redoEdits = new ArrayList<>();

    private int rotateMode = 1;

    private boolean isInteractive = true;

    private boolean isDirty = false;

    private float minAngle = -45.0f / 3.0f;

    private float maxAngle = 45.0f / 3.0f;

    private int dragState = 0;

    private int activePointers = 0;

    private PointF downPoint = new PointF();

    private PointF cornerB = new PointF();

    private PointF cornerD = new PointF();

    private PointF lastPoint = new PointF();

    private float currentScale = 1.0f;

    private float startRotation = 0.0f;

    private int pivotIndex = 0;

    private PointF baseOffset = new PointF();

    private RectF cropBounds = new RectF();

    private boolean handleMove(MotionEvent event) {
        boolean handled = true;
        if (!isImageLoaded()) {
            handled = false;
        } else {
            float x = event.getX();
            float y = event.getY();
            // View pixels are converted to image coordinates by dividing by scale and then
            // removing the viewRect origin. Every mode below works in these image coordinates.
            float imageX = x / scale - viewRect.left;
            float imageY = y / scale - viewRect.top;
            if (!handleControlMove(x, y, imageX, imageY)) {
                if (dragState == 0) {
                    handled = false;
                } else {
                    // A single-finger drag first updates tap tracking, then gives
                    // overlayController and the active handle a chance to consume the move before
                    // any mode-specific handling.
                    if (dragState == 1) {
                        updateTapState(x, y);
                    }
                    if (dragState == 1) {
                        if (overlayController != null && overlayController.onTouch(2, x, y)) {
                            return handled;
                        }
                        if (activeHandle2 != null && enabled2 && activeHandle2.onTouchMove(scale, imageX, imageY)) {
                            moveLoupe(activeHandle2.getAnchorX(), activeHandle2.getAnchorY(), true);
                            postInvalidate();
                            return handled;
                        }
                    }
                    // Modes 1 and 2, and any mode not listed below, fall through to plain pan or
                    // pinch-zoom handling.
                    if (mode != 1 && mode != 2) {
                        if (mode == 4) {
                            if (dragState == 1) {
                                if (blendMode == 1) {
                                    pan(imageX, imageY);
                                } else if (blendMode == 2) {
                                    if (activeEffect != null && activeEffect.onTouchMove(scale, imageX, imageY)) {
                                        postInvalidate();
                                    } else {
                                        pan(imageX, imageY);
                                    }
                                } else if (blendMode == 3) {
                                    if (brushStyle != 1 && brushStyle != 2 && brushStyle != 3) {
                                        if (brushStyle == 4) {
                                            pan(imageX, imageY);
                                        }
                                    } else {
                                        // Stroke points are added only after moving at least
                                        // brushMoveThreshold view pixels on either axis; dividing
                                        // by scale expresses that threshold in image units. This
                                        // drops jitter and limits the path size.
                                        float dx = Math.abs(imageX - lastPoint.x);
                                        float dy = Math.abs(imageY - lastPoint.y);
                                        float threshold = brushMoveThreshold / scale;
                                        if (dx >= threshold || dy >= threshold) {
                                            if (brushStyle == 2) {
                                                lassoPath.addPoint(imageX, imageY, scale);
                                                moveLoupe(lassoPath.getOffsetX() + imageX, lassoPath.getOffsetY() + imageY, false);
                                            } else {
                                                // Each segment is a quadratic curve through the
                                                // previous point, ending at the midpoint of the
                                                // previous and current points. This gives a smooth
                                                // path; finishTouch closes it with a lineTo to the
                                                // last point.
                                                brushStroke.quadTo(lastPoint.x, lastPoint.y, (lastPoint.x + imageX) / 2.0F,
                                                        (lastPoint.y + imageY) / 2.0F);
                                                moveLoupe(imageX, imageY, false);
                                            }
                                            lastPoint.x = imageX;
                                            lastPoint.y = imageY;
                                            postInvalidate();
                                        }
                                    }
                                }
                            } else if (dragState == 2) {
                                if (blendMode == 1) {
                                    pinchZoom(getPinchDistance(event));
                                } else if (blendMode == 2) {
                                    pinchZoom(getPinchDistance(event));
                                } else if (blendMode == 3 && brushStyle != 1 && brushStyle != 2 && brushStyle != 3
                                        && brushStyle == 4) {
                                    pinchZoom(getPinchDistance(event));
                                }
                            }
                        } else if (mode == 8) {
                            if (dragState == 1) {
                                if (drawingMode != 1 && drawingMode != 2 && drawingMode != 3) {
                                    if (drawingMode == 4) {
                                        pan(imageX, imageY);
                                    }
                                } else {
                                    float dx = Math.abs(imageX - lastPoint.x);
                                    float dy = Math.abs(imageY - lastPoint.y);
                                    float threshold = drawingMoveThreshold / scale;
                                    if (dx >= threshold || dy >= threshold) {
                                        if (drawingMode == 2) {
                                            lassoPath.addPoint(imageX, imageY, scale);
                                            moveLoupe(lassoPath.getOffsetX() + imageX, lassoPath.getOffsetY() + imageY, false);
                                        } else {
                                            drawingStroke.quadTo(lastPoint.x, lastPoint.y, (lastPoint.x + imageX) / 2.0F,
                                                    (lastPoint.y + imageY) / 2.0F);
                                            moveLoupe(imageX, imageY, false);
                                        }
                                        lastPoint.x = imageX;
                                        lastPoint.y = imageY;
                                        postInvalidate();
                                    }
                                }
                            } else if (dragState == 2 && drawingMode == 4) {
                                pinchZoom(getPinchDistance(event));
                            }
                        } else if (mode == 16) {
                            if (dragState == 1) {
                                if (gridMode != 1 && gridMode != 2) {
                                    if (gridMode == 3) {
                                        // Grid panning converts the finger's pixel travel from
                                        // cornerB into cells by dividing by alphaBase. cropBounds
                                        // caches the last cell delta, so identical moves cause no
                                        // redraw.
                                        float moveX = (cornerB.x - x) / alphaBase;
                                        float moveY = (cornerB.y - y) / alphaBase;
                                        if (snapToPixels) {
                                            moveX = (int) moveX;
                                            moveY = (int) moveY;
                                        }
                                        if (moveX != cropBounds.left || moveY != cropBounds.top) {
                                            cropBounds.set(moveX, moveY, 0.0F, 0.0F);
                                            // The offset is clamped to [0, width] and [0, height]
                                            // of viewRect, so the grid can't be panned past the
                                            // image.
                                            float newX = Math.min(Math.max(0.0F, moveX + baseOffset.x), viewRect.width());
                                            float newY = Math.min(Math.max(0.0F, moveY + baseOffset.y), viewRect.height());
                                            if (snapToPixels) {
                                                newX = (int) newX;
                                                newY = (int) newY;
                                            }
                                            if (newX != offsetX || newY != offsetY) {
                                                offsetX = newX;
                                                offsetY = newY;
                                                postInvalidate();
                                            }
                                        }
                                    } else if (gridMode == 4) {
                                        pan(imageX, imageY);
                                    }
                                } else {
                                    // Cell under the finger, relative to the view center.
                                    int cellX = (int) Math.floor(offsetX + (x - getWidth() / 2) / alphaBase);
                                    int cellY = (int) Math.floor(offsetY + (y - getHeight() / 2) / alphaBase);
                                    // cropMode and actionType hold the last painted cell here.
                                    // Cells are painted only when the finger enters a new one, and
                                    // paintCells gets the previous cell as well as the new one.
                                    if (cellX != cropMode || cellY != actionType) {
                                        paintCells(cropMode, actionType, cellX, cellY);
                                        cropMode = cellX;
                                        actionType = cellY;
                                        postInvalidate();
                                    }
                                }
                            } else if (dragState == 2) {
                                if (gridMode == 3) {
                                    float distance = getPinchDistance(event);
                                    // Pinches closer than minPinchDistance are ignored, which
                                    // keeps the zoom ratio away from near-zero distances.
                                    if (distance > minPinchDistance) {
                                        // The zoom scales the pinch-start zoom by how far the
                                        // current finger distance is from currentScale, then
                                        // clamps it to [minGridZoom, maxGridZoom]. For example, a
                                        // start zoom of 20 with the distance doubled gives 40, if
                                        // 40 is in range.
                                        alphaBase = Math.min(Math.max(minGridZoom, (int) (distance * pivotIndex / currentScale)),
                                                maxGridZoom);
                                        float centerX = getWidth() / 2.0F;
                                        float centerY = getHeight() / 2.0F;
                                        // The pinch-start offset is measured in cells at the old
                                        // zoom (pivotIndex) and the new one (alphaBase). Their
                                        // difference is added to baseOffset, so the cell under
                                        // cornerD stays put while the grid zooms. For example, a
                                        // point 200 px from center is 10 cells at zoom 20 and 5
                                        // cells at zoom 40, which shifts the offset by 5.
                                        float startX = (cornerD.x - centerX) / pivotIndex;
                                        float startY = (cornerD.y - centerY) / pivotIndex;
                                        float zoomedX = (cornerD.x - centerX) / alphaBase;
                                        float zoomedY = (cornerD.y - centerY) / alphaBase;
                                        float newX = Math.min(Math.max(0.0F, startX + baseOffset.x - zoomedX), viewRect.width());
                                        float newY = Math.min(Math.max(0.0F, baseOffset.y + startY - zoomedY), viewRect.height());
                                        if (snapToPixels) {
                                            newX = (int) newX;
                                            newY = (int) newY;
                                        }
                                        offsetX = newX;
                                        offsetY = newY;
                                        postInvalidate();
                                    }
                                } else if (gridMode == 4) {
                                    pinchZoom(getPinchDistance(event));
                                }
                            }
                        } else if (mode == 32) {
                            if (dragState == 1) {
                                if (circleSelected) {
                                    if (!clipped) {
                                        anchorPoint.set(imageX, imageY);
                                        lastPoint.x = imageX;
                                        lastPoint.y = imageY;
                                        postInvalidate();
                                    }
                                    moveLoupe(imageX, imageY, false);
                                } else if (circleMode != 1 && circleMode != 2) {
                                    if (circleMode == 3) {
                                        pan(imageX, imageY);
                                    }
                                } else {
                                    float dx = Math.abs(imageX - lastPoint.x);
                                    float dy = Math.abs(imageY - lastPoint.y);
                                    float threshold = circleMoveThreshold / scale;
                                    if (dx >= threshold || dy >= threshold) {
                                        if (circleMode == 1) {
                                            if (clearPath) {
                                                // In clearPath mode, points are recorded
                                                // individually instead of being joined into a curve.
                                                // They are shifted by canvasOffset like the curve
                                                // points.
                                                addCirclePoint(imageX - canvasOffset.x, imageY - canvasOffset.y);
                                            } else {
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
                                        moveLoupe(imageX, imageY, false);
                                    }
                                }
                            } else if (dragState == 2 && circleMode != 1 && circleMode != 2 && circleMode == 3) {
                                pinchZoom(getPinchDistance(event));
                            }
                        } else if (mode == 64) {
                            if (dragState == 1) {
                                if (layerStack.onTouchMove(scale, imageX, imageY)) {
                                    postInvalidate();
                                } else {
                                    pan(imageX, imageY);
                                }
                            } else if (dragState == 2) {
                                pinchZoom(getPinchDistance(event));
                            }
                        } else if (mode == 128) {
                            if (rotateMode == 2) {
                                // Fine rotation: a quarter of the finger's angular movement, clamped.
                                float centerX = clipRect2.width() / 2.0F;
                                float centerY = clipRect2.height() / 2.0F;
                                double lastAngle = Math.atan2(lastPoint.y - centerY, lastPoint.x - centerX);
                                // The angular delta is normalized before being divided by 4, so a
                                // jump across ±180° counts as a small step rather than nearly a
                                // full turn. For example, a 20° finger sweep turns the image by
                                // 5°.
                                rotationAngle = normalizeAngle(normalizeAngle(
                                        (float) ((Math.atan2(imageY - centerY, imageX - centerX) - lastAngle) * 180.0 / Math.PI))
                                        / 4.0F + rotationAngle);
                                // Fine rotation is clamped to [minAngle, maxAngle], which is ±15°
                                // by the field initializers.
                                if (rotationAngle < minAngle) {
                                    rotationAngle = minAngle;
                                } else if (rotationAngle > maxAngle) {
                                    rotationAngle = maxAngle;
                                }
                                lastPoint.set(imageX, imageY);
                                // Fine rotation clears isDirty, while free rotation below sets it
                                // from isInteractive.
                                isDirty = false;
                                postInvalidate();
                                notifyListener(17, !selectionRect.equals(imageRect) ? 1 : 0, rotationAngle, null);
                            } else if (!resizeSelection(imageX, imageY) && hasHitFlag(32)) {
                                float centerX = clipRect2.width() / 2.0F;
                                float centerY = clipRect2.height() / 2.0F;
                                double downAngle = Math.atan2(downPoint.y - centerY, downPoint.x - centerX);
                                double delta = Math.atan2(imageY - centerY, imageX - centerX) - downAngle;
                                rotationAngle = normalizeAngle(startRotation + (float) (delta * 180.0 / Math.PI));
                                isDirty = isInteractive;
                                postInvalidate();
                                notifyListener(17, !selectionRect.equals(imageRect) ? 1 : 0, rotationAngle, null);
                            }
                        } else if (mode == 256) {
                            if (dragState == 1) {
                                float targetX;
                                float targetY;
                                // With cropTouchScale > 1, the handle follows the finger at
                                // 1/cropTouchScale of the distance from touch-down, which gives
                                // finer control. For example, with a scale of 4, 40 px of finger
                                // travel moves the handle 10 px.
                                if (cropTouchScale > 1) {
                                    // Slow the movement down relative to the touch-down point.
                                    float startX = downPoint.x;
                                    targetX = (imageX - downPoint.x) / cropTouchScale + startX;
                                    targetY = downPoint.y + (imageY - downPoint.y) / cropTouchScale;
                                } else {
                                    targetY = imageY;
                                    targetX = imageX;
                                }
                                // While aspectPending is set, crop dragging never resizes, so a
                                // one-finger drag only pans and pinch zoom is disabled.
                                if (!aspectPending && resizeSelection(targetX, targetY)) {
                                    moveLoupe(targetX, targetY, false);
                                } else {
                                    pan(imageX, imageY);
                                }
                            } else if (dragState == 2 && !aspectPending) {
                                pinchZoom(getPinchDistance(event));
                            }
                        } else {
                            handled = false;
                        }
                    } else if (dragState == 1) {
                        pan(imageX, imageY);
                    } else if (dragState == 2) {
                        pinchZoom(getPinchDistance(event));
                    }
                }
            }
        }
        return handled;
    }

    private boolean finishTouch(MotionEvent event) {
        if (isImageLoaded()) {
            float x = event.getX();
            float y = event.getY();
            float imageX = x / scale - viewRect.left;
            float imageY = y / scale - viewRect.top;
            if (!handleControlUp(imageX, imageY) && dragState != 0) {
                boolean needsInvalidate = false;
                if (mode == 4) {
                    if (dragState == 1) {
                        if (blendMode == 2) {
                            if (activeEffect != null && activeEffect.onTouchUp(scale, imageX, imageY)) {
                                notifyListener(9, 0, 0.0F, null);
                            }
                        } else if (blendMode == 3) {
                            if (brushStyle != 1 && brushStyle != 3) {
                                if (brushStyle == 2) {
                                    // A lasso becomes a stroke only once it closes at the current
                                    // scale. An open lasso is discarded on release, but the view
                                    // is still redrawn.
                                    if (lassoPath.isClosed(scale)) {
                                        Path path = new Path();
                                        path.addPath(lassoPath.getPath());
                                        // The path is copied before lassoPath is reset, so the new
                                        // Brush does not share the lasso's path.
                                        lassoPath.reset();
                                        Brush stroke = new Brush(getContext(), path, null, -1, 0.0F, brushSize);
                                        stroke.setMode(0);
                                        strokes.add(stroke);
                                        activeTiles.clear();
                                        brushStroke.reset();
                                        notifyListener(10, strokes.size(), 0.0F, null);
                                    }
                                    needsInvalidate = true;
                                }
                            } else {
                                boolean addStroke;
                                // Style 3 adds a stroke only when strokes already exist, so an
                                // initial gesture with nothing to act on records nothing.
                                if (brushStyle == 3 && strokes.size() <= 0) {
                                    addStroke = false;
                                } else {
                                    addStroke = true;
                                }
                                if (addStroke) {
                                    brushStroke.lineTo(lastPoint.x, lastPoint.y);
                                    strokes.add(new Brush(brushStroke));
                                    activeTiles.clear();
                                }
                                brushStroke.reset();
                                if (addStroke) {
                                    notifyListener(10, strokes.size(), 0.0F, null);
                                }
                                needsInvalidate = true;
                            }
                        }
                    }
                    brushOverlay.reset();
                    releaseLoupe(imageX, imageY);
                } else if (mode == 8) {
                    if (dragState == 1) {
                        if (drawingMode != 1 && drawingMode != 3) {
                            if (drawingMode == 2) {
                                if (lassoPath.isClosed(scale)) {
                                    Path path = new Path();
                                    path.addPath(lassoPath.getPath());
                                    lassoPath.reset();
                                    Brush stroke = new Brush(getContext(), path, null, drawingColor, 0.0F, drawingSize);
                                    stroke.setMode(0);
                                    PendingEdit edit = new PendingEdit(new Brush(stroke));
                                    drawingUndoStack.add(edit);
                                    // A new drawing edit invalidates the redo history, as with any
                                    // linear undo stack.
                                    clearEdits(drawingRedoStack);
                                    renderEdit(edit);
                                    drawingStroke.reset();
                                    notifyListener(13, drawingUndoStack.size(), 0.0F, null);
                                }
                                needsInvalidate = true;
                            }
                        } else {
                            boolean addStroke;
                            // Mode 3 is recorded only when the undo stack already has entries.
                            if (drawingMode == 3 && drawingUndoStack.size() <= 0) {
                                addStroke = false;
                            } else {
                                addStroke = true;
                            }
                            if (addStroke) {
                                drawingStroke.lineTo(lastPoint.x, lastPoint.y);
                                PendingEdit edit = new PendingEdit(new Brush(drawingStroke));
                                drawingUndoStack.add(edit);
                                clearEdits(drawingRedoStack);
                                renderEdit(edit);
                            }
                            drawingStroke.reset();
                            if (addStroke) {
                                notifyListener(13, drawingUndoStack.size(), 0.0F, null);
                            }
                            needsInvalidate = true;
                        }
                    }
                    releaseLoupe(imageX, imageY);
                } else if (mode == 16) {
                    if (dragState == 1 && (gridMode == 1 || gridMode == 2)) {
                        notifyListener(14, 0, 0.0F, null);
                        needsInvalidate = true;
                    }
                    releaseLoupe(imageX, imageY);
                } else if (mode == 32) {
                    if (dragState == 1) {
                        if (circleSelected) {
                            if (!clipped) {
                                anchorPoint.set(lastPoint.x, lastPoint.y);
                                needsInvalidate = true;
                            }
                        } else if (circleMode == 1 || circleMode == 2) {
                            boolean addStroke;
                            // Circle mode 2 is recorded only after at least one earlier edit
                            // exists.
                            if (circleMode == 2 && edits.size() <= 0) {
                                addStroke = false;
                            } else {
                                addStroke = true;
                            }
                            if (addStroke) {
                                StrokeState state = new StrokeState();
                                state.offsetX = canvasOffset.x;
                                state.offsetY = canvasOffset.y;
                                state.clearPath = clearPath;
                                state.mode = circleMode;
                                state.anchorX = anchorPoint.x;
                                state.anchorY = anchorPoint.y;
                                // The circle size is stored in image units as a radius: half the
                                // on-screen size divided by scale.
                                state.size = circleSize / scale / 2.0F;
                                if (circleMode == 1) {
                                    // Unless clearPath or anchored is set, the anchor follows the
                                    // end of the stroke, in canvas-offset coordinates.
                                    if (!clearPath && !anchored) {
                                        anchorPoint.set(lastPoint.x - state.offsetX, lastPoint.y - state.offsetY);
                                    }
                                    if (state.clearPath) {
                                        state.stroke = new Brush(circleStroke);
                                        state.stroke.reset();
                                        int size = timestamps.size();
                                        // The touch timestamps are copied into an array because
                                        // the list is cleared right after recording.
                                        state.timestamps = new long[size];
                                        for (int index = 0; index < size; index++) {
                                            state.timestamps[index] = timestamps.get(index).longValue();
                                        }
                                    } else {
                                        circleStroke.lineTo(lastPoint.x - canvasOffset.x, lastPoint.y - canvasOffset.y);
                                        state.stroke = new Brush(circleStroke);
                                        renderStroke(state);
                                    }
                                } else {
                                    circleStroke.lineTo(lastPoint.x, lastPoint.y);
                                    state.stroke = new Brush(circleStroke);
                                    renderStroke(state);
                                }
                                edits.add(state);
                                // A new circle edit clears the redo history.
                                redoEdits.clear();
                            }
                            circleStroke.reset();
                            timestamps.clear();
                            if (addStroke) {
                                notifyListener(15, edits.size(), 0.0F, null);
                            }
                            needsInvalidate = true;
                        }
                    }
                    releaseLoupe(imageX, imageY);
                } else if (mode == 64) {
                    layerStack.onTouchUp(scale, imageX, imageY);
                } else if (mode == 256) {
                    // The finished crop selection becomes the new reference rectangle for rotation
                    // centering.
                    clipRect2.set(selectionRect);
                    releaseLoupe(imageX, imageY);
                }
                // Overlay and handle consumers take priority on release. If either consumes the
                // release, the tap check is skipped and the mode's redraw request is cancelled.
                if (dragState == 1) {
                    boolean consumed;
                    if (overlayController != null && overlayController.onTouch(1, x, y)) {
                        consumed = true;
                        needsInvalidate = false;
                    } else {
                        consumed = false;
                    }
                    if (activeHandle2 != null && enabled2 && activeHandle2.onTouchUp(scale, imageX, imageY)) {
                        consumed = true;
                        needsInvalidate = false;
                        notifyListener(12, 0, 0.0F, null);
                    }
                    if (!consumed) {
                        // A release that counts as a tap reports the touch-down point in view
                        // pixels, truncated to ints.
                        if (updateTapState(x, y)) {
                            notifyListener(21, 0, 0.0F, new int[]{(int) downPoint.x, (int) downPoint.y});
                        } else {
                            needsInvalidate = true;
                        }
                    }
                } else {
                    needsInvalidate = true;
                }
                if (activeHandle2 != null && enabled2) {
                    releaseLoupe(activeHandle2.getAnchorX(), activeHandle2.getAnchorY());
                }
                touchOverlay.reset();
                if (needsInvalidate) {
                    postInvalidate();
                }
                // Resetting dragState here is what makes later move events with no new touch-down
                // fall through as unhandled.
                dragState = 0;
                activePointers = 0;
            }
        }
        return true;
    }

    private boolean handlePointerUp(MotionEvent event) {
        // Continue the drag with the pointer that stays down.
        int pointerIndex;
        // The pointer index is read from the action's index bits. If pointer 0 lifted, the drag
        // continues from pointer 1; otherwise it continues from pointer 0.
        if ((event.getAction() & 0xff00) >> 8 == 0) {
            pointerIndex = 1;
        } else {
            pointerIndex = 0;
        }
        float x = event.getX(pointerIndex);
        float y = event.getY(pointerIndex);
        // Restarting the drag rebases the one-finger state on the remaining pointer, so the pan
        // doesn't jump when a finger lifts mid-pinch.
        startDrag(x / scale - viewRect.left, y / scale - viewRect.top, x, y);
        postInvalidate();
        return true;
    }

    private boolean handleActionUp(MotionEvent event) {
        finishTouch(event);
        return true;
    }

    private boolean handleCancel(MotionEvent event) {
        // A cancel is finished exactly like a release, so a stroke in progress is still committed.
        finishTouch(event);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = true;
        // Masking drops the pointer-index bits, so POINTER_DOWN and POINTER_UP match no matter
        // which finger triggers them.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                isMoving = true;
                if (handleDown(event)) {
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
                if (handlePointerDown(event)) {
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
        // Only reached when a handler declines the event; handleActionUp, handleCancel and
        // handlePointerUp always return true.
        handled = super.onTouchEvent(event);
        return handled;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutListener.onViewLayout(this);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        WidgetUtils.onViewAttached(this);
    }

    /**
     * Snapshot of one circle-mode edit: offset, path copy, mode and anchor at the time of release,
     * plus touch timestamps for clearPath strokes.
     */
    private static final class StrokeState {
        float offsetX;
        float offsetY;
        Brush stroke;
        boolean clearPath;
        int mode;
        float anchorX;
        float anchorY;
        float size;
        long[] timestamps;
    }

    /**
     * Undo entry for the drawing mode; exactly one of stroke or item is set, depending on the
     * constructor used.
     */
    private static final class PendingEdit {
        Brush stroke;
        EditableItem item;

        public PendingEdit(Brush stroke) {
            this.stroke = stroke;
        }

        public PendingEdit(EditableItem item) {
            this.item = item;
        }
    }

    private static class Request {
        String name;
        int type;
        Callback callback;
    }

    public interface Callback {
        void onResult(RequestResult result);
    }
}
