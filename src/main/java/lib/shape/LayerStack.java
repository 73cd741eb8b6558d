/*
 * Keeps the ordered list of editable layers for one canvas, bottom first, and routes drawing,
 * touches, selection, copy and paste, text save/load and undo/redo through it. Changes to
 * membership or selection are followed by marking the nested SelectionLayer dirty and refreshing
 * the list adapter. Most edits end in pushHistory, which snapshots the list while each layer saves
 * its own state into one slot of an 11-slot ring. Undo and redo take two calls: stepHistory
 * restores states and stages the list, and commitPending swaps it in. Touches run down, move, up,
 * with selectMode choosing a single-layer drag or a drag of the multi-selection box.
 */
package lib.shape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Iterator;

import lib.error.CodedException;
import lib.error.OutOfMemoryException;
import lib.log.Logger;

/**
 * Every layer it adds gets this stack as its constraint through setConstraint(this), so the
 * applyOffset hooks below run while those layers are dragged.
 */
public class LayerStack extends SnapGuides {
    /**
     * Most undo steps kept. pushHistory trims the undo stack to this many entries before adding,
     * so the stack holds at most 11 entries. The oldest entry is the base state that cannot be
     * undone, so getHistoryCount(true) tops out at 10.
     */
    private static final int HISTORY_MAX = 10;
    /**
     * Number of state slots the cursor walks through, one more than HISTORY_MAX. With a full undo
     * stack, the slot the next push reuses is always the one just dropped with the oldest entry.
     * Example: after pushes into slots 0 to 10 the cursor is back at 0, and the next push removes
     * the entry for slot 0 and then writes slot 0.
     */
    private static final int HISTORY_SIZE = HISTORY_MAX + 1;

    /**
     * Callbacks for the host: onStackChanged arrives through notifyStackListener, which
     * commitPending calls; onUndoRedoCountChanged receives the counts from getHistoryCount after
     * each push or commit.
     */
    public interface LayerListener {
        void onStackChanged();

        void onUndoRedoCountChanged(int undoCount, int redoCount);
    }

    // Snapshot of the layer list at one slot of the state ring
    private static class HistoryEntry {
        /**
         * Ring slot every member layer saved its state into when this entry was pushed;
         * restoreStateAt reads the same slot back.
         */
        public int cursor;
        /**
         * Own copy of the layer list, so later adds and removes on mLayers do not change which
         * layers this entry restores.
         */
        public ArrayList<EditableItem> layers;
    }

    public LayerStack(Context context) {
        super(context);
        // Instance field initializers have run by this point, so mLayers already exists; the
        // selection box keeps a reference to that same list and reads it live.
        selectionLayer = new SelectionLayer(context, mLayers);
    }

    private EditableItem.TextEditListener editListener;
    private TemplateVariables stateListener;
    private SettingsStore shapeStyle;
    private int canvasWidth;
    private int canvasHeight;
    private final ArrayList<EditableItem> mLayers = new ArrayList<>();
    /**
     * Handle-options string passed to every layer through setHandleOptions, both when it is set
     * and when a layer is added; it is never null.
     */
    private String tag = "";
    /**
     * Turned off by the NoSimultaneousSelectMove option; decides which of the two hit-testing
     * paths handleTouchDown takes.
     */
    private boolean simultaneousSelect = true;
    /**
     * Gesture mode chosen on touch down: 0 nothing is dragged, 1 selectedLayer is dragged, 2 the
     * multi-selection box is moved or resized.
     */
    private int selectMode = 0;
    private EditableItem selectedLayer = null;
    private boolean drawBorder = true;
    /**
     * Ring slot the next pushHistory writes, always within 0 to HISTORY_SIZE - 1.
     */
    private int historyCursor = 0;
    /**
     * Set by stepHistory once pendingLayers holds a complete snapshot, and consumed by
     * commitPending.
     */
    private boolean historyReady = false;
    private final ArrayList<HistoryEntry> undoStack = new ArrayList<>(HISTORY_SIZE);
    private final ArrayList<HistoryEntry> redoStack = new ArrayList<>(HISTORY_SIZE);
    /**
     * Layer list staged by stepHistory for commitPending to install.
     */
    private final ArrayList<EditableItem> pendingLayers = new ArrayList<>();
    /**
     * parsed and loadedCount carry the outcome of load over to finishLoad.
     */
    private boolean parsed = false;
    private int loadedCount = 0;
    private LayerListener stackListener;
    private RectF layerBounds = new RectF();
    private RectF canvasBounds = new RectF();
    private final LayerListAdapter adapter = new LayerListAdapter(this);

    private SelectionLayer selectionLayer;

    public void setEditListener(EditableItem.TextEditListener listener) {
        this.editListener = listener;
    }

    public void setShapeStyle(SettingsStore settings) {
        this.shapeStyle = settings;
    }

    /**
     * Used for full-canvas layers, the saved [config] section and snapping to canvas edges. Layers
     * receive it through setOffset only when they are added, so a later change does not reach
     * existing layers.
     */
    public void setCanvasSize(int width, int height) {
        this.canvasWidth = width;
        this.canvasHeight = height;
    }

    public void setDrawBorder(boolean draw) {
        this.drawBorder = draw;
    }

    public void setStateListener(TemplateVariables listener) {
        this.stateListener = listener;
    }

    /**
     * Adds a locked bitmap layer covering the whole canvas on top of the stack and records an undo
     * step. The canvas size must be set first, or the layer gets zero size.
     */
    public void addBitmapLayer(Context ctx, Bitmap bitmap) {
        BitmapLayer layer = new BitmapLayer(ctx);
        layer.setBitmap(bitmap);
        layer.setLocked(true);
        layer.setConstraint(this);
        layer.setHandleOptions(tag);
        layer.setOffset(canvasWidth, canvasHeight);
        layer.setBounds(0.0f, 0.0f, canvasWidth, canvasHeight);
        mLayers.add(layer);
        pushHistory();
        selectionLayer.markDirty();
        refreshAdapter();
    }

    /**
     * Resets to an empty stack with no history: the cursor goes back to slot 0, each removed
     * layer's clearProperties runs, and the shared text bitmap renderer is released.
     */
    public void removeAll() {
        historyCursor = 0;
        undoStack.clear();
        redoStack.clear();
        pendingLayers.clear();
        for (EditableItem l : mLayers) {
            l.clearProperties();
        }
        mLayers.clear();
        selectionLayer.markDirty();
        refreshAdapter();
        TextBitmapRenderer.getInstance().release();
    }

    public int getLayerCount() {
        return mLayers.size();
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<EditableItem> getLayers() {
        return mLayers;
    }

    /**
     * Null when no layer or more than one layer is selected. The last selected layer found is
     * returned only when the count is exactly one.
     */
    public EditableItem getSelectedObject() {
        int count = 0;
        EditableItem single = null;
        for (EditableItem l : mLayers) {
            if (l.isSelected()) {
                count++;
                single = l;
            }
        }
        return count > 1 ? null : single;
    }

    public int getSelectedCount() {
        int count = 0;
        for (EditableItem l : mLayers) {
            if (l.isSelected()) count++;
        }
        return count;
    }

    /**
     * Makes item the only selected layer, or clears all selection when item is null. notify
     * controls only the adapter refresh; the selection box is always marked dirty.
     */
    public void setSelectedLayer(EditableItem item, boolean notify) {
        for (EditableItem l : mLayers) {
            if (l != item && l.isSelected()) {
                l.setSelected(false);
            }
        }
        if (item != null) item.setSelected(true);
        selectionLayer.markDirty();
        if (notify) refreshAdapter();
    }

    /**
     * Selects or deselects every layer; false when there is no layer.
     */
    public boolean selectAll(boolean select) {
        for (EditableItem l : mLayers) {
            l.setSelected(select);
        }
        selectionLayer.markDirty();
        refreshAdapter();
        return !mLayers.isEmpty();
    }

    /**
     * Changes only selected layers, and pushes no history step.
     */
    public void setLocked(boolean locked) {
        for (EditableItem l : mLayers) {
            if (l.isSelected()) l.setLocked(locked);
        }
        refreshAdapter();
    }

    /**
     * Shallow copy taken by saveState. Only the list's membership and order can be brought back;
     * the layer objects and their own state are shared with mLayers.
     */
    private ArrayList<EditableItem> savedLayers;

    public void saveState() {
        savedLayers = new ArrayList<>(mLayers);
    }

    /**
     * Does nothing until saveState has run once. The same snapshot can be restored more than once.
     */
    public void restoreState() {
        if (savedLayers != null) {
            mLayers.clear();
            mLayers.addAll(savedLayers);
            selectionLayer.markDirty();
            refreshAdapter();
        }
    }

    /**
     * Adds the item to the current selection or removes it, without touching other layers, which
     * is how more than one layer becomes selected.
     */
    public void toggleLayer(EditableItem item, boolean notify) {
        if (item == null) return;
        item.setSelected(!item.isSelected());
        selectionLayer.markDirty();
        if (notify) refreshAdapter();
    }

    /**
     * Index of the highest selected layer in drawing order, or -1 when none is selected.
     */
    public int findTopSelectedIndex() {
        for (int i = mLayers.size() - 1; i >= 0; i--) {
            if (mLayers.get(i).isSelected()) return i;
        }
        return -1;
    }

    /**
     * False only when the bottom layer is a visible BitmapLayer whose applyHandleMask returns
     * false and it is the only layer. An empty stack or any other bottom layer gives true.
     */
    public boolean isBaseRemovable() {
        int count = mLayers.size();
        if (count <= 0) return true;
        EditableItem first = mLayers.get(0);
        if (first instanceof BitmapLayer) {
            BitmapLayer bl = (BitmapLayer) first;
            if (bl.isVisible() && !bl.applyHandleMask()) {
                return count > 1;
            }
        }
        return true;
    }

    public LayerListAdapter getAdapter() {
        return adapter;
    }

    public void setStackListener(LayerListener listener) {
        this.stackListener = listener;
    }

    public void notifyStackListener() {
        if (stackListener != null) stackListener.onStackChanged();
    }

    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    public String getDisabledHandle() {
        return tag;
    }

    /**
     * Null is stored as an empty string, and existing layers receive the new value at once.
     */
    public void setDisabledHandle(String value) {
        tag = value != null ? value : "";
        for (EditableItem l : mLayers) {
            l.setHandleOptions(tag);
        }
    }

    /**
     * Emits each disabled option followed by a comma, or an empty string. setSelectionOption can
     * read this back because String.split drops the trailing empty piece:
     * "NoSimultaneousSelectMove," splits into one element.
     */
    public String getSelectionOption() {
        String result = "";
        if (!simultaneousSelect) {
            result += "NoSimultaneousSelectMove,";
        }
        return result;
    }

    /**
     * Starts from the default of simultaneous selection, so null or an unknown string turns it
     * back on. Parts are matched exactly, with no trimming.
     */
    public void setSelectionOption(String value) {
        simultaneousSelect = true;
        if (value != null) {
            String[] parts = value.split(",");
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].equals("NoSimultaneousSelectMove")) {
                    simultaneousSelect = false;
                }
            }
        }
    }

    /**
     * The bottom undo entry is the state undo returns to, not a step, so the undo count is one
     * less than the stack size; three entries give 2 undo steps.
     */
    public int getHistoryCount(boolean isUndo) {
        return isUndo ? Math.max(undoStack.size() - 1, 0) : redoStack.size();
    }

    /**
     * Looks at the entry the step would restore: for undo the one below the top, for redo the
     * front of the redo stack. True only when some layer in that entry reports hasExtraChangesAt
     * for the entry's slot.
     */
    public boolean hasHistoryStep(boolean isUndo) {
        if (isUndo) {
            if (undoStack.size() <= 1) return false;
            HistoryEntry entry = undoStack.get(undoStack.size() - 2);
            for (EditableItem l : entry.layers) {
                if (l.hasExtraChangesAt(entry.cursor)) {
                    return true;
                }
            }
        } else {
            if (redoStack.size() <= 0) return false;
            HistoryEntry entry = redoStack.get(0);
            for (EditableItem l : entry.layers) {
                if (l.hasExtraChangesAt(entry.cursor)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Saves the item into the slot the next pushHistory will write. Removed or replaced layers are
     * no longer in mLayers, so pushHistory itself would not reach them.
     */
    public void syncHistoryIndex(EditableItem item) {
        if (item != null) {
            item.saveStateAt(historyCursor);
        }
    }

    /**
     * Drops the oldest entries beyond HISTORY_MAX, snapshots the list while each member saves its
     * state at the current slot, clears redo, then advances the cursor.
     */
    public void pushHistory() {
        while (undoStack.size() > HISTORY_MAX) {
            undoStack.remove(0);
        }
        HistoryEntry entry = new HistoryEntry();
        entry.cursor = historyCursor;
        entry.layers = new ArrayList<>(mLayers.size());
        Iterator<EditableItem> it = mLayers.iterator();
        while (it.hasNext()) {
            EditableItem l = it.next();
            l.saveStateAt(historyCursor);
            entry.layers.add(l);
        }
        undoStack.add(entry);
        // A new step makes the redone states unreachable; their slots are reused as the cursor
        // moves on.
        redoStack.clear();
        // Wraps around the ring, e.g. cursor 10 becomes (10 + 1) % 11 = 0.
        historyCursor = (historyCursor + 1) % HISTORY_SIZE;
        if (stackListener != null) {
            stackListener.onUndoRedoCountChanged(getHistoryCount(true), getHistoryCount(false));
        }
    }

    /**
     * Pushes only when the item's state differs from what it saved in the newest entry's slot.
     * With an empty undo stack nothing is pushed, so a base entry must already exist.
     */
    public void pushHistoryIfChanged(EditableItem item) {
        if (item != null && undoStack.size() >= 1) {
            HistoryEntry last = undoStack.get(undoStack.size() - 1);
            if (item.isStateChangedAt(last.cursor)) {
                pushHistory();
            }
        }
    }

    /**
     * First half of undo or redo. It restores each layer's state right away but only stages the
     * list in pendingLayers; the list itself changes in commitPending. An early return leaves
     * historyReady false, so a following commitPending does nothing.
     */
    public synchronized void stepHistory(boolean isUndo) {
        historyReady = false;
        pendingLayers.clear();
        if (isUndo) {
            if (undoStack.size() <= 1) return;
            // Undo example: undo holds A (slot 0), B (slot 1), C (slot 2) and the cursor is 3. C
            // moves to the front of redo, B is restored from slot 1, and the cursor becomes 2,
            // which is C's slot. A new push overwrites that slot only after clearing redo.
            int last = undoStack.size();
            redoStack.add(0, undoStack.remove(last - 1));
            HistoryEntry entry = undoStack.get(last - 2);
            for (EditableItem l : entry.layers) {
                l.restoreStateAt(entry.cursor);
                pendingLayers.add(l);
            }
            historyCursor = (entry.cursor + 1) % HISTORY_SIZE;
        } else {
            if (redoStack.size() <= 0) return;
            // The front of the redo stack is the most recently undone entry; after its layers are
            // restored it goes back on top of undo.
            HistoryEntry entry = redoStack.remove(0);
            for (EditableItem l : entry.layers) {
                l.restoreStateAt(entry.cursor);
                pendingLayers.add(l);
            }
            undoStack.add(entry);
            historyCursor = (entry.cursor + 1) % HISTORY_SIZE;
        }
        historyReady = true;
    }

    /**
     * Second half of undo or redo: replaces the list with the staged snapshot, then refreshes the
     * selection box, the adapter and the listeners. It has an effect only once per successful
     * stepHistory.
     */
    public synchronized void commitPending() {
        if (!historyReady) return;
        historyReady = false;
        mLayers.clear();
        mLayers.addAll(pendingLayers);
        pendingLayers.clear();
        selectionLayer.markDirty();
        refreshAdapter();
        notifyStackListener();
        if (stackListener != null) {
            stackListener.onUndoRedoCountChanged(getHistoryCount(true), getHistoryCount(false));
        }
    }

    /**
     * Uses the same five classes and the same selection filter as save, so its result equals the
     * number of sections save would write.
     */
    public int countEditable(boolean selectedOnly) {
        int count = 0;
        for (EditableItem l : mLayers) {
            if (selectedOnly && !l.isSelected()) continue;
            if (l instanceof TextItem || l instanceof MaskedImageView
                    || l instanceof ShapeView || l instanceof TextStrip
                    || l instanceof ImageItem) {
                count++;
            }
        }
        return count;
    }

    /**
     * Writes a header line with format version 2, a [config] section with the canvas size, then
     * one bracketed section per supported layer, each holding that layer's serialized state. Other
     * layer classes are skipped. Returns the number of layer sections written.
     */
    public int save(Context ctx, boolean selectedOnly, StringBuilder sb) {
        sb.append("PhotoEditor:Layer:");
        sb.append(2);
        sb.append('\n');
        sb.append('\n');
        sb.append("[config]");
        sb.append('\n');
        sb.append("width=");
        sb.append(canvasWidth);
        sb.append('\n');
        sb.append("height=");
        sb.append(canvasHeight);
        sb.append('\n');
        int written = 0;
        for (EditableItem l : mLayers) {
            if (selectedOnly && !l.isSelected()) continue;
            String type;
            if (l instanceof TextItem) type = "text";
            else if (l instanceof MaskedImageView) type = "bitmap";
            else if (l instanceof ShapeView) type = "shape";
            else if (l instanceof TextStrip) type = "emoji";
            else if (l instanceof ImageItem) type = "mask";
            else continue;
            sb.append('\n');
            sb.append('[');
            sb.append(type);
            sb.append(']');
            sb.append('\n');
            l.createState().serializeTo(sb);
            sb.append('\n');
            written++;
        }
        return written;
    }

    /**
     * Builds a layer for one section type, applies the parsed properties, wires it to this stack
     * as insertLayer does, and appends it selected. Unknown types (config included), emoji when
     * asBitmapType is false, and a null from the shape factory add nothing and return false.
     */
    private boolean loadLayer(Context ctx, String type, ParamStore props, boolean asBitmapType) {
        EditableItem item = null;
        boolean needFinish = false;
        if ("text".equals(type)) {
            item = new TextItem(ctx);
            // Text layers need stateListener set beforehand; their property map gets its variables
            // from it before applyState runs.
            TextItem.putTextMap(props, stateListener.getVariables());
            needFinish = true;
        } else if ("bitmap".equals(type)) {
            item = new MaskedImageView(ctx);
        } else if ("shape".equals(type)) {
            ShapeFactory factory = ShapeFactory.getInstance(ctx);
            item = factory.create(ctx, props.getString("shapeType", ""), shapeStyle, true);
        } else if ("emoji".equals(type) && asBitmapType) {
            item = new TextStrip(ctx);
        } else if ("mask".equals(type)) {
            item = new ImageItem(ctx);
        }
        if (item != null) {
            item.applyState(props);
            // onFinish runs only for text layers, after their state has been applied.
            if (needFinish) {
                item.onFinish();
            }
            item.setTextListener(editListener);
            item.setConstraint(this);
            item.setHandleOptions(tag);
            item.setOffset(canvasWidth, canvasHeight);
            mLayers.add(item);
            item.setSelected(true);
            return true;
        }
        return false;
    }

    /**
     * Parses the format save writes and appends the layers without pushing history; finishLoad
     * must follow. Returns -1 for a bad header or version above 2, otherwise the number of layers
     * added.
     */
    public synchronized int load(Context ctx, String content) {
        // Reset first, so a failed parse makes finishLoad return false.
        parsed = false;
        loadedCount = 0;
        int result = -1;
        String[] lines = content.split("\n");
        int totalLines = lines.length;
        if (totalLines >= 1) {
            String firstLine = lines[0];
            if (firstLine.startsWith("PhotoEditor:Layer:")) {
                // Example: "PhotoEditor:Layer:2" gives version 2. Text that is not a number makes
                // parseInt throw, and the method returns -1.
                String versionStr = firstLine.substring("PhotoEditor:Layer:".length()).trim();
                int version;
                try {
                    version = Integer.parseInt(versionStr);
                } catch (Throwable t) {
                    t.printStackTrace();
                    return result;
                }
                Logger.log(getClass(), "Version=" + version);
                if (version <= 2) {
                    // Clears the current selection, so afterwards only the newly added layers,
                    // each selected by loadLayer, are selected.
                    setSelectedLayer(null, false);
                    // Emoji sections are loaded only when this is true.
                    boolean asBitmap = AndroidCompat.supportsEmoji();
                    ParamStore props = new ParamStore();
                    String currentType = null;
                    int propCount = 0;
                    for (int i = 1; i < totalLines; i++) {
                        String line = lines[i].trim();
                        if (line.isEmpty()) continue;
                        // A header line closes the previous section, which is loaded only if at
                        // least one property line was accepted, so a header with nothing under it
                        // is dropped. The [config] section also goes through loadLayer; as an
                        // unknown type it adds nothing, and props.clear discards its width and
                        // height.
                        if (line.startsWith("[")) {
                            if (propCount > 0) {
                                if (loadLayer(ctx, currentType, props, asBitmap)) {
                                    loadedCount++;
                                }
                                props.clear();
                                propCount = 0;
                            }
                            // Text between the brackets. When ']' is missing, the rest of the line
                            // is kept, so "[text" gives "text".
                            currentType = line.substring(1);
                            int bracket = currentType.indexOf(']');
                            if (bracket > 0) {
                                currentType = currentType.substring(0, bracket);
                            }
                        } else if (props.loadPair(line)) {
                            propCount++;
                        }
                    }
                    // The last section has no following header, so it is loaded here.
                    if (propCount > 0) {
                        if (loadLayer(ctx, currentType, props, asBitmap)) {
                            loadedCount++;
                        }
                        props.clear();
                    }
                    parsed = true;
                    result = loadedCount;
                }
            }
        }
        return result;
    }

    /**
     * Pushes one history step for the whole load, and only when load parsed the text and added at
     * least one layer. Resetting loadedCount makes a second call return false.
     */
    public synchronized boolean finishLoad() {
        if (!parsed || loadedCount <= 0) return false;
        loadedCount = 0;
        pushHistory();
        selectionLayer.markDirty();
        refreshAdapter();
        return true;
    }

    /**
     * Wires a new layer to this stack and appends it on top. With addCenter it is shifted by 5% of
     * the bound size, at least 10 units: a 400 by 150 rect gives 20 and 10, since 7 is raised to
     * 10. Otherwise its rect is set to boundRect.
     */
    private void insertLayer(EditableItem item, boolean addCenter, Rect boundRect) {
        item.setTextListener(editListener);
        item.setConstraint(this);
        item.setHandleOptions(tag);
        item.setOffset(canvasWidth, canvasHeight);
        mLayers.add(item);
        if (addCenter) {
            int offsetX = Math.max(boundRect.width() * 5 / 100, 10);
            int offsetY = Math.max(boundRect.height() * 5 / 100, 10);
            item.offsetBounds(offsetX, offsetY);
        } else {
            item.setRect(boundRect.left, boundRect.top, boundRect.right, boundRect.bottom);
        }
    }

    /**
     * Places item exactly at boundRect, makes it the only selection and records an undo step.
     */
    public void addObject(EditableItem item, Rect boundRect) {
        insertLayer(item, false, boundRect);
        setSelectedLayer(item, true);
        pushHistory();
        selectionLayer.markDirty();
    }

    /**
     * Shrinks the item uniformly only when it is larger than boundRect in either direction, never
     * enlarges it, then centers it; no history step is pushed. Example: 200 by 100 in a 100 by 100
     * rect takes min(0.5, 1.0) = 0.5 and becomes 100 by 50.
     */
    public void fitLayerToRect(EditableItem item, Rect boundRect) {
        float rotatedWidth = item.getWidth();
        float rotatedHeight = item.getHeight();
        float targetWidth = boundRect.width();
        float targetHeight = boundRect.height();
        if (rotatedWidth > targetWidth || rotatedHeight > targetHeight) {
            item.scaleBounds(Math.min(targetWidth / rotatedWidth, targetHeight / rotatedHeight));
        }
        item.offsetBounds(boundRect.centerX() - item.getCenterX(),
                boundRect.centerY() - item.getCenterY());
    }

    /**
     * Duplicates a layer through createNew and turns a failed copy into OutOfMemoryException: a
     * null copy for MaskedImageView, or rebuildBitmap returning false for ImageItem. Copies of
     * other types are returned without a check.
     */
    private EditableItem copyLayer(Context ctx, EditableItem src) throws OutOfMemoryException {
        EditableItem copy = src.createNew(ctx);
        if (src instanceof MaskedImageView) {
            if (copy == null) {
                throw new OutOfMemoryException();
            }
        } else if (src instanceof ImageItem) {
            if (!((ImageItem) copy).rebuildBitmap()) {
                throw new OutOfMemoryException();
            }
        }
        return copy;
    }

    /**
     * The copy is shifted from boundRect's position by insertLayer's addCenter branch, then
     * becomes the only selection and an undo step.
     */
    public EditableItem addObjectCopy(Context ctx, EditableItem src, Rect boundRect) throws OutOfMemoryException {
        EditableItem copy = copyLayer(ctx, src);
        insertLayer(copy, true, boundRect);
        setSelectedLayer(copy, true);
        pushHistory();
        selectionLayer.markDirty();
        return copy;
    }

    /**
     * Duplicates every selected layer, all or nothing. If a copy fails, the copies made so far are
     * cleared and the exception passes on before the list is touched. Otherwise the originals are
     * deselected, the copies go on top with the offset, and one undo step covers them all. With
     * nothing selected it returns without a step.
     */
    public void pasteObject(Context ctx, Rect boundRect) throws OutOfMemoryException {
        ArrayList<EditableItem> copies = new ArrayList<>();
        for (EditableItem l : mLayers) {
            if (l.isSelected()) {
                try {
                    copies.add(copyLayer(ctx, l));
                } catch (CodedException e) {
                    e.printStackTrace();
                    for (EditableItem c : copies) {
                        c.clearProperties();
                    }
                    copies.clear();
                    throw e;
                }
            }
        }
        if (copies.size() <= 0) return;
        for (EditableItem l : mLayers) {
            if (l.isSelected()) {
                l.setSelected(false);
            }
        }
        Iterator<EditableItem> it = copies.iterator();
        while (it.hasNext()) {
            insertLayer(it.next(), true, boundRect);
        }
        copies.clear();
        pushHistory();
        selectionLayer.markDirty();
        refreshAdapter();
    }

    /**
     * Puts newItem at oldItem's index, so drawing order is kept, hands over the selected flag and
     * clears the old layer. An undo step is pushed only when customShape is true, after the old
     * layer's state is saved into the slot that push uses. Returns false, changing nothing, when
     * oldItem is not in the list.
     */
    public boolean replaceObject(EditableItem oldItem, EditableItem newItem, boolean customShape) {
        int idx = mLayers.indexOf(oldItem);
        if (idx >= 0) {
            newItem.setTextListener(editListener);
            newItem.setConstraint(this);
            newItem.setHandleOptions(tag);
            newItem.setOffset(canvasWidth, canvasHeight);
            mLayers.set(idx, newItem);
            if (oldItem != null && oldItem.isSelected()) {
                newItem.setSelected(true);
            } else {
                newItem.setSelected(false);
            }
            if (oldItem != null) {
                oldItem.clearProperties();
            }
            if (customShape) {
                syncHistoryIndex(oldItem);
                pushHistory();
            }
            selectionLayer.markDirty();
            refreshAdapter();
            return true;
        }
        return false;
    }

    /**
     * Walks from the top down, so removing index i leaves the indices still to visit unchanged.
     * Returns whether anything was selected and removed.
     */
    public boolean removeSelected() {
        boolean removed = false;
        for (int i = mLayers.size() - 1; i >= 0; i--) {
            EditableItem l = mLayers.get(i);
            if (l.isSelected()) {
                removed = true;
                mLayers.remove(i);
                l.clearProperties();
                syncHistoryIndex(l);
            }
        }
        pushHistory();
        selectionLayer.markDirty();
        refreshAdapter();
        return removed;
    }

    /**
     * Draws visible layers bottom first, so later list entries cover earlier ones. save and
     * restore keep each layer's transform from leaking into the next layer.
     */
    public void draw(Canvas canvas) {
        for (EditableItem l : mLayers) {
            if (l.isVisible()) {
                canvas.save();
                l.drawWithTransform(canvas);
                canvas.restore();
            }
        }
    }

    /**
     * Each layer is drawn under its own save with the view scale, clip and translation. The
     * selection box or single-layer handles are drawn after the restore, so their origin is scaled
     * by hand: scale 2 and bounds.left 15 put the overlay at x 30.
     */
    public void drawScaled(Canvas canvas, float scale, RectF bounds) {
        EditableItem selected = null;
        int selectedCount = 0;
        for (EditableItem l : mLayers) {
            if (l.isSelected()) {
                selected = l;
                selectedCount++;
            }
            if (l.isVisible()) {
                canvas.save();
                canvas.scale(scale, scale, 0.0f, 0.0f);
                canvas.clipRect(bounds);
                canvas.translate(bounds.left, bounds.top);
                // Passes drawBorder to the layer for this draw only, and sets it back to true
                // afterwards.
                l.onSelectedChanged(drawBorder);
                l.drawWithTransform(canvas);
                l.onSelectedChanged(true);
                canvas.restore();
            }
        }
        if (selectedCount > 1) {
            selectionLayer.drawSelection(canvas, scale, bounds.left * scale, bounds.top * scale);
        } else if (selectedCount == 1) {
            boolean excludeFromScale = selected.isLocked() || !selected.isVisible();
            selected.drawAt(canvas, scale, bounds.left * scale, bounds.top * scale, excludeFromScale);
        }
        // The inherited four-argument draw runs last, so it lands on top of the layers and
        // handles.
        draw(canvas, scale, bounds.left, bounds.top);
    }

    /**
     * Starts a gesture and picks what it moves. With several layers selected, a touch on the
     * selection box starts mode 2 and returns false; any other touch clears the selection and
     * returns true. Otherwise it returns true when the selected layer takes the touch or the
     * selection changes, and false when the search ends on the already selected layer, or on
     * nothing with nothing selected.
     */
    public boolean handleTouchDown(float scale, float tx, float ty, float rotation, float minScale) {
        selectMode = 0;
        selectedLayer = null;
        int selectedCount = 0;
        EditableItem singleSelected = null;
        for (EditableItem l : mLayers) {
            if (l.isSelected()) {
                selectedCount++;
                singleSelected = l;
            }
        }
        if (selectedCount > 1) {
            if (selectionLayer.beginResize(scale, tx, ty, rotation, minScale)) {
                selectMode = 2;
                return false;
            }
            setSelectedLayer(null, true);
            return true;
        }
        // The selected layer gets the first chance with mode 1. If it declines, the topmost
        // visible unlocked layer that accepts mode 2 becomes the new selection and is dragged by
        // this same gesture.
        if (simultaneousSelect) {
            EditableItem target = (singleSelected != null && !singleSelected.isLocked()) ? singleSelected : null;
            if (target != null && target.onTouchDownWithMode(scale, tx, ty, rotation, minScale, 1)) {
                selectMode = 1;
                selectedLayer = target;
                return true;
            }
            target = null;
            for (int i = mLayers.size() - 1; i >= 0; i--) {
                EditableItem l = mLayers.get(i);
                if (l.isVisible() && !l.isLocked() && l.onTouchDownWithMode(scale, tx, ty, rotation, minScale, 2)) {
                    selectMode = 1;
                    selectedLayer = l;
                    target = l;
                    break;
                }
            }
            if (target == singleSelected) {
                return false;
            }
            if (singleSelected != null) {
                singleSelected.setSelected(false);
            }
            if (target != null) {
                target.setSelected(true);
            }
            selectionLayer.markDirty();
            refreshAdapter();
            return true;
        }
        // Topmost other layer under the point; notes whether the selected layer was passed on the way down
        boolean selectedReached = false;
        EditableItem target = null;
        for (int i = mLayers.size() - 1; i >= 0; i--) {
            EditableItem l = mLayers.get(i);
            if (l.isVisible() && !l.isLocked()) {
                if (l == singleSelected) {
                    selectedReached = true;
                } else if (l.containsPoint(scale, tx, ty)) {
                    target = l;
                    break;
                }
            }
        }
        // The selected layer is asked with mode 3 when the downward search passed it before any
        // hit, else with mode 1. If it declines, the hit layer is selected but selectMode stays 0,
        // so dragging that layer needs a new touch.
        if (singleSelected != null && !singleSelected.isLocked()
                && singleSelected.onTouchDownWithMode(scale, tx, ty, rotation, minScale, selectedReached ? 3 : 1)) {
            selectMode = 1;
            selectedLayer = singleSelected;
            return true;
        }
        if (target == singleSelected) {
            return false;
        }
        if (singleSelected != null) {
            singleSelected.setSelected(false);
        }
        if (target != null) {
            target.setSelected(true);
        }
        selectionLayer.markDirty();
        refreshAdapter();
        return true;
    }

    /**
     * Forwards to whatever handleTouchDown chose. In mode 0 nothing moves, and false is returned.
     */
    public boolean onTouchMove(float scale, float dx, float dy) {
        if (selectMode == 1) {
            return selectedLayer != null && selectedLayer.onTouchMove(scale, dx, dy);
        } else if (selectMode == 2) {
            return selectionLayer.dragSelection(scale, dx, dy, this);
        }
        return false;
    }

    /**
     * Clears the snap guides and ends the gesture. A single-layer drag becomes an undo step only
     * when the layer's state differs from the newest entry, checked before the layer's own
     * onTouchUp runs. A box gesture becomes one when endDrag reports a change.
     */
    public boolean onTouchUp(float scale, float dx, float dy) {
        clearGuides();
        if (selectMode == 1) {
            selectMode = 0;
            if (selectedLayer != null) {
                pushHistoryIfChanged(selectedLayer);
                return selectedLayer.onTouchUp(scale, dx, dy);
            }
            return false;
        }
        if (selectMode == 2) {
            selectMode = 0;
            if (selectionLayer.endDrag()) {
                pushHistory();
            }
            return true;
        }
        return false;
    }

    public void cancelTouch() {
        if (selectedLayer != null) {
            selectedLayer.cancelInteraction();
        }
    }

    /**
     * Snapping hook: compares the moving bounds first with the canvas, then with each other
     * visible layer. For the selection box every selected layer is left out, since they all move
     * with it; for a single layer only that layer is left out. canvasBounds is scratch space,
     * refilled with each other layer's bounds in turn.
     */
    @Override
    protected void applyOffset(EditableItem item, float scale) {
        if (item instanceof SelectionLayer) {
            item.getRotatedBounds(layerBounds);
            canvasBounds.set(0.0f, 0.0f, canvasWidth, canvasHeight);
            snapRect(layerBounds, canvasBounds, scale);
            for (EditableItem l : mLayers) {
                if (l.isVisible() && !l.isSelected()) {
                    l.getRotatedBounds(canvasBounds);
                    snapRect(layerBounds, canvasBounds, scale);
                }
            }
        } else {
            item.getRotatedBounds(layerBounds);
            canvasBounds.set(0.0f, 0.0f, canvasWidth, canvasHeight);
            snapRect(layerBounds, canvasBounds, scale);
            for (EditableItem l : mLayers) {
                if (l.isVisible() && l != item) {
                    l.getRotatedBounds(canvasBounds);
                    snapRect(layerBounds, canvasBounds, scale);
                }
            }
        }
    }

    /**
     * Same comparison for one point, with the item itself left out.
     */
    @Override
    protected void applyOffsetPoint(EditableItem item, PointF point, float scale) {
        canvasBounds.set(0.0f, 0.0f, canvasWidth, canvasHeight);
        snapPoint(point.x, point.y, canvasBounds, scale);
        for (EditableItem l : mLayers) {
            if (l.isVisible() && l != item) {
                l.getRotatedBounds(canvasBounds);
                snapPoint(point.x, point.y, canvasBounds, scale);
            }
        }
    }

    // Bounding box that moves and scales all selected layers together
    private static class SelectionLayer extends EditableItem {
        /**
         * Set by markDirty; the cached selectionBox is rebuilt only while it is set.
         */
        private boolean dirty2;
        private RectF tmpBounds = new RectF();
        /**
         * True when updateBounds found two or more selected layers; drawSelection draws nothing
         * otherwise.
         */
        private boolean multiSelected;
        private ArrayList<EditableItem> layers;
        /**
         * Touch-down point in the same space as the layer bounds; moves are measured from here.
         */
        private float downX;
        private float downY;
        /**
         * dragX and dragY hold the total move of this drag; lastX and lastY hold the part already
         * applied to the layers.
         */
        private float dragX;
        private float dragY;
        private float lastX;
        private float lastY;
        private RectF tmpRect = new RectF();
        private RectF selectionBox = new RectF();
        private Path path = new Path();
        /**
         * -1 idle, 0 top-left, 1 top-right, 2 bottom-right and 3 bottom-left corner, 4 moving the
         * whole box.
         */
        private int handle = -1;
        /**
         * Distance from the touch to the grabbed corner, added back on each move so the corner
         * does not jump to the finger.
         */
        private float offsetX3 = 0.0f;
        private float offsetY3 = 0.0f;
        /**
         * Box at touch down; the reference for the aspect ratio, the final scale factor and move
         * offsets.
         */
        private final RectF startBox = new RectF();

        public SelectionLayer(Context ctx, ArrayList<EditableItem> source) {
            super(ctx);
            layers = source;
        }

        /**
         * The new instance shares the same layer list.
         */
        @Override
        public EditableItem createNew(Context ctx) {
            return new SelectionLayer(ctx, layers);
        }

        public void markDirty() {
            dirty2 = true;
        }

        /**
         * Union of the rotated bounds of all selected layers: (0,0,10,10) and (5,-5,20,8) give
         * (0,-5,20,10). With nothing selected the box stays empty at the origin.
         */
        private void updateBounds() {
            if (!dirty2) return;
            dirty2 = false;
            selectionBox.set(0.0f, 0.0f, 0.0f, 0.0f);
            int count = 0;
            for (EditableItem l : layers) {
                if (l.isSelected()) {
                    l.getRotatedBounds(tmpBounds);
                    if (count == 0) {
                        selectionBox.set(tmpBounds);
                    } else {
                        if (tmpBounds.left < selectionBox.left) selectionBox.left = tmpBounds.left;
                        if (tmpBounds.top < selectionBox.top) selectionBox.top = tmpBounds.top;
                        if (tmpBounds.right > selectionBox.right) selectionBox.right = tmpBounds.right;
                        if (tmpBounds.bottom > selectionBox.bottom) selectionBox.bottom = tmpBounds.bottom;
                    }
                    count++;
                }
            }
            multiSelected = count > 1;
        }

        /**
         * Maps the box from layer space to the screen as offset + value * scale, draws its outline
         * and four corner knobs, and while no gesture is active also each selected layer's own
         * overlay.
         */
        public void drawSelection(Canvas canvas, float scale, float offsetX, float offsetY) {
            updateBounds();
            if (!multiSelected) return;
            float left = offsetX + selectionBox.left * scale;
            float top = offsetY + selectionBox.top * scale;
            float right = offsetX + selectionBox.right * scale;
            float bottom = offsetY + selectionBox.bottom * scale;
            path.reset();
            path.addRect(left, top, right, bottom, Path.Direction.CW);
            drawBoundPath(canvas, path);
            drawKnob(canvas, left, top);
            drawKnob(canvas, right, top);
            drawKnob(canvas, right, bottom);
            drawKnob(canvas, left, bottom);
            if (handle == -1) {
                for (EditableItem l : layers) {
                    if (l.isSelected()) {
                        l.drawAt(canvas, scale, offsetX, offsetY, true);
                    }
                }
            }
        }

        /**
         * Records the touch and the current box, then checks corners within scaledKnobRadius in
         * the order bottom-right, bottom-left, top-right, top-left, so bottom-right wins when
         * knobs overlap on a small box. A touch inside the box starts a move. Returns false with
         * handle -1 when the touch misses.
         */
        public boolean beginResize(float scale, float downX, float downY, float rotation, float touchScale) {
            this.downX = downX;
            this.downY = downY;
            dragX = 0.0f;
            dragY = 0.0f;
            lastX = 0.0f;
            lastY = 0.0f;
            handle = -1;
            updateBounds();
            startBox.set(selectionBox);
            float threshold = scaledKnobRadius(scale);
            if (Math.abs(selectionBox.right - downX) < threshold
                    && Math.abs(selectionBox.bottom - downY) < threshold) {
                handle = 2;
                offsetX3 = selectionBox.right - downX;
                offsetY3 = selectionBox.bottom - downY;
                return true;
            }
            if (Math.abs(selectionBox.left - downX) < threshold
                    && Math.abs(selectionBox.bottom - downY) < threshold) {
                handle = 3;
                offsetX3 = selectionBox.left - downX;
                offsetY3 = selectionBox.bottom - downY;
                return true;
            }
            if (Math.abs(selectionBox.right - downX) < threshold
                    && Math.abs(selectionBox.top - downY) < threshold) {
                handle = 1;
                offsetX3 = selectionBox.right - downX;
                offsetY3 = selectionBox.top - downY;
                return true;
            }
            if (Math.abs(selectionBox.left - downX) < threshold
                    && Math.abs(selectionBox.top - downY) < threshold) {
                handle = 0;
                offsetX3 = selectionBox.left - downX;
                offsetY3 = selectionBox.top - downY;
                return true;
            }
            if (selectionBox.contains(downX, downY)) {
                handle = 4;
                return true;
            }
            return false;
        }

        /**
         * Moves the grabbed corner, clamped so it cannot pass the opposite edge, then shortens one
         * side to restore the start box's ratio while the opposite corner stays fixed.
         */
        private void resizeBox(float x, float y) {
            if (handle == 0) {
                selectionBox.left = Math.min(offsetX3 + x, selectionBox.right);
                selectionBox.top = Math.min(offsetY3 + y, selectionBox.bottom);
            } else if (handle == 1) {
                selectionBox.right = Math.max(offsetX3 + x, selectionBox.left);
                selectionBox.top = Math.min(offsetY3 + y, selectionBox.bottom);
            } else if (handle == 2) {
                selectionBox.right = Math.max(offsetX3 + x, selectionBox.left);
                selectionBox.bottom = Math.max(offsetY3 + y, selectionBox.top);
            } else if (handle == 3) {
                selectionBox.left = Math.min(offsetX3 + x, selectionBox.right);
                selectionBox.bottom = Math.max(offsetY3 + y, selectionBox.top);
            }
            float startW = startBox.width();
            float startH = startBox.height();
            float curW = selectionBox.width();
            float curH = selectionBox.height();
            float newW;
            float newH;
            // Keep the aspect ratio of the box at touch-down
            if (curW * startH > curH * startW) {
                // Example: start 100 by 50, dragged to 200 by 60. 200*50 = 10000 exceeds 60*100 =
                // 6000, so the width becomes 60*100/50 = 120 and the box is 120 by 60.
                newW = curH * startW / startH;
                newH = curH;
            } else {
                newW = curW;
                newH = curW * startH / startW;
            }
            if (handle == 0) {
                selectionBox.left = selectionBox.right - newW;
                selectionBox.top = selectionBox.bottom - newH;
            } else if (handle == 1) {
                selectionBox.right = selectionBox.left + newW;
                selectionBox.top = selectionBox.bottom - newH;
            } else if (handle == 2) {
                selectionBox.right = selectionBox.left + newW;
                selectionBox.bottom = selectionBox.top + newH;
            } else if (handle == 3) {
                selectionBox.left = selectionBox.right - newW;
                selectionBox.bottom = selectionBox.top + newH;
            }
        }

        /**
         * Corner drags only reshape the box, and the layers are scaled in endDrag; a move shifts
         * the layers at once and may then snap. x and y are compared with downX and downY, so they
         * are positions, not per-event deltas.
         */
        public boolean dragSelection(float scale, float x, float y, SnapGuides snapGuides) {
            if (handle >= 0 && handle <= 3) {
                resizeBox(x, y);
                return true;
            }
            if (handle == 4) {
                float dx = x - downX;
                float dy = y - downY;
                // If the point has not moved since the last call, nothing changes and false is
                // returned.
                if (dx != dragX || dy != dragY) {
                    dragX = dx;
                    dragY = dy;
                    applyTranslation();
                    // Snapping may shift the group further; any shift made through offsetBounds
                    // below is folded into the same drag totals.
                    if (snapGuides.isActive()) {
                        snapGuides.snapMove(this, scale, null);
                    }
                    return true;
                }
            }
            return false;
        }

        /**
         * Ends a box gesture and returns whether the layers changed, which decides the undo step
         * in onTouchUp.
         */
        public boolean endDrag() {
            if (handle >= 0 && handle <= 3) {
                handle = -1;
                if (startBox.left != selectionBox.left || startBox.top != selectionBox.top
                        || startBox.right != selectionBox.right || startBox.bottom != selectionBox.bottom) {
                    // Scale factor from the start box's longer side. Each selected layer is scaled
                    // by it, then moved so its top-left keeps its scaled distance from the box's
                    // top-left: start left 100, layer left 150, ratio 2 and new box left 80 give
                    // 80 + 50 * 2 = 180.
                    float ratio;
                    if (startBox.width() > startBox.height()) {
                        ratio = selectionBox.width() / startBox.width();
                    } else {
                        ratio = selectionBox.height() / startBox.height();
                    }
                    for (EditableItem l : layers) {
                        if (l.isSelected()) {
                            l.getRotatedBounds(tmpBounds);
                            l.scaleBounds(ratio);
                            l.getRotatedBounds(tmpRect);
                            float targetLeft = selectionBox.left + (tmpBounds.left - startBox.left) * ratio;
                            float targetTop = selectionBox.top + (tmpBounds.top - startBox.top) * ratio;
                            l.offsetBounds(targetLeft - tmpRect.left, targetTop - tmpRect.top);
                        }
                    }
                    return true;
                }
            } else if (handle == 4) {
                handle = -1;
                // The layers were already moved during the drag; this only reports whether the box
                // ended somewhere else.
                return startBox.left != selectionBox.left || startBox.top != selectionBox.top
                        || startBox.right != selectionBox.right || startBox.bottom != selectionBox.bottom;
            }
            return false;
        }

        @Override
        public void getRotatedBounds(RectF out) {
            // The group is treated as one item whose bounds are the box, so snapping works on the
            // whole selection.
            out.set(selectionBox);
        }

        @Override
        public void offsetBounds(float dx, float dy) {
            // Adds to the running drag totals instead of moving layers directly, so
            // applyTranslation's step bookkeeping stays consistent; zero shifts are ignored.
            if (dx != 0.0f || dy != 0.0f) {
                dragX += dx;
                dragY += dy;
                applyTranslation();
            }
        }

        /**
         * Applies only the part of the drag not yet applied: totals of 5 then 12 move the layers
         * by 5 and then by 7. The box is rebuilt from startBox plus the total, without recomputing
         * the union.
         */
        private void applyTranslation() {
            if (layers != null) {
                float dxStep = dragX - lastX;
                float dyStep = dragY - lastY;
                lastX = dragX;
                lastY = dragY;
                for (EditableItem l : layers) {
                    if (l.isSelected()) {
                        l.offsetBounds(dxStep, dyStep);
                    }
                }
                selectionBox.set(startBox.left + dragX, startBox.top + dragY,
                        startBox.right + dragX, startBox.bottom + dragY);
            }
        }
    }
}
