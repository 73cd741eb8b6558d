/*
 * Builds and shows a full-width popup for editing a multi-stop gradient. A palette tab holds a
 * ColorStopBar, and a presets tab holds a grid of saved gradients. Stops given to setColors are
 * copied and handed to the bar when buildView runs; the bar reports stop changes and taps back
 * through the StopListener callbacks, which open a ColorPicker for one stop at a time. Presets are
 * encoded as text by GradientState and kept newest first by PresetAdapter, which writes them to
 * the app database. The confirm button passes the bar's current stops to onColorsChanged.
 */
package lib.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.activity.BaseActivity;
import app.database.AppDatabase;
import app.locale.LocaleManager;

import com.iuarshi.android.photo.editor.R;

import lib.util.text.MessageBuilder;

import java.util.LinkedList;
import java.util.List;

public class GradientPicker implements ColorStopBar.StopListener, PickerTarget {
    private final Context context;

    /**
     * Off by default; passed to each ColorPicker as its alpha-channel switch.
     */
    private boolean alphaEnabled;
    /**
     * On by default; passed to each ColorPicker as its eyedropper visibility.
     */
    private boolean hueEnabled;

    /**
     * Stop editor on the palette tab; its current colors and positions feed presets, the preview
     * and onColorsChanged.
     */
    private ColorStopBar gradientPicker;
    private int[] colors;
    private float[] positions;

    private PresetAdapter presetAdapter;
    private ColorCodeView preview;
    private ImageButton addButton;
    private ImageButton deleteButton;
    private SortableGridView presetGrid;

    /**
     * Color editor currently open for one stop, or null; only one is kept at a time.
     */
    private PickerTarget colorDialog;

    private PopupBuilder dialog;

    public GradientPicker(Context context) {
        this.context = context;

        alphaEnabled = false;
        hueEnabled = true;
    }

    public void setAlphaEnabled(boolean enabled) {
        alphaEnabled = enabled;
    }

    public void setHueEnabled(boolean enabled) {
        hueEnabled = enabled;
    }

    /**
     * Both arrays must be non-null. Copies are stored so later edits to the caller's arrays don't
     * reach the picker; buildView reads these fields only once, so this must be called before it.
     */
    public void setColors(int[] colors, float[] positions) {
        this.colors = new int[colors.length];
        System.arraycopy(colors, 0, this.colors, 0, colors.length);
        this.positions = new float[positions.length];
        System.arraycopy(positions, 0, this.positions, 0, positions.length);
    }

    /**
     * Creates the view tree, wires every listener and shows the popup. The view fields set here
     * are the ones resetPresetState, addPreset, lockDialog and refresh use, so those must not run
     * before this.
     */
    public void buildView(Context context) {
        dialog = new PopupBuilder(context);
        int padding = LocaleManager.dpToPx(context, 8);

        // Only the stored value "preset" reopens the presets tab (index 1); anything else falls
        // back to the palette (index 0).
        int tab = "preset".equals(AppDatabase.getInstance().getConfig("GradientPicker.Tab",
                "")) ? 1 : 0;

        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);

        LTabBar tabBar = new LTabBar(context);
        tabBar.setItems(new String[]{
                LocaleManager.getString2(context, 125),
                LocaleManager.getString2(context, 589),
        }, tab);
        view.addView(tabBar);

        // Both tab pages share one FrameLayout and are switched by visibility; INVISIBLE rather
        // than GONE keeps the frame sized to the larger page.
        FrameLayout content = new FrameLayout(context);
        view.addView(content);


        LinearLayout palette = new LinearLayout(context);
        palette.setOrientation(LinearLayout.VERTICAL);
        content.addView(palette);

        LinearLayout preset = new LinearLayout(context);
        preset.setOrientation(LinearLayout.VERTICAL);
        content.addView(preset);


        LinearLayout buttonBar = new LinearLayout(context);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        buttonBar.setPadding(0, padding, 0, padding);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        cp.gravity = Gravity.RIGHT;
        palette.addView(buttonBar, cp);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        lp.leftMargin = LocaleManager.dpToPx(context, 2);
        ImageButton favoriteButton = new ImageButton(context);
        favoriteButton.setImageDrawable(LocaleManager.getTintedIcon(context,
                R.drawable.ic_favorites));
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving from the palette switches to the presets tab only when the preset was
                // stored, not when the 50-entry limit rejected it.
                if (addPreset(gradientPicker.getColors(), gradientPicker.getPositions())) {
                    tabBar.setSelectedItem(1);
                }
            }
        });
        buttonBar.addView(favoriteButton, lp);
        addButton = new ImageButton(context);
        addButton.setImageDrawable(LocaleManager.getTintedIcon(context, R.drawable.ic_plus));
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Negative arguments ask the editor to add a new stop rather than recolor one.
                showColorEditor(-1, -1);
            }
        });
        buttonBar.addView(addButton, lp);

        gradientPicker = new ColorStopBar(context);
        gradientPicker.setListener(this);
        // The bar keeps its own defaults when setColors was never called.
        if (colors != null) {
            gradientPicker.setColors(colors, positions);
        }
        palette.addView(gradientPicker);


        LinearLayout headBar = new LinearLayout(context);
        headBar.setOrientation(LinearLayout.HORIZONTAL);
        headBar.setPadding(0, padding, 0, padding);
        preset.addView(headBar);

        // Header preview shows the bar's stops when the presets tab opens and then whichever tile
        // was last tapped.
        preview = new ColorCodeView(context);
        headBar.addView(preview, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        sp.leftMargin = LocaleManager.dpToPx(context, 2);
        ImageButton starButton = new ImageButton(context);
        starButton.setImageDrawable(LocaleManager.getTintedIcon(context,
                R.drawable.ic_favorites));
        starButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves delete mode first so the new tile appears in normal mode.
                resetPresetState();
                addPreset(gradientPicker.getColors(), gradientPicker.getPositions());
            }
        });
        headBar.addView(starButton, sp);
        deleteButton = new ImageButton(context);
        deleteButton.setImageDrawable(LocaleManager.getTintedIcon(context, R.drawable.ic_delete));
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's selected state mirrors delete mode, which the grid click handler
                // below checks.
                v.setSelected(presetAdapter.toggleSelectionMode());
            }
        });
        headBar.addView(deleteButton, sp);

        presetGrid = new SortableGridView(context);
        presetGrid.setColumnWidth(LocaleManager.dpToPx(context, 70));
        presetGrid.setNumColumns(GridView.AUTO_FIT);
        presetGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        presetGrid.setHorizontalSpacing(0);
        presetGrid.setVerticalSpacing(0);
        // An empty StateListDrawable removes the grid's pressed and selection highlight.
        presetGrid.setSelector(new StateListDrawable());
        presetGrid.setCacheColorHint(0);
        WidgetUtils.setFastScrollEnabledCompat(presetGrid, true);
        presetAdapter = new PresetAdapter();
        presetGrid.setAdapter(presetAdapter);
        presetGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // In delete mode a tap removes the tile; otherwise the tapped preset is decoded
                // into a fresh GradientState and loaded into both the stop bar and the header
                // preview.
                if (presetAdapter.isSelectionMode()) {
                    presetAdapter.removePreset(position);
                } else {
                    GradientState state = new GradientState();
                    // Entries with fewer than two stops fail to decode, and the tap is ignored.
                    if (state.decode((String) presetAdapter.getItem(position))) {
                        gradientPicker.setColors(state.getColors(), state.getPositions());
                        preview.setColors(state.getColors(), state.getPositions());
                    }
                }
            }
        });
        preset.addView(presetGrid, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));


        // Restores the saved tab; the preview is filled from the bar because the presets page is
        // the first one shown.
        if (tab == 1) {
            palette.setVisibility(View.INVISIBLE);
            preset.setVisibility(View.VISIBLE);
            preview.setColors(gradientPicker.getColors(), gradientPicker.getPositions());
        } else {
            palette.setVisibility(View.VISIBLE);
            preset.setVisibility(View.INVISIBLE);
        }

        tabBar.setOnSelectListener(new LTabBar.OnSelectListener() {
            @Override
            public boolean onSelect(int position, String title) {
                if (position == 0) {
                    palette.setVisibility(View.VISIBLE);
                    preset.setVisibility(View.INVISIBLE);
                    // Persisted at once so the next buildView reopens the same tab.
                    AppDatabase.getInstance().setConfig("GradientPicker.Tab", "");
                } else {
                    palette.setVisibility(View.INVISIBLE);
                    preset.setVisibility(View.VISIBLE);
                    preview.setColors(gradientPicker.getColors(), gradientPicker.getPositions());
                    AppDatabase.getInstance().setConfig("GradientPicker.Tab", "preset");
                }

                // Any tab switch leaves delete mode.
                resetPresetState();

                return true;
            }
        });


        // Button 0 is the confirm action; button 2 only closes.
        dialog.setButtonText(2, LocaleManager.getString2(context, 46));
        dialog.setButtonText(0, LocaleManager.getString2(context, 48));
        dialog.setButtonListener(new PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(PopupBuilder b, int button) {
                // The popup is dismissed before reporting, whichever button was pressed.
                b.dismiss2();
                if (button == 0) {
                    onColorsChanged(gradientPicker.getColors(), gradientPicker.getPositions());
                }
            }
        });
        dialog.setDismissListener(new PopupBuilder.DismissListener() {
            @Override
            public void onDismiss2(PopupBuilder b) {
                // Flushes preset changes that the every-third-change save has not written yet.
                presetAdapter.save();
            }
        });
        dialog.setCustomView(view);
        dialog.setPercentSize(100, 0);
        dialog.show();
    }

    /**
     * Turns delete mode off in both the adapter and the delete button's selected state, keeping
     * the two in step.
     */
    public void resetPresetState() {
        presetAdapter.setSelectionMode(false);
        deleteButton.setSelected(false);
    }

    /**
     * Returns false and shows an alert when the list already holds 50 entries, the same limit as
     * PresetAdapter.addColors. Re-adding an existing gradient only moves it to the front and never
     * hits the limit.
     */
    public boolean addPreset(int[] colors, float[] positions) {
        if (!presetAdapter.addColors(colors, positions)) {
            MessageBuilder message = new MessageBuilder(LocaleManager.getString2(context,
                    590));
            message.put("max", "50");
            ((BaseActivity) context).showAlert(message.build(), null, null);
            return false;
        }
        // Posted so that scrolling to the top, where new entries go, runs after the adapter change
        // has been laid out.
        presetGrid.post(new Runnable() {
            @Override
            public void run() {
                presetGrid.setSelection(0);
            }
        });
        return true;
    }

    // A negative position adds a new stop instead of recoloring an existing one.
    private void showColorEditor(final int position, final int color) {
        // Closes any editor still open, so only one stop is edited at a time.
        if (colorDialog != null) {
            colorDialog.refresh();
            colorDialog = null;
        }
        ColorPicker picker = new ColorPicker() {
            @Override
            public void showDialog() {
                // The gradient popup shows and hides together with the color editor, so both step
                // aside for an eyedropper pick.
                unlockDialog();
                super.showDialog();
            }

            @Override
            public void hideDialog() {
                super.hideDialog();
                lockDialog();
            }

            @Override
            public int getDefaultColor() {
                return color;
            }

            // The parameter shadows the captured default color; position still comes from
            // showColorEditor's argument.
            @Override
            public void onDismissed(int color) {
                if (position < 0) {
                    gradientPicker.addStop(color);
                } else {
                    gradientPicker.setStopColor(position, color);
                }
            }
        };
        picker.setTitle(null);
        // Hue enables the eyedropper and alpha enables the alpha channel.
        picker.setEyedropperVisible(hueEnabled);
        picker.setAlphaChannel(alphaEnabled);
        picker.show(context);
        colorDialog = picker;
    }

    /**
     * The bar reports whether another stop can be added, and the plus button follows it.
     */
    @Override
    public void onStopCountChanged(int count, boolean canAdd) {
        addButton.setEnabled(canAdd);
    }

    /**
     * A tap on a stop opens the editor seeded with that stop's current color.
     */
    @Override
    public void onStopColorPicked(int position, int originalColor) {
        showColorEditor(position, originalColor);
    }

    /**
     * Does nothing here; confirm calls it with the bar's current stops, so a subclass overrides it
     * to receive the result.
     */
    public void onColorsChanged(int[] colors, float[] positions) {

    }

    /**
     * Hides the gradient popup without dismissing it; the color editor calls this when it hides.
     */
    public void lockDialog() {
        dialog.setVisible(false);
    }

    public void unlockDialog() {
        dialog.setVisible(true);
    }

    /**
     * Forwards a color to the open stop editor, and is dropped when none is open.
     */
    @Override
    public void setPickerColor(int color) {
        if (colorDialog != null) {
            colorDialog.setPickerColor(color);
        }
    }

    /**
     * Closes the stop editor first and then the gradient popup.
     */
    @Override
    public void refresh() {
        if (colorDialog != null) {
            colorDialog.refresh();
            colorDialog = null;
        }
        dialog.dismiss2();
    }

    /**
     * Converts a gradient between arrays and the text form stored for each preset: stops joined by
     * commas, each written as color:position. For example, colors {-1, -16777216} at {0, 1} encode
     * to "-1:0.0,-16777216:1.0". Getters return the internal arrays, which later setColors or
     * decode calls overwrite in place when the length is unchanged.
     */
    private static class GradientState {
        private int[] colors;
        private float[] positions;

        public int[] getColors() {
            return colors;
        }

        public float[] getPositions() {
            return positions;
        }

        /**
         * Invalid input (null, mismatched lengths or fewer than two stops) clears the state, so
         * encode then returns the empty string.
         */
        public void setColors(int[] colors, float[] positions) {
            if (colors != null &&
                    positions != null &&
                    colors.length == positions.length &&
                    colors.length >= 2) {
                if (this.colors == null || this.colors.length != colors.length) {
                    this.colors = new int[colors.length];
                    this.positions = new float[colors.length];
                }
                System.arraycopy(colors, 0, this.colors, 0, colors.length);
                System.arraycopy(positions, 0, this.positions, 0, positions.length);
            } else {
                this.colors = null;
                this.positions = null;
            }
        }

        public String encode() {
            if (this.colors == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0, l = colors.length; i < l; ++i) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(colors[i]);
                sb.append(":");
                sb.append(positions[i]);
            }
            return sb.toString();
        }

        /**
         * Needs at least two comma-separated items; otherwise it clears the state and returns
         * false. A malformed color becomes white for the first stop and black for the rest, and a
         * malformed or missing position becomes 0, so a damaged entry still returns true.
         */
        public boolean decode(String stops) {
            if (stops == null) {
                this.colors = null;
                this.positions = null;
                return false;
            }
            String[] items = stops.split(",");
            int l = items.length;
            if (l >= 2) {
                if (this.colors == null || this.colors.length != l) {
                    this.colors = new int[l];
                    this.positions = new float[l];
                }
                for (int i = 0; i < l; ++i) {
                    // An item without a colon makes cp[1] throw ArrayIndexOutOfBoundsException,
                    // which the Throwable catch below turns into position 0.
                    String[] cp = items[i].split(":");
                    try {
                        this.colors[i] = Integer.parseInt(cp[0]);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        this.colors[i] = i == 0 ? Color.WHITE : Color.BLACK;
                    }
                    try {
                        this.positions[i] = Float.parseFloat(cp[1]);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        this.positions[i] = 0;
                    }
                }
                return true;
            } else {
                this.colors = null;
                this.positions = null;
                return false;
            }
        }
    }

    /**
     * Backs the presets grid with encoded gradients, newest first. They are loaded from the
     * database preset named PRESET in the GradientPicker group, and changes are saved every third
     * one or when save is called.
     */
    private static class PresetAdapter extends SortableAdapter {
        private final List<String> presets;
        /**
         * While true, grid taps delete entries and every tile shows its delete mark.
         */
        private boolean selectionMode;

        private final GradientState currentColors;
        /**
         * Database record the list is read from and written back to; null until the first save
         * inserts one.
         */
        AppDatabase.Preset pref;

        /**
         * Unsaved changes since the last write; reset by save.
         */
        int changeCount;

        public PresetAdapter() {
            presets = new LinkedList<String>();
            currentColors = new GradientState();

            for (AppDatabase.Preset p : AppDatabase.getInstance().getPresets("GradientPicker")) {
                if (!p.name.equals("PRESET")) {
                    continue;
                }
                pref = p;
                // Entries are stored as one string separated by |.
                String[] stops = pref.getString("gradients", "").split("\\|");
                for (String stop : stops) {
                    presets.add(stop);
                }
                break;
            }
        }

        /**
         * Writes every entry followed by |, e.g. entries A and B become "A|B|", and String.split
         * drops the trailing empty piece on reload. The first save inserts a new PRESET record;
         * later saves update the loaded one.
         */
        public void save() {
            if (changeCount > 0) {
                StringBuilder colorStops = new StringBuilder();
                for (String stop : presets) {
                    colorStops.append("");
                    colorStops.append(stop);
                    colorStops.append("|");
                }
                if (pref == null) {
                    pref = new AppDatabase.Preset();
                    pref.name = "PRESET";
                    pref.putString("gradients", colorStops.toString());
                    AppDatabase.getInstance().insertPreset("GradientPicker", pref);
                } else {
                    pref.putString("gradients", colorStops.toString());
                    AppDatabase.getInstance().updatePreset(pref);
                }
                changeCount = 0;
            }
        }

        private void markChanged() {
            ++changeCount;
            // Writing on every third change means at most two changes stay unsaved between writes.
            if (changeCount >= 3) {
                save();
            }
        }

        /**
         * An existing identical encoding is moved to the front instead of duplicated; only a new
         * entry can be refused, once 50 are stored. currentColors serves as scratch space for the
         * encoding.
         */
        public boolean addColors(int[] colors, float[] positions) {
            currentColors.setColors(colors, positions);
            String stops = currentColors.encode();
            for (int i = 0, l = presets.size(); i < l; ++i) {
                if (presets.get(i).equals(stops)) {
                    presets.remove(i);
                    presets.add(0, stops);
                    notifyDataSetChanged();
                    markChanged();
                    return true;
                }
            }
            if (presets.size() >= 50) {
                return false;
            } else {
                presets.add(0, stops);
                notifyDataSetChanged();
                markChanged();
                return true;
            }
        }

        /**
         * Position comes from the grid tap in delete mode.
         */
        public void removePreset(int position) {
            presets.remove(position);
            notifyDataSetChanged();
            markChanged();
        }

        public boolean isSelectionMode() {
            return selectionMode;
        }

        /**
         * Rows are rebound only on an actual change, so each tile redraws its delete mark.
         */
        public void setSelectionMode(boolean selection) {
            if (selection != this.selectionMode) {
                this.selectionMode = selection;
                notifyDataSetChanged();
            }
        }

        public boolean toggleSelectionMode() {
            this.selectionMode = !this.selectionMode;
            notifyDataSetChanged();
            return selectionMode;
        }


        @Override
        public int getCount() {
            return presets.size();
        }

        @Override
        public Object getItem(int i) {
            return presets.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled rows are the ColorCodeViews created below; each bind decodes its entry into
            // the shared scratch state, and the view copies those arrays.
            ColorCodeView codeView = (ColorCodeView) view;
            if (codeView == null) {
                Context context = viewGroup.getContext();
                codeView = new ColorCodeView(context);
                codeView.setMinimumHeight(LocaleManager.dpToPx(context, 48));
            }
            currentColors.decode((String) getItem(i));
            codeView.setColors(currentColors.getColors(), currentColors.getPositions());
            codeView.setDeleteMode(selectionMode);

            return codeView;
        }

        @Override
        public int getHandleId() {
            return 0;
        }

        @Override
        public boolean isDraggable(int i) {
            return false;
        }

        /**
         * Moves the entry at from to the slot at to by shifting the entries between them one step;
         * e.g. [A,B,C,D] with from 3 and to 1 becomes [A,D,B,C]. Returns false when the two
         * positions are equal.
         */
        @Override
        public boolean canMove(int from, int to) {
            if (from > to) {
                String track = presets.get(from);
                while (from > to) {
                    presets.set(from, presets.get(from - 1));
                    --from;
                }
                presets.set(to, track);
                return true;
            } else if (from < to) {
                String track = presets.get(from);
                while (from < to) {
                    presets.set(from, presets.get(from + 1));
                    ++from;
                }
                presets.set(to, track);
                return true;
            } else {
                return false;
            }
        }
    }
}
