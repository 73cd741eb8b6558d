/*
 * Keeps one selected row of a ten-row table: nine rows give a horizontal and vertical offset of
 * -1, 0 or 1, and the last row means no alignment. The selection is set by setOffsets,
 * deserialize, copyFrom or a choice in the popup from showPicker. It is read by the offset
 * getters, alignWithin, serialize and getLabel. Labels are built from locale string ids on first
 * use and cached in the labels array. When the none option is disallowed, the constructor,
 * setOffsets and deserialize replace the last row with defaultPosition.
 */
package lib.shape;

import android.content.Context;
import android.graphics.PointF;
import android.widget.TextView;
import lib.ui.widget.PopupBuilder;
import app.locale.LocaleManager;

/**
 * Picker for one of nine alignment positions, or none.
 * Provides horizontal and vertical offset control.
 */
public final class GravityPicker {
    // Position data: [stringIdHorz, stringIdVert, offsetX, offsetY]
    private static final int[][] positionTable = new int[][]{
            {92, 95, -1, -1},
            {93, 95, 0, -1},
            {94, 95, 1, -1},
            {92, 96, -1, 0},
            {93, 96, 0, 0},
            {94, 96, 1, 0},
            {92, 97, -1, 1},
            {93, 97, 0, 1},
            {94, 97, 1, 1},
            {0, 0, 0, 0}};

    /**
     * One cached label per table row, filled all at once by ensureLabels, so a non-null first
     * entry means the whole array is ready.
     */
    private final String[] labels = new String[positionTable.length];
    /**
     * Starts on the last row (no alignment); the constructor moves it to defaultPosition when none
     * is not allowed.
     */
    private int position = positionTable.length - 1;
    /**
     * Index of the centre row (offsets 0,0), used whenever the none row is not allowed.
     */
    private int defaultPosition = 4;
    private boolean allowNone = true;
    private OnChangeListener listener = null;

    public GravityPicker(boolean allowNoneOption) {
        allowNone = allowNoneOption;
        if (!allowNone && position == positionTable.length - 1)
            position = defaultPosition;
    }

    /**
     * Copies the selection and both flags, but not the listener or the cached labels.
     */
    public void copyFrom(GravityPicker source) {
        position = source.position;
        defaultPosition = source.defaultPosition;
        allowNone = source.allowNone;
    }

    public int getHorizontalOffset() {
        return positionTable[position][2];
    }

    public int getVerticalOffset() {
        return positionTable[position][3];
    }

    /**
     * Each argument is reduced to its sign, so setOffsets(-7, 3) looks for offsets (-1, 1) and
     * selects row 6. Every sign pair appears in rows 0 to 8 and the loop stops at the first match,
     * so this always lands on one of the nine rows; (0, 0) picks row 4, not the none row.
     */
    public void setOffsets(int horz, int vert) {
        if (horz < 0) horz = -1;
        else if (horz > 0) horz = 1;
        if (vert < 0) vert = -1;
        else if (vert > 0) vert = 1;
        position = positionTable.length - 1;
        for (int i = 0; i < positionTable.length; i++) {
            if (positionTable[i][2] == horz && positionTable[i][3] == vert) {
                position = i;
                break;
            }
        }
        if (!allowNone && position == positionTable.length - 1)
            position = defaultPosition;
    }

    /**
     * Calculate aligned position within a container.
     */
    public PointF alignWithin(int containerW, int containerH,
            float contentX, float contentY, float contentW, float contentH) {
        int ox = getHorizontalOffset();
        int oy = getVerticalOffset();
        // With the none row the content coordinates are returned unchanged. Otherwise each axis
        // goes to start, end or centre: for containerW 100 and contentW 40, offset -1 gives x 0, 1
        // gives 60 and 0 gives 30.
        if (position != positionTable.length - 1) {
            if (ox < 0) contentX = 0;
            else if (ox > 0) contentX = containerW - contentW;
            else contentX = (containerW - contentW) / 2;

            if (oy < 0) contentY = 0;
            else if (oy > 0) contentY = containerH - contentH;
            else contentY = (containerH - contentH) / 2;
        }
        return new PointF(contentX, contentY);
    }

    private void ensureLabels(Context context) {
        if (labels[0] != null) return;
        for (int i = 0; i < positionTable.length; i++) {
            // Rows with a zero first id (only the none row) get a single label; the others join
            // the horizontal and vertical strings with a dash.
            if (positionTable[i][0] == 0) {
                labels[i] = LocaleManager.getString(context, 98);
            } else {
                labels[i] = LocaleManager.getString(context, positionTable[i][0]) + " - "
                        + LocaleManager.getString(context, positionTable[i][1]);
            }
        }
    }

    /**
     * Serialize position to string.
     */
    public String serialize() {
        // Stores the row index with a v2: prefix, so deserialize can tell it apart from the older
        // two-number comma form.
        return "v2:" + position;
    }

    /**
     * Deserialize position from string.
     */
    public void deserialize(String value) {
        int newPos;
        if (value.startsWith("v2:")) {
            try {
                newPos = Integer.parseInt(value.substring(3));
                // Indices outside 0..9 and unparsable text both fall back to the none row.
                if (newPos < 0 || newPos > positionTable.length - 1)
                    newPos = positionTable.length - 1;
            } catch (Exception e) {
                e.printStackTrace();
                newPos = positionTable.length - 1;
            }
        } else {
            // Legacy format
            try {
                // Older values hold two codes: horizontal 0 selects a row with horizontal offset
                // -1 and 2 one with offset 1, vertical 3 selects offset -1 and 5 offset 1, and
                // other codes mean centre on that axis. For example "2,3" gives row 2 and "0,9"
                // gives row 3. When neither code matches, as in "1,4", the result is the none row,
                // not the centre.
                String[] parts = value.split(",");
                if (parts.length >= 2) {
                    int hCode = Integer.parseInt(parts[0]), vCode = Integer.parseInt(parts[1]);
                    if (hCode == 0 && vCode == 3) newPos = 0;
                    else if (hCode == 0 && vCode == 5) newPos = 6;
                    else if (hCode == 0) newPos = 3;
                    else if (hCode == 2 && vCode == 3) newPos = 2;
                    else if (hCode == 2 && vCode == 5) newPos = 8;
                    else if (hCode == 2) newPos = 5;
                    else if (vCode == 3) newPos = 1;
                    else if (vCode == 5) newPos = 7;
                    else newPos = positionTable.length - 1;
                } else {
                    newPos = positionTable.length - 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                newPos = positionTable.length - 1;
            }
        }
        position = newPos;
        // Applied after either format, so a stored none value cannot survive when none is
        // disallowed.
        if (!allowNone && position == positionTable.length - 1)
            position = defaultPosition;

        // Listener failures are printed and swallowed, so restoring never throws because of them.
        if (listener != null) {
            try { listener.onRestored(this); } catch (Throwable e) { e.printStackTrace(); }
        }
    }

    public String getLabel(Context context) {
        ensureLabels(context);
        return labels[position];
    }

    public void showPicker(final Context context, String title, final TextView textTarget) {
        PopupBuilder builder = new PopupBuilder(context);
        builder.setTitleAndMessage(title, null);
        builder.setButtonText(2, LocaleManager.getString(context, 46));
        String[] items;
        ensureLabels(context);
        // Without the none option the last label is dropped; the remaining indices still equal
        // table rows, so the chosen index can be stored directly.
        if (allowNone) {
            // ensureLabels has just filled the entries.
            items = labels;
        } else {
            items = new String[positionTable.length - 1];
            for (int i = 0; i < positionTable.length - 1; i++)
                items[i] = labels[i];
        }
        builder.setItems(items);
        // The rule kept by the constructor, setOffsets and deserialize keeps position within the
        // listed items.
        builder.setSelectedItem(position);
        builder.setItemListener(new PopupBuilder.ItemSelectListener() {
            @Override
            public void onItemSelected(PopupBuilder b, int index) {
                // Dismisses first, then stores the index, refreshes the target text from the
                // cached labels and notifies the listener, whose exceptions are printed, not
                // thrown.
                b.dismiss();
                position = index;
                textTarget.setText(getLabel(context));
                if (listener != null) {
                    try { listener.onChanged(GravityPicker.this); } catch (Throwable e) { e.printStackTrace(); }
                }
            }
        });
        builder.setButtonListener(new PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(PopupBuilder b, int buttonId) {
                b.dismiss();
            }
        });
        builder.show();
    }

    public interface OnChangeListener {
        void onRestored(GravityPicker picker);
        void onChanged(GravityPicker picker);
    }
}
