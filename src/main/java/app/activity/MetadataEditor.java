/*
 * Builds and shows a popup for editing the metadata of an XmpTagSet. A tab bar switches between an
 * EXIF table of editable rows, an IPTC summary, an XMP view, and a fourth tab that opens a preset
 * dialog. Every editable row is stored in one SparseArray: the location row built from the caption
 * sits at key 0, and each tag's row at an id from 100 up that is also written onto the tag with
 * setRank. Every later lookup, including the date/time dialog, summary, presets and commit, goes
 * from a tag through getRank to its row. The OK button copies the field texts back into the tags
 * and caption. The reset button reloads the original values, and cancel restores the option flags
 * saved on opening.
 */
package app.activity;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TextInputLayout;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.activity.image.MapHelper;
import app.activity.image.PickerDialogs;
import app.activity.image.PresetDialog;
import app.database.AppDatabase;
import lib.image.exif.Coordinate;
import lib.image.exif.ImageMetadata;
import lib.image.exif.XmpTagSet;
import lib.storage.ScreenUtils;
import lib.ui.widget.LTabBar;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.WidgetUtils;

import static lib.ui.widget.WidgetUtils.newEditText;
import static app.locale.LocaleManager.dpToPx;
import static app.locale.LocaleManager.fromHtml;
import static app.locale.LocaleManager.getIconTintColor;
import static app.locale.LocaleManager.getString2;
import static app.locale.LocaleManager.getTintedDrawable;
import static app.locale.LocaleManager.getTintedIcon;

/**
 * Holds only the activity; each buildPanel call creates its own views and row map, so separate
 * panels share no state.
 */
public class MetadataEditor {
    /**
     * The views of one editable row. The label is either shown or moved into the input hint by the
     * close listener, and editText holds the value read on commit.
     */
    private static class MetadataRow {
        TextView label;
        TextInputLayout inputLayout;
        EditText editText;
    }

    private final BaseActivity activity;

    public MetadataEditor(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Opens a 10-line editor preloaded with the target's current text. Only button 0 copies the
     * edited text back into the target, so any other button leaves the target unchanged.
     */
    private void showMultilineEditor(String title, EditText target) {
        PopupBuilder popup = new PopupBuilder(activity);
        popup.setTitleAndMessage(title, null);
        popup.setButtonText(2, getString2(activity, 46));
        popup.setButtonText(0, getString2(activity, 43));
        EditText input = newEditText(activity);
        input.setText(target.getText().toString());
        input.setSingleLine(false);
        input.setLines(10);
        input.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setGravity(Gravity.TOP);
        popup.setCustomView(input);
        popup.setButtonListener(new PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(PopupBuilder dialog, int buttonType) {
                // Hides the keyboard before dismissing, while the input is still attached to the
                // window.
                WidgetUtils.hideSoftKeyboard(input);
                dialog.dismiss2();
                if (buttonType == 0) {
                    target.setText(input.getText().toString());
                }
            }
        });
        popup.setPercentSize(100, 0);
        popup.show();
    }

    /**
     * Writes the date with colons as separators. Calendar.MONTH is zero-based, hence the +1: a
     * month field of 2 prints as "03". Locale.US keeps the digits ASCII on any device locale.
     */
    private void updateDateButton(Button button, Calendar calendar) {
        button.setText(String.format(Locale.US, "%04d:%02d:%02d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH)));
    }

    /**
     * Writes 24-hour time as HH:MM:SS, zero-padded, for example 9, 5 and 0 become "09:05:00".
     */
    private void updateTimeButton(Button button, Calendar calendar) {
        button.setText(String.format(Locale.US, "%02d:%02d:%02d",
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)));
    }

    /**
     * Does nothing if no row exists for tagId. One Calendar is shared by the date, time and "now"
     * buttons and is changed in place by each of them. The value written to the fields is rebuilt
     * from the two button texts, not read from the calendar. The left bottom button writes that
     * value into every fixed-length tag row, and the right one writes it only into this row.
     */
    private void showDateTimeDialog(XmpTagSet tagSet, int tagId, SparseArray<MetadataRow> map) {
        MetadataRow row = map.get(tagId);
        if (row == null) {
            return;
        }
        // Text that is empty or that ImageMetadata.parseDate cannot read yields null, and the
        // dialog then starts at the current time.
        Date date = ImageMetadata.parseDate(row.editText.getText().toString());
        if (date == null) {
            date = new Date();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        PopupBuilder popup = new PopupBuilder(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setMinimumWidth(dpToPx(activity, 280));

        Button dateButton = new Button(activity);
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickerDialogs.showDatePicker(activity, new PickerDialogs.DateSetCallback() {
                    @Override
                    public void onDateSet2(int year, int month, int day) {
                        // The picker was opened with Calendar.MONTH, so the month it returns is
                        // stored back as Calendar.MONTH without adjustment.
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, day);
                        updateDateButton(dateButton, calendar);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            }
        });
        layout.addView(dateButton);
        updateDateButton(dateButton, calendar);

        Button timeButton = new Button(activity);
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickerDialogs.showTimePicker(activity, new PickerDialogs.TimeSetCallback() {
                    @Override
                    public void onTimeSet2(int hour, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        // The time picker supplies only hour and minute, so seconds are reset to 0
                        // rather than keeping the old value.
                        calendar.set(Calendar.SECOND, 0);
                        updateTimeButton(timeButton, calendar);
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            }
        });
        layout.addView(timeButton);
        updateTimeButton(timeButton, calendar);

        Button nowButton = new Button(activity);
        nowButton.setText(getString2(activity, 392));
        nowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the time picker, "now" keeps the current seconds as well.
                Date now = new Date();
                calendar.setTime(now);
                updateDateButton(dateButton, calendar);
                updateTimeButton(timeButton, calendar);
            }
        });
        layout.addView(nowButton);

        LinearLayout bottomLayout = new LinearLayout(activity);
        bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
        bottomLayout.setPadding(0, dpToPx(activity, 8), 0, 0);
        layout.addView(bottomLayout);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The same weight-1 params are given to both bottom buttons, so they split the row's width
        // equally.
        params.weight = 1;

        Button allButton = new Button(activity);
        allButton.setText(getString2(activity, 49));
        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss2();
                // Joins the button texts with a space, giving the form "YYYY:MM:DD HH:MM:SS".
                String dateTime = dateButton.getText().toString() + " " + timeButton.getText().toString();
                // Rows are found through getRank, which buildPanel sets for every tag, so tags
                // without a row are skipped.
                for (XmpTagSet.MetadataEntry tag : tagSet.getEntries()) {
                    if (tag.isFixedLength()) {
                        MetadataRow tagRow = map.get(tag.getRank());
                        if (tagRow != null) {
                            tagRow.editText.setText(dateTime);
                        }
                    }
                }
            }
        });
        bottomLayout.addView(allButton, params);

        Button oneButton = new Button(activity);
        oneButton.setText(getString2(activity, 48));
        oneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss2();
                String dateTime = dateButton.getText().toString() + " " + timeButton.getText().toString();
                row.editText.setText(dateTime);
            }
        });
        bottomLayout.addView(oneButton, params);

        // The footer has only button 2, which closes the dialog without writing anything.
        popup.setButtonText(2, getString2(activity, 46));
        popup.setButtonListener(new PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(PopupBuilder dialog, int buttonType) {
                dialog.dismiss2();
            }
        });

        popup.setCustomView(layout);
        popup.show();
    }

    /**
     * Adds the location row and its example line below it; the field starts from
     * tagSet.getCaption(), not from any single tag.
     */
    private MetadataRow addMetadataRow(XmpTagSet tagSet, TableLayout table, TableRow.LayoutParams params) {
        TableRow row = new TableRow(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // The row is added to the table first, so the example row added later sits directly
        // beneath it.
        table.addView(row, new TableLayout.LayoutParams());

        EditText text = newEditText(activity);
        text.setInputType(EditorInfo.TYPE_CLASS_TEXT);
        text.setText(tagSet.getCaption());
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setSingleLine(true);

        TextView view = new TextView(activity);
        view.setText(getString2(activity, 380));
        row.addView(view, params);

        TextInputLayout inputLayout = new TextInputLayout(activity);
        inputLayout.addView(text);
        // The input goes in column 1, which buildPanel makes stretchable and shrinkable, and the
        // buttons go in column 2.
        row.addView(inputLayout, new TableRow.LayoutParams(1));

        LinearLayout selectionBar = new LinearLayout(activity);
        selectionBar.setOrientation(LinearLayout.HORIZONTAL);
        selectionBar.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(selectionBar, new TableRow.LayoutParams(2));

        ColorStateList tint = getIconTintColor(activity);

        ImageButton clearButton = new ImageButton(activity);
        clearButton.setImageDrawable(getTintedDrawable(activity, R.drawable.ic_close, tint));
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                text.setText("");
            }
        });
        selectionBar.addView(clearButton);

        ImageButton locButton = new ImageButton(activity);
        locButton.setImageDrawable(getTintedDrawable(activity, R.drawable.ic_plus, tint));
        locButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current text is normalized before it is handed to the map picker. The field
                // only changes if the picker calls back, and the returned value is parsed before
                // it is displayed.
                String location = Coordinate.normalizeCoordinatePair(text.getText().toString());
                MapHelper.showLocationPicker(activity, location, new MapHelper.AddressCallback() {
                    @Override
                    public void accept(String value) {
                        text.setText(Coordinate.parseCoordinatePair(value));
                    }
                });
            }
        });
        selectionBar.addView(locButton);

        TableRow tableRow = new TableRow(activity);
        tableRow.setGravity(Gravity.CENTER_VERTICAL);
        table.addView(tableRow, new TableLayout.LayoutParams());

        TextView helpLabel = new TextView(activity);
        helpLabel.setText("Ex) 37 25 19.47N, 122 5 4.81W");
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(1);
        // Starting at column 1 with a span of 2 puts the example text under the input and buttons,
        // not under the label.
        layoutParams.span = 2;
        tableRow.addView(helpLabel, layoutParams);

        // The returned row has no tag of its own; buildPanel stores it under key 0 and reads and
        // writes it through the caption.
        MetadataRow metadataRow = new MetadataRow();
        metadataRow.label = view;
        metadataRow.inputLayout = inputLayout;
        metadataRow.editText = text;
        return metadataRow;
    }

    /**
     * A selected button shows the up arrow and makes the rows visible, and an unselected one shows
     * the down arrow and hides them. A button with no tag only gets its arrow updated.
     */
    private void toggleRows(TableLayout table, Button button) {
        if (button == null) {
            return;
        }
        boolean collapsed = button.isSelected();
        Drawable drawable = getTintedIcon(table.getContext(), collapsed ?
                R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
        button.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

        // The tag holds the index of the first row that the button shows or hides
        Object value = button.getTag();
        if (value == null) {
            return;
        }
        int index = (Integer) value;
        // Every child from the tagged index to the end is affected. For example, a tag of 5 on a
        // 12-child table changes children 5 through 11.
        for (; index < table.getChildCount(); ++index) {
            table.getChildAt(index).setVisibility(collapsed ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Builds one HTML line of the form "label : value" for each tag that has an IPTC key and a
     * row, with the value drawn in grey. Angle brackets in both label and value are replaced by
     * entities, so typed text cannot open or close HTML tags.
     */
    private void updateHtmlSummary(TextView summaryText,
                                   List<XmpTagSet.MetadataEntry> tags, SparseArray<MetadataRow> map) {
        StringBuilder sb = new StringBuilder();
        for (XmpTagSet.MetadataEntry tag : tags) {
            if (tag.getIptcKey() == null) {
                continue;
            }
            MetadataRow row = map.get(tag.getRank());
            if (row == null) {
                continue;
            }
            sb.append(tag.formatLabel(activity).replace("<", "&lt;").replace(">", "&gt;"));
            sb.append(" : ");

            sb.append("<font color=\"#999999\">");

            sb.append(row.editText.getText().toString().replace("<", "&lt;").replace(">", "&gt;"));
            sb.append("</font><br>\n");
        }
        summaryText.setText(fromHtml(sb.toString()));
    }

    /**
     * The first tag without a tag type gets the location row, the example row and the expand
     * button inserted before its own row. Only the rows after that button are collapsible.
     */
    public void buildPanel(final XmpTagSet tagSet, final PhotoOptionViews.MetadataOptions options) {
        // The flags are saved first so that cancel can return the options, through restoreFlags,
        // to their state at opening.
        options.saveFlags();

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setFocusableInTouchMode(true);

        final LTabBar tabBar = new LTabBar(activity);
        // Tab indexes 0 to 3 match the branches in onSelect; index 3 is the presets entry.
        tabBar.setItems(new String[]{"EXIF", "IPTC", "XMP", getString2(activity, 579)}, 0);
        layout.addView(tabBar);

        FrameLayout frameLayout = new FrameLayout(activity);
        layout.addView(frameLayout);

        final ScrollView exifScroll = new ScrollView(activity);
        frameLayout.addView(exifScroll);

        final TableLayout table = new TableLayout(activity);
        int padding = dpToPx(activity, 8);
        table.setPadding(padding, padding, padding, padding);
        // Column 1 holds the inputs; letting it stretch and shrink gives the fields whatever width
        // the labels and buttons leave over.
        table.setColumnStretchable(1, true);
        table.setColumnShrinkable(1, true);

        TableRow.LayoutParams params = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        // This one params object is reused for every label cell, keeping labels in column 0 with a
        // right margin.
        params.column = 0;
        params.rightMargin = dpToPx(activity, 8);

        ColorStateList tint = getIconTintColor(activity);

        // Key 0 holds the location row and keys from 100 up hold the tag rows, so the two never
        // collide.
        final SparseArray<MetadataRow> map = new SparseArray<>();

        // Runs once before the popup shows and again when it closes. Below 600dp of screen width,
        // each label is hidden and its text is shown as the input's hint, so a 411dp screen gets
        // hints. Wider screens show the labels and clear the hints.
        PopupBuilder.CloseListener closeListener = new PopupBuilder.CloseListener() {
            @Override
            public void onClose() {
                // On narrow screens the labels move into the input hints
                boolean showHint = ScreenUtils.getScreenWidthDp(activity) < 600;
                int size = map.size();
                for (int i = 0; i < size; ++i) {
                    MetadataRow row = map.valueAt(i);
                    row.label.setVisibility(showHint ? View.GONE : View.VISIBLE);
                    row.inputLayout.setHint(showHint ? row.label.getText() : "");
                }
            }
        };

        MetadataRow locationRow = null;
        // Tag rows are numbered from 100 to keep clear of the location row's key 0.
        int rowId = 100;
        Button toggleButton = null;

        for (final XmpTagSet.MetadataEntry tag : tagSet.getEntries()) {
            // The locationRow check makes the location block appear once at most, even if several
            // tags lack a tag type.
            if (!tag.hasTagType() && locationRow == null) {
                locationRow = addMetadataRow(tagSet, table, params);
                map.put(0, locationRow);

                TableRow tableRow = new TableRow(activity);
                tableRow.setGravity(Gravity.CENTER_VERTICAL);
                table.addView(tableRow, new TableLayout.LayoutParams());

                toggleButton = new Button(activity);
                toggleButton.setGravity(Gravity.CENTER);
                toggleButton.setPadding(padding, padding, padding, padding);
                toggleButton.setText(getString2(activity, 393));
                // The child count right after the toggle row is added is the index of the next
                // row. With two tag rows already added, the location row is child 2, the example
                // row is 3 and the toggle row is 4, so the tag is 5.
                toggleButton.setTag(table.getChildCount());

                TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(0);
                layoutParams.span = 3;
                layoutParams.topMargin = padding;
                layoutParams.bottomMargin = padding;
                tableRow.addView(toggleButton, layoutParams);
                toggleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean selected = !view.isSelected();
                        view.setSelected(selected);
                        toggleRows(table, (Button) view);
                        // Saving the new state means the next panel opens expanded or collapsed
                        // the same way.
                        app.database.AppDatabase.getInstance().setConfigBoolean("MetadataEditor.IptcXmpExpanded", selected);
                    }
                });
            }

            TableRow row = new TableRow(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            table.addView(row, new TableLayout.LayoutParams());

            final EditText editText = newEditText(activity);
            editText.setText(tag.getEditedValue());
            // Required tags get a three-line field and a button for the larger editor.
            // Fixed-length tags instead get a button for the date/time dialog.
            if (tag.isRequired()) {
                editText.setGravity(Gravity.TOP);
                editText.setSingleLine(false);
                editText.setLines(3);
                editText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE);
            } else {
                editText.setGravity(Gravity.CENTER_VERTICAL);
                editText.setSingleLine(true);
            }

            TextView view = new TextView(activity);
            view.setText(tag.formatLabel(activity));
            row.addView(view, params);

            TextInputLayout inputLayout = new TextInputLayout(activity);
            inputLayout.addView(editText);
            row.addView(inputLayout, new TableRow.LayoutParams(1));

            MetadataRow tagRowData = new MetadataRow();
            tagRowData.label = view;
            tagRowData.inputLayout = inputLayout;
            tagRowData.editText = editText;
            map.put(rowId, tagRowData);
            // The id is written back onto the tag so later lookups by tag.getRank() find this row.
            tag.setRank(rowId);
            ++rowId;

            LinearLayout selectionBar = new LinearLayout(activity);
            selectionBar.setOrientation(LinearLayout.HORIZONTAL);
            selectionBar.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(selectionBar, new TableRow.LayoutParams(2));

            ImageButton clearButton = new ImageButton(activity);
            clearButton.setImageDrawable(getTintedDrawable(activity, R.drawable.ic_close, tint));
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editText.setText("");
                }
            });
            selectionBar.addView(clearButton);

            if (tag.isRequired()) {
                ImageButton multilineButton = new ImageButton(activity);
                multilineButton.setImageDrawable(getTintedDrawable(activity, R.drawable.ic_plus, tint));
                multilineButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editText.requestFocus();
                        showMultilineEditor(tag.formatLabel(activity), editText);
                    }
                });
                selectionBar.addView(multilineButton);
            } else if (tag.isFixedLength()) {
                ImageButton dateTimeButton = new ImageButton(activity);
                dateTimeButton.setImageDrawable(getTintedDrawable(activity, R.drawable.ic_plus, tint));
                dateTimeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getRank is read at click time and returns the rowId assigned below,
                        // which is this tag's key in the map.
                        showDateTimeDialog(tagSet, tag.getRank(), map);
                    }
                });
                selectionBar.addView(dateTimeButton);
            }
        }

        // Restores the saved expand state, collapsed by default, and applies it to the rows at
        // once.
        boolean expanded = app.database.AppDatabase.getInstance().getConfigBoolean("MetadataEditor.IptcXmpExpanded", false);
        toggleButton.setSelected(expanded);
        toggleRows(table, toggleButton);

        exifScroll.addView(table);

        ScrollView iptcScroll = new ScrollView(activity);
        // INVISIBLE rather than GONE keeps each pane in the FrameLayout's measurement, so
        // switching tabs does not resize the frame.
        iptcScroll.setVisibility(View.INVISIBLE);
        frameLayout.addView(iptcScroll);

        // A one-element array passed to createIptcView; later summary updates read element 0 as
        // the IPTC TextView.
        final TextView[] iptcTextViewRef = new TextView[1];
        View iptcView = options.createIptcView(activity, iptcTextViewRef);
        iptcView.setPadding(padding, padding, padding, padding);
        iptcScroll.addView(iptcView);

        ScrollView xmpScroll = new ScrollView(activity);
        xmpScroll.setVisibility(View.INVISIBLE);
        frameLayout.addView(xmpScroll);

        View xmpView = options.createXmpView(activity);
        xmpView.setPadding(padding, padding, padding, padding);
        xmpScroll.addView(xmpView);

        // A final copy so the tab and button listeners can reach the location row.
        final MetadataRow fLocationRow = locationRow;
        tabBar.setOnSelectListener(new LTabBar.OnSelectListener() {
            @Override
            public boolean onSelect(int index, String text) {
                // Only the presets tab returns false: it opens a dialog instead of switching
                // panes.
                boolean result = true;
                if (index == 0) {
                    exifScroll.setVisibility(View.VISIBLE);
                    iptcScroll.setVisibility(View.INVISIBLE);
                    xmpScroll.setVisibility(View.INVISIBLE);
                } else if (index == 1) {
                    exifScroll.setVisibility(View.INVISIBLE);
                    iptcScroll.setVisibility(View.VISIBLE);
                    xmpScroll.setVisibility(View.INVISIBLE);
                    // The summary is rebuilt each time the tab opens, so it reflects unsaved edits
                    // in the fields.
                    updateHtmlSummary(iptcTextViewRef[0], tagSet.getEntries(), map);
                } else if (index == 2) {
                    exifScroll.setVisibility(View.INVISIBLE);
                    iptcScroll.setVisibility(View.INVISIBLE);
                    xmpScroll.setVisibility(View.VISIBLE);
                } else {
                    result = false;
                    // The preset captures each named tag's current field text, with its label as
                    // an extra, plus the location text under "Gps".
                    AppDatabase.Preset preset = new AppDatabase.Preset();
                    for (final XmpTagSet.MetadataEntry tag : tagSet.getEntries()) {
                        MetadataRow tagRowData = map.get(tag.getRank());
                        if (tagRowData == null) {
                            continue;
                        }
                        String name = tag.getName();
                        if (name != null) {
                            preset.putString(name, tagRowData.editText.getText().toString());
                            preset.putExtra(name, tag.formatLabel(activity));
                        }
                    }
                    preset.putString("Gps", fLocationRow.editText.getText().toString());
                    preset.putExtra("Gps", fLocationRow.label.getText().toString());

                    PresetDialog dialog = new PresetDialog(activity, "ExifEditor");
                    dialog.showPresets(new PresetDialog.PresetListener() {
                        @Override
                        public void onSelect(AppDatabase.Preset preset) {
                            for (final XmpTagSet.MetadataEntry tag : tagSet.getEntries()) {
                                MetadataRow tagRowData = map.get(tag.getRank());
                                if (tagRowData == null) {
                                    continue;
                                }
                                String name = tag.getName();
                                String value = name != null ? preset.getString(name, null) : null;
                                if (value != null) {
                                    tagRowData.editText.setText(value);
                                }
                            }
                            String gpsValue = preset.getString("Gps", null);
                            if (gpsValue != null) {
                                fLocationRow.editText.setText(gpsValue);
                            }
                            updateHtmlSummary(iptcTextViewRef[0], tagSet.getEntries(), map);
                        }
                    }, preset);
                }
                return result;
            }
        });

        PopupBuilder popup = new PopupBuilder(activity);
        popup.setButtonText(2, getString2(activity, 46));
        popup.setButtonText(1, getString2(activity, 51));
        popup.setButtonText(0, getString2(activity, 43));
        // Button 0 writes every field back to its tag and the location text to the caption, then
        // closes the popup. Button 1 reloads the original values and the initial caption and
        // leaves the popup open. Any other button restores the saved option flags and closes it.
        popup.setButtonListener(new PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(PopupBuilder dialog, int buttonType) {
                if (buttonType == 0) {
                    for (final XmpTagSet.MetadataEntry tag : tagSet.getEntries()) {
                        MetadataRow tagRowData = map.get(tag.getRank());
                        if (tagRowData != null) {
                            tag.setEditedValue(tagRowData.editText.getText().toString());
                        }
                    }
                    tagSet.setCaption(fLocationRow.editText.getText().toString());
                } else if (buttonType == 1) {
                    for (final XmpTagSet.MetadataEntry tag : tagSet.getEntries()) {
                        MetadataRow tagRowData = map.get(tag.getRank());
                        if (tagRowData != null) {
                            tagRowData.editText.setText(tag.getValue());
                        }
                    }
                    fLocationRow.editText.setText(tagSet.getInitialCaption());
                    updateHtmlSummary(iptcTextViewRef[0], tagSet.getEntries(), map);
                    // Returning before dismiss2 keeps the popup open after a reset.
                    return;
                } else {
                    options.restoreFlags();
                }
                dialog.dismiss2();
            }
        });
        // Applies the label-or-hint layout once before the popup is first shown.
        closeListener.onClose();
        popup.setCloseListener(closeListener);
        popup.setCustomView(layout);
        popup.setGravity(Gravity.NO_GRAVITY);
        popup.setPercentSize(100, 0);
        popup.show();
    }
}
