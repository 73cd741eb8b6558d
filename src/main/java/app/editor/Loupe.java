/*
 * Floating View that magnifies a bitmap around a sample point and, in color mode, shows the
 * sampled pixel in a swatch beside the magnifier. A source and mode are set first through
 * setZoomSource, setZoomSourceScaled or setColorSource. showAt then attaches the view to a
 * FrameLayout and lines it up horizontally with a given view, and each updateSample records the
 * pixel under the finger and redraws only when that pixel changes. onDraw centers the sampled
 * pixel under a crosshair, scaling the canvas so a small source rectangle fills the magnifier,
 * then draws the swatch, guide lines and a two-tone frame. The mode also decides the measured
 * width.
 */
package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import app.activity.BaseActivity;
import app.locale.LocaleManager;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.ui.widget.WidgetUtils;

import com.iuarshi.android.photo.editor.R;

public class Loupe extends View
{
    /**
     * Last sampled pixel; reset to -1 by showAt so the next sample counts as new.
     */
    private int sampleX;
    private int sampleY;
    private Rect magnifierRect = new Rect();
    private Rect swatchRect = new Rect();
    private Rect frameRect = new Rect();
    private Rect bitmapSrcRect = new Rect();
    private RectF bitmapDestRect = new RectF();
    private FrameLayout.LayoutParams layoutParams;
    private FrameLayout rootLayout;
    /**
     * 0 zooms by the factors passed to updateSample, 1 uses the fixed zoom from
     * setZoomSourceScaled, and 2 picks colors and shows a swatch.
     */
    private int mode = 0;
    private BitmapHolder source = null;
    private boolean flipX = false;
    private boolean flipY = false;
    /**
     * Fixed zoom factor, read by onDraw only in mode 1.
     */
    private float zoom = 0f;
    /**
     * Per-axis factors from updateSample, multiplied by 4 in onDraw outside mode 1.
     */
    private float zoomX;
    private float zoomY;
    private int sampledColor;
    private Paint paint;
    private int innerColor;
    private int outerColor;
    private int innerStrokeWidth;
    private int outerStrokeWidth;
    private int size;
    /**
     * Tracks the visibility set by showAt and hide; onDraw and updateSample skip drawing work when
     * it is false.
     */
    private boolean visible;
    /**
     * Scratch buffer for getLocationOnScreen so positioning allocates nothing.
     */
    private int[] location = new int[2];
    /**
     * Held in a field so each scheduleHide posts the same instance.
     */
    private Runnable hideRunnable = new Runnable()
    { public void run() { hide(); } };

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    public Loupe(Context context)
    {
        super(context);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(false);
        paint.setStrokeWidth(0.0f);
        paint.setStyle(Paint.Style.STROKE);
        this.paint = paint;
        this.innerColor = LocaleManager.getColor(context, R.color.bound_in);
        this.outerColor = LocaleManager.getColor(context, R.color.bound_out);
        this.innerStrokeWidth = LocaleManager.getDensityBucket(context);
        this.outerStrokeWidth = LocaleManager.getDensityBucketAlt(context);

        // Lays out the rects for the default 80 dp size before the first measure.
        setSize(80);
        this.layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // Top-left gravity lets positionNear place the view purely through leftMargin.
        this.layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        setVisibility(View.GONE);
        this.visible = false;
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    public void setRootFrameLayout(FrameLayout rootLayout)
    {
        this.rootLayout = rootLayout;
    }

    public void setSize(int size)
    {
        this.size = size;
        // A size below 30 means minimized: the value is kept so showAt can hide the loupe, but the
        // rects are laid out at 80 dp in case it is forced visible.
        layoutRects((this.size < 30) ? 80 : this.size);
    }
    private void layoutRects(int size)
    {
        int dpiW = LocaleManager.dpToPx(getContext(), size);
        int dpiH = LocaleManager.dpToPx(getContext(), size);

        // Rects use inclusive right and bottom edges: the magnifier square sits at the left, an
        // equal swatch follows right after it, and the frame covers both. For example, 100 px
        // gives magnifier 0..99 and swatch 100..199.
        this.magnifierRect.set(0, 0, dpiW - 1, dpiH - 1);
        this.swatchRect.set(dpiW, 0, dpiW*2 - 1, dpiH - 1);
        this.frameRect.set(0, 0, this.swatchRect.right, this.swatchRect.bottom);
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    public void setZoomSource(BitmapHolder source)
    {
        this.mode = 0;
        this.source = source;
        this.zoom = 1;
    }
    public void setZoomSourceScaled(BitmapHolder source, float zoomFactor)
    {
        // A non-positive factor falls back to plain mode 0 at zoom 1.
        if (zoomFactor <= 0)
        {
            this.mode = 0;
            this.source = source;
            this.zoom = 1.0f;
        }
        else
        {
            this.mode = 1;
            this.source = source;
            this.zoom = zoomFactor;
        }
    }
    public void setColorSource(BitmapHolder source)
    {
        this.mode = 2;
        this.source = source;
        this.zoom = 1;
    }
    public int getColor()
    {
        return this.sampledColor;
    }
    public void setFlip(boolean flipX, boolean flipY)
    {
        this.flipX = flipX;
        this.flipY = flipY;
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    
    public void scheduleHide()
    {
        // Posting defers hide to the view's message queue, so it runs after events already queued.
        post(this.hideRunnable);
    }

    public void setVisible(View parent)
    {
        showAt(parent, false);
    }

    public void showAt(View parent, boolean overrideMinimize)
    {
        // Any non-negative sample differs from -1, so the next updateSample refreshes the color
        // and redraws.
        this.sampleX = -1;
        this.sampleY = -1;

        // A minimized size keeps the loupe hidden unless the caller overrides it.
        if (!overrideMinimize &&
            (this.size < 30))
        {
            setVisibility(View.GONE);
            this.visible = false;
            return;
        }

        if (!this.visible)
        {
            if (this.rootLayout != null)
            {
                // A view can have only one parent, so it is detached from any old one before being
                // added to the target frame; re-adding is skipped when it is already there.
                if (this.rootLayout != getParent())
                {
                    WidgetUtils.detachFromParent(this);
                    this.rootLayout.addView(this, this.layoutParams);
                }
            }
            else
            {
                // With no root set, the context must be a BaseActivity, and its content container
                // is used.
                FrameLayout root = ((BaseActivity)getContext()).getContentContainer();

                if (root != getParent())
                {
                    WidgetUtils.detachFromParent(this);
                    root.addView(this, this.layoutParams);
                }
            }
            setVisibility(View.VISIBLE);
            this.visible = true;
        }

        positionNear(parent);
    }

    public void hide()
    {
        if (this.visible)
        {
            setVisibility(View.GONE);
            this.visible = false;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    public void updateSample(float x, float y, float zoomX, float zoomY)
    {
        // Truncating to whole pixels means moves within one pixel do no work.
        int sx = (int)x;
        int sy = (int)y;
        if ((sx != this.sampleX) ||
            (sy != this.sampleY))
        {
            this.sampleX = sx;
            this.sampleY = sy;
            this.zoomX = zoomX;
            this.zoomY = zoomY;

            if (this.mode == 2)
            {
                int color = 0;
                try
                {
                    if ((this.source != null) && this.source.isAvailable())
                    {
                        Bitmap bitmap = this.source.getBitmap();
                        if (bitmap != null)
                        {
                            // getPixel throws for coordinates outside the bitmap; the catch leaves
                            // the color at 0, which is fully transparent.
                            color = bitmap.getPixel(this.sampleX, this.sampleY);
                        }
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                this.sampledColor = color;
            }
            else
            {
                // Outside color mode the reported color is opaque black.
                this.sampledColor = 0xff000000;
            }

            if (this.visible)
            {
                // postInvalidate may be called from any thread and schedules the redraw on the UI
                // thread.
                postInvalidate();
            }
        }
    }

    public void positionNear(View parent)
    {
        if (this.visible &&
            (parent != null))
        {
            parent.getLocationOnScreen(this.location);
            // Only the horizontal position follows the parent; the top margin is left as it is.
            int posX = this.location[0];

            // Make the position relative to the attached parent
            View frame = (View)getParent();
            if (frame != null)
            {
                // Parent screen x minus the frame's screen x gives a margin in the frame's
                // coordinates, e.g. 300 - 20 = 280.
                frame.getLocationOnScreen(this.location);
                posX -= this.location[0];
            }
            else
            {
                posX = 0;
            }

            // setLayoutParams requests a new layout, so it is called only on change.
            if (this.layoutParams.leftMargin != posX)
            {
                this.layoutParams.leftMargin = posX;
                setLayoutParams(this.layoutParams);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Measure specs are ignored; the swatch half is counted only in color mode.
        int w = (this.mode == 2) ? frameRect.width() : magnifierRect.width();
        int h = frameRect.height();
        setMeasuredDimension(w, h);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        if (this.visible)
        {
            // Fill a black background
            {
                // The black fill stays visible wherever the bitmap draw leaves the frame
                // uncovered.
                this.paint.setStyle(Paint.Style.FILL);
                this.paint.setColor(0xff000000);
                canvas.drawRect(this.frameRect, this.paint);
            }

            // Draw the image as a clip
            if ((this.source != null) &&
                this.source.isAvailable())
            {
                Bitmap bitmap = this.source.getBitmap();
                if (bitmap != null)
                {
                    canvas.save();
                    // Moves the origin to the magnifier center so the sampled pixel is drawn
                    // around (0,0).
                    canvas.translate(this.magnifierRect.left + this.magnifierRect.width()/2.0f, this.magnifierRect.top + this.magnifierRect.height()/2.0f);

                    float finalSampleX = this.sampleX;
                    float finalSampleY = this.sampleY;

                    if (this.flipX ||
                        this.flipY)
                    {
                        // Mirroring the canvas flips the drawn patch, and the sample index is
                        // mirrored within the source size; width 100 and sampleX 10 give 89.
                        canvas.scale((this.flipX ? -1 : 1), (this.flipY ? -1 : 1));
                        if (this.flipX)
                        {
                            finalSampleX = this.source.getWidth() - 1 - this.sampleX;
                        }
                        if (this.flipY)
                        {
                            finalSampleY = this.source.getHeight() - 1 - this.sampleY;
                        }
                    }

                    // Zoom
                    float finalZoomX;
                    float finalZoomY;
                    if (this.mode == 1)
                    {
                        // Mode 1 derives screen pixels per source pixel from the swatch width,
                        // which equals the magnifier width. width()/2 is integer division, so 199
                        // px at zoom 2 gives 99/2 = 49.5.
                        finalZoomX = this.swatchRect.width()/2/this.zoom;
                        finalZoomY = this.swatchRect.height()/2/this.zoom;
                    }
                    else
                    {
                        finalZoomX = this.zoomX * 4;
                        finalZoomY = this.zoomY * 4;
                    }

                    // Find the width of the magnifier area (part which is covered by the image)
                    float halfW = (float)(magnifierRect.width()/finalZoomX)/2;
                    // halfW and halfH are half the magnifier span in source pixels; width 199 at
                    // zoom 8 gives 199/8/2 = 12.44.
                    float halfH = (float)(magnifierRect.height()/finalZoomY)/2;

                    // Round up so the sampled area covers every partly visible pixel.
                    halfW = (float)Math.ceil(halfW + 0.5f);
                    // Continuing the example, 12.44 + 0.5 rounds up to 13, so the patch spans
                    // sampleX - 13 to sampleX + 13.
                    halfH = (float)Math.ceil(halfH + 0.5f);

                    // After this scale, one canvas unit is one source pixel, so the source and
                    // destination rects below are both 2*half wide and map one to one.
                    canvas.scale(finalZoomX, finalZoomY);

                    // Clipping source rect
                    this.bitmapSrcRect.set(
                            (int)(finalSampleX - halfW),
                            (int)(finalSampleY - halfH),
                            (int)(finalSampleX + halfW),
                            (int)(finalSampleY + halfH)
                    );
                    // The half-pixel shift puts the center of the sampled pixel, not its corner,
                    // on the crosshair: that pixel maps to -0.5..0.5.
                    this.bitmapDestRect.set(
                            -halfW - 0.5f,
                            -halfH - 0.5f,
                            halfW - 0.5f,
                            halfH - 0.5f
                    );
                    BitmapUtils.drawBitmapRectF(canvas, bitmap, this.bitmapSrcRect, this.bitmapDestRect, this.paint, false);
                    canvas.restore();
                }
            }

            // Draw the color swatch
            if (this.mode == 2)
            {
                this.paint.setStyle(Paint.Style.FILL);
                this.paint.setColor(this.sampledColor);
                canvas.drawRect(this.swatchRect, this.paint);
            }

            this.paint.setStyle(Paint.Style.STROKE);
            // Half the outer stroke, used to inset lines and the frame so strokes centered on an
            // edge stay inside the view.
            int halfStrokeWidth = this.outerStrokeWidth/2;
            float centerX = this.magnifierRect.centerX();
            float centerY = this.magnifierRect.centerY();

            // Draw the handle axis - outer
            this.paint.setColor(this.outerColor);
            // Each guide is drawn twice, wide in the outer color and then narrow in the inner
            // color on top, so it stands out on light and dark images.
            this.paint.setStrokeWidth(this.outerStrokeWidth);
            canvas.drawLine(this.magnifierRect.left, centerY, this.magnifierRect.right, centerY, this.paint); // X-axis
            canvas.drawLine(centerX, this.magnifierRect.top, centerX, this.magnifierRect.bottom, this.paint); // Y-axis
            if (this.mode == 1)
            {
                // Mode 1 adds a circle whose radius is a quarter of the magnifier width.
                canvas.drawCircle(centerX, centerY, (float)this.magnifierRect.width()/4, this.paint);
            }
            else if (this.mode == 2)
            {
                // Divider between magnifier and swatch, inset so it stays inside the frame's top
                // and bottom edges.
                canvas.drawLine(this.swatchRect.left, this.swatchRect.top + 1, this.swatchRect.left, this.swatchRect.bottom - 1, this.paint); // Vertical split
            }

            // Draw the handle axis - inner
            this.paint.setColor(this.innerColor);
            this.paint.setStrokeWidth(this.innerStrokeWidth);
            canvas.drawLine(this.magnifierRect.left, centerY, this.magnifierRect.right, centerY, this.paint); // X-axis
            canvas.drawLine(centerX, this.magnifierRect.top, centerX, this.magnifierRect.bottom, this.paint); // Y-axis
            if (this.mode == 1)
            {
                canvas.drawCircle(centerX, centerY, (float)this.magnifierRect.width()/4, this.paint);
            }
            else if (this.mode == 2)
            {
                canvas.drawLine(this.swatchRect.left, this.swatchRect.top + halfStrokeWidth, this.swatchRect.left, this.swatchRect.bottom - halfStrokeWidth, this.paint); // Vertical split
            }

            // Draw the contour - outer
            if (this.mode == 2)
            {
                // bitmapSrcRect serves as scratch for the frame outline; in color mode the outline
                // encloses magnifier and swatch together.
                this.bitmapSrcRect.set(
                        this.frameRect.left + halfStrokeWidth,
                        this.frameRect.top + halfStrokeWidth,
                        this.frameRect.right - halfStrokeWidth,
                        this.frameRect.bottom - halfStrokeWidth
                );
            }
            else
            {
                this.bitmapSrcRect.set(
                        this.magnifierRect.left + halfStrokeWidth,
                        this.magnifierRect.top + halfStrokeWidth,
                        this.magnifierRect.right - halfStrokeWidth,
                        this.magnifierRect.bottom - halfStrokeWidth
                );
            }
            this.paint.setColor(this.outerColor);
            this.paint.setStrokeWidth(this.outerStrokeWidth);
            canvas.drawRect(this.bitmapSrcRect, this.paint);

            // Draw the contour - inner
            this.paint.setColor(this.innerColor);
            this.paint.setStrokeWidth(this.innerStrokeWidth);
            canvas.drawRect(this.bitmapSrcRect, this.paint);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Runs on every attach, including after showAt moves the view to a new parent.
        WidgetUtils.useSoftwareLayerIfAccelerated(this);
    }
}
