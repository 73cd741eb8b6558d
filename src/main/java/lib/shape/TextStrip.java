/*
 * Draws a row of strings side by side, each rendered into its own cell by a shared text renderer,
 * with gaps given as a percentage of a cell's width. The strip's size in cell units, count cells
 * plus gaps by one cell high, drives the locked aspect ratio, the first placement in setRect and
 * the width snap in onFinish, so updateSizes runs after changes to the strings, spacing or lock.
 * Settings and strings are saved as parameters, the strings joined by commas.
 */
package lib.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import java.util.ArrayList;

public class TextStrip extends EditableItem {
    private final Paint paint;
    private boolean keepAspectRatio;
    private int spacing;
    /**
     * Strip width in cell units; 0 when there are no strings, which turns off the locked-ratio
     * maths below.
     */
    private float unitWidth;
    private float unitHeight;

    private ArrayList<String> strings = new ArrayList<String>();

    public TextStrip(Context context) {
        super(context);
        keepAspectRatio = false;
        spacing = 0;
        unitWidth = unitHeight = 1;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public EditableItem createNew(Context context) {
        TextStrip newShape = new TextStrip(context);
        newShape.copyFrom(this);
        return newShape;
    }

    @Override
    public boolean supportsFlip() {
        return true;
    }

    @Override
    public void onSelectedChanged(boolean selected) {
        // Bitmap filtering is on only while the item is selected.
        this.paint.setFilterBitmap(selected);
    }

    /**
     * Returns the live list; changes made through it do not refresh the cell units until another
     * call runs updateSizes.
     */
    public ArrayList<String> getStrings() {
        return strings;
    }

    public void setStrings(ArrayList<String> values) {
        strings.clear();
        // The values are copied, so later changes to the caller's list do not affect the strip.
        strings.addAll(values);
        updateSizes();
    }

    public int getSpacing() {
        return spacing;
    }

    public void setSpacing(int value) {
        spacing = value;
        updateSizes();
    }

    private void updateSizes() {
        final int count = strings.size();
        if (count <= 0) {
            unitWidth = 0;
            unitHeight = 1;
        }
        else {
            // Example: 3 strings with spacing 20 give 3 + 2 * 20 / 100 = 3.4 units wide by 1 high.
            unitWidth = count + (float) (count - 1) * spacing / 100;
            unitHeight = 1;
        }
    }

    @Override
    public void resetLockRatio(final boolean isAlways) {
        super.resetLockRatio(isAlways);
        // Cell units are recomputed only when the lock setting actually changes.
        if (isAlways != keepAspectRatio) {
            keepAspectRatio = isAlways;
            updateSizes();
        }
    }

    @Override
    public boolean isAspectFixed() {
        return keepAspectRatio;
    }

    @Override
    public float applyLockRatio(final float value, final boolean isX) {
        float newValue = value;
        if (!keepAspectRatio) {
            newValue = super.applyLockRatio(value, isX);
        }
        else if ((unitWidth > 0) && (unitHeight > 0)) {
            if (isX) {
                // Turns a width into the matching height, or a height into a width; with units 3.4
                // by 1, a width of 340 gives 100.
                newValue = value * unitHeight / unitWidth;
            }
            else {
                newValue = value * unitWidth / unitHeight;
            }
        }
        return newValue;
    }

    @Override
    public void onFinish() {
        super.onFinish();
        if (keepAspectRatio) {
            updateSizes();
            final float itemWidth = getWidth();
            final float itemHeight = getHeight();
            final float newWidth = unitWidth * itemHeight / unitHeight;
            float newX;
            // With the lock on, the width is recomputed from the height, and a change under one
            // pixel keeps the current width. Example: 3.4 units and height 100 give 340.
            if (Math.abs(newWidth - itemWidth) < 1) {
                newX = itemWidth;
            }
            else {
                newX = newWidth;
            }
            // Without strings the unit width is 0 and the size is left alone.
            if (unitWidth > 0) {
                setSize(newX, itemHeight);
            }
        }
    }

    @Override
    public void setRect(final int l, final int t, final int r, final int b) {
        super.setRect(l, t, r, b);
        updateSizes();
        final float r2 = r - l;
        final float b2 = b - t;
        // Fits the strip into 80% of the given rectangle and centers it. Example: 1000 by 500 with
        // units 3.4 by 1 gives scale min(235.3, 400), a strip 800 by about 235.3 at left 100 and
        // top about 132.4.
        final float scale = Math.min(r2 * 0.8f / unitWidth, b2 * 0.8f / unitHeight);
        final float w = unitWidth * scale;
        final float h = unitHeight * scale;
        final float l2 = (l + r - w) / 2;
        final float t2 = (t + b - h) / 2;
        setBounds(l2, t2, w + l2, h + t2);
    }

    @Override
    public void scaleBounds(float scaleFactor) {
        super.scaleBounds(scaleFactor);
        // Re-runs onFinish so a locked strip snaps back to its unit width after scaling.
        onFinish();
    }

    @Override
    protected void drawInner(Canvas canvas) {
        super.drawInner(canvas);

        final float w = getWidth();
        final float h = getHeight();
        final int count = strings.size();
        if (count > 0) {
            final boolean flipX = isContentFlipX();
            final boolean flipY = isContentFlipY();
            if (flipX || flipY) {
                final float sx = flipX ? -1 : 1;
                final float sy = flipY ? -1 : 1;
                // Mirrors the drawing about the item's center, so flipped content stays inside the
                // same bounds.
                canvas.scale(sx, sy, w / 2, h / 2);
            }

            final float unitW;
            final float spacingPx;
            final float left;
            if (isDirty()) {
                // square cells sized by the height, centered horizontally
                unitW = h;
                spacingPx = h * spacing / 100;
                // Example: width 400, height 100, 3 strings and spacing 20 make a row 340 wide, so
                // it starts at 30.
                left = (w - (h * count + h * spacing * (count - 1) / 100)) / 2;
            }
            else {
                // Cells stretch to fill the width. Example: width 340, 3 strings and spacing 20
                // give cells 100 wide with 20 gaps, at x 0, 120 and 240.
                unitW = w / (count + (float) (count - 1) * spacing / 100);
                spacingPx = unitW * spacing / 100;
                left = 0;
            }
            final int paintAlpha = getAlpha();
            final PorterDuffXfermode mode = getBlendMode().getXfermode();
            final TextBitmapRenderer renderer = TextBitmapRenderer.getInstance();
            float x = left;
            for (final String value : strings) {
                renderer.drawText(canvas, value, 0, value.length(), x, 0, unitW, h, paintAlpha, mode);
                x += unitW + spacingPx;
            }
        }
    }

    public void copyFrom(final TextStrip src) {
        super.copyFrom(src);
        spacing = src.spacing;
        keepAspectRatio = src.keepAspectRatio;
        strings.clear();
        strings.addAll(src.strings);
        updateSizes();
    }

    @Override
    protected void saveState(final ParamStore state) {
        super.saveState(state);
        state.setBoolean("keepAspectRatio", keepAspectRatio);
        state.setInt("spacing", spacing);
        final StringBuilder buffer = new StringBuilder();
        for (final String value : strings) {
            if (buffer.length() > 0) {
                buffer.append(',');
            }
            buffer.append(value);
        }
        // Strings are joined by commas, so one containing a comma is read back as several entries.
        state.setString("stringList", buffer.toString());
    }

    @Override
    protected void restoreState(final ParamStore state) {
        super.restoreState(state);
        keepAspectRatio = state.getBoolean("keepAspectRatio", keepAspectRatio);
        spacing = state.getInt("spacing", spacing);
        strings.clear();
        final String[] array = state.getString("stringList", "").split(",");
        for (final String item : array) {
            // Empty pieces are skipped, so empty strings in the list are not restored.
            if (!item.isEmpty()) {
                strings.add(item);
            }
        }
        // The locked ratio reads the cell units, so they follow the restored strings and spacing.
        updateSizes();
    }

    @Override
    protected boolean isStateChanged(final ParamStore state) {
        // Missing keys default to the current values and so count as unchanged, while a missing
        // list compares against an empty string.
        if (super.isStateChanged(state)
                || (keepAspectRatio != state.getBoolean("keepAspectRatio", keepAspectRatio))
                || (spacing != state.getInt("spacing", spacing))
                ) {
            return true;
        }
        final StringBuilder buffer = new StringBuilder();
        for (final String value : strings) {
            if (buffer.length() > 0) {
                buffer.append(',');
            }
            buffer.append(value);
        }
        // The list is joined exactly as in saveState and compared as text.
        return !buffer.toString().equals(state.getString("stringList", ""));
    }

    @Override
    protected void constrainLockedAspect(final RectF sRect, final RectF dRect, final int index, final boolean keepRatio) {
        if (!keepAspectRatio) {
            super.constrainLockedAspect(sRect, dRect, index, keepRatio);
        }
        else if ((unitWidth > 0) && (unitHeight > 0)) {
            // When locked, the drag is held to the cell-unit ratio; with no strings nothing is
            // constrained.
            constrainAspect(sRect, dRect, index, unitWidth, unitHeight);
        }
    }
}
