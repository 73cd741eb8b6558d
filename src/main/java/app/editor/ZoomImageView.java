/*
 * Pan-and-pinch image viewer that shows a region of one bitmap, with an optional caption near the
 * bottom. visibleRect holds that region in bitmap pixels. Each onDraw picks the scale that fits
 * the region in the view, capped by currentScale, and places the bitmap so the region's center
 * sits at the view center inside a 2 px margin. One finger drags visibleRect within the bitmap
 * bounds, and a second finger far enough away starts a pinch that sets currentScale and a new
 * region, centered so the point between the fingers stays roughly in place. Touch handlers only
 * change this state and post a redraw; setBitmap, resetState and onDraw share the view's monitor.
 */
package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.iuarshi.android.photo.editor.R;

import app.locale.LocaleManager;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.ui.widget.WidgetUtils;

public class ZoomImageView extends View
{
    /**
     * Current gesture; endGesture returns it to NONE.
     */
    private static final int GESTURE_MODE_NONE = 0x00000000;
    private static final int GESTURE_MODE_DRAG = 0x00000001;
    private static final int GESTURE_MODE_PINCH = 0x00000002;
    private final int labelPadding;
    private final int labelMargin;
    private final int labelCornerRadius;
    /**
     * The maximum zoom
     */
    private float maxScale = 5.0f;
    /**
     * Scale chosen by pinching and clamped in zoomTo; it acts as a ceiling on the fit scale.
     */
    private float currentScale = 1.0f;
    private boolean touching = false;
    private Paint bitmapPaint;
    private BitmapHolder bitmapHolder;
    private RectF bitmapRect = new RectF();
    /**
     * Effective canvas scale, used both for drawing and for mapping touches into bitmap
     * coordinates.
     */
    private float scale;
    private int viewWidth;
    private int viewHeight;
    private String text;
    /**
     * View size divided by scale, i.e. the view measured in bitmap units.
     */
    private float offsetX;
    private float offsetY;
    /**
     * Whole bitmap in its own pixels; dragging keeps visibleRect inside it.
     */
    private Rect boundsRect = new Rect();
    private Rect visibleRect = new Rect();
    private int gestureMode = GESTURE_MODE_NONE;
    /**
     * Touch-down point in bitmap coordinates; dragBy shifts the region until the finger maps back
     * to it.
     */
    private PointF firstPoint = new PointF();
    private PointF dragPoint = new PointF();
    private PointF zoomingPoint = new PointF();
    private PointF midPoint = new PointF();
    /**
     * Midpoint of the fingers in view coordinates when the pinch began.
     */
    private PointF baseMidPoint = new PointF();
    /**
     * Finger distance at the start of the pinch; divisor for the scale multiplier in zoomTo.
     */
    private float fingerMoved = 1;
    /**
     * Scale and visibleRect saved at gesture start, so a pinch is measured against them instead of
     * compounding on each move.
     */
    private float baseScale = 0.0f;
    private Rect baseRect = new Rect();
    private Paint textPaint, labelPaint;
    /**
     * Finger distance below which a pinch neither starts nor updates.
     */
    private int minPinchDistance;
    private final Rect textBounds = new Rect();
    private RectF tempBitmapRect = new RectF();
    private RectF labelRect = new RectF();

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    public ZoomImageView(Context context)
    {
        super(context);
        this.minPinchDistance = LocaleManager.getDimensionPx(context, R.dimen.photo_view_multi_touch_min_distance);
        this.labelPadding = LocaleManager.dpToPx(context, 8);
        this.labelMargin = LocaleManager.dpToPx(context, 4);
        this.labelCornerRadius = LocaleManager.dpToPx(context, 8);
        this.bitmapHolder = new BitmapHolder(context);
        {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(false);
            paint.setFilterBitmap(true);
            this.bitmapPaint = paint;
        }
        {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(false);
            paint.setFilterBitmap(true);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(LocaleManager.getDimensionPx(context, R.dimen.base_text_size));
            this.textPaint = paint;
        }
        {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(false);
            paint.setFilterBitmap(true);
            paint.setColor(LocaleManager.getColor(context, R.color.common_mask_high));
            paint.setStyle(Paint.Style.FILL);
            this.labelPaint = paint;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    private synchronized void resetState()
    {
        // Shows the whole new bitmap at scale 1 with no gesture active; view sizes are recomputed
        // on the next draw.
        int bitmapWidth = bitmapHolder.getWidth();
        int bitmapHeight = bitmapHolder.getHeight();

        viewWidth = 0;
        viewHeight = 0;

        this.scale = 1.0f;
        this.currentScale = 1.0f;
        this.touching = false;

        bitmapRect.set(0, 0, bitmapWidth, bitmapHeight);
        boundsRect.set(0, 0, bitmapWidth, bitmapHeight);
        visibleRect.set(boundsRect);
    }

    public synchronized void setBitmap(Bitmap bitmap)
    {
        // takeBitmap is called on the holder before the new bitmap is stored.
        this.bitmapHolder.takeBitmap();
        this.bitmapHolder.setBitmap(bitmap);
        resetState();
        postInvalidate();
    }

    public void setText(String value)
    {
        this.text = value;
        // Bounds are measured once here and reused by every onDraw.
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    public void recycle()
    {
        bitmapHolder.takeBitmap();
    }

    private boolean hasBitmap()
    {
        return bitmapHolder.isAvailable();
    }

    private float getMinimumValueOfCurrentMaxScale()
    {
        float w = ((float)getWidth())/2;
        float h = ((float)getHeight())/2;
        float bw = (float)bitmapHolder.getWidth();
        float bh = (float)bitmapHolder.getHeight();

        if ((w <= 0) || (h <= 0) || (bw <= 0) || (bh <= 0))
        {
            // View or bitmap has no size yet, fall back to the unscaled value.
            return 1;
        }

        // Scale at which the bitmap fits half the view, clamped to 0.01..1, and used as the pinch
        // floor; view 1000x800 and bitmap 4000x2000 give min(500/4000, 400/2000) = 0.125.
        return Math.min(Math.max(Math.min(w/bw, h/bh), 0.01f), 1);
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    private void setViewSize(int width, int height, int intrinsicWidth, int intrinsicHeight)
    {
        viewWidth = width;
        viewHeight = height;
        // Fit scale capped by currentScale; a 1000x800 view and a 2000x1000 region at currentScale
        // 1 give min(0.5, 0.8, 1) = 0.5.
        scale = Math.min(Math.min(
                (float)viewWidth/intrinsicWidth,
                (float)viewHeight/intrinsicHeight
        ), currentScale);
    }
    private void fitToBounds(int width, int height)
    {
        setViewSize(width, height, visibleRect.width(), visibleRect.height());
    }
    private void layoutBitmapRect(int viewWidth, int viewHeight)
    {
        // In that example the view spans 2000x1600 bitmap units, and the region's center
        // (1000,500) is placed at (1000,800). bitmapRect therefore starts at (0,300), which the
        // scale turns into 150 px of vertical padding.
        offsetX = viewWidth/scale;
        offsetY = viewHeight/scale;
        tempBitmapRect.left  = offsetX/2.0f - ((float)(visibleRect.left + visibleRect.right))/2;
        tempBitmapRect.top   = offsetY/2.0f - ((float)(visibleRect.top + visibleRect.bottom))/2;
        tempBitmapRect.right = tempBitmapRect.left + bitmapRect.width();
        tempBitmapRect.bottom = tempBitmapRect.top + bitmapRect.height();
        if ((tempBitmapRect.left != bitmapRect.left) ||
            (tempBitmapRect.top != bitmapRect.top) ||
            (tempBitmapRect.right != bitmapRect.right) ||
            (tempBitmapRect.bottom != bitmapRect.bottom))
        {
            // bitmapRect has changed, we do the assignment
            bitmapRect.set(tempBitmapRect);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    private void layoutView()
    {
        // Subtracting 4 matches the 2 px margin on each side used by onDraw; a view too small for
        // that is skipped.
        int viewWidth = getWidth() - 4;
        int viewHeight = getHeight() - 4;

        if ((viewWidth > 0) && (viewHeight > 0))
        {
            fitToBounds(viewWidth, viewHeight);
            layoutBitmapRect(viewWidth, viewHeight);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected synchronized void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (hasBitmap())
        {
            // UI: draw the base layer
            {
                canvas.save();
                // Drawing happens inside a 2 px inset, which matches the width and height reduced
                // by 4.
                canvas.translate(2, 2);

                int viewWidth = getWidth() - 4;
                int viewHeight = getHeight() - 4;

                // Layout is redone every frame, so changes to visibleRect and currentScale from a
                // pinch take effect here.
                fitToBounds(viewWidth, viewHeight);
                layoutBitmapRect(viewWidth, viewHeight);

                canvas.save();
                // bitmapRect is in bitmap units, so the canvas is scaled and the bitmap drawn at
                // its unscaled top-left.
                canvas.scale(scale, scale, 0, 0);
                BitmapUtils.drawBitmapAt(canvas, bitmapHolder.getBitmap(), bitmapRect.left, bitmapRect.top, bitmapPaint, false);
                canvas.restore();

                if ((text != null) && !text.isEmpty())
                {
                    float textWidth = textBounds.width();
                    float textHeight = textBounds.height();
                    // The label is centered horizontally and sits labelMargin above the bottom,
                    // with the box padded around the text.
                    float itemX = (float) viewWidth / 2 - textWidth / 2;
                    float itemY = (float) viewHeight - labelMargin - labelPadding - textHeight;

                    labelRect.left = itemX - labelPadding;
                    labelRect.top = itemY - labelPadding;
                    labelRect.right = itemX + textWidth + labelPadding;
                    labelRect.bottom = itemY + textHeight + labelPadding;

                    canvas.drawRoundRect(labelRect, labelCornerRadius, labelCornerRadius, labelPaint);
                    // Text bounds are relative to the baseline, so subtracting them puts the
                    // text's top-left at itemX, itemY; bounds.top -30 puts the baseline 30 px
                    // below itemY.
                    canvas.drawText(text, itemX - textBounds.left, itemY - textBounds.top, textPaint);
                }

                canvas.restore();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    private void startDrag(float canvasX, float canvasY, float viewX, float viewY)
    {
        // Also snapshots scale and visibleRect as the base for a pinch that may follow.
        this.firstPoint.set(canvasX, canvasY);
        this.dragPoint.set(viewX, viewY);
        this.midPoint.set(this.firstPoint);
        this.baseScale = this.scale;
        this.baseRect.set(visibleRect);

        this.gestureMode = GESTURE_MODE_DRAG;
    }

    private boolean beginTouch(MotionEvent event)
    {
        if (!hasBitmap())
        {
            return false;
        }

        // The touch is mapped to bitmap coordinates by undoing the scale and the bitmap offset.
        float viewX = event.getX();
        float viewY = event.getY();

        // Start new gesture - drag
        startDrag(
                (viewX/this.scale) - bitmapRect.left,
                (viewY/this.scale) - bitmapRect.top,
                viewX, viewY
        );

        return true;
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    private float pinchDistance(MotionEvent event)
    {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float)Math.sqrt((dx*dx) + (dy*dy));
    }
    private void computeMidpoint(PointF dst, MotionEvent event)
    {
        dst.set((event.getX(0) + event.getX(1))/2, (event.getY(0) + event.getY(1))/2);
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    private boolean startPinch(MotionEvent event)
    {
        if (hasBitmap())
        {
            if (gestureMode != GESTURE_MODE_PINCH)
            {
                // Start new gesture - pinch
                this.fingerMoved = pinchDistance(event);
                // With the fingers closer than the minimum, the current gesture is left unchanged,
                // but true is still returned so the event counts as handled.
                if (this.fingerMoved > minPinchDistance)
                {
                    computeMidpoint(this.baseMidPoint, event);

                    // Bitmap point under the finger midpoint, which zoomTo tries to keep in place.
                    this.zoomingPoint.x = (this.baseMidPoint.x/this.scale) - this.bitmapRect.left;
                    this.zoomingPoint.y = (this.baseMidPoint.y/this.scale) - this.bitmapRect.top;
                    this.baseRect.set(this.visibleRect);

                    this.gestureMode = GESTURE_MODE_PINCH;
                }
                return true;
            }
        }

        return false;
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    private boolean dragBy(float canvasX, float canvasY)
    {
        // A finger moving left lowers canvasX, giving a positive delta that moves the region right
        // and the image left with the finger, e.g. 100 - 90 = 10.
        float deltaX = firstPoint.x - canvasX;
        float deltaY = firstPoint.y - canvasY;

        // The clamp keeps visibleRect inside boundsRect, with delta limited to the room on each
        // side; when the region covers the whole bitmap, both limits are 0 and nothing moves.
        deltaX = Math.min(Math.max(deltaX, boundsRect.left - visibleRect.left), boundsRect.right - visibleRect.right);
        deltaY = Math.min(Math.max(deltaY, boundsRect.top - visibleRect.top), boundsRect.bottom - visibleRect.bottom);

        if ((deltaX != 0) || (deltaY != 0))
        {
            // Offsets are truncated to whole pixels. layoutView moves bitmapRect at once, so the
            // next move is mapped against the new position.
            visibleRect.offset((int)deltaX, (int)deltaY);
            layoutView();
            postInvalidate();
        }

        return true;
    }

    private boolean zoomTo(float nextFingerDistance)
    {
        if (nextFingerDistance > minPinchDistance)
        {
            // Ratio of the current finger distance to the starting one; 300/150 = 2 would halve
            // the region's size.
            float scaleMultiplier = nextFingerDistance / this.fingerMoved;
            float baseCenterX = this.baseRect.centerX();
            float baseCenterY = this.baseRect.centerY();

            float targetWidth = this.baseRect.width() / scaleMultiplier;
            float targetHeight = this.baseRect.height() / scaleMultiplier;

            float minimumScale = getMinimumValueOfCurrentMaxScale();
            // Clamped between the half-view fit scale and maxScale.
            float newScale = Math.min(Math.max(this.baseScale * scaleMultiplier, minimumScale), this.maxScale);

            // If scale has changed we need to invalidate
            boolean requireInvalidate = this.currentScale != newScale;
            this.currentScale = newScale;

            // Calculate the visible area limit
            float minDx = this.viewWidth/this.maxScale;
            // The region never shrinks below the view size divided by maxScale.
            float minDy = this.viewHeight/this.maxScale;

            if (scaleMultiplier > 1)
            {
                // Zoom in - shrink the target size when it no longer fits the view
                // at the new scale.
                targetWidth = this.baseRect.width();
                targetHeight = this.baseRect.height();
                // The region keeps its base size unless it would overflow the view at the new
                // scale, in which case it shrinks by the larger overflow. A 2000x1000 region at
                // 0.8 in a 1000x800 view gives factors 1.6 and 1.0, so the target becomes
                // 1250x625.
                float globalScaleX = (targetWidth * this.currentScale) / this.viewWidth;
                float globalScaleY = (targetHeight * this.currentScale) / this.viewHeight;
                if ((globalScaleX > 1) || (globalScaleY > 1))
                {
                    scaleMultiplier = Math.max(globalScaleX, globalScaleY);
                    targetWidth = targetWidth / scaleMultiplier;
                    targetHeight = targetHeight / scaleMultiplier;
                }
            }

            if (targetWidth < minDx)
            {
                targetWidth = minDx;
            }
            if (targetHeight < minDy)
            {
                targetHeight = minDy;
            }

            // Shift the center so that the zooming point keeps its place.
            float dx = (zoomingPoint.x - baseCenterX)/scaleMultiplier + baseCenterX - zoomingPoint.x;
            // The new center lies between the zooming point and the old center, at 1/multiplier of
            // their distance; point 400, center 1000 and multiplier 2 give 700.
            float dy = (zoomingPoint.y - baseCenterY)/scaleMultiplier + baseCenterY - zoomingPoint.y;

            Rect touchVisibleRect = new Rect();
            // centerRectWithin builds the new region from that center and target size against
            // boundsRect.
            BitmapUtils.centerRectWithin(
                    touchVisibleRect,
                    boundsRect,
                    (int)(baseCenterX - dx),
                    (int)(baseCenterY - dy),
                    (int)targetWidth,
                    (int)targetHeight,
                    false
            );

            // Redraw when either the region or the scale changed; onDraw recomputes the layout
            // from both.
            if (!touchVisibleRect.equals(visibleRect))
            {
                // Set the new visible rect
                visibleRect.set(touchVisibleRect);
                postInvalidate();
            }
            else if (requireInvalidate)
            {
                postInvalidate();
            }
        }

        return true;
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    private boolean onTouchMove(MotionEvent event)
    {
        if (hasBitmap())
        {
            // Need to reconstruct the "canvas motion" event by calculating the event
            // from the view point of the canvas that can be zoomed in and out
            float viewX = event.getX();
            float viewY = event.getY();
            // Same mapping as on touch down, using the current scale and bitmap position.
            float canvasX = (viewX/this.scale) - this.bitmapRect.left;
            float canvasY = (viewY/this.scale) - this.bitmapRect.top;

            if (gestureMode == GESTURE_MODE_DRAG)
            {
                // Drag & invalidate
                if (dragBy(canvasX, canvasY))
                {
                    return true;
                }
            }
            else if (gestureMode == GESTURE_MODE_PINCH)
            {
                // Scale & invalidate
                if (zoomTo(pinchDistance(event)))
                {
                    return true;
                }
            }
        }

        return false;
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    private boolean endGesture(MotionEvent event)
    {
        this.gestureMode = GESTURE_MODE_NONE;
        postInvalidate();
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    private boolean onPointerUp(MotionEvent event)
    {
        // Index of the lifted pointer, taken from the action bits; the other of the first two
        // pointers keeps dragging.
        int releasedIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int movingIndex = (releasedIndex == 0) ? 1 : 0;

        // Start new gesture - drag
        float viewX = event.getX(movingIndex);
        float viewY = event.getY(movingIndex);
        // Restarting the drag from the remaining finger avoids a jump and ends any pinch.
        startDrag(
                (viewX/this.scale) - bitmapRect.left,
                (viewY/this.scale) - bitmapRect.top,
                viewX, viewY
        );

        postInvalidate();
        return true;
    }

    private boolean onTouchUp(MotionEvent event)
    {
        return endGesture(event);
    }
    private boolean onTouchCancel(MotionEvent event)
    {
        return endGesture(event);
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // ACTION_MASK strips the pointer index, so secondary-pointer actions match their cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                this.touching = true;
                if (beginTouch(event))
                {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (onTouchMove(event))
                {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                this.touching = false;
                if (onTouchUp(event))
                {
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                this.touching = false;
                if (onTouchCancel(event))
                {
                    return true;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (onPointerUp(event))
                {
                    return true;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (startPinch(event))
                {
                    return true;
                }
                break;
        }

        // Unhandled cases, such as a touch down with no bitmap, fall through to the default View
        // handling.
        return super.onTouchEvent(event);
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Runs on every attach of the view.
        WidgetUtils.useSoftwareLayerIfAccelerated(this);
    }
}
