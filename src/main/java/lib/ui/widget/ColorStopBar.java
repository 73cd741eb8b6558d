/*
 * Edits a multi-stop horizontal gradient, drawn as a gradient track on top, one knob per stop
 * beneath it, and a label area at the bottom that acts as a removal zone. Stops live in a fixed
 * pool of eight ColorStop objects. The first stopCount of them are in use in pool order, and
 * rebuildStops copies them, sorted by position, into the colors and positions arrays that back the
 * shader and the getters. Touches go through beginDrag, drag, endDrag and cancelDrag, with
 * selectedIndex carrying the drag state between them. A StopListener is told about stop count
 * changes and about taps on the track near a stop.
 */
package lib.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import app.locale.LocaleManager;

import com.iuarshi.android.photo.editor.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class ColorStopBar extends View {

    private final int knobRadius;
    private final int knobInnerColor;
    private final int knobOuterColor;
    private final int knobStrokeWidth;
    private final int padding;
    /**
     * Twice (padding + knob radius), so a knob centred on either end of the track still fits
     * inside the view.
     */
    private final int sidePadding;
    private Paint knobPaint;
    private Paint trackPaint;
    private final int trackTop;
    private final int trackHeight;
    private final int stopsY;
    private final int stopGap;
    private final int trackLeft;

    /**
     * Top of the removal label area. It sits below two knob rows, each one knob diameter plus a
     * gap tall, plus a further fixed gap.
     */
    private final int labelY;
    private final int labelHeight;

    private Paint labelPaint;
    private final String labelText;
    private int labelColor;
    private int selectedLabelColor;
    private int accentColor;
    private StopListener listener;

    /**
     * Scratch list refilled by rebuildStops. Sorting it leaves stopArray in its own order, so
     * selectedIndex and the index parameters refer to pool slots, not gradient order.
     */
    private final ArrayList<ColorStop> stops = new ArrayList<>(8);
    private int stopCount;
    /**
     * Sorted arrays used for the shader; getColors and getPositions return these fields
     * themselves. They are reallocated only when the stop count changes and are overwritten in
     * place otherwise.
     */
    private float[] positions;
    private int[] colors;
    private LinearGradient gradient;
    /**
     * Track width the shader was built for; a width change makes onDraw rebuild the shader.
     */
    private int gradientWidth;
    private final Rect labelBounds = new Rect();
    /**
     * Pool of eight reusable stops; only the first stopCount entries are meaningful.
     */
    private final ColorStop[] stopArray;
    private final StopComparator stopComparator = new StopComparator();

    // 1000 marks a touch on the gradient track, -1 means nothing is selected
    private int selectedIndex = -1;
    private final PointF downPoint = new PointF();
    private final PointF touchPoint = new PointF();
    private final PointF touchOffset = new PointF();
    /**
     * Set while a dragged knob is over the label area and more than two stops exist; endDrag then
     * deletes that stop.
     */
    private boolean pendingRemoval;

    public ColorStopBar(Context ctx) {
        super(ctx);

        Drawable background = LocaleManager.getAssetDrawable(ctx, null);
        WidgetUtils.setBackgroundCompat(this, background);

        knobRadius = LocaleManager.getDimensionPx(ctx, R.dimen.photo_view_knob_radius);
        knobInnerColor = LocaleManager.getColor(ctx, R.color.knob_in);
        knobOuterColor = LocaleManager.getColor(ctx, R.color.knob_out);
        knobStrokeWidth = LocaleManager.getDensityBucket(ctx) ;
        padding = LocaleManager.dpToPx(ctx, 4);

        sidePadding = (padding + knobRadius) * 2;
        trackTop = padding;
        trackHeight = LocaleManager.dpToPx(ctx, 56);
        trackLeft = padding + knobRadius;

        stopsY = trackTop + trackHeight;
        stopGap = LocaleManager.dpToPx(ctx, 8);

        labelY = stopsY + knobRadius * 4 + stopGap * 2 + LocaleManager.dpToPx(ctx, 32);
        labelHeight = LocaleManager.dpToPx(ctx, 48);
        labelText = LocaleManager.getString2(ctx, 126);
        labelColor = LocaleManager.getThemeColor(ctx, android.R.attr.textColorPrimary);
        selectedLabelColor = 0xffffffff;
        accentColor = LocaleManager.getThemeColor(ctx, R.attr.colorAccent);

        trackPaint = new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setDither(false);
        trackPaint.setFilterBitmap(true);
        trackPaint.setStyle(Paint.Style.FILL);
        trackPaint.setStrokeJoin(Paint.Join.ROUND);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStrokeWidth(LocaleManager.getScaledFloat(ctx, 1.0F));

        knobPaint = new Paint();
        knobPaint.setAntiAlias(true);
        knobPaint.setDither(false);
        knobPaint.setFilterBitmap(true);
        knobPaint.setStyle(Paint.Style.FILL);
        knobPaint.setStrokeJoin(Paint.Join.ROUND);
        knobPaint.setStrokeCap(Paint.Cap.ROUND);

        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setDither(false);
        labelPaint.setFilterBitmap(true);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setStrokeJoin(Paint.Join.ROUND);
        labelPaint.setStrokeCap(Paint.Cap.ROUND);
        labelPaint.setTextSize(LocaleManager.getDimensionPx(ctx, R.dimen.base_text_size));

        stopArray = new ColorStop[8];
        for (int i = 0; i < stopArray.length; i++)
            stopArray[i] = new ColorStop();

        // Starts with white at 0 and black at 1, the same pair setColors falls back to.
        stopArray[0].color = 0xFFFFFFFF;
        stopArray[0].position = 0.0F;
        stopArray[1].color = 0xFF000000;
        stopArray[1].position = 1.0F;
        stopCount = 2;

        rebuildStops();
    }

    /**
     * UNSPECIFIED keeps the desired size, AT_MOST caps it at the spec size, and EXACTLY takes the
     * spec size.
     */
    private static int resolveDimension(int desiredSize, int measureSpec) {
        int result = desiredSize;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                result = desiredSize;
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min(result, specSize);
                break;
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
        }

        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minw = getSuggestedMinimumWidth();
        // The height is fixed by the layout constants as the bottom edge of the label area. The
        // width is only the suggested minimum unless the parent fixes it.
        int desiredHeight = labelY + labelHeight;
        int w = resolveDimension(minw, widthMeasureSpec);
        int h = resolveDimension(desiredHeight, heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    public void setListener(StopListener listener) {
        this.listener = listener;
    }

    /**
     * Must run after any change to stopArray or stopCount. It re-sorts the in-use stops by
     * position, refills colors and positions, and drops the shader so onDraw rebuilds it from
     * them.
     */
    private void rebuildStops() {
        stops.clear();

        for (int i = 0; i < stopCount; ++i)
            stops.add(stopArray[i]);

        Collections.sort(stops, stopComparator);
        // This local shadows the field; it holds the same value because the list was just filled
        // from the field.
        int stopCount = stops.size();

        if (colors == null || colors.length != stopCount) {
            colors = new int[stopCount];
            positions = new float[stopCount];
        }

        int index = 0;
        for (ColorStop stop : stops) {
            colors[index] = stop.color;
            positions[index] = stop.position;
            ++index;
        }

        gradient = null;
    }

    private void notifyStopsChanged() {
        if (listener != null) {
            try {
                // canAdd is true while the count is below the pool size of eight, matching the
                // limit in addStop.
                listener.onStopCountChanged(stopCount, stopCount < 8);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void setColors(int[] colors, float[] positions) {
        // Null arrays, mismatched lengths or fewer than two entries reset the bar to
        // white-to-black. Entries past the eighth are dropped, and the positions are taken as
        // given and then sorted by rebuildStops.
        if (colors != null && positions != null && colors.length == positions.length && colors.length >= 2) {
            this.stopCount = Math.min(colors.length, 8);

            for (int i = 0; i < this.stopCount; ++i) {
                stopArray[i].color = colors[i];
                stopArray[i].position = positions[i];
            }
        } else {
            stopArray[0].color = 0xFFFFFFFF;
            stopArray[0].position = 0.0F;
            stopArray[1].color = 0xFF000000;
            stopArray[1].position = 1.0F;
            stopCount = 2;
        }

        rebuildStops();
        postInvalidate();
        notifyStopsChanged();
    }

    public int[] getColors() {
        return colors;
    }

    public float[] getPositions() {
        return positions;
    }

    /**
     * Does nothing once eight stops exist. Because positions is sorted, neighbouring entries bound
     * each gap, and the two outer gaps are measured from 0 and up to 1.
     */
    public void addStop(int color) {
        if (stopCount >= 2 && stopCount < 8) {
            float position = 0.5F;
            float max = 0.0F;
            int positionCount = positions.length ;

            // place the new stop in the middle of the widest gap
            for (int i = 0; i <= positionCount ; i++) {
                // With positions 0, 0.3 and 1, the gaps are 0, 0.3, 0.7 and 0, so the new stop
                // goes at 0.65. On a tie the earlier gap wins because the test is strictly
                // greater.
                float prev = i < 1 ? 0.0F : positions[i - 1];
                float cur = i >= positionCount ? 1.0F : positions[i];
                float gap = Math.abs(prev - cur);

                if (gap > max) {
                    max = gap;
                    position = (prev + cur) / 2.0F;
                }
            }

            // Reuses the next free pool slot and overwrites whatever it held before.
            ColorStop stop = stopArray[stopCount];
            stop.color = color;
            stop.position = position;
            ++stopCount;
            rebuildStops();
            postInvalidate();
            notifyStopsChanged();
        }
    }

    public void removeStop(int index) {
        // At least two stops are always kept. Later slots shift down one place, so the index of
        // every stop after index drops by one.
        if (stopCount > 2 && index >= 0 && index < stopCount) {
            for (int i = index; i < stopCount - 1; ++i) {
                ColorStop stop = stopArray[i];
                ColorStop next = stopArray[i + 1];
                stop.color = next.color;
                stop.position = next.position;
            }

            --stopCount;
            rebuildStops();
            postInvalidate();
            notifyStopsChanged();
        }
    }

    /**
     * Does not notify the listener, because the stop count is unchanged.
     */
    public void setStopColor(int index, int color) {
        if (index >= 0 && index < stopCount) {
            stopArray[index].color = color;
            rebuildStops();
            postInvalidate();
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int trackWidth = w - sidePadding;

        // The shader is rebuilt when rebuildStops has cleared it or the track width has changed.
        if (gradient == null || gradientWidth != trackWidth) {
            gradientWidth = trackWidth;
            gradient = new LinearGradient(trackLeft, 0.0F, trackLeft + gradientWidth, 0.0F,
                    colors, positions, Shader.TileMode.CLAMP);
        }

        trackPaint.setShader(gradient);
        trackPaint.setStyle(Paint.Style.FILL);
        trackPaint.setColor(0xFFFFFFFF);
        canvas.drawRect(trackLeft, trackTop, trackLeft + trackWidth, trackTop + trackHeight, trackPaint);

        trackPaint.setShader(null);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(0x80808080);
        canvas.drawRect(trackLeft, trackTop, trackLeft + trackWidth, trackTop + trackHeight, trackPaint);

        float stopy = stopsY + stopGap + knobRadius;
        float px;
        float py;

        for (int i = 0; i < stopCount; ++i) {
            // The dragged knob follows the finger rather than its stored position. It is clamped
            // horizontally to the track and vertically between the first knob row and the bottom
            // of the label area.
            if (i == selectedIndex) {
                px = touchPoint.x;
                py = touchPoint.y;
                if (px < trackLeft)
                    px = trackLeft;

                if (px > trackLeft + trackWidth)
                    px = trackLeft + trackWidth;

                if (py < stopy)
                    py = stopy;

                if (py > labelY + labelHeight - knobRadius) {
                    py = labelY + labelHeight - knobRadius;
                }
            } else {
                px = trackLeft + trackWidth * stopArray[i].position;
                py = stopy;
                // Stops in pool slots 4 to 7 sit on a second row one knob diameter plus a gap
                // lower, giving at most four knobs per row. The row depends on the pool slot, not
                // on the position.
                if (i >= 4)
                    py = knobRadius * 2 + stopGap + stopy;
            }

            knobPaint.setColor(knobInnerColor);
            knobPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(px, py, knobRadius, knobPaint);
            knobPaint.setColor(knobOuterColor);
            knobPaint.setStyle(Paint.Style.STROKE);
            knobPaint.setStrokeWidth(knobStrokeWidth);
            canvas.drawCircle(px, py, knobRadius, knobPaint);
            // A stem joins each knob to the bottom edge of the track.
            canvas.drawLine(px, stopsY, px, py - knobRadius, knobPaint);
        }

        if (pendingRemoval) {
            labelPaint.setColor(accentColor);
            canvas.drawRect(0, labelY, w, labelY + labelHeight, labelPaint);
        }

        labelPaint.getTextBounds(labelText, 0, labelText.length(), labelBounds);
        float labelWidth = labelBounds.width();
        // Text wider than the view minus padding starts at the padding; otherwise it is centred.
        // Subtracting bounds.left and bounds.top turns the measured box into a baseline position,
        // which is then centred vertically in the label area.
        float labelX = labelWidth > w - padding * 2 ? padding : ((float) w - labelWidth) / 2.0F;
        labelX = -labelBounds.left + labelX;
        labelPaint.setColor(pendingRemoval ? selectedLabelColor : labelColor);
        float labelY = -labelBounds.top;
        float labelHeight = (float) ColorStopBar.this.labelHeight;
        labelY += (labelHeight - labelBounds.height()) / 2.0F;
        canvas.drawText(labelText, labelX, labelY + this.labelY, labelPaint);
    }

    /**
     * On a press inside the track's vertical band, selectedIndex is set to 1000 as a possible tap.
     * Otherwise the chosen knob is one whose square hit box, extending knobRadius each way,
     * contains the point.
     */
    public boolean beginDrag(float x, float y) {
        boolean res = false;
        downPoint.set(x, y);
        selectedIndex = -1;
        pendingRemoval = false;
        int w = getWidth();
        int trackWidth = w - sidePadding;

        if (y > trackTop && y < trackTop + trackHeight) {
            selectedIndex = 1000;
            res = true;
        } else {
            float navLeft = 0.0F;
            float navTop = 0.0F;
            float dx = 0.0F;
            float dy = 0.0F;
            float minx = 0.0F;
            float knobY = stopsY + stopGap + knobRadius;

            for (int i = 0; i < stopCount; ++i) {
                float px = trackLeft + stopArray[i].position * trackWidth;
                float py = knobY;
                if (i >= 4)
                    py = knobY + stopGap + knobRadius * 2;

                float deltax = px - x;
                float deltay = py - y;
                float adx = Math.abs(deltax);
                float ady = Math.abs(deltay);

                // Among overlapping hits, the knob with the smallest horizontal distance wins;
                // minx is only compared once a stop is selected.
                if (adx < knobRadius && ady < knobRadius && (selectedIndex < 0 || adx < minx)) {
                    selectedIndex = i;
                    minx = adx;
                    navLeft = px;
                    navTop = py;
                    dx = deltax;
                    dy = deltay;
                }
            }

            if (selectedIndex >= 0) {
                touchPoint.set(navLeft, navTop);
                // The offset from the finger to the knob centre is kept, so the knob does not jump
                // under the finger during the drag.
                touchOffset.set(dx, dy);
                res = true;
            }
        }

        return res;
    }

    public boolean drag(float x, float y) {
     boolean res = false;
     boolean navigated = true;
     if (selectedIndex == 1000) {
         res = true;
     } else if (selectedIndex != -1) {
         float w = getWidth();
         float trackWidth = w - sidePadding;
         touchPoint.set(x + touchOffset.x, y + touchOffset.y);
         // The position is written straight into the pool slot and clamped to 0..1, so the
         // gradient updates live while dragging. Example: with the track running from x 40 to 440,
         // a knob centre at 140 gives 0.25.
         stopArray[selectedIndex].position = Math.min(Math.max(0.0F, (touchPoint.x - trackLeft) / trackWidth), 1.0F);
         // Removal is armed only while the knob point lies inside the label area and more than two
         // stops exist.
         if (stopCount > 2 && touchPoint.x >= 0.0F && touchPoint.x < w &&
                 touchPoint.y >= labelY && touchPoint.y < labelY + labelHeight) {
             navigated = true;
         } else
             navigated = false;

         pendingRemoval = navigated;
         rebuildStops();
         postInvalidate();
         res = true;
     }

     return res;
 }

    public boolean endDrag(float x, float y) {
        boolean res = false;

        // A track tap picks the stop whose x is within knobRadius of the release point, nearest
        // first, and reports its pool index and colour; the release y is not checked.
        if (selectedIndex == 1000) {
            int w = getWidth();
            int trackWidth = w - sidePadding;
            int selected = -1;
            float dx = 0.0F;

            for (int i = 0; i < stopCount; i++) {
                float px = trackLeft + stopArray[i].position * trackWidth;
                float ax = Math.abs(px - x);

                if (ax < knobRadius && (selected < 0 || ax < dx)) {
                    dx = ax;
                    selected = i;
                }
            }

            if (selected >= 0) {
                try {
                    listener.onStopColorPicked(selected, stopArray[selected].color);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            selectedIndex = -1;
            res = true;
        } else if (selectedIndex != -1) {
            // A drop inside the label area deletes the stop; removeStop also notifies the
            // listener.
            if (pendingRemoval) {
                removeStop(selectedIndex);
                pendingRemoval = false;
            }

            selectedIndex = -1;
            postInvalidate();
            res = true;
        }

        return res;
    }

    /**
     * Abandons the drag without removing anything; any position already changed by drag is kept.
     */
    public boolean cancelDrag(float x, float y) {
        boolean res = false;

        if (selectedIndex == 1000) {
            selectedIndex = -1;
            res = true;
        } else if (selectedIndex != -1) {
            pendingRemoval = false;
            selectedIndex = -1;
            postInvalidate();
            res = true;
        }

        return res;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean res = false;
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                res = beginDrag(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                res = drag(x, y);
                break;
            case MotionEvent.ACTION_UP:
                res = endDrag(x, y);
                break;
            case MotionEvent.ACTION_CANCEL:
                res = cancelDrag(x, y);
        }

        if (!res)
            res = super.onTouchEvent(event);

        return res;
    }

    private static class ColorStop {

        float position;
        int color;

        ColorStop() {
        }
    }

    /**
     * Orders stops by ascending position. Equal positions compare as 0, and since Collections.sort
     * is stable, tied stops keep their pool order.
     */
    private static class StopComparator implements Comparator {

        StopComparator() {
        }

        public int compare(Object l, Object r) {
            return compareStops((ColorStop) l, (ColorStop) r);
        }

        public int compareStops(ColorStop s1, ColorStop s2) {
            return s1.position > s2.position ? 1 : (s1.position < s2.position ? -1 : 0);
        }
    }

    /**
     * onStopCountChanged follows setColors, addStop and removeStop; onStopColorPicked follows a
     * tap on the track near a stop.
     */
    public interface StopListener {

        void onStopCountChanged(int stopCount, boolean canAdd);

        void onStopColorPicked(int stopIndex, int color);
    }
}
