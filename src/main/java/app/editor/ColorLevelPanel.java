/*
 * Shows level knobs for one of four channels over a histogram, three color channels plus a
 * combined one at index 3, and lets the user drag the knobs to edit that channel's LevelLine.
 * Touch events go from onTouch through startDrag, dragKnob and then endDrag or cancelDrag.
 * Finished drags, channel resets and imported settings call updateCurves, which posts all four
 * lookup tables as event 0. setHistogram passes one histogram to the nested CurveRenderer until
 * reset clears the lock. draw paints the histogram band, knobs, guide lines and labels inside a
 * margin of one knob radius plus one pixel.
 */
package app.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.iuarshi.android.photo.editor.R;

import app.database.AppDatabase.Preset;
import app.locale.LocaleManager;

import java.util.Arrays;

public class ColorLevelPanel extends Layer
{
    /**
     * One LevelLine per channel, indexed 0 to 3; draw and the drag methods work on the one at
     * selectedChannel.
     */
    private final LevelCurveUtils.LevelLine levels[] = new LevelCurveUtils.LevelLine[4];
    private final CurveRenderer curves = new CurveRenderer();
    /**
     * Optional label per knob index, placed before that knob's value text; a null slot prints the
     * value alone.
     */
    private String locale[] = new String[5];
    
    private final Rect textBounds = new Rect();
    /**
     * Pointer position of the last accepted drag event, in the shifted coordinates used for hit
     * testing; dragKnob compares its x to skip moves with no horizontal change.
     */
    private final PointF dragStart = new PointF(0, 0);
    /**
     * Offset from the knob centre to the touch point at grab time, subtracted while dragging so
     * the knob does not jump under the finger.
     */
    private final PointF dragOffset = new PointF(0, 0);
    /**
     * Index of the knob being dragged, or -1 when no drag is active; each drag method checks it
     * first.
     */
    private int dragIndex = -1;
    private int selectedChannel;
    /**
     * Set by the first accepted histogram; later histograms are ignored until reset clears it.
     */
    private boolean locked;
    /**
     * Knob value at drag start, restored by cancelDrag.
     */
    private float savedValue;
    
    private final int knobRadius;
    private final int knobInColor, knobOutColor;
    private final int boundInColor, boundOutColor;
    
    private final Paint fillPaint;
    private final Paint dashPaint, strokePaint;
    private final Paint textPaint;
    
    private Drawable icon;
    private final int iconSize;
    
    private final int strokeWidth, padding;
        
    public ColorLevelPanel(CropView view)
    {
        super(view);
        
        levels[0] = new LevelCurveUtils.LevelLine();
        levels[1] = new LevelCurveUtils.LevelLine();
        levels[2] = new LevelCurveUtils.LevelLine();
        levels[3] = new LevelCurveUtils.LevelLine();        
        // reset uses the four lines created just above and the renderer built in its field
        // initializer, so it must run after them.
        reset();
        
        knobRadius = LocaleManager.getDimensionPx(view.getContext(), R.dimen.photo_view_knob_radius);
        knobInColor = LocaleManager.getColor(view.getContext(), R.color.knob_in);
        knobOutColor = LocaleManager.getColor(view.getContext(), R.color.knob_out);
        boundInColor = LocaleManager.getColor(view.getContext(), R.color.bound_in);
        boundOutColor = LocaleManager.getColor(view.getContext(), R.color.bound_out);
        strokeWidth = LocaleManager.getDensityBucket(view.getContext());
        padding = LocaleManager.getDensityBucketAlt(view.getContext());
        
        final Paint fill = new Paint();
        fill.setAntiAlias(true);
        fill.setDither(false);
        fill.setFilterBitmap(true);
        fill.setStyle(Paint.Style.FILL);
        fill.setStrokeJoin(Paint.Join.ROUND);
        fill.setStrokeCap(Paint.Cap.ROUND);
        fill.setStrokeWidth(0);
        fillPaint = fill;
        
        final Paint dash = new Paint();
        dash.setAntiAlias(true);
        dash.setDither(false);
        dash.setFilterBitmap(true);
        dash.setColor(Color.WHITE);
        dash.setStyle(Paint.Style.STROKE);        
        dash.setStrokeJoin(Paint.Join.ROUND);
        dash.setStrokeCap(Paint.Cap.ROUND);
        dash.setStrokeWidth(0);
        int off = LocaleManager.dpToPx(view.getContext(), 6);
        int on = LocaleManager.dpToPx(view.getContext(), 8);
        // Dash pattern is 8 dp drawn, then a 6 dp gap.
        dash.setPathEffect(new DashPathEffect(new float[] {on, off}, 0));
        dashPaint = dash;
        
        final Paint stroke = new Paint();
        stroke.setAntiAlias(true);
        stroke.setDither(false);
        stroke.setFilterBitmap(true);
        stroke.setColor(Color.WHITE);        
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeJoin(Paint.Join.ROUND);
        stroke.setStrokeCap(Paint.Cap.ROUND);        
        stroke.setStrokeWidth(0);
        strokePaint = stroke;
        
        final Paint text = new Paint();
        text.setAntiAlias(true);
        text.setDither(false);
        text.setFilterBitmap(true);
        text.setTextSize(LocaleManager.getDimensionPx(view.getContext(), R.dimen.base_text_size));
        text.setColor(Color.WHITE);
        textPaint = text;

        // A failed icon lookup leaves icon null; the bounds setup and draw then skip it, while
        // onTouch still toggles the panel on taps in the 48 dp square.
        try
        {
            icon = LocaleManager.getDrawable(view.getContext(), R.drawable.ic_onoff);
        }
        catch (Exception x)
        {
            icon = null;
        }
        iconSize = LocaleManager.dpToPx(view.getContext(), 48);
        if (icon != null)
        {
            icon.setBounds(0, 0, iconSize, iconSize);
        }
    }
    
    @Override
    public String getName()
    {
        return "ColorLevel";
    }
    
    @Override
    public synchronized void reset()
    {
        // Selects the combined channel 3 and clears the histogram lock; no lookup tables are
        // posted here.
        selectedChannel = 3;
        for (int i = 0; i < levels.length; ++i)
        {
            levels[i].reset();
        }
        locked = false;
        curves.setActiveChannel(selectedChannel);
    }
    
    public synchronized void resetChannel(int channel)
    {
        // Channels outside 0 to 3 are ignored and nothing is posted.
        if ((channel >= 0) && (channel < 4))
        {
            levels[channel].reset();
            updateCurves();
        }
    }
    
    public synchronized void resetAllChannels()
    {
        for (int i = 0; i < levels.length; ++i)
        {
            levels[i].reset();
        }
        updateCurves();
    }
    
    public void setLabels(String labels[])
    {
        // A null array leaves the labels unchanged; otherwise the first five entries are copied
        // and missing ones become null, e.g. two labels fill slots 0 and 1 and clear 2 to 4.
        if (labels != null)
        {
            for (int i = 0; i < locale.length; ++i)
            {
                if (i < labels.length)
                    locale[i] = labels[i];
                else
                    locale[i] = null;
            }
        }
    }
        
    public void setHistogram(long histogram[][])
    {
        // Only the first histogram after a reset is taken; the renderer derives its scale from it.
        if (!locked)
        {
            locked = true;
            curves.setData(histogram);
            redrawAsync();
        }
    }

    public synchronized void setSelectedChannel(int channel)
    {
        // Out-of-range values are clamped, e.g. 7 becomes 3 and -1 becomes 0; the renderer then
        // moves that channel to the top of its draw order.
        selectedChannel = Math.min(Math.max(0, channel), 3);
        curves.setActiveChannel(selectedChannel);
        redrawAsync();
    }
    
    public int getSelectedChannel()
    {
        return selectedChannel;
    }
    
    public Preset getChannelData()
    {
        return LevelCurveUtils.exportLevels(levels);
    }
    
    public void setChannelData(Preset data)
    {
        LevelCurveUtils.importLevels(levels, data);
        updateCurves();
    }

    public boolean applySettings(String data)
    {
        // New tables are posted only when loadLevels reports success; on failure this returns
        // false without posting.
        if (LevelCurveUtils.loadLevels(levels, data))
        {
            updateCurves();
            return true;
        }
        else return false;
    }
    
    private void updateCurves()
    {
        // Collects the lookup table of every channel in channel order and posts them as one
        // payload; this is where level edits leave this panel.
        int curveData[][] = new int[4][];
        for (int i = 0; i < levels.length; ++i)
        {
            curveData[i] = levels[i].getLut();
        }
        postEvent(0, curveData);
    }
    
    @Override
    public int getWidth()
    {
        // Leaves room for a knob plus one pixel on each side; e.g. 200 wide with knobRadius 10
        // gives 178.
        return super.getWidth() - 2 * (knobRadius + 1);
    }
    
    @Override
    public int getHeight()
    {
        return super.getHeight() - 2 * (knobRadius + 1);
    }

    @Override
    public synchronized void draw(Canvas canvas)
    {
        // The icon is drawn before any translation, so it sits at the layer's top-left corner even
        // when the panel is hidden.
        if (icon != null)
            icon.draw(canvas);
        
        if (isVisible())
        {
            final int width = getWidth();
            final int height = getHeight();
            
            canvas.save();
            float normalizedValues[] = levels[selectedChannel].getNormalizedValues();
            // Knob k sits spacing*(knobCount-2-k) above the bottom line and the last two knobs
            // share the bottom; e.g. three knobs with spacing 22 put knob 0 at height-22 and knobs
            // 1 and 2 at height.
            final int knobCount = normalizedValues.length, spacing = 2 * (knobRadius + 1);
            canvas.translate(knobRadius
                             + 1,
                             knobRadius
                             + 1);
            canvas.save();
                // The histogram band runs from the top knob row down to the bottom,
                // spacing*(knobCount-2) tall.
                canvas.translate(0, height - (spacing * (knobCount - 2)));
                curves.drawHistogram(canvas, width, spacing * (knobCount - 2));
            canvas.restore();
            
            // Knob outline: channel color for R/G/B, configured color for the combined channel
            final int i = selectedChannel;
            // For i = 1 the shift gives 0xCC00, so the outline is opaque green 0xFF00CC00.
            final int knobStroke = (i >= 3) ? knobOutColor : (0xFF000000 | ((0xCC << 16) >> (i * 8)));
            for (int k = 0; k < normalizedValues.length; ++k)
            {
                final float x = (width * normalizedValues[k]);
                final float y = height - spacing * Math.max(normalizedValues.length - 2 - k, 0);

                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setColor(knobInColor);
                canvas.drawCircle(x, y, knobRadius, fillPaint);
                
                fillPaint.setStyle(Paint.Style.STROKE);
                fillPaint.setColor(knobStroke);
                fillPaint.setStrokeWidth(strokeWidth);
                canvas.drawCircle(x, y, knobRadius, fillPaint);
                
                dashPaint.setColor(boundInColor);
                dashPaint.setStrokeWidth(strokeWidth);
                // A dashed horizontal guide marks each knob's row across the full width.
                canvas.drawLine(0, y, width, y, dashPaint);
                
                // Every knob except index 1 also gets a solid vertical line through the histogram
                // band at its x position.
                if (k != 1)
                {
                    strokePaint.setColor(boundInColor);
                    strokePaint.setStrokeWidth(strokeWidth);
                    canvas.drawLine(x, height - (spacing * (knobCount - 2)), x, height, strokePaint);
                }
                
                String text = (locale[k] != null ? locale[k] + ": " : "") + levels[selectedChannel].getDisplayValue(k);
                textPaint.getTextBounds(text, 0, text.length(), textBounds);
                // Place the label right of the knob, or left of it when it would leave the panel
                float dx = (((x + spacing + textBounds.right) <= width)) 
                        ? x + spacing
                        : x - (textBounds.right + spacing);
                // Labels sit with their bottom on the knob row; the last knob's label moves down
                // by its text height so its top sits on the row instead.
                float dy = (float)y - textBounds.bottom;
                if (k == (knobCount - 1))
                    dy += (float)(-textBounds.top + textBounds.bottom);
                canvas.drawText(text, dx, dy, textPaint);
            }
            
            canvas.restore();
        }
    }
    
    
    /**
     * Hit tests the touch against each knob of the selected channel, using a square of side
     * 2*knobRadius around its centre; the lowest matching index wins, and a hit records the start
     * value, start point and grab offset used by dragKnob and cancelDrag.
     */
    private boolean startDrag(float x, float y)
    {
        final int width = getWidth();
        final int height = getHeight();
        x -= knobRadius;
        y -= knobRadius;
        
        dragIndex = -1;
        float normalizedValues[] = levels[selectedChannel].getNormalizedValues();
        
        final int knobCount = normalizedValues.length, spacing = 2 * knobRadius;
        for (int k = 0; k < normalizedValues.length; ++k)
        {
            final float dx = (width * normalizedValues[k]);
            final float dy = height - spacing * Math.max(knobCount - 2 - k, 0);
            if ((x > dx - knobRadius) && (x < dx + knobRadius)
             && (y > dy - knobRadius) && (y < dy + knobRadius))
            {
                dragIndex = k;
                savedValue = normalizedValues[dragIndex];
                dragStart.set(x, y);
                dragOffset.set(x - dx, y - dy);
                break;
            }
        }
        return dragIndex != -1;
    }
    
    /**
     * Returns true for every move while a knob is held, including moves it skips.
     */
    private boolean dragKnob(float x, float y)
    {
        if (dragIndex != -1)
        {
            final int width = getWidth();
            x -= knobRadius;
            y -= knobRadius;
            // Moves with unchanged x are ignored, so purely vertical motion changes nothing.
            if (Math.abs(dragStart.x - x) > 0)
            {
                dragStart.set(x, y);
                x -= dragOffset.x;
                
                // Keep the knob between its neighbouring knobs
                float lower, upper;
                float normalizedValues[] = levels[selectedChannel].getNormalizedValues();
                lower = 0;
                upper = width;
                // Knobs 0 and 1 stay left of knob 2 and knobs 1 and 2 stay right of knob 0; any
                // other index may move across the whole width. E.g. with width 200 and values 0.1
                // and 0.8 at indices 0 and 2, knob 1 is clamped to 20..160.
                if (dragIndex == 0)
                    upper = normalizedValues[2] * width;
                else if (dragIndex == 1)
                {
                    upper = normalizedValues[2] * width;
                    lower = normalizedValues[0] * width;
                }
                else if (dragIndex == 2)
                    lower = normalizedValues[0] * width;
                
                x = Math.min(Math.max(x, lower), upper);
                // Only the view is redrawn during the drag; the lookup tables are posted by
                // endDrag.
                levels[selectedChannel].setValue(dragIndex, x / width);
                redraw();
            }
            return true;
        }
        else return false;
    }
    
    private boolean endDrag(float x, float y)
    {
        if (dragIndex == -1)
        {
            return false;
        }
        else
        {
            dragIndex = -1;
            // Posting happens once per finished drag, after all moves have been applied.
            updateCurves();
            return true;
        }
    }
    
    private boolean cancelDrag(float x, float y)
    {
        if (dragIndex == -1)
        {
            return false;
        }
        else
        {
            // Restores the value from drag start; nothing was posted during the drag, so no table
            // update is needed.
            levels[selectedChannel].setValue(dragIndex, savedValue);
            dragIndex = -1;
            redrawAsync();
            return true;
        }
    }
    
    @Override
    public boolean onTouch(int eventId, float x, float y)
    {        
        // Knob gestures are handled only while the panel is visible; an event they consume never
        // reaches the icon toggle below.
        if (isVisible())
        {
            switch (eventId) 
            {
                case MotionEvent.ACTION_DOWN:
                    if (startDrag(x, y)) return true;
                    break;
                    
                case MotionEvent.ACTION_CANCEL:
                    if (cancelDrag(x, y)) return true;
                    break;
                    
                case MotionEvent.ACTION_MOVE:
                    if (dragKnob(x, y))  return true;
                    break;
                    
                case MotionEvent.ACTION_UP:
                    if (endDrag(x, y))   return true;
                    break;

                default:
                    break;
            }
        }

        // A tap on the on/off icon toggles the panel
        if ((eventId == MotionEvent.ACTION_DOWN)
            && ((x >= 0) && (x < iconSize) && (y >= 0) && (y < iconSize)))
        {
            setVisible(!isVisible());
            return true;
        }
        else return false;
    }
    
    private static class CurveRenderer
    {
        private final Paint fillPaint;
        private final Path curvePath = new Path();
        
        private float normalized[][];
        private long values[][];
        /**
         * Channels in paint order; setActiveChannel keeps the active one last.
         */
        private int drawOrder[] = new int[] {0, 1, 2, 3};
        private int activeChannel = 0;
        
        public CurveRenderer()
        {
            final Paint fill = new Paint();
            fill.setAntiAlias(true);
            fill.setDither(false);
            fill.setFilterBitmap(true);
            fill.setStyle(Paint.Style.FILL);
            fill.setStrokeJoin(Paint.Join.ROUND);
            fill.setStrokeCap(Paint.Cap.ROUND);
            fill.setStrokeWidth(0);
            fillPaint = fill;
        }
        
        // The active channel is drawn last so it stays on top
        public synchronized void setActiveChannel(int channel)
        {
            // E.g. channel 1 gives the order 0, 2, 3, 1.
            activeChannel = channel;            
            int channels = 0;
            for (int i = 0; i < drawOrder.length; ++i)
            {
                if (i != activeChannel)
                    drawOrder[channels++] = i;
            }            
            if (channels < drawOrder.length)
                drawOrder[channels++] = activeChannel;
        }
        
        public void setData(long data[][])
        {
            // data needs four rows of at least 256 bins; a null array is ignored and the previous
            // histogram stays.
            if (data != null)
            {
                // Scale by the average of the 15 largest bins of the color channels
                final long temp[] = new long[4];
                for (int i = 0; i < 4; ++i)
                {
                    // Each row is sorted as a copy so data keeps its bin order; the 15 largest
                    // entries then sit at indices 241 to 255.
                    final long tmp[] = data[i].clone();
                    Arrays.sort(tmp);
                    
                    long value = 0;
                    for (int k = 0; k < 3 * 5; ++k)
                    {
                        value += tmp[255 - k];
                    }
                    temp[i] = value / (3L * 5L);
                }
                // Only rows 0 to 2 set the scale and the floor of 1 avoids division by zero for an
                // empty histogram; row 3 is scaled by the same value.
                final long maximum = Math.max(Math.max(temp[0], Math.max(temp[1], temp[2])), 1);
                
                final float normalized[][] = new float[4][];
                for (int i = 0; i < 4; ++i)
                {
                    normalized[i] = new float[256];
                    // A stored value is the empty fraction of the bar: 0 draws full height, 1
                    // draws nothing, and bins above the scale clip to full height. E.g. with
                    // maximum 1000, a bin of 250 stores 0.75.
                    for (int k = 0; k < 256; ++k)
                        normalized[i][k] = 1f - Math.min(1f, (float)data[i][k] / (float)maximum);
                }
                
                // Both arrays are swapped under the lock drawHistogram holds, so drawing never
                // pairs a new table with old values.
                synchronized (this)
                {
                    this.values = data;
                    this.normalized = normalized;
                }
            }
        }
        
        protected synchronized void drawHistogram(Canvas canvas, int width, int height)
        {
            // Nothing is drawn until setData has stored a histogram.
            if (values == null)
            {
                return;
            }
            else
            {
                // Each of the 256 bins gets a column dx wide; e.g. width 512 gives 2-pixel
                // columns.
                final float dx = ((float)width / 256);
                for (int i = 0; i < drawOrder.length; ++i)
                {                    
                    final int channel = drawOrder[i];
                    final float values[] = normalized[channel];

                    // The active channel uses level 0xCC and the others 0x90, shifted into red,
                    // green or blue by channel, or grey for channel 3; e.g. inactive channel 2
                    // gives 0x000090.
                    final int color = (channel == activeChannel)
                                    ? ((channel >= 3) ? 0xCCCCCC : (0xCC << 16) >> (channel * 8))
                                    : ((channel >= 3) ? 0x909090 : (0x90 << 16) >> (channel * 8));
                    fillPaint.setColor(0xFF000000 | color);
                    curvePath.reset();
                    
                    float x = 0;
                    for (int j = 0; j < 256; ++j)
                    {
                        // Empty bins add no rectangle.
                        if (values[j] != 1f)
                        {
                            curvePath.addRect(x, height * values[j], x + dx, height, Path.Direction.CW);
                        }
                        x += dx;
                    }
                    
                    canvas.drawPath(curvePath, fillPaint);
                }
            }
        }
    }
}
