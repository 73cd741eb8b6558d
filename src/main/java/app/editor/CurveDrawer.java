/*
 * Builds a closed freehand outline from touch input through a small state machine and draws it
 * with two movable end knobs. A first touch starts mainPath at the touch point. Each move extends
 * it with a quadratic segment whose control point is the previous tip and whose end is the
 * midpoint to the new point, so the curve runs smoothly through the samples. If the finger lifts
 * with the knobs further apart than the knob radius, the outline stays open and either knob can be
 * grabbed again. The start knob extends mainPath, while the end knob grows tailPath out from the
 * origin and buffers its points. When the knobs meet, the buffered tail points are replayed onto
 * mainPath in reverse and the path is closed, while an optional PathData recorder gets the same
 * moveTo and quadTo calls as mainPath.
 */
package app.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.iuarshi.android.photo.editor.R;

import java.util.ArrayList;

import app.locale.LocaleManager;
import lib.shape.PathData;

public class CurveDrawer
{
    /**
     * Knob radius in screen pixels; callers pass the canvas scale, and hit tests and drawing
     * divide by it to work in canvas units.
     */
    private final int knobRadius;
    private final int knobInColor;
    private final int knobOutColor;
    private final int boundInColor;
    private final int boundOutColor;
    private final int innerStrokeWidth;
    private final int outerStrokeWidth;
    /**
     * Tip of mainPath, the point each new main segment starts from and uses as its control point.
     */
    private final PointF startKnob;
    /**
     * Tip of tailPath; it starts at the origin of the first touch, which is also where mainPath
     * began.
     */
    private final PointF endKnob;
    private final Path mainPath, tailPath;
    private final Paint strokePaint, knobPaint;
    /**
     * Flat x,y pairs of end-knob positions added while dragging in state 3, kept in drag order and
     * consumed in reverse when the outline closes.
     */
    private final ArrayList<Float> pendingPoints;
    /**
     * Vector from the touch point to the grabbed knob, captured on touch down and added to every
     * move so the knob keeps its distance from the finger instead of jumping under it.
     */
    private float offsetX;
    private float offsetY;

    /**
     * Set only by a fresh start from state 0 and cleared on the next touch up or reset; lets
     * onTouchUp tell a plain tap from a stroke.
     */
    private boolean drawing;
    /**
     * 0 idle, 1 open outline waiting for a knob to be grabbed, 2 dragging the start knob, 3
     * dragging the end knob.
     */
    private int state;
    private boolean hasMoved;
    private PathData recorder;

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    public CurveDrawer(Context context)
    {
        this.knobRadius = LocaleManager.getDimensionPx(context, R.dimen.photo_view_knob_radius);
        this.knobInColor = LocaleManager.getColor(context, R.color.knob_in);
        this.knobOutColor = LocaleManager.getColor(context, R.color.knob_out);
        this.boundInColor = LocaleManager.getColor(context, R.color.bound_in);
        this.boundOutColor = LocaleManager.getColor(context, R.color.bound_out);
        this.innerStrokeWidth = LocaleManager.getDensityBucket(context);
        this.outerStrokeWidth = LocaleManager.getDensityBucketAlt(context);

        this.startKnob = new PointF();
        this.endKnob = new PointF();
        this.mainPath = new Path();
        this.tailPath = new Path();
        this.pendingPoints = new ArrayList<Float>();

        {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(false);
            paint.setFilterBitmap(true);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(0.0f);
            // SRC replaces destination pixels, alpha included, rather than blending over them.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            this.strokePaint = paint;
        }
        {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(false);
            paint.setFilterBitmap(true);
            paint.setStyle(Paint.Style.FILL);
            this.knobPaint = paint;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    public void setRecording(boolean value)
    {
        // Passing false drops any recording; passing true starts a fresh empty one and discards
        // the old.
        this.recorder = value ? new PathData() : null;
    }

    public void reset()
    {
        this.state = 0;
        this.drawing = false;
        this.hasMoved = false;
        this.mainPath.reset();
        this.tailPath.reset();
        this.pendingPoints.clear();
        if (this.recorder != null)
        {
            this.recorder.clear();
        }
    }

    public float getOffsetX()
    {
        return this.offsetX;
    }
    public float getOffsetY()
    {
        return this.offsetY;
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    public boolean onTouchDown(float x, float y, float scale)
    {
        // No outline yet: both knobs and both paths start at the touch point, the offset is zero,
        // and the start knob is dragged at once.
        if (this.state == 0)
        {
            this.startKnob.set(x, y);
            this.endKnob.set(x, y);
            this.mainPath.reset();
            this.mainPath.moveTo(x, y);
            this.tailPath.reset();
            this.tailPath.moveTo(x, y);
            if (this.recorder != null)
            {
                this.recorder.clear();
                this.recorder.moveTo(x, y);
            }
            this.offsetX = 0;
            this.offsetY = 0;
            this.drawing = true;
            this.hasMoved = false;
            this.state = 2;
        }
        else if ((this.state != 1) ||
            ((Math.abs(startKnob.x - x) >= this.knobRadius/scale) ||
                (Math.abs(startKnob.y - y) >= this.knobRadius/scale)))
        {
            // In state 1, a touch that misses the start knob is tested against the end knob; in
            // states 2 and 3 the state test fails and the touch is refused. Hits use a square,
            // both axis distances below knobRadius/scale, so radius 24 at scale 2 gives 12 canvas
            // units.
            if ((this.state != 1) ||
                ((Math.abs(endKnob.x - x) >= this.knobRadius/scale) ||
                    (Math.abs(endKnob.y - y) >= this.knobRadius/scale)))
            {
                return false;
            }

            // Grab the end knob; a knob at (100,50) touched at (95,52) gives offset (5,-2).
            this.offsetX = this.endKnob.x - x;
            this.offsetY = this.endKnob.y - y;
            this.state = 3;
        }
        else
        {
            // Start knob hit, tested first, so it wins when both knobs are in range.
            this.offsetX = this.startKnob.x - x;
            this.offsetY = this.startKnob.y - y;
            this.state = 2;
        }

        return true;
    }

    public void onTouchMove(float x, float y, float scale)
    {
        float adjustedX;
        float adjustedY;
        float midX;
        float midY;

        if (this.state == 2)
        {
            // Example: tip (10,10) and new point (20,30) give mid (15,20); the segment ends at the
            // midpoint with the old tip as control point, so successive segments join smoothly.
            adjustedX = this.offsetX + x;
            adjustedY = this.offsetY + y;
            midX = (this.startKnob.x + adjustedX)/2;
            midY = (this.startKnob.y + adjustedY)/2;

            this.mainPath.quadTo(this.startKnob.x, this.startKnob.y, midX, midY);
            if (this.recorder != null)
            {
                this.recorder.quadTo(this.startKnob.x, this.startKnob.y, midX, midY);
            }
            this.startKnob.set(adjustedX, adjustedY);
            this.hasMoved = true;
        }
        else if (this.state == 3)
        {
            adjustedX = this.offsetX + x;
            adjustedY = this.offsetY + y;
            midX = (this.endKnob.x + adjustedX) / 2;
            midY = (this.endKnob.y + adjustedY) / 2;

            this.tailPath.quadTo(this.endKnob.x, this.endKnob.y, midX, midY);
            this.endKnob.set(adjustedX, adjustedY);

            // Tail segments exist only in tailPath; the raw points are kept so the closing step
            // can rebuild them into mainPath.
            this.pendingPoints.add(adjustedX);
            this.pendingPoints.add(adjustedY);
        }
    }

    public boolean onTouchUp(float scale)
    {
        // Only a release after a drag in state 2 or 3 does anything; otherwise false is returned.
        if ((this.state != 0) &&
            (this.state != 1))
        {
            // Knobs still apart on either axis: the outline stays open in state 1 and false is
            // returned.
            if ((Math.abs(this.startKnob.x - this.endKnob.x) >= this.knobRadius/scale) ||
                (Math.abs(this.startKnob.y - this.endKnob.y) >= this.knobRadius/scale))
            {
                this.drawing = false;
                this.state = 1;
                return false;
            }
            else if (this.drawing && !hasMoved)
            {
                reset();
            }
            else
            {
                // Knobs meet: finish the outline and report it complete.
                this.drawing = false;
                this.state = 0;
                float adjustedX = 0.0f;
                float adjustedY = 0.0f;
                // Walks pairs from last to first with i on the y entries; for [x1,y1,x2,y2] it
                // visits (x2,y2) then (x1,y1), tracing the tail back toward the origin where
                // mainPath began.
                for (int i = pendingPoints.size() - 1; i >= 1; i -= 2)
                {
                    adjustedX = this.pendingPoints.get(i - 1);
                    adjustedY = this.pendingPoints.get(i);

                    float midX = (this.startKnob.x + adjustedX) / 2;
                    float midY = (this.startKnob.y + adjustedY) / 2;

                    this.mainPath.quadTo(this.startKnob.x, this.startKnob.y, midX, midY);
                    if (this.recorder != null)
                    {
                        this.recorder.quadTo(this.startKnob.x, this.startKnob.y, midX, midY);
                    }
                    this.startKnob.set(adjustedX, adjustedY);
                }

                // close adds a straight segment back to mainPath's first point.
                this.mainPath.close();
                // tailPath is kept and still drawn until the next fresh touch down resets it.
                this.pendingPoints.clear();

                return true;
            }
        }

        return false;
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    public Path getPath()
    {
        return this.mainPath;
    }
    public String getRecording()
    {
        return (this.recorder != null) ? this.recorder.toString() : "";
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    public void draw(Canvas canvas, float scale)
    {
        // Stroke widths are divided by the canvas scale so lines keep the same on-screen width at
        // any zoom. The wider outer pass is drawn first and the narrower inner pass over it,
        // leaving a contrasting border.
        if (!this.mainPath.isEmpty() ||
            !this.tailPath.isEmpty())
        {
            this.strokePaint.setColor(this.boundOutColor);
            this.strokePaint.setStrokeWidth(this.outerStrokeWidth/scale);

            if (!this.mainPath.isEmpty())
            {
                canvas.drawPath(this.mainPath, this.strokePaint);
            }
            if (!this.tailPath.isEmpty())
            {
                canvas.drawPath(this.tailPath, this.strokePaint);
            }

            this.strokePaint.setColor(this.boundInColor);
            this.strokePaint.setStrokeWidth(this.innerStrokeWidth/scale);

            if (!this.mainPath.isEmpty())
            {
                canvas.drawPath(this.mainPath, this.strokePaint);
            }
            if (!this.tailPath.isEmpty())
            {
                canvas.drawPath(this.tailPath, this.strokePaint);
            }

            // The knob loop leaves knobPaint in stroke mode, so the fill settings are restored on
            // every call.
            this.knobPaint.setStyle(Paint.Style.FILL);
            this.knobPaint.setStrokeWidth(0.0f);
            this.knobPaint.setColor(this.knobInColor);

            // Pass one fills both knobs in the inner color, and pass two outlines them in the
            // outer color.
            for (int i = 0; i < 2; i++)
            {
                canvas.drawCircle(this.startKnob.x, this.startKnob.y, this.knobRadius/scale, this.knobPaint);
                canvas.drawCircle(this.endKnob.x, this.endKnob.y, this.knobRadius/scale, this.knobPaint);
                this.knobPaint.setStyle(Paint.Style.STROKE);
                this.knobPaint.setStrokeWidth(this.innerStrokeWidth/scale);
                this.knobPaint.setColor(this.knobOutColor);
            }
        }
    }
}
