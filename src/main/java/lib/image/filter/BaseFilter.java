/*
 * Common base for image filters. It keeps an ordered parameter list, a value map that lasts until
 * reset, a temporary value map, a changed flag and a one-shot int array, and leaves the pixel work
 * to apply(). Subclasses register parameters with addParameter and seed values in onInit. They
 * override whichever hooks they need; the defaults here return false, 0, null, empty text or fixed
 * sizes. reset() clears all of this state and then calls onInit.
 */
package lib.image.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;

import app.locale.LocaleManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lib.shape.EditableItem;

public abstract class BaseFilter {

    private final ArrayList<Parameter> parameters = new ArrayList<>();
    /**
     * Values the filter publishes for callers to read. Only reset() clears them, so onInit must
     * put them back.
     */
    private final HashMap<String, Object> values = new HashMap<>();
    /**
     * Per-run inputs set by callers; HistogramFilter, for example, reads its "colorMap" and
     * "initHistogram" entries here. Cleared by reset() or clearTempValues().
     */
    private final HashMap<String, Object> tempValues = new HashMap<>();
    /**
     * Set by markChanged and cleared only by reset().
     */
    private boolean changed = false;
    private int[] pendingValues = null;
    private final Context context;
    private final String name;
    private final String description;

    public BaseFilter(Context context, String name, String description) {
        this.context = context;
        this.name = name;
        this.description = description;
    }

    public boolean isInteractive() {
        return false;
    }
    public Context getContext() {
        return context;
    }

    public final String getDescription() {
        return description;
    }

    /**
     * Turns each line break into a space so a multi-line description fits on one line.
     */
    public final String getOneLineDescription() {
        return description.replace('\n', ' ');
    }

    public final String getName() {
        return name;
    }

    public String getCategory() {
        return null;
    }

    protected final void addParameter(Parameter p) {
        parameters.add(p);
    }

    public final int getParameterCount() {
        return parameters.size();
    }

    public final List<Parameter> getParameters() {
        return parameters;
    }

    /**
     * An index below 0, or at or past the parameter count, yields null instead of an exception;
     * for example, index 3 with three parameters gives null.
     */
    public final Parameter getParameter(int index) {
        try {
            return parameters.get(index);
        } catch (ArrayIndexOutOfBoundsException e) {
        } catch (IndexOutOfBoundsException e) {
        }
        return null;
    }

    /**
     * Public entry point that forwards to the overridable onValueChanged hook, which does nothing
     * by default.
     */
    public final void notifyValueChanged(int progress, int step) {
        onValueChanged(progress, step);
    }

    protected void onValueChanged(int progress, int step) {
    }

    public final void resetParameters() {
        for (Parameter p : parameters) {
            p.reset();
        }
    }

    public final boolean isAnyParameterChanged() {
        for (Parameter p : parameters) {
            if (p.isChanged()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Subclasses may replace this test; HistogramFilter reports whether its last color map
     * differed from identity.
     */
    public boolean hasChanges() {
        return isAnyParameterChanged();
    }

    /**
     * Clears parameters, both value maps, the changed flag and pending values, then calls onInit()
     * again so a subclass can fill the values back in. A subclass that overrides onInit() calls
     * reset() at the end of its constructor, once its own fields exist.
     */
    public final void reset() {
        resetParameters();
        values.clear();
        tempValues.clear();
        changed = false;
        pendingValues = null;
        // onInit runs after the maps are cleared, so whatever it puts becomes the fresh state.
        onInit();
    }

    protected void onInit() {
    }

    public final Object getValue(String name) {
        return values.get(name);
    }

    protected final void putValue(String name, Object value) {
        values.put(name, value);
    }

    public final Object getTempValue(String name) {
        return tempValues.get(name);
    }

    public final void putTempValue(String name, Object value) {
        tempValues.put(name, value);
    }

    public final void clearTempValues() {
        tempValues.clear();
    }

    public boolean supportsPreview() {
        return false;
    }

    public final void markChanged() {
        changed = true;
    }

    protected final boolean isChanged() {
        return changed;
    }

    public boolean requiresRecompute() {
        return false;
    }

    public final void setPendingValues(int[] v) {
        pendingValues = v;
    }

    /**
     * Hands the array over once: the field is cleared, so a second call returns null until
     * setPendingValues is called again.
     */
    protected final int[] takePendingValues() {
        int[]v = pendingValues;
        pendingValues = null;
        return v;
    }

    public int getOrder() {
        return 1;
    }

    public abstract Rect apply(Bitmap in, Bitmap out, final boolean preview);
    public int getMaxProgress() {
        return 100;
    }

    /**
     * 30 dp converted to pixels for this filter's context.
     */
    public int getDefaultPadding() {
        return LocaleManager.dpToPx(context, 30);
    }
    public int getPreviewWidth() {
        return 100;
    }

    public int getPreviewHeight() {
        return 100;
    }

    public EditableItem createControlPanel(Context context) {
        return null;
    }

    /**
     * Anti-aliased, undithered paint with bitmap filtering, so scaled bitmaps are smoothed.
     */
    protected Paint createPaint() {
        final Paint p = new Paint();
        p.setAntiAlias(true);
        p.setDither(false);
        p.setFilterBitmap(true);
        return p;
    }


    public int getCombinedValue(int x, int y) {
        return 0;
    }

    public int getOutputType() {
        return 0;
    }

    public String getLabel(Context context, int index) {
        return "";
    }

    public int getStepValue(int index) {
        return 0;
    }

    public boolean supportsValue(int valueType) {
        return false;
    }

    public boolean isOptionVisible(int id) {
        return false;
    }

    public int getOptionIconRes(int id) {
        return 0;
    }
}
