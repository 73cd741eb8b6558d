/*
 * Builds the text-object editor panel and keeps a TextItem, its on-screen controls and a
 * CanvasView preview in step. The constructor inflates one layout, reads every current property
 * from the TextItem into a control, and wires each control so that a change is written to the item
 * and pushed into the preview at once. The typed text, angle and size fields are the exception:
 * they reach the item only through syncFromInput. Named presets are stored in AppDatabase under
 * one fixed key, and a single history row is stored under a key built from the host. buildParams
 * turns the panel state into a sorted string map, and applyPreset reads such a map back into the
 * item, the widgets and the preview.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import app.database.AppDatabase;
import app.locale.LocaleManager;
import lib.util.text.MessageBuilder;
import lib.shape.AndroidCompat;
import lib.shape.EditableItem;
import lib.shape.FontEntry;
import lib.shape.GradientFill;
import lib.shape.PerspectiveQuad;
import lib.shape.TextItem;
import lib.shape.TextObjectCallback;
import lib.shape.TextPathRenderer;
import lib.ui.widget.CheckableLinearLayout;
import lib.ui.widget.DropDownPopup;
import lib.ui.widget.LGraphicColorView;
import lib.ui.widget.LRangeButton;
import lib.ui.widget.LSlider;
import lib.ui.widget.LTabBar;
import lib.ui.widget.PickerTarget;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.RecyclingAdapter;
import lib.ui.widget.ToastHelper;
import lib.ui.widget.WidgetUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The panel is a dialog listener for picked text, a colour-picker target that forwards to the
 * colour view currently picking, and a close listener. Create it with the TextItem to edit, take
 * its view from getView2, and call syncFromInput before reading the item when the edit is
 * committed.
 */
public class TextPanel implements TextDialogs.TextDialogListener, PickerTarget, PopupBuilder.CloseListener {

    /**
     * Callbacks the owner supplies. getKey prefixes the wrap settings and the history preset key.
     * isPresetMode shows or hides the fourth tab. isReadOnly is passed to the three colour views
     * as their picker-enabled flag. getDefaults is passed along with the text to the preview and
     * to TextItem.setText.
     */
    public interface Host {
        String getKey();

        boolean isPresetMode();

        boolean isReadOnly();

        Map<String, String> getDefaults();
    }

    /**
     * Lists stored presets as rows that each hold a rendered sample, a delete button and a small
     * marker. When editing is on, the delete button replaces the marker. The adapter works on the
     * caller's list directly, so a deletion removes the entry from that same list.
     */
    private static class PresetAdapter extends RecyclingAdapter {
        /**
         * One GradientFill is reused to load each colour pair in bindRow. Every preview setter
         * receives it just after it is reloaded.
         */
        private final GradientFill previewStyle = new GradientFill();
        private final List<AppDatabase.Preset> presets;
        /**
         * Switches the rows between delete mode and normal mode. notifyDataSetChanged rebinds the
         * visible rows, so the delete buttons and markers swap straight away.
         */
        private boolean editing = false;

        public PresetAdapter(List<AppDatabase.Preset> presets) {
            this.presets = presets;
        }

        public void setEditing(boolean editing) {
            this.editing = editing;
            notifyDataSetChanged();
        }

        public boolean isEditing() {
            return this.editing;
        }

        @Override
        public int getCount() {
            return presets.size();
        }

        @Override
        public Object getItem(int position) {
            return presets.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A recycled row is recognised only by child position: 0 is the preview, 1 is the delete
         * button and 2 is the marker. The creation branch must add the children in that order, or
         * the casts in the reuse branch fail.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            CheckableLinearLayout wrapper = (CheckableLinearLayout) convertView;
            CanvasView preview;
            ImageButton deleteButton;
            SampleView sampleView;

            // Build a new row only when there is no view to reuse. The horizontal padding value
            // doubles as the preview's top and bottom margin, so the sample keeps the same inset
            // on all four sides.
            if (wrapper == null) {
                wrapper = new CheckableLinearLayout(context);
                wrapper.setOrientation(LinearLayout.HORIZONTAL);
                wrapper.setGravity(Gravity.CENTER_VERTICAL);
                wrapper.setBackgroundResource(R.drawable.widget_item_bg);
                int paddingX = LocaleManager.getDimensionPx(context, R.dimen.preset_row_padding);
                wrapper.setPadding(paddingX, 0, paddingX, 0);
                wrapper.setMinimumHeight(LocaleManager.getDimensionPx(context, R.dimen.preset_row_min_height));

                preview = new CanvasView(context);
                LinearLayout.LayoutParams previewLayout = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                previewLayout.weight = 1;
                previewLayout.topMargin = paddingX;
                previewLayout.bottomMargin = paddingX;
                wrapper.addView(preview, previewLayout);

                deleteButton = new ImageButton(context);
                Drawable removeIcon = LocaleManager.getTintedIcon(context, R.drawable.ic_remove);
                deleteButton.setImageDrawable(removeIcon);
                deleteButton.setPadding(0, 0, 0, 0);
                deleteButton.setBackgroundColor(0x00000000);
                // One listener serves the row for its whole life. It reads the preset from the
                // button tag, which getView sets again on each bind, so a recycled row deletes the
                // preset it currently shows. The in-memory list is updated only when the database
                // reports that the delete succeeded.
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppDatabase.Preset preset = (AppDatabase.Preset) v.getTag();
                        if (preset != null && AppDatabase.getInstance().deletePreset(preset.rowId)) {
                            presets.remove(preset);
                            notifyDataSetChanged();
                        }
                    }
                });
                wrapper.addView(deleteButton);
                // The delete button is registered through trackView of the RecyclingAdapter base
                // class. Both dialogs that use this adapter call recycle() on it when they are
                // dismissed.
                trackView(deleteButton);

                // The marker is exactly as wide as the remove icon's intrinsic width. Delete mode
                // and normal mode therefore give the preview the same remaining width.
                sampleView = new SampleView(context);
                wrapper.addView(sampleView, new LinearLayout.LayoutParams(
                        removeIcon.getIntrinsicWidth(),
                        LinearLayout.LayoutParams.MATCH_PARENT));
            } else {
                preview = (CanvasView) wrapper.getChildAt(0);
                deleteButton = (ImageButton) wrapper.getChildAt(1);
                sampleView = (SampleView) wrapper.getChildAt(2);
            }

            // The tag has to be refreshed on every bind, not only when the row is created, because
            // rows are reused for different positions.
            AppDatabase.Preset preset = (AppDatabase.Preset) getItem(position);
            deleteButton.setTag(preset);
            if (editing) {
                deleteButton.setVisibility(View.VISIBLE);
                sampleView.setVisibility(View.GONE);
            } else {
                deleteButton.setVisibility(View.GONE);
                // The marker is shown only if the preset stores text or a positive size.
                // buildParams writes Size as "0" when the size is left out, so "0" reads as "no
                // size" here. For example, a preset holding Text but with Size "0" shows only the
                // T marker.
                boolean showLabel = sampleView.setLabelState(
                        preset.hasKey("Text"),
                        preset.getFloat("Size", 0f) > 0f);
                sampleView.setVisibility(showLabel ? View.VISIBLE : View.GONE);
            }

            // bindRow runs after the visibility changes so that the preview is drawn with the
            // final row layout.
            bindRow(preview, preset, position);
            return wrapper;
        }

        /**
         * Renders a preset into a row preview through the same CanvasView setters that the main
         * panel uses. Values the preset lacks fall back to the literal defaults given here, not to
         * any current TextItem.
         */
        private void bindRow(CanvasView preview, AppDatabase.Preset preset, int position) {
            // The row label is the 1-based position followed by the preset name. For example,
            // position 0 with name "Bold" shows "1. Bold".
            preview.showMessage((position + 1) + ". " + preset.name, null);
            preview.setFill(FontEntry.findByPath(preset.getString("Font", null)));

            // Each colour pair is read from its combined key and its Top and Bottom keys. The same
            // GradientFill is reloaded three times, so each preview call must come directly after
            // its own load.
            previewStyle.loadPairWithDefaults(
                    preset.getString("Color", ""),
                    preset.getString("TopColor", ""),
                    preset.getString("BottomColor", ""),
                    -1,
                    -1);
            preview.addShape(previewStyle);

            previewStyle.loadPairWithDefaults(
                    preset.getString("OutlineColor", ""),
                    preset.getString("OutlineTopColor", ""),
                    preset.getString("OutlineBottomColor", ""),
                    -16777216,
                    -16777216);
            preview.removeShape(previewStyle);

            previewStyle.loadPairWithDefaults(
                    preset.getString("BackgroundColor", ""),
                    preset.getString("BackgroundTopColor", ""),
                    preset.getString("BackgroundBottomColor", ""),
                    16777215,
                    16777215);
            preview.updateShape(previewStyle);

            // The preset's Align and LineHeight values go to setOpacity and setCornerRadius. This
            // is the same mapping the panel's own alignment buttons and line-height slider use for
            // the preview.
            preview.setStrokeWidth(preset.getInt("OutlineSize", 16));
            preview.setOpacity(preset.getInt("Align", 0));
            preview.setCornerRadius(preset.getInt("LineHeight", 100));
            preview.setSpacing(preset.getInt("LetterSpacing", 0));

            // The alpha given to the preview is raised to at least 128, so faint presets stay
            // visible in the list. For example, Alpha 40 is drawn at 128, while Alpha 200 stays
            // 200.
            int alpha = preset.getInt("Alpha", 0xff);
            preview.setShadowSize(alpha < 128 ? 128 : alpha);
        }
    }

    /**
     * Draws a small marker of "TS", "T" or "S" in the icon tint colour, showing whether a preset
     * holds text, size, or both.
     */
    private static class SampleView extends View {
        private final Rect textBounds = new Rect();
        private final Paint paint;
        private boolean textOn;
        private boolean sizeOn;

        /**
         * The paint colour is the tint's colour for the enabled state, falling back to the tint's
         * default colour.
         */
        public SampleView(Context context) {
            super(context);
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setDither(false);
            p.setFilterBitmap(true);
            p.setStyle(Paint.Style.FILL);
            ColorStateList tint = LocaleManager.getIconTintColor(context);
            p.setColor(tint.getColorForState(new int[]{android.R.attr.state_enabled}, tint.getDefaultColor()));
            paint = p;
        }

        /**
         * Stores both flags and redraws only when either one changed. It returns whether anything
         * would be drawn, which getView uses to choose the marker's visibility.
         */
        public boolean setLabelState(boolean text, boolean size) {
            if (text != textOn || size != sizeOn) {
                textOn = text;
                sizeOn = size;
                postInvalidate();
            }
            return textOn || sizeOn;
        }

        /**
         * The scale always comes from measuring "TS", even when only one letter is drawn. A lone T
         * or S therefore appears at the same size it has inside the pair.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth();
            int height = getHeight();

            // The text size is set to the view height only as a starting point for measuring. The
            // canvas is scaled afterwards so the real size fits the view.
            paint.setTextSize(height);
            paint.getTextBounds("TS", 0, "TS".length(), textBounds);
            // The factor fits "TS" into 90% of both the width and the height. For example, a 48×48
            // view with "TS" bounds of 60×30 gives min(43.2/60, 43.2/30) = 0.72.
            float ratio = Math.min((float) width * 0.9f / textBounds.width(),
                    (float) height * 0.9f / textBounds.height());
            float scaledWidth = (float) width / ratio;
            float scaledHeight = (float) height / ratio;
            canvas.scale(ratio, ratio);

            // The single-letter cases measure their own bounds again so that the letter is
            // centred. The two-letter case reuses the "TS" bounds measured above.
            String text;
            if (textOn && sizeOn) {
                text = "TS";
            } else if (textOn) {
                text = "T";
                paint.getTextBounds("T", 0, "T".length(), textBounds);
            } else if (sizeOn) {
                text = "S";
                paint.getTextBounds("S", 0, "S".length(), textBounds);
            } else {
                text = null;
            }

            // Centring happens in scaled units. The view size is divided by the ratio, and the
            // glyph's left and top offsets are subtracted so its ink box, not its origin, ends up
            // in the middle.
            float x = -textBounds.left + (scaledWidth - textBounds.width()) / 2f;
            float y = -textBounds.top + (scaledHeight - textBounds.height()) / 2f;
            canvas.drawText(text, x, y, paint);
        }
    }

    /**
     * The database key under which all named text presets are stored. The select, add and update
     * dialogs all read from it.
     */
    private static final String PRESET_KEY = "Object.Text";
    /**
     * Appended to the host key to form the database key of the single history row used by
     * saveHistory, restoreHistory and recordHistory.
     */
    private static final String HISTORY_KEY_SUFFIX = ".TextBoxHistory";

    private final Context context;
    private final TextItem textItem;
    private final View root;
    private final Map<String, String> defaults;
    private final CanvasView preview;
    private final EditText textInput;
    private final Button wrapButton;
    private final ImageButton historyButton;
    private final LTabBar tabBar;
    private final LGraphicColorView textColorView;
    private final LGraphicColorView outlineColorView;
    private final LGraphicColorView backgroundColorView;
    private final LSlider opacitySlider;
    private final LSlider outlineWidthSlider;
    private final LSlider letterSpacingSlider;
    private final LSlider lineHeightSlider;
    private final LSlider paddingXSlider;
    private final LSlider paddingYSlider;
    private final Button fontButton;
    private final CheckBox verticalCheck;
    private final Button gradientAngleButton;
    private final Button blurButton;
    private final Button shadowButton;
    private final Button blendModeButton;
    private final Button warpButton;
    private final Button perspectiveButton;
    private final EditText angleInput;
    private final EditText textSizeInput;
    private final Button positionButton;
    private final CheckBox keepAspectCheck;
    /**
     * These parallel arrays map button index to stored alignment value and to view id. All three
     * arrays must keep the same length and order.
     */
    private final int[] alignValues = new int[]{0, 1, 2};
    private final int[] alignIds = new int[]{R.id.align_left, R.id.align_center, R.id.align_right};
    private final Button[] alignButtons = new Button[alignValues.length];
    private final Host host;
    /**
     * Handles changes from the gradient, blur and shadow property popups. The mode numbers match
     * the ones passed to showPopup. Each branch copies the item's current values into the preview
     * and rewrites the matching button label. The popup itself writes to the item.
     */
    private final EffectPanels.AdjustListener popupListener = new EffectPanels.AdjustListener() {
        @Override
        public void onChanged(EditableItem text, int mode) {
            if (mode == 13) {
                TextItem item = (TextItem) text;
                preview.setRotation(item.getGradientAngle());
                preview.setOffsetX(item.getOutlineGradientAngle());
                preview.setOffsetY(item.getBackgroundGradientAngle());
                updateGradientLabel();
            } else if (mode == 14) {
                TextItem item = (TextItem) text;
                preview.setGridSize(item.getTextBlur());
                preview.setHueShift(item.getOutlineBlur());
                preview.setSaturation(item.getBackgroundBlur());
                updateBlurLabel();
            } else if (mode == 15) {
                preview.setStrokeStyle(text.getShadowDistance());
                preview.setBlurRadius(text.getShadowAngle());
                preview.setLineSpacing(text.getShadowBlur());
                preview.setTextSize(text.getShadowColor());
                updateShadowLabel();
            }
        }
    };
    /**
     * The colour view whose picker is open. It is set on pick start and cleared on pick end or in
     * refresh. While it is null, setPickerColor and refresh do nothing.
     */
    private PickerTarget pickerTarget;

    /**
     * Reads every property from the TextItem into its control and preview setter. Then it attaches
     * the listeners that write user changes back. The preview must exist before the text and
     * sliders are initialised, because their setup calls preview setters directly.
     */
    public TextPanel(Context context, TextItem textItem, Host host) {
        this.context = context;
        this.textItem = textItem;
        this.host = host;
        this.defaults = host.getDefaults();

        ColorStateList tint = LocaleManager.getIconTintColor(context);

        // The layout is inflated without a parent, so the caller decides where the returned root
        // view is attached.
        root = ((LayoutInflater) this.context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.object_text_popup, null);
        root.setFocusableInTouchMode(true);

        // The id array and the string-number array are matched by index. Adding or reordering a
        // view means changing both arrays in the same place.
        LocaleManager.setViewStrings(this.context, root,
                new int[]{
                        R.id.align_left,
                        R.id.align_center,
                        R.id.align_right,
                        R.id.vertical_writing,
                        R.id.gradient_angle_text,
                        R.id.blur_text,
                        R.id.shadow_text,
                        R.id.blend_mode_text,
                        R.id.warp_text,
                        R.id.perspective_text,
                        R.id.angle_text,
                        R.id.text_size_text,
                        R.id.init_position_text,
                        R.id.keep_aspect_ratio,
                        R.id.preset_select,
                        R.id.preset_add,
                        R.id.preset_update},
                new int[]{
                        92,
                        93,
                        94,
                        557,
                        125,
                        540,
                        541,
                        294,
                        542,
                        118,
                        116,
                        558,
                        570,
                        145,
                        579,
                        580,
                        581});

        // The four tab pages in tab order. The page's index in this array is the position the tab
        // bar reports.
        final View[] panels = new View[]{
                root.findViewById(R.id.layout_text),
                root.findViewById(R.id.layout_property),
                root.findViewById(R.id.layout_effect),
                root.findViewById(R.id.layout_etc)};

        tabBar = (LTabBar) root.findViewById(R.id.tabbar);
        String[] tabLabels = new String[]{
                LocaleManager.getString2(this.context, 548),
                LocaleManager.getString2(this.context, 549),
                LocaleManager.getString2(this.context, 550),
                LocaleManager.getString2(this.context, 551)};

        // The first page is cast to ScrollView so that the multi-line text input can stop it from
        // taking over scroll gestures.
        ScrollView scrollView = (ScrollView) panels[0];
        int tabIndex = 0;
        // The last selected tab is stored on the item as a string property. Text that is not a
        // number, or a number outside 0 to 3, falls back to the first tab. For example, "7" or "x"
        // both open tab 0.
        String tabIndexValue = (String) this.textItem.getProperty("TextBoxTabIndex");
        if (tabIndexValue != null) {
            try {
                tabIndex = Integer.parseInt(tabIndexValue);
            } catch (Exception ex) {
                ex.printStackTrace();
                tabIndex = 0;
            }
            if (tabIndex < 0 || tabIndex >= tabLabels.length) {
                tabIndex = 0;
            }
        }

        // The selection listener writes the new position back to the item, so the panel reopens on
        // the same tab.
        tabBar.setItems(tabLabels, tabIndex);
        tabBar.setOnSelectListener(new LTabBar.OnSelectListener() {
            @Override
            public boolean onSelect(int position, String label) {
                for (int i = 0; i < panels.length; i++) {
                    // Pages are hidden with INVISIBLE rather than GONE, so hidden pages still take
                    // part in layout.
                    panels[i].setVisibility(i == position ? View.VISIBLE : View.INVISIBLE);
                }
                TextPanel.this.textItem.setProperty("TextBoxTabIndex", "" + position);
                return true;
            }
        });

        // The starting page visibility is set by hand here, because setItems is not relied on to
        // fire the selection listener.
        for (int i = 0; i < panels.length; i++) {
            panels[i].setVisibility(i == tabIndex ? View.VISIBLE : View.INVISIBLE);
        }
        // The fourth tab holds the preset buttons, and it is offered only when the host is in
        // preset mode.
        tabBar.setItemVisible(3, host.isPresetMode());

        LinearLayout previewContainer = (LinearLayout) root.findViewById(R.id.preview_container);
        preview = new CanvasView(this.context);
        WidgetUtils.setBackgroundCompat(preview, LocaleManager.getAssetDrawable(context, null));
        previewContainer.addView(preview, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        // The text field is the panel's working copy of the text. Typing updates only the preview.
        // The TextItem gets the text when syncFromInput runs.
        textInput = (EditText) root.findViewById(R.id.text);
        textInput.setText(this.textItem.getText());
        WidgetUtils.moveCursorToEndLater(textInput);
        textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Each edit re-renders the preview with the host defaults, so what the preview
                // shows matches what setText will later receive.
                preview.showMessage(text.toString(), defaults);
            }

            @Override
            public void afterTextChanged(Editable text) {
            }
        });
        WidgetUtils.preventScrollInterception(textInput, scrollView);

        preview.showMessage(this.textItem.getText(), defaults);
        wrapButton = (Button) root.findViewById(R.id.wrap);
        wrapButton.setText(LocaleManager.getString2(this.context, 552));
        wrapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWrapDialog();
            }
        });
        // The wrap button's selected state is the stored per-host wrap setting. syncFromInput
        // reads this state to decide whether to wrap.
        wrapButton.setSelected(AppDatabase.getInstance()
                .getConfigBoolean(this.host.getKey() + ".AddText.WrapText", false));

        ImageButton specialCharButton = (ImageButton) root.findViewById(R.id.special_char);
        specialCharButton.setImageDrawable(LocaleManager.getTintedDrawable(
                this.context, R.drawable.ic_special_char, tint));
        specialCharButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextDialogs.showSpecialChars(context, TextPanel.this,
                        TextPanel.this.host.getKey());
            }
        });

        ImageButton textTemplateButton = (ImageButton) root.findViewById(R.id.text_template);
        textTemplateButton.setImageDrawable(LocaleManager.getTintedDrawable(
                this.context, R.drawable.ic_text, tint));
        textTemplateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextDialogs.showTemplates(context, TextPanel.this);
            }
        });

        historyButton = (ImageButton) root.findViewById(R.id.history);
        historyButton.setImageDrawable(LocaleManager.getTintedDrawable(
                this.context, R.drawable.ic_plus, tint));
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextDialogs.showHistory(context, TextPanel.this,
                        TextPanel.this.host.getKey());
            }
        });

        // The value that the host's isReadOnly returns is used as the picker-enabled flag for all
        // three colour views.
        boolean enablePicker = host.isReadOnly();
        textColorView = (LGraphicColorView) root.findViewById(R.id.text_color);
        textColorView.setText(LocaleManager.getString2(context, 523));
        textColorView.setPickerEnabled(enablePicker);
        outlineColorView = (LGraphicColorView) root.findViewById(R.id.text_outline_color);
        outlineColorView.setText(LocaleManager.getString2(context, 535));
        outlineColorView.setPickerEnabled(enablePicker);
        backgroundColorView = (LGraphicColorView) root.findViewById(R.id.text_background_color);
        backgroundColorView.setText(LocaleManager.getString2(context, 539));
        backgroundColorView.setPickerEnabled(enablePicker);

        // One listener serves all three colour views. onColorChanged compares by identity to pick
        // the item setter and preview method. pickerTarget records which view should receive
        // picked colours.
        LGraphicColorView.OnEventListener colorListener = new LGraphicColorView.OnEventListener() {
            @Override
            public void onPickStart(LGraphicColorView colorView) {
                onPickerOpen();
                pickerTarget = colorView;
            }

            @Override
            public void onPickEnd(LGraphicColorView view) {
                pickerTarget = null;
                onPickerClose();
            }

            @Override
            public void onColorChanged(LGraphicColorView colorView, GradientFill pair) {
                // Text, outline and background colours reach the preview through addShape,
                // removeShape and updateShape respectively. bindRow and applyPreset use the same
                // order.
                if (colorView == textColorView) {
                    textItem.setTextColor(pair);
                    preview.addShape(pair);
                } else if (colorView == outlineColorView) {
                    textItem.setOutlineColor(pair);
                    preview.removeShape(pair);
                } else if (colorView == backgroundColorView) {
                    textItem.setBackgroundColor(pair);
                    preview.updateShape(pair);
                }
            }
        };

        // The listeners are attached before the starting colours are set. Any change events that
        // setColor raises therefore go through the same path as user changes.
        textColorView.setOnEventListener(colorListener);
        outlineColorView.setOnEventListener(colorListener);
        backgroundColorView.setOnEventListener(colorListener);
        textColorView.setColor(this.textItem.getTextColor());
        outlineColorView.setColor(this.textItem.getOutlineColor());
        backgroundColorView.setColor(this.textItem.getBackgroundColor());

        // Opacity ranges from 0 to 255. Its formatValue returns null, unlike the percentage
        // sliders below.
        opacitySlider = (LSlider) root.findViewById(R.id.opacity);
        opacitySlider.setRange(0, 255);
        opacitySlider.setProgress(this.textItem.getAlpha());
        opacitySlider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
            @Override
            public void onStartTracking(LSlider seekBar) {
            }

            @Override
            public void onProgressChanged2(LSlider seekBar, int progress, boolean fromUser) {
                textItem.setAlpha(progress);
                preview.setShadowSize(progress);
            }

            @Override
            public void onStopTracking(LSlider seekBar) {
            }

            @Override
            public String formatValue(int progress) {
                return null;
            }
        });
        LRangeButton opacityText = (LRangeButton) root.findViewById(R.id.opacity_text);
        opacityText.setText(LocaleManager.getString2(context, 86));
        opacityText.setMaxLines(2);
        opacityText.setSlider(opacitySlider);
        // The preview is given the starting value explicitly, so it does not depend on setProgress
        // notifying the listener.
        preview.setShadowSize(this.textItem.getAlpha());

        outlineWidthSlider = (LSlider) root.findViewById(R.id.outline_width);
        outlineWidthSlider.setRange(0, 100);
        outlineWidthSlider.setProgress(this.textItem.getOutlineSize());
        outlineWidthSlider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
            @Override
            public void onStartTracking(LSlider seekBar) {
            }

            @Override
            public void onProgressChanged2(LSlider seekBar, int progress, boolean fromUser) {
                textItem.setOutlineSize(progress);
                preview.setStrokeWidth(progress);
            }

            @Override
            public void onStopTracking(LSlider seekBar) {
            }

            @Override
            public String formatValue(int progress) {
                return progress + "%";
            }
        });
        LRangeButton outlineWidthText = (LRangeButton) root.findViewById(R.id.outline_width_text);
        outlineWidthText.setText(LocaleManager.getString2(context, 535));
        outlineWidthText.setMaxLines(2);
        outlineWidthText.setSlider(outlineWidthSlider);
        preview.setStrokeWidth(this.textItem.getOutlineSize());

        // Letter spacing is offered only where AndroidCompat reports support. Otherwise its layout
        // keeps its inflated visibility and the field stays null, so every later use must check
        // for null.
        if (AndroidCompat.supportsLetterSpacing()) {
            root.findViewById(R.id.letter_spacing_layout).setVisibility(View.VISIBLE);
            letterSpacingSlider = (LSlider) root.findViewById(R.id.letter_spacing);
            letterSpacingSlider.setRange(-25, 25);
            letterSpacingSlider.setProgress(this.textItem.getLetterSpacing());
            letterSpacingSlider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
                @Override
                public void onStartTracking(LSlider seekBar) {
                }

                @Override
                public void onProgressChanged2(LSlider seekBar, int progress, boolean fromUser) {
                    textItem.setLetterSpacing(progress);
                    preview.setSpacing(progress);
                }

                @Override
                public void onStopTracking(LSlider seekBar) {
                }

                @Override
                public String formatValue(int progress) {
                    return progress + "%";
                }
            });
            LRangeButton letterSpacingText = (LRangeButton) root.findViewById(R.id.letter_spacing_text);
            letterSpacingText.setText(LocaleManager.getString2(context, 555));
            letterSpacingText.setMaxLines(2);
            letterSpacingText.setSlider(letterSpacingSlider);
            preview.setSpacing(this.textItem.getLetterSpacing());
        } else {
            // A null slider here tells applyPreset to skip the letter-spacing value.
            letterSpacingSlider = null;
        }

        lineHeightSlider = (LSlider) root.findViewById(R.id.line_height);
        lineHeightSlider.setRange(50, 150);
        lineHeightSlider.setProgress(this.textItem.getLineHeight());
        lineHeightSlider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
            @Override
            public void onStartTracking(LSlider seekBar) {
            }

            @Override
            public void onProgressChanged2(LSlider seekBar, int progress, boolean fromUser) {
                textItem.setLineHeight(progress);
                preview.setCornerRadius(progress);
            }

            @Override
            public void onStopTracking(LSlider seekBar) {
            }

            @Override
            public String formatValue(int progress) {
                return progress + "%";
            }
        });
        LRangeButton lineHeightText = (LRangeButton) root.findViewById(R.id.line_height_text);
        lineHeightText.setText(LocaleManager.getString2(context, 556));
        lineHeightText.setMaxLines(2);
        lineHeightText.setSlider(lineHeightSlider);
        preview.setCornerRadius(this.textItem.getLineHeight());

        // The padding sliders update only the item. The preview has no padding setter here, so
        // padding changes are not shown in the sample.
        paddingXSlider = (LSlider) root.findViewById(R.id.padding_x);
        paddingXSlider.setRange(0, 100);
        paddingXSlider.setProgress(this.textItem.getPaddingX());
        paddingXSlider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
            @Override
            public void onStartTracking(LSlider seekBar) {
            }

            @Override
            public void onProgressChanged2(LSlider seekBar, int progress, boolean fromUser) {
                textItem.setPaddingX(progress);
            }

            @Override
            public void onStopTracking(LSlider seekBar) {
            }

            @Override
            public String formatValue(int progress) {
                return progress + "%";
            }
        });
        LRangeButton paddingXText = (LRangeButton) root.findViewById(R.id.padding_x_text);
        paddingXText.setText(LocaleManager.getString2(context, 101) + "(X)");
        paddingXText.setMaxLines(2);
        paddingXText.setSlider(paddingXSlider);

        paddingYSlider = (LSlider) root.findViewById(R.id.padding_y);
        paddingYSlider.setRange(0, 100);
        paddingYSlider.setProgress(this.textItem.getPaddingY());
        paddingYSlider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
            @Override
            public void onStartTracking(LSlider seekBar) {
            }

            @Override
            public void onProgressChanged2(LSlider seekBar, int progress, boolean fromUser) {
                textItem.setPaddingY(progress);
            }

            @Override
            public void onStopTracking(LSlider seekBar) {
            }

            @Override
            public String formatValue(int progress) {
                return progress + "%";
            }
        });
        LRangeButton paddingYText = (LRangeButton) root.findViewById(R.id.padding_y_text);
        paddingYText.setText(LocaleManager.getString2(context, 101) + "(Y)");
        paddingYText.setMaxLines(2);
        paddingYText.setSlider(paddingYSlider);

        // Each button captures its own index, so a click selects exactly one button, stores its
        // alignment value and updates the preview.
        for (int i = 0; i < alignIds.length; i++) {
            alignButtons[i] = (Button) root.findViewById(alignIds[i]);
            final int alignIndex = i;
            alignButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int j = 0; j < alignButtons.length; j++) {
                        alignButtons[j].setSelected(j == alignIndex);
                    }
                    textItem.setAlign(alignValues[alignIndex]);
                    preview.setOpacity(alignValues[alignIndex]);
                }
            });
        }
        // The starting selection marks the button whose value equals the item's alignment. An
        // alignment outside 0 to 2 leaves no button selected.
        for (int i = 0; i < alignButtons.length; i++) {
            alignButtons[i].setSelected(this.textItem.getAlign() == alignValues[i]);
        }
        preview.setOpacity(this.textItem.getAlign());

        // One font listener is shared by the full picker and the previous and next buttons. Every
        // route therefore ends in applyFont.
        FontPicker.OnFontSelectedListener fontListener = new FontPicker.OnFontSelectedListener() {
            @Override
            public void onFontSelected(FontEntry font, String path) {
                applyFont(font, path);
            }
        };

        fontButton = (Button) root.findViewById(R.id.font);
        fontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FontPicker.show((BaseActivity) context, textItem.getFont(),
                        textItem.getFontSource(), fontListener);
            }
        });
        ImageButton fontPrev = (ImageButton) root.findViewById(R.id.font_prev);
        fontPrev.setImageDrawable(LocaleManager.getTintedDrawable(
                this.context, R.drawable.ic_minus, tint));
        fontPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FontPicker.selectNeighbor(-1, textItem.getFont(),
                        textItem.getFontSource(), fontListener);
            }
        });
        ImageButton fontNext = (ImageButton) root.findViewById(R.id.font_next);
        fontNext.setImageDrawable(LocaleManager.getTintedDrawable(
                this.context, R.drawable.ic_plus, tint));
        fontNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FontPicker.selectNeighbor(1, textItem.getFont(),
                        textItem.getFontSource(), fontListener);
            }
        });
        // Applying the item's own font here fills in the button label and typeface and pushes the
        // font to the preview.
        applyFont(this.textItem.getFont(), this.textItem.getFontSource());

        verticalCheck = (CheckBox) root.findViewById(R.id.vertical_writing);
        verticalCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Orientation is stored as 1 for a checked box and 0 otherwise. The check state is
                // restored from the same comparison below.
                textItem.setOrientation(verticalCheck.isChecked() ? 1 : 0);
            }
        });
        verticalCheck.setChecked(this.textItem.getOrientation() == 1);

        gradientAngleButton = (Button) root.findViewById(R.id.gradient_angle_button);
        gradientAngleButton.setGravity(Gravity.CENTER);
        gradientAngleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 13 opens the gradient popup. Its changes come back through popupListener
                // and are mirrored into the preview.
                showPopup(13, gradientAngleButton);
            }
        });
        preview.setRotation(this.textItem.getGradientAngle());
        preview.setOffsetX(this.textItem.getOutlineGradientAngle());
        preview.setOffsetY(this.textItem.getBackgroundGradientAngle());
        updateGradientLabel();

        // The clear button puts all three gradient angles back to 180, which updateGradientLabel
        // displays as 0°.
        ImageButton gradientClearButton = (ImageButton) root.findViewById(R.id.gradient_angle_clear);
        gradientClearButton.setImageDrawable(LocaleManager.getTintedDrawable(
                this.context, R.drawable.ic_close, tint));
        gradientClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetGradientAngles();
            }
        });

        blurButton = (Button) root.findViewById(R.id.blur_button);
        blurButton.setGravity(Gravity.CENTER);
        blurButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup(14, blurButton);
            }
        });
        preview.setGridSize(this.textItem.getTextBlur());
        preview.setHueShift(this.textItem.getOutlineBlur());
        preview.setSaturation(this.textItem.getBackgroundBlur());
        updateBlurLabel();

        ImageButton blurClearButton = (ImageButton) root.findViewById(R.id.blur_clear);
        blurClearButton.setImageDrawable(LocaleManager.getTintedDrawable(
                this.context, R.drawable.ic_close, tint));
        blurClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetBlur();
            }
        });

        shadowButton = (Button) root.findViewById(R.id.shadow_button);
        shadowButton.setGravity(Gravity.CENTER);
        shadowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup(15, shadowButton);
            }
        });
        preview.setStrokeStyle(this.textItem.getShadowDistance());
        preview.setBlurRadius(this.textItem.getShadowAngle());
        preview.setLineSpacing(this.textItem.getShadowBlur());
        preview.setTextSize(this.textItem.getShadowColor());
        updateShadowLabel();

        ImageButton shadowClearButton = (ImageButton) root.findViewById(R.id.shadow_clear);
        shadowClearButton.setImageDrawable(LocaleManager.getTintedDrawable(
                this.context, R.drawable.ic_close, tint));
        shadowClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetShadow();
            }
        });

        // The blend-mode picker updates the item's blend-mode object. The button label is set from
        // that object here, in the clear action and in applyPreset.
        blendModeButton = (Button) root.findViewById(R.id.blend_mode_button);
        blendModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textItem.getBlendMode().showPicker(context,
                        blendModeButton, null, null);
            }
        });
        blendModeButton.setText(this.textItem.getBlendMode().getLabel(this.context));

        ImageButton blendModeClearButton = (ImageButton) root.findViewById(R.id.blend_mode_clear);
        blendModeClearButton.setImageDrawable(LocaleManager.getTintedDrawable(
                this.context, R.drawable.ic_close, tint));
        blendModeClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textItem.getBlendMode().selectByName("");
                blendModeButton.setText(textItem.getBlendMode().getLabel(context));
            }
        });

        warpButton = (Button) root.findViewById(R.id.warp_button);
        warpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed text is pushed into the item first, so the warp editor works on the
                // current text rather than the text the panel opened with.
                syncFromInput();
                TextPathRenderer.show(context, textItem, new TextObjectCallback() {
                    @Override
                    public void onObjectChanged(EditableItem item) {
                        warpButton.setText(LocaleManager.getString2(context,
                                textItem.getWarp().isEmpty() ? 75 : 74));
                    }
                });
            }
        });
        // The button shows one of two strings, depending on whether the item's warp is empty. The
        // callback and the clear action use the same test.
        warpButton.setText(LocaleManager.getString2(this.context,
                this.textItem.getWarp().isEmpty() ? 75 : 74));

        ImageButton warpClearButton = (ImageButton) root.findViewById(R.id.warp_clear);
        warpClearButton.setImageDrawable(LocaleManager.getTintedDrawable(
                this.context, R.drawable.ic_close, tint));
        warpClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textItem.getWarp().reset();
                warpButton.setText(LocaleManager.getString2(context, 75));
            }
        });

        perspectiveButton = (Button) root.findViewById(R.id.perspective_button);
        perspectiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The perspective editor works on a copy of the item. It receives both the copy
                // and the original, so the copy can be shaped freely for display.
                syncFromInput();
                TextItem item = new TextItem(context);
                item.copyFrom(textItem);
                if (item.getText().trim().isEmpty()) {
                    item.setText(LocaleManager.getString2(context, 547), null, -1, false);
                }
                // The copy is given a fixed 200 by 200 frame for the editor, whatever the
                // original's size.
                item.setRect(0, 0, 200, 200);
                PerspectiveQuad.showPerspectiveDialog(context, item, textItem, new TextObjectCallback() {
                    @Override
                    public void onObjectChanged(EditableItem editable) {
                        perspectiveButton.setText(LocaleManager.getString2(context,
                                textItem.getPerspective().isIdentity() ? 75 : 74));
                        // Once the editor reports a change, the copy's properties are cleared,
                        // because only the original keeps the result.
                        item.clearProperties();
                    }
                });
            }
        });
        perspectiveButton.setText(LocaleManager.getString2(this.context,
                this.textItem.getPerspective().isIdentity() ? 75 : 74));

        ImageButton perspectiveClearButton = (ImageButton) root.findViewById(R.id.perspective_clear);
        perspectiveClearButton.setImageDrawable(LocaleManager.getTintedDrawable(
                this.context, R.drawable.ic_close, tint));
        perspectiveClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textItem.getPerspective().reset();
                perspectiveButton.setText(LocaleManager.getString2(context, 75));
            }
        });

        // The angle and size fields are read only when needed, in syncFromInput and buildParams.
        // Editing them changes nothing until then.
        angleInput = (EditText) root.findViewById(R.id.angle);
        angleInput.setText("" + this.textItem.getAngle());
        WidgetUtils.moveCursorToEndLater(angleInput);

        // The size field shows the integer part of the item's size. For example, 18.7 shows as
        // "18".
        textSizeInput = (EditText) root.findViewById(R.id.text_size);
        textSizeInput.setText("" + (int) this.textItem.getTextSize());
        WidgetUtils.moveCursorToEndLater(textSizeInput);

        positionButton = (Button) root.findViewById(R.id.text_position);
        positionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textItem.getInitialPosition().showPicker(context,
                        LocaleManager.getString2(context, 570), positionButton);
            }
        });
        positionButton.setText(this.textItem.getInitialPosition().getLabel(this.context));

        keepAspectCheck = (CheckBox) root.findViewById(R.id.keep_aspect_ratio);
        keepAspectCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item's resetLockRatio receives the check state. The box is then restored
                // from isAspectFixed.
                textItem.resetLockRatio(keepAspectCheck.isChecked());
            }
        });
        keepAspectCheck.setChecked(this.textItem.isAspectFixed());

        ((Button) root.findViewById(R.id.preset_select)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPresetSelect();
            }
        });
        ((Button) root.findViewById(R.id.preset_add)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPresetAdd();
            }
        });
        ((Button) root.findViewById(R.id.preset_update)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPresetUpdate();
            }
        });

        onClose();
    }

    @Override
    public void onClose() {
    }

    public View getView2() {
        return root;
    }

    /**
     * Selects a tab through the tab bar. Any page switching and saving of the tab index happen
     * only if the bar reports the selection to its listener.
     */
    public void selectTab(int index) {
        tabBar.setSelectedItem(index);
    }

    /**
     * Replaces the field text and re-renders the preview. The item itself still gets the text only
     * through syncFromInput.
     */
    public void setText2(String text) {
        textInput.setText(text);
        preview.showMessage(text, defaults);
    }

    /**
     * Stores the font and its source on the item, then shows the font in the preview and on the
     * font button, using its typeface and name.
     */
    public void applyFont(FontEntry font, String path) {
        textItem.setFont(font);
        textItem.setFontSource(path);
        preview.setFill(font);
        fontButton.setTypeface(font.getTypeface());
        fontButton.setText(font.getName());
    }

    /**
     * Commits the three typed fields to the item. Wrapping uses the stored length and break-word
     * settings only when the wrap button is selected. Otherwise a length of -1 and no word
     * breaking are passed.
     */
    public void syncFromInput() {
        int wrapLength;
        boolean breakWord;
        // The length default of 24 matches the default in showWrapDialog, so the two agree before
        // anything has been saved.
        if (wrapButton.isSelected()) {
            wrapLength = AppDatabase.getInstance()
                    .getConfigInt(host.getKey() + ".AddText.WrapTextLength", 24);
            breakWord = AppDatabase.getInstance()
                    .getConfigBoolean(host.getKey() + ".AddText.WrapTextBreakWord", false);
        } else {
            wrapLength = -1;
            breakWord = false;
        }
        textItem.setText(textInput.getText().toString(), defaults, wrapLength, breakWord);
        textItem.setAngle(WidgetUtils.parseFloatOrDefault(angleInput, 0.0f));
        int sizeInt = WidgetUtils.parseIntOrDefault(textSizeInput, 0);
        // The size is replaced only when the typed integer differs from the item's integer part,
        // so a fractional size survives untouched fields. For example, with 18.5 stored, "18"
        // keeps 18.5, while "20" sets 20.0.
        if (sizeInt != (int) textItem.getTextSize()) {
            textItem.setTextSize((float) sizeInt);
        }
    }

    /**
     * Collects the panel's whole state into a TreeMap, which keeps the keys sorted. Text and size
     * are optional. Colours, effects and geometry come from the item, and the angle comes from the
     * unsaved field.
     */
    public TreeMap<String, String> buildParams(boolean includeText, boolean includeSize) {
        float angle = WidgetUtils.parseFloatOrDefault(angleInput, 0.0f);
        float textSize = textItem.getTextSize();
        // Uses the same integer comparison as syncFromInput, so the map holds the size that a sync
        // would produce without changing the item.
        int sizeInt = WidgetUtils.parseIntOrDefault(textSizeInput, 0);
        if (sizeInt != (int) textSize) {
            textSize = sizeInt;
        }

        // Text is added only when includeText is set. The rest of the code then treats the
        // presence of the Text key as "this preset carries text".
        TreeMap<String, String> params = new TreeMap<String, String>();
        if (includeText) {
            params.put("Text", textInput.getText().toString());
        }
        params.put("Font", textItem.getFont().getPath());
        params.put("FontSource", textItem.getFontSource());
        // A size that is left out is written as "0", not omitted. bindRow and showPresetUpdate
        // both read a positive Size as "size included".
        if (includeSize) {
            params.put("Size", "" + textSize);
        } else {
            params.put("Size", "0");
        }
        params.put("Color", textItem.getTextColor().serialize());
        params.put("OutlineColor", textItem.getOutlineColor().serialize());
        params.put("BackgroundColor", textItem.getBackgroundColor().serialize());
        params.put("OutlineSize", "" + textItem.getOutlineSize());
        params.put("Align", "" + textItem.getAlign());
        params.put("Orientation", "" + textItem.getOrientation());
        params.put("LetterSpacing", "" + textItem.getLetterSpacing());
        params.put("LineHeight", "" + textItem.getLineHeight());
        params.put("PaddingX", "" + textItem.getPaddingX());
        params.put("PaddingY", "" + textItem.getPaddingY());
        params.put("Alpha", "" + textItem.getAlpha());
        params.put("KeepAspectRatio", textItem.isAspectFixed() ? "1" : "0");
        params.put("GradientAngle", "" + textItem.getGradientAngle());
        params.put("OutlineGradientAngle", "" + textItem.getOutlineGradientAngle());
        params.put("BackgroundGradientAngle", "" + textItem.getBackgroundGradientAngle());
        params.put("TextBlur", "" + textItem.getTextBlur());
        params.put("OutlineBlur", "" + textItem.getOutlineBlur());
        params.put("BackgroundBlur", "" + textItem.getBackgroundBlur());
        params.put("ShadowDistance", "" + textItem.getShadowDistance());
        params.put("ShadowAngle", "" + textItem.getShadowAngle());
        params.put("ShadowBlur", "" + textItem.getShadowBlur());
        params.put("ShadowColor", "" + textItem.getShadowColor());
        params.put("BlendMode", "" + textItem.getBlendMode().encode());
        params.put("Warp", textItem.getWarp().serialize());
        params.put("Perspective", textItem.getPerspective().serialize());
        // The angle comes from the text field, not from the item, so an unsynced edit is still
        // saved.
        params.put("Angle", "" + angle);
        params.put("InitialPosition", textItem.getInitialPosition().serialize());
        return params;
    }

    /**
     * Loads a stored preset into the item, its widget and the preview, one property at a time.
     * Most properties fall back to the item's current value when the preset lacks a key, so
     * partial presets change only what they hold.
     */
    public void applyPreset(AppDatabase.Preset preset) {
        if (preset.hasKey("Text")) {
            setText2(preset.getString("Text", ""));
        }

        // The font path and source fall back to the item's current values when missing. The
        // resulting FontEntry then goes through applyFont like a user choice.
        applyFont(FontEntry.findByPath(preset.getString("Font", textItem.getFont().getPath())),
                preset.getString("FontSource", textItem.getFontSource()));

        // The item, the size field and later syncs all agree on the size, because the field shows
        // the integer part of the size just stored.
        float textSize = preset.getFloat("Size", textItem.getTextSize());
        textItem.setTextSize(textSize);
        textSizeInput.setText("" + (int) textSize);

        // Each colour is read from its combined key and its Top and Bottom keys. The literal
        // fallback values are passed for a pair the preset lacks.
        textItem.getTextColor().loadPairWithDefaults(
                preset.getString("Color", ""),
                preset.getString("TopColor", ""),
                preset.getString("BottomColor", ""),
                -1,
                -1);
        textItem.getOutlineColor().loadPairWithDefaults(
                preset.getString("OutlineColor", ""),
                preset.getString("OutlineTopColor", ""),
                preset.getString("OutlineBottomColor", ""),
                -16777216,
                -16777216);
        textItem.getBackgroundColor().loadPairWithDefaults(
                preset.getString("BackgroundColor", ""),
                preset.getString("BackgroundTopColor", ""),
                preset.getString("BackgroundBottomColor", ""),
                16777215,
                16777215);
        // The colour views are refreshed from the item after all three pairs are loaded, so the
        // widgets show what was actually stored.
        textColorView.setColor(textItem.getTextColor());
        outlineColorView.setColor(textItem.getOutlineColor());
        backgroundColorView.setColor(textItem.getBackgroundColor());

        int outlineSize = preset.getInt("OutlineSize", textItem.getOutlineSize());
        textItem.setOutlineSize(outlineSize);
        outlineWidthSlider.setProgress(outlineSize);

        int align = preset.getInt("Align", textItem.getAlign());
        textItem.setAlign(align);
        preview.setOpacity(align);
        for (int i = 0; i < alignButtons.length; i++) {
            alignButtons[i].setSelected(align == alignValues[i]);
        }

        int orientation = preset.getInt("Orientation", 0);
        textItem.setOrientation(orientation);
        verticalCheck.setChecked(textItem.getOrientation() == 1);

        // Letter spacing is applied only when its slider exists. A preset's value is ignored where
        // the feature is not offered.
        if (letterSpacingSlider != null) {
            int letterSpacing = preset.getInt("LetterSpacing", textItem.getLetterSpacing());
            textItem.setLetterSpacing(letterSpacing);
            letterSpacingSlider.setProgress(letterSpacing);
        }

        int lineHeight = preset.getInt("LineHeight", textItem.getLineHeight());
        textItem.setLineHeight(lineHeight);
        lineHeightSlider.setProgress(lineHeight);

        // The per-axis key is preferred, and a single Padding key is the fallback. Both values are
        // clamped to the slider's 0 to 100 range. For example, Padding 130 with no PaddingX gives
        // 100, and -5 gives 0.
        int paddingX = preset.hasKey("PaddingX")
                ? preset.getInt("PaddingX", textItem.getPaddingX())
                : preset.getInt("Padding", textItem.getPaddingX());
        paddingX = Math.min(Math.max(0, paddingX), 100);
        textItem.setPaddingX(paddingX);
        paddingXSlider.setProgress(paddingX);

        int paddingY = preset.hasKey("PaddingY")
                ? preset.getInt("PaddingY", textItem.getPaddingY())
                : preset.getInt("Padding", textItem.getPaddingY());
        paddingY = Math.min(Math.max(0, paddingY), 100);
        textItem.setPaddingY(paddingY);
        paddingYSlider.setProgress(paddingY);

        int alpha = preset.getInt("Alpha", textItem.getAlpha());
        textItem.setAlpha(alpha);
        opacitySlider.setProgress(alpha);

        // The item's resetLockRatio and the check box both receive the stored flag, so they cannot
        // disagree.
        boolean keepAspect = preset.getBoolean("KeepAspectRatio", textItem.isAspectFixed());
        textItem.resetLockRatio(keepAspect);
        keepAspectCheck.setChecked(keepAspect);

        int gradientAngle = preset.getInt("GradientAngle", textItem.getGradientAngle());
        textItem.setGradientAngle(gradientAngle);
        preview.setRotation(gradientAngle);

        int outlineGradientAngle = preset.getInt("OutlineGradientAngle", textItem.getGradientAngle());
        textItem.setOutlineGradientAngle(outlineGradientAngle);
        preview.setOffsetX(outlineGradientAngle);

        int backgroundGradientAngle = preset.getInt("BackgroundGradientAngle", textItem.getBackgroundGradientAngle());
        textItem.setBackgroundGradientAngle(backgroundGradientAngle);
        preview.setOffsetY(backgroundGradientAngle);
        updateGradientLabel();

        int textBlur = preset.getInt("TextBlur", textItem.getTextBlur());
        textItem.setTextBlur(textBlur);
        preview.setGridSize(textBlur);

        int outlineBlur = preset.getInt("OutlineBlur", textItem.getOutlineBlur());
        textItem.setOutlineBlur(outlineBlur);
        preview.setHueShift(outlineBlur);

        int backgroundBlur = preset.getInt("BackgroundBlur", 0);
        textItem.setBackgroundBlur(backgroundBlur);
        preview.setSaturation(backgroundBlur);
        updateBlurLabel();

        int shadowDistance = preset.getInt("ShadowDistance", textItem.getShadowDistance());
        textItem.setShadowDistance(shadowDistance);
        preview.setStrokeStyle(shadowDistance);

        int shadowAngle = preset.getInt("ShadowAngle", textItem.getShadowAngle());
        textItem.setShadowAngle(shadowAngle);
        preview.setBlurRadius(shadowAngle);

        int shadowBlur = preset.getInt("ShadowBlur", textItem.getShadowBlur());
        textItem.setShadowBlur(shadowBlur);
        preview.setLineSpacing(shadowBlur);

        int shadowColor = preset.getInt("ShadowColor", textItem.getShadowColor());
        textItem.setShadowColor(shadowColor);
        preview.setTextSize(shadowColor);
        updateShadowLabel();

        String blendMode = preset.getString("BlendMode", textItem.getBlendMode().encode());
        textItem.getBlendMode().decode(blendMode);
        blendModeButton.setText(textItem.getBlendMode().getLabel(context));

        // The warp is parsed from the stored string, and the button label follows the empty or
        // non-empty result.
        String warpPreset = preset.getString("Warp", "");
        textItem.getWarp().parse(warpPreset);
        warpButton.setText(LocaleManager.getString2(context, textItem.getWarp().isEmpty() ? 75 : 74));

        String perspectivePreset = preset.getString("Perspective", "");
        textItem.getPerspective().deserialize(perspectivePreset);
        perspectiveButton.setText(LocaleManager.getString2(context,
                textItem.getPerspective().isIdentity() ? 75 : 74));

        // The angle is written to both the item and the angle field, so a later syncFromInput
        // keeps it.
        float angle = preset.getFloat("Angle", textItem.getAngle());
        textItem.setAngle(angle);
        angleInput.setText("" + angle);

        String initialPosition = preset.getString("InitialPosition", textItem.getInitialPosition().serialize());
        textItem.getInitialPosition().deserialize(initialPosition);
        positionButton.setText(textItem.getInitialPosition().getLabel(context));
    }

    /**
     * Keeps one history row per host key. The first stored row is reused when it exists. Text and
     * size are left out, and the angle, orientation, blend mode, warp and perspective are blanked,
     * so the history holds style values only.
     */
    public void saveHistory() {
        String key = host.getKey() + HISTORY_KEY_SUFFIX;
        List<AppDatabase.Preset> presets = AppDatabase.getInstance().getPresets(key);
        AppDatabase.Preset preset;
        // Only the first row for the key is considered, whatever any later rows contain.
        if (presets.size() > 0) {
            preset = presets.get(0);
        } else {
            preset = new AppDatabase.Preset();
        }

        preset.replaceValues(buildParams(false, false));
        preset.putInt("Angle", 0);
        preset.putInt("Orientation", 0);
        preset.putString("BlendMode", "");
        preset.putString("Warp", "");
        preset.putString("Perspective", "");

        // The name decides between updating and inserting. A first row with any other name is
        // renamed to HISTORY and inserted as a new row, and the row it came from is left as it
        // was.
        if (preset.name != null && preset.name.equals("HISTORY")) {
            AppDatabase.getInstance().updatePreset(preset);
        } else {
            preset.name = "HISTORY";
            AppDatabase.getInstance().insertPreset(key, preset);
        }
    }

    /**
     * Applies the first history row through applyPreset. When none exists, the panel is left as it
     * is.
     */
    public void restoreHistory() {
        String key = host.getKey() + HISTORY_KEY_SUFFIX;
        List<AppDatabase.Preset> presets = AppDatabase.getInstance().getPresets(key);
        if (presets.size() > 0) {
            applyPreset(presets.get(0));
        }
    }

    /**
     * Copies an item's numeric style values into an existing history row without a panel. It does
     * nothing when there is no row, and it writes only when the first row is named HISTORY.
     */
    public static void recordHistory(String prefix, TextItem item) {
        String key = prefix + HISTORY_KEY_SUFFIX;
        List<AppDatabase.Preset> presets = AppDatabase.getInstance().getPresets(key);
        if (presets.size() > 0) {
            AppDatabase.Preset preset = presets.get(0);
            preset.putString("OutlineSize", "" + item.getOutlineSize());
            preset.putString("LetterSpacing", "" + item.getLetterSpacing());
            preset.putString("LineHeight", "" + item.getLineHeight());
            preset.putString("PaddingX", "" + item.getPaddingX());
            preset.putString("PaddingY", "" + item.getPaddingY());
            preset.putString("Alpha", "" + item.getAlpha());
            preset.putString("GradientAngle", "" + item.getGradientAngle());
            preset.putString("OutlineGradientAngle", "" + item.getOutlineGradientAngle());
            preset.putString("BackgroundGradientAngle", "" + item.getBackgroundGradientAngle());
            preset.putString("TextBlur", "" + item.getTextBlur());
            preset.putString("OutlineBlur", "" + item.getOutlineBlur());
            preset.putString("BackgroundBlur", "" + item.getBackgroundBlur());
            preset.putString("ShadowDistance", "" + item.getShadowDistance());
            preset.putString("ShadowAngle", "" + item.getShadowAngle());
            preset.putString("ShadowBlur", "" + item.getShadowBlur());
            preset.putString("ShadowColor", "" + item.getShadowColor());
            if (preset.name != null && preset.name.equals("HISTORY")) {
                AppDatabase.getInstance().updatePreset(preset);
            }
        }
    }

    /**
     * Inserts picked text from the special-character, template or history dialogs.
     */
    @Override
    public void onTextPicked(String text, boolean selectionMode) {
        if (selectionMode) {
            // Selection ends are clamped to 0 and put in order before replacing. For example, a
            // backward selection from 5 to 2 replaces characters 2 to 5, and with no selection
            // both ends become 0 and the text is inserted at the start.
            int start = Math.max(textInput.getSelectionStart(), 0);
            int end = Math.max(textInput.getSelectionEnd(), 0);
            int left = Math.min(start, end);
            int right = Math.max(start, end);
            textInput.getText().replace(left, right, text, 0, text.length());
        } else {
            // Without selection mode, the picked text replaces the whole field and the preview.
            setText2(text);
        }
    }

    /**
     * Edits the per-host wrap settings. They are saved when the dialog is dismissed, not when its
     * button is pressed, so dismissing any other way saves them too.
     */
    private void showWrapDialog() {
        final PopupBuilder popup = new PopupBuilder(context);
        popup.setButtonText(2,
                LocaleManager.getString2(context, 47));
        popup.setButtonListener(new PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(PopupBuilder popupBuilder, int button) {
                popupBuilder.dismiss2();
            }
        });

        final CheckBox wrapCheck;
        LinearLayout container = new LinearLayout(context);
        container.setMinimumWidth(LocaleManager.dpToPx(context, 260));
        container.setOrientation(LinearLayout.VERTICAL);

        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(0, 0, 0, LocaleManager.dpToPx(context, 8));
        container.addView(line);

        wrapCheck = WidgetUtils.newCheckBox(context);
        wrapCheck.setText(LocaleManager.getString2(context, 553));
        wrapCheck.setChecked(wrapButton.isSelected());
        line.addView(wrapCheck, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        final EditText lengthInput = WidgetUtils.newEditText(context);
        lengthInput.setText("" + AppDatabase.getInstance()
                .getConfigInt(host.getKey() + ".AddText.WrapTextLength", 24));
        WidgetUtils.moveCursorToEndLater(lengthInput);
        lengthInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        lengthInput.setMinimumWidth(LocaleManager.dpToPx(context, 100));
        LinearLayout.LayoutParams lengthParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lengthParams.leftMargin = LocaleManager.dpToPx(context, 8);
        line.addView(lengthInput, lengthParams);

        final CheckBox breakWordCheck;
        breakWordCheck = WidgetUtils.newCheckBox(context);
        breakWordCheck.setText(LocaleManager.getString2(context, 554));
        breakWordCheck.setChecked(AppDatabase.getInstance()
                .getConfigBoolean(host.getKey() + ".AddText.WrapTextBreakWord", false));
        container.addView(breakWordCheck);

        // The button state and all three settings are saved together on dismiss. syncFromInput
        // reads them on the next commit.
        popup.setDismissListener(new PopupBuilder.DismissListener() {
            @Override
            public void onDismiss2(PopupBuilder popupBuilder) {
                wrapButton.setSelected(wrapCheck.isChecked());
                AppDatabase.getInstance().setConfigBoolean(host.getKey() + ".AddText.WrapText",
                        wrapButton.isSelected());

                // The length is clamped at zero. For example, "-3" is saved as 0, and text that
                // does not parse is saved as the parse default, 0.
                int length = Math.max(WidgetUtils.parseIntOrDefault(lengthInput, 0), 0);
                AppDatabase.getInstance().setConfigInt(host.getKey() + ".AddText.WrapTextLength",
                        length);
                AppDatabase.getInstance().setConfigBoolean(host.getKey() + ".AddText.WrapTextBreakWord",
                        breakWordCheck.isChecked());
            }
        });
        popup.setCustomView(container);
        popup.show();
    }

    /**
     * Opens the property popup for one mode (13, 14 or 15), as wide as the panel root. Its changes
     * come back through popupListener.
     */
    private void showPopup(int mode, View anchor) {
        DropDownPopup popup = EffectPanels.createPropertyPanel(
                context, root.getWidth(), false, textItem, 0f, mode, popupListener);

        int[] rootPos = new int[2];
        int[] anchorPos = new int[2];
        root.getLocationOnScreen(rootPos);
        anchor.getLocationOnScreen(anchorPos);
        // The horizontal offset lines the popup up with the root's left edge rather than the
        // anchor's. For example, a root at x=0 and an anchor at x=120 give an offset of -120.
        int xOff = rootPos[0] - anchorPos[0];
        popup.showAligned(anchor, xOff, 0);
    }

    /**
     * Each angle is shown shifted by 180. For example, a stored 180 shows as 0°, 270 shows as 90°,
     * and 30 shows as 210°.
     */
    private void updateGradientLabel() {
        int fillAngle = (textItem.getGradientAngle() + 180) % 360;
        int outlineAngle = (textItem.getOutlineGradientAngle() + 180) % 360;
        int backgroundAngle = (textItem.getBackgroundGradientAngle() + 180) % 360;
        gradientAngleButton.setText(fillAngle + "°" + " / " + outlineAngle + "°"
                + " / " + backgroundAngle + "°");
    }

    /**
     * The preview is reset alongside the item, because it holds its own copy of each angle.
     */
    private void resetGradientAngles() {
        textItem.setGradientAngle(180);
        textItem.setOutlineGradientAngle(180);
        textItem.setBackgroundGradientAngle(180);
        preview.setRotation(180);
        preview.setOffsetX(180);
        preview.setOffsetY(180);
        updateGradientLabel();
    }

    /**
     * Shows the text, outline and background blur values, separated by slashes.
     */
    private void updateBlurLabel() {
        blurButton.setText("" + textItem.getTextBlur() + " / " + textItem.getOutlineBlur()
                + " / " + textItem.getBackgroundBlur());
    }

    private void resetBlur() {
        textItem.setTextBlur(0);
        textItem.setOutlineBlur(0);
        textItem.setBackgroundBlur(0);
        preview.setGridSize(0);
        preview.setHueShift(0);
        preview.setSaturation(0);
        updateBlurLabel();
    }

    /**
     * The label shows distance in percent and angle in degrees, then blur, then the colour as
     * eight upper-case hex digits. For example, the colour 0x12345678 shows as "#12345678".
     */
    private void updateShadowLabel() {
        shadowButton.setText("("
                + textItem.getShadowDistance() + "%"
                + ", " + textItem.getShadowAngle() + "°"
                + ")" + " / " + textItem.getShadowBlur()
                + " / " + String.format(Locale.US, "#%08X", textItem.getShadowColor()));
    }

    /**
     * Only distance and blur are zeroed, in both the item and the preview. The shadow angle and
     * colour are kept.
     */
    private void resetShadow() {
        textItem.setShadowDistance(0);
        textItem.setShadowBlur(0);
        preview.setStrokeStyle(0);
        preview.setLineSpacing(0);
        updateShadowLabel();
    }

    /**
     * Lists stored presets. Tapping one outside edit mode applies it and closes the dialog. Edit
     * mode shows delete buttons instead, and the adapter is recycled when the dialog is dismissed.
     */
    private void showPresetSelect() {
        List<AppDatabase.Preset> presets = AppDatabase.getInstance().getPresets(PRESET_KEY);
        // With no presets, an alert is shown and no dialog opens.
        if (presets.size() <= 0) {
            ((BaseActivity) context).showAlertResId(588, null, null);
            return;
        }

        PopupBuilder dialog = new PopupBuilder(context);
        dialog.setTitleAndMessage(LocaleManager.getString2(context, 579), null);
        dialog.setButtonText(2,
                LocaleManager.getString2(context, 46));
        dialog.setButtonListener(new PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(PopupBuilder popupBuilder, int button) {
                popupBuilder.dismiss2();
            }
        });

        // The adapter holds the fetched list itself, so deletions in edit mode are reflected in
        // the rows without a new query.
        final PresetAdapter adapter = new PresetAdapter(presets);
        View container = ((LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.preset_popup, null);
        LocaleManager.setViewStrings(context, container,
                new int[]{R.id.button_backup, R.id.button_edit, R.id.button_done},
                new int[]{601, 61, 71});
        ListView listView = (ListView) container.findViewById(R.id.listview);
        WidgetUtils.setBackgroundCompat(listView, LocaleManager.getAssetDrawable(context, null));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored in edit mode, so the delete buttons are the only action then.
                if (!adapter.isEditing()) {
                    applyPreset((AppDatabase.Preset) parent.getAdapter().getItem(position));
                    dialog.dismiss2();
                }
            }
        });
        listView.setAdapter(adapter);

        // The edit and done buttons swap visibility, so exactly one of them is shown. The backup
        // button starts BackupActivity from the panel's context.
        Button backupButton = (Button) container.findViewById(R.id.button_backup);
        Button editButton = (Button) container.findViewById(R.id.button_edit);
        Button doneButton = (Button) container.findViewById(R.id.button_done);
        doneButton.setVisibility(View.GONE);
        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BackupActivity.class);
                context.startActivity(intent);
            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.setEditing(true);
                editButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.VISIBLE);
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.setEditing(false);
                editButton.setVisibility(View.VISIBLE);
                doneButton.setVisibility(View.GONE);
            }
        });

        doneButton.setSelected(true);
        // Recycling on dismiss releases what the adapter tracked while the list was shown.
        dialog.setDismissListener(new PopupBuilder.DismissListener() {
            @Override
            public void onDismiss2(PopupBuilder popupBuilder) {
                adapter.recycle();
            }
        });
        dialog.setCustomView(container);
        dialog.show();
    }

    /**
     * Saves the current state as a new named preset. It refuses at 30 stored presets, when the
     * name is blank, and when an existing preset serialises identically. The refusals return
     * without dismissing, so the dialog stays open.
     */
    private void showPresetAdd() {
        List<AppDatabase.Preset> presets = AppDatabase.getInstance().getPresets(PRESET_KEY);
        // The count is checked before the dialog is built, using the same limit shown in the alert
        // text.
        if (presets.size() >= 30) {
            MessageBuilder builder = new MessageBuilder(
                    LocaleManager.getString2(context, 587));
            builder.setParam("max", "30");
            ((BaseActivity) context).showAlert(builder.build(), null, null);
            return;
        }

        PopupBuilder dialog = new PopupBuilder(context);
        View container = ((LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.preset_add_popup, null);
        LocaleManager.setViewStrings(context, container,
                new int[]{R.id.preset_name_text}, new int[]{582});

        final EditText nameInput = (EditText) container.findViewById(R.id.preset_name);
        LinearLayout selectLayout = (LinearLayout) container.findViewById(R.id.preset_select_layout);

        final CheckBox includeTextCheck;
        TextView label = new TextView(context);
        label.setPadding(0, LocaleManager.dpToPx(context, 16), 0, 0);
        label.setText(LocaleManager.getString2(context, 584));
        selectLayout.addView(label);
        includeTextCheck = WidgetUtils.newCheckBox(context);
        includeTextCheck.setText(LocaleManager.getString2(context, 523));
        selectLayout.addView(includeTextCheck);

        final CheckBox includeSizeCheck;
        includeSizeCheck = WidgetUtils.newCheckBox(context);
        includeSizeCheck.setText(LocaleManager.getString2(context, 558));
        selectLayout.addView(includeSizeCheck);

        dialog.setTitleAndMessage(LocaleManager.getString2(context, 580), null);
        dialog.setButtonText(2,
                LocaleManager.getString2(context, 46));
        dialog.setButtonText(0,
                LocaleManager.getString2(context, 43));
        dialog.setButtonListener(new PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(PopupBuilder popupBuilder, int button) {
                // Button 0 is the confirm button set up above. Any other button only dismisses.
                if (button == 0) {
                    String name = nameInput.getText().toString().trim();
                    // The name is trimmed first, so a name made only of spaces counts as empty.
                    if (name.length() <= 0) {
                        new ToastHelper(context).showShort(585);
                        return;
                    }

                    AppDatabase.Preset newPreset = new AppDatabase.Preset();
                    newPreset.replaceValues(buildParams(includeTextCheck.isChecked(),
                            includeSizeCheck.isChecked()));
                    // The serialised form is taken before the name is assigned. The duplicate
                    // check compares it against every stored preset.
                    String serialized = newPreset.serialize();
                    for (AppDatabase.Preset existing : presets) {
                        if (serialized.equals(existing.serialize())) {
                            MessageBuilder builder = new MessageBuilder(
                                    LocaleManager.getString2(context, 586));
                            builder.setParam("name", existing.name);
                            ((BaseActivity) context).showAlert(builder.build(), null, null);
                            return;
                        }
                    }

                    // The name is set only after all the checks pass, just before the insert.
                    newPreset.name = name;
                    AppDatabase.getInstance().insertPreset(PRESET_KEY, newPreset);
                    popupBuilder.dismiss2();
                    return;
                }
                popupBuilder.dismiss2();
            }
        });

        dialog.setCustomView(container);
        dialog.show();
    }

    /**
     * Overwrites a chosen preset with the current state. The text and size are included only if
     * the original preset held them, so a style-only preset stays style-only.
     */
    private void showPresetUpdate() {
        List<AppDatabase.Preset> presets = AppDatabase.getInstance().getPresets(PRESET_KEY);
        if (presets.size() <= 0) {
            ((BaseActivity) context).showAlertResId(588, null, null);
            return;
        }

        PopupBuilder dialog = new PopupBuilder(context);
        dialog.setTitleAndMessage(LocaleManager.getString2(context, 581), null);
        dialog.setButtonText(2,
                LocaleManager.getString2(context, 46));
        dialog.setButtonListener(new PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(PopupBuilder popupBuilder, int button) {
                popupBuilder.dismiss2();
            }
        });

        final PresetAdapter adapter = new PresetAdapter(presets);
        View container = ((LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.preset_popup, null);
        ListView listView = (ListView) container.findViewById(R.id.listview);
        WidgetUtils.setBackgroundCompat(listView, LocaleManager.getAssetDrawable(context, null));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is closed before the update is written.
                dialog.dismiss2();
                AppDatabase.Preset selected = (AppDatabase.Preset) parent.getAdapter().getItem(position);
                // The same tests as the row marker: the presence of a Text key, and a positive
                // Size.
                boolean includeText = selected.hasKey("Text");
                boolean includeSize = selected.getFloat("Size", 0f) > 0f;
                AppDatabase.Preset updated = new AppDatabase.Preset();
                updated.replaceValues(buildParams(includeText, includeSize));
                // The fresh values are copied into the selected preset, and updatePreset then
                // saves them to the database.
                selected.copyFrom(updated);
                AppDatabase.getInstance().updatePreset(selected);
            }
        });
        listView.setAdapter(adapter);
        // The backup, edit and done controls are hidden here, so this list cannot enter delete
        // mode.
        LinearLayout controlLayout = (LinearLayout) container.findViewById(R.id.control_layout);
        controlLayout.setVisibility(View.GONE);
        dialog.setDismissListener(new PopupBuilder.DismissListener() {
            @Override
            public void onDismiss2(PopupBuilder popupBuilder) {
                adapter.recycle();
            }
        });
        dialog.setCustomView(container);
        dialog.show();
    }

    public void onPickerOpen() {
    }

    public void onPickerClose() {
    }

    /**
     * Forwards a picked colour to the colour view whose picker is open. It does nothing when no
     * pick is in progress.
     */
    @Override
    public void setPickerColor(int rgb) {
        if (pickerTarget != null) {
            pickerTarget.setPickerColor(rgb);
        }
    }

    /**
     * Lets the active colour view refresh, then clears the target, so later colours are not
     * forwarded until the next pick starts.
     */
    @Override
    public void refresh() {
        if (pickerTarget != null) {
            pickerTarget.refresh();
            pickerTarget = null;
        }
    }
}
