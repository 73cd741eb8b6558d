/*
 * Runs a batch image job through two dialogs. onItemsSelected loads the saved preset for the host
 * task, lets the host add its own option rows through bindViews, appends the shared output rows
 * (folder, file name, overwrite, format, quality, metadata, info) and shows them in an options
 * dialog. Confirming that dialog calls start, which opens a progress dialog and hands the selected
 * paths and an OutputSettings to the host task. Results come back through attachPanel, reload
 * switches the progress buttons, and reset cancels the task, passes the successfully processed
 * source paths to onSelected and writes the settings back to the preset history.
 */
package app.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.activity.image.FilenameTemplate;
import app.activity.image.FormatChooser;
import app.database.AppDatabase;
import app.locale.LocaleManager;
import lib.error.CodedException;
import lib.util.text.MessageBuilder;
import lib.image.bitmap.LBitmapCodec;
import lib.io.LIoUtil;
import lib.storage.FileUtils;
import lib.storage.ScreenUtils;
import lib.ui.widget.LSlider;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.WidgetUtils;

public class BatchPanel extends MediaPickerBase {
    /**
     * Settings of the running job; set in start and cleared in reset together with task,
     * history_key and history.
     */
    private OutputSettings task_settings;
    private PopupBuilder progress_dialog;
    private TextView log_view;
    private ProgressBar pb_small, pb;

    /**
     * One entry per option row, holding label, control and extra cell in that order, any of which
     * may be null; filled by bindViews while the host builds its panel, and cleared before each
     * build and when the options dialog closes.
     */
    private ArrayList<View[]> items = new ArrayList<>();
    /**
     * Source paths of results reported as successful; reset hands them to onSelected when the job
     * ends or is cancelled.
     */
    private ArrayList<String> pending_items = new ArrayList<>();

    /**
     * error_color is an HTML colour string such as "#D32F2F", used inside the log markup built in
     * attachPanel.
     */
    private String history_key,
            error_color;
    private AppDatabase.Preset history;
    /**
     * Non-null only between start and reset; reset uses it as the sign that a job is still open.
     */
    private BaseImageTask task;
    /**
     * Info text view of the current options dialog; null before a build and after the dialog is
     * dismissed, so loadItems then does nothing.
     */
    private TextView label;

    public BatchPanel(BaseActivity ctx) {
        super(ctx);

        int color = LocaleManager.getThemeColor(ctx, R.attr.myErrorTextColor);
        // The mask drops the alpha byte so the value fits HTML font colours, e.g. 0xFFD32F2F
        // becomes "#D32F2F".
        error_color = String.format(Locale.US, "#%06X", (0xFFFFFF & color));
    }

    /**
     * Opens the progress dialog and starts the job; the fields are stored before startJob so that
     * a reset during the job can cancel it and save its history.
     */
    private void start(BaseImageTask host, ArrayList<String> items, OutputSettings task_settings, String history_key, AppDatabase.Preset history) {
        // Ends any job still open from an earlier start before replacing the dialog and fields.
        reset();

        BaseActivity context = getActivity();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.batch_worker, null);

        log_view = (TextView) layout.findViewById(R.id.log_textview);
        pb_small = (ProgressBar) layout.findViewById(R.id.progressbar_small);
        pb = (ProgressBar) layout.findViewById(R.id.progressbar);
        pb.setProgress(0);

        progress_dialog = new PopupBuilder(context);
        progress_dialog.setButtonText(2, LocaleManager.getString2(context, 46));
        progress_dialog.setButtonText(0, LocaleManager.getString2(context, 43));
        progress_dialog.setCancelable(false);
        // Button 2 cancels the job through reset; any other button only dismisses, and the dismiss
        // listener below then calls reset as well.
        progress_dialog.setButtonListener(new PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(PopupBuilder builder, int button) {
                if (button == 2) {
                    reset();
                } else {
                    progress_dialog.dismiss2();
                }
            }
        });
        // Closing the dialog in any way runs reset; after a cancel the task is already null, so
        // the second call only clears the keep-screen-on flag.
        progress_dialog.setDismissListener(new PopupBuilder.DismissListener() {
            @Override
            public void onDismiss2(PopupBuilder dialog) {
                reset();
            }
        });
        // Button 0 stays disabled until reload enables it, so during the job the only way out is
        // button 2.
        progress_dialog.setButtonEnabled(0, false);
        progress_dialog.setCustomView(layout);
        progress_dialog.setPercentSize(90, 90);
        progress_dialog.show();

        this.task_settings = task_settings;
        this.history_key = history_key;
        this.history = history;
        task = host;
        task.startJob(items, task_settings);
        // Keeps the screen on for the length of the job; reset always turns this off again.
        ScreenUtils.setKeepScreenOn(context, true);
    }

    /**
     * Finishes the current job, if any: reports the successful paths, cancels the task, records
     * the settings in the preset history and clears the job fields so a repeated call is harmless.
     */
    private void reset() {
        if (task != null) {
            // The successful paths are passed on before cancelling, so the items already processed
            // are reported even when the job is stopped part way.
            onSelected(pending_items);
            task.cancel(true);
            // Saves the settings under the preset key while they are still set; they are cleared
            // just below.
            addToHistory(task, task_settings, history_key, history);

            task = null;
            task_settings = null;
            history_key = null;
            history = null;
        }

        ScreenUtils.setKeepScreenOn(getActivity(), false);
    }

    @Override
    public void bindViews(View view1, View view2, View view3) {
        // Rows keep the order of bindViews calls, which is also the order onItemsSelected adds
        // them to the table.
        items.add(new View[]{view1, view2, view3});
    }

    @Override
    public View getItemView(int row, int col) {
        // Out-of-range lookups return null instead of throwing, e.g. row 3 when only rows 0 to 2
        // exist, or any column other than 0, 1 or 2.
        return row >= 0 && row < items.size() && col >= 0 && col < 3 ? items.get(row)[col] : null;
    }

    @Override
    public void loadItems(String text, boolean error_flag) {
        if (label != null) {
            label.setText(text);
            // Error text takes the theme's error colour, other text the primary text colour.
            label.setTextColor(LocaleManager.getThemeColor(getContext(), error_flag ? R.attr.myErrorTextColor : android.R.attr.textColorPrimary));
        }
    }

    @Override
    public void attachPanel(ImageResult result) {
        // Three kinds of result: a finished result logs only its message in the error colour, a
        // success logs "name -> output : message" and remembers its source path, and a failure
        // logs the same line with the message in the error colour.
        if (result.finished) {
            log_view.append(LocaleManager.fromHtml("<font color=\"" + this.error_color + "\">" + result.message + "<font><br><br>\n"));
        } else if (result.success) {
            pending_items.add(result.sourcePath);
            // The arrow is written as an HTML entity because the whole line is parsed by fromHtml.
            log_view.append(LocaleManager.fromHtml(result.displayName + " -&gt; " + result.outputName + " : " + result.message + "<br><br>\n"));
        } else {
            log_view.append(LocaleManager.fromHtml(result.displayName + " -&gt; " + result.outputName + " : " + "<font color=\"" + this.error_color + "\">" + result.message + "<font><br><br>\n"));
        }

        // Every result, whatever its kind, moves the progress bar to the value it carries.
        pb.setProgress(result.progress);
    }

    @Override
    public void reload() {
        // Swaps the active buttons of the progress dialog, disabling button 2 and enabling button
        // 0, and hides the small spinner.
        progress_dialog.setButtonEnabled(2, false);
        progress_dialog.setButtonEnabled(0, true);
        pb_small.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onItemsSelected(final ArrayList<String> items) {
        super.onItemsSelected(items);

        final BaseActivity context = getActivity();
        // host is the task chosen by the base class; its request id selects which preset history
        // is used.
        final BaseImageTask host = getHost();

        // Both lists are cleared before host.buildPanel() adds its own rows through bindViews(),
        // so rows from an earlier run never show up.
        this.pending_items.clear();
        this.items.clear();

        // Each task type keeps its own history, e.g. a request id of 7 gives the key
        // "Batch.TaskHistory.7".
        String history_key = "Batch.TaskHistory." + host.getRequestId();
        final String key = history_key;
        List<AppDatabase.Preset> list = AppDatabase.getInstance().getPresets(history_key);
        final AppDatabase.Preset history;

        // Only the first stored preset is used; with none stored a new empty preset supplies the
        // defaults.
        if (list.size() > 0) {
            history = list.get(0);
        } else {
            history = new AppDatabase.Preset();
        }

        // This single settings object is read and written by every listener below and is the one
        // passed to start and to the history.
        final OutputSettings settings = new OutputSettings(history);

        // init and readSettings must run before buildPanel, since the panel is built from the
        // loaded state.
        host.init(this, getCacheSize());

        host.readSettings(history);
        host.buildPanel(this, context);

        int padding = LocaleManager.dpToPx(context, 8);

        ScrollView scroll = new ScrollView(context);
        scroll.setPadding(padding, padding, padding, padding);
        LinearLayout.LayoutParams scroll_param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        scroll_param.weight = 1;
        TableLayout layout = new TableLayout(context);
        scroll.addView(layout, scroll_param);

        TableLayout.LayoutParams row_param = new TableLayout.LayoutParams();
        row_param.bottomMargin = LocaleManager.dpToPx(context, 8);

        TableRow.LayoutParams label_param_p = null;

        // On screens below the large size class the label column gets a fixed 23% of the screen
        // width, e.g. 248 px on a 1080 px wide screen; larger screens size labels to their text.
        if (ScreenUtils.getScreenSizeCategory(context) < Configuration.SCREENLAYOUT_SIZE_LARGE) {
            label_param_p = new TableRow.LayoutParams((int) (0.23 * ScreenUtils.getScreenWidth(context)), TableRow.LayoutParams.WRAP_CONTENT);
        } else {
            label_param_p = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        }

        label_param_p.column = 0;
        label_param_p.rightMargin = LocaleManager.dpToPx(context, 4);

        // the int constructor sets the column index
        TableRow.LayoutParams control_param_p = new TableRow.LayoutParams(1);
        control_param_p.weight = 1;

        // Cell layouts: column 2 for the extra cell, column 1 spanning two for wide controls, and
        // column 0 spanning all three for full-width rows.
        TableRow.LayoutParams control_param_np = new TableRow.LayoutParams(2);
        TableRow.LayoutParams control_param_l = new TableRow.LayoutParams(1);
        control_param_l.span = 2;
        control_param_l.weight = 1;
        TableRow.LayoutParams control_param_l3 = new TableRow.LayoutParams(0);
        control_param_l3.span = 3;
        control_param_l3.weight = 1;


        // count is the number of host rows only; it is taken before the fixed rows are added and
        // later marks where those fixed rows begin.
        int count = this.items.size();
        for (int i = 0; i < count; i++) {
            TableRow row = new TableRow(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            layout.addView(row, row_param);

            View[] cells = this.items.get(i);

            // Missing cells are skipped, so a row may have just a label, just a control, or any
            // mix.
            if (cells[0] != null) {
                row.addView(cells[0], label_param_p);
            }
            if (cells[1] != null) {
                row.addView(cells[1], control_param_p);
            }
            if (cells[2] != null) {
                row.addView(cells[2], control_param_np);
            }
        }

        // Fixed rows shared by every task type follow; the tags name each row.
        TableRow row;

        row = new TableRow(context);
        row.setTag("outputDirectory");
        row.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(row, row_param);

            TextView out_label = new TextView(context);
            out_label.setText(LocaleManager.getString2(context, 210));
            row.addView(out_label, label_param_p);

            // Its text is set once the settings directory is resolved, further below.
            final Button out_btn = new Button(context);
            out_btn.setSingleLine(false);
            row.addView(out_btn, control_param_p);

        row = new TableRow(context);
        row.setTag("outputFilename");
        row.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(row, row_param);

            TextView name_label = new TextView(context);
            name_label.setText(LocaleManager.getString2(context, 211));
            row.addView(name_label, label_param_p);

            // Starts with the saved name pattern; the template menu appends tokens to it.
            final EditText name_input = WidgetUtils.newEditText(context);
            name_input.setText(settings.fileName);
            WidgetUtils.moveCursorToEndLater(name_input);
            name_input.setInputType(EditorInfo.TYPE_CLASS_TEXT);
            name_input.setImeOptions(EditorInfo.IME_ACTION_DONE|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            row.addView(name_input, control_param_p);

            ImageButton name_template = new ImageButton(context);
            name_template.setImageDrawable(LocaleManager.getTintedIcon(context, R.drawable.ic_plus));
            name_template.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The template menu appends chosen tokens to the end of the name field and
                    // stores a chosen start number straight into settings.serialNumber.
                    FilenameTemplate.showInsertMenu(context, new FilenameTemplate.TemplateHost() {
                        @Override
                        public boolean supportsNumbers() {
                            return true;
                        }

                        @Override
                        public boolean supportsExif() {
                            return true;
                        }

                        @Override
                        public long getNumber() {
                            return settings.serialNumber;
                        }

                        @Override
                        public void insertToken(String token) {
                            name_input.append(token);
                        }

                        @Override
                        public void insertNumber(long number) {
                            settings.serialNumber = number;
                        }
                    });
                }
            });
            row.addView(name_template, control_param_np);

        row = new TableRow(context);
        row.setTag("outputOverwrite");
        row.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(row, row_param);

            final CheckBox overwrite_check = WidgetUtils.newCheckBox(context);
            overwrite_check.setText(LocaleManager.getString2(context, 212));
            // The overwrite choice only becomes part of the settings when the dialog is confirmed
            // or closed.
            overwrite_check.setChecked(settings.overwrite);
            row.addView(overwrite_check, control_param_l);

        row = new TableRow(context);
        row.setTag("format");
        row.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(row, row_param);

            TextView top_label = new TextView(context);
            top_label.setText(LocaleManager.getString2(context, 82));
            row.addView(top_label, label_param_p);

            final FormatChooser format_chooser = new FormatChooser(context);
            row.addView(format_chooser, control_param_l);

        row = new TableRow(context);
        row.setTag("quality");
        row.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(row, row_param);

            final TextView qual_title = new TextView(context);
            // The title shows the quality on a second line, e.g. "Quality\n(85)", and is rebuilt
            // from the same builder whenever the slider moves.
            final MessageBuilder title_message = new MessageBuilder(LocaleManager.getString2(context, 81) + "\n({#quality#})");
            title_message.put("quality", settings.quality + "");
            qual_title.setText(title_message.build());
            row.addView(qual_title, label_param_p);

            final LSlider slider = new LSlider(context);
            // Quality is limited to 10 through 100.
            slider.setRange(10, 100);
            slider.setProgress(settings.quality);
            slider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
                @Override
                public void onProgressChanged2(LSlider slider, int progress, boolean fromUser) {
                    title_message.put("quality", progress + "");
                    qual_title.setText(title_message.build());
                }

                @Override
                public String formatValue(int value) {
                    // Returning null leaves value formatting to the slider.
                    return null;
                }

                @Override
                public void onStartTracking(LSlider slider) {
                }

                @Override
                public void onStopTracking(LSlider slider) {
                }
            });
            row.addView(slider, control_param_l);

        row = new TableRow(context);
        row.setTag("exif");
        row.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(row, row_param);

            // Metadata options row spanning all three columns.
            final View exif_row = PhotoOptionViews.createOptionRow(context, 2, settings.exifHelper, settings);
            row.addView(exif_row, control_param_l3);

        row = new TableRow(context);
        row.setTag("info");
        row.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(row, row_param);

            // Created before fillInfo runs, so loadItems calls made while filling the info can
            // reach it.
            this.label = new TextView(context);
            this.label.setGravity(Gravity.CENTER_HORIZONTAL);
            row.addView(this.label, control_param_l3);


        out_btn.setText(StorageHelper.resolveTreeDocumentId(context, settings.directory));

        // Content URI folders hide the overwrite option; other folders show it. The same rule is
        // applied again whenever a new folder is chosen.
        if (StorageHelper.isContentUri(settings.directory)) {
            overwrite_check.setVisibility(View.INVISIBLE);
        } else {
            overwrite_check.setVisibility(View.VISIBLE);
        }

        out_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen path replaces settings.directory at once, before the dialog is
                // confirmed.
                StorageHelper.requestLocalOrTreePath(context, settings.directory, new StorageHelper.PathResultCallback() {
                    @Override
                    public void onPathResult(String path) {
                        settings.directory = path;
                        out_btn.setText(StorageHelper.resolveTreeDocumentId(context, settings.directory));

                        if (StorageHelper.isContentUri(settings.directory)) {
                            overwrite_check.setVisibility(View.INVISIBLE);
                        } else {
                            overwrite_check.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });

        format_chooser.setOnFormatChangedListener(new FormatChooser.FormatListener() {
            @Override
            public void onFormatChanged(LBitmapCodec.ImageFormat format) {
                // JPEG shows quality and metadata rows, WEBP shows only quality, and every other
                // format hides both.
                if (format == LBitmapCodec.ImageFormat.JPEG) {
                    qual_title.setVisibility(View.VISIBLE);
                    slider.setVisibility(View.VISIBLE);
                    exif_row.setVisibility(View.VISIBLE);
                } else if (format == LBitmapCodec.ImageFormat.WEBP) {
                    qual_title.setVisibility(View.VISIBLE);
                    slider.setVisibility(View.VISIBLE);
                    exif_row.setVisibility(View.INVISIBLE);
                } else {
                    qual_title.setVisibility(View.INVISIBLE);
                    slider.setVisibility(View.INVISIBLE);
                    exif_row.setVisibility(View.INVISIBLE);
                }
            }
        });

        format_chooser.setFormat(settings.format);
        // Lets the host put its text into the info label through loadItems.
        host.fillInfo(this);

        // renaming keeps the files in place, so the output rows are hidden
        if (host instanceof RenameAction) {
            // Rename tasks keep files where they are, so every fixed row from index count onward,
            // including the info row, is removed from the layout.
            for (int s = layout.getChildCount(), i = count; i < s; i++) {
                View cell = layout.getChildAt(i);

                if (cell != null) {
                    cell.setVisibility(View.GONE);
                }
            }
        }

        final PopupBuilder options_dialog = new PopupBuilder(context);
        // A one-element array so the anonymous listeners can change the flag; it is set false just
        // before the job starts.
        final boolean[] keep_changes = {true};

        // Asks for a final confirmation; only button 0 closes the options dialog and starts the
        // job.
        final Runnable runTask = new Runnable() {
            @Override
            public void run() {
                final PopupBuilder dialog = new PopupBuilder(context);
                dialog.setTitleAndMessage(null, LocaleManager.getString2(context, 213));
                dialog.setButtonText(2, LocaleManager.getString2(context, 46));
                dialog.setButtonText(0, LocaleManager.getString2(context, 52));
                dialog.setButtonListener(new PopupBuilder.ButtonListener() {
                    @Override
                    public void onButtonClick(PopupBuilder builder, int button) {
                        builder.dismiss2();
                        if (button == 0) {
                            options_dialog.dismiss2();
                            keep_changes[0] = false;
                            // items here is the list of selected paths passed to onItemsSelected,
                            // not the field of row views.
                            start(host, items, settings, key, history);
                        }
                    }
                });
                dialog.show();
            }
        };

        options_dialog.setButtonText(2, LocaleManager.getString2(context, 46));
        options_dialog.setButtonText(0, LocaleManager.getString2(context, 43));
        options_dialog.setButtonListener(new PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(PopupBuilder builder, int button) {
                // Any button other than 0 just closes the dialog; the dismiss listener then keeps
                // the edits.
                if (button != 0) {
                    options_dialog.dismiss2();
                } else {
                    // Rename tasks skip the folder, name and format checks: once the host accepts
                    // the choice they go straight to the access check and then to the
                    // confirmation.
                    if (host instanceof RenameAction) {
                        String err = host.applyChoice(BatchPanel.this);

                        if (err != null) {
                            context.showAlert(err, null, null);
                        } else {
                            ((RenameAction) host).ensureAccess(context, items, runTask);
                        }

                        return;
                    }

                    String err = host.applyChoice(BatchPanel.this);

                    if (err != null) {
                        context.showAlert(err, null, null);
                        return;
                    }

                    String dir = settings.directory;

                    // Unsupported destinations stop here with an alert and leave the dialog open.
                    if (!StorageHelper.isSupportedPath(dir)) {
                        context.showAlert(LocaleManager.getString2(context, 214), null, null);
                        return;
                    }

                    // Local folders are created if needed; a CodedException matching code 17 is
                    // ignored and validation continues, any other error stops with an alert.
                    if (StorageHelper.isLocalPath(dir)) {
                        try {
                            LIoUtil.mkdirs(new File(dir));
                        } catch (CodedException e) {
                            if(!e.matchesCode(17)) {
                                context.showAlert(LocaleManager.getString2(context, 216), e.describe(context), e);
                                return;
                            }
                        }
                    } else if (StorageHelper.isContentUri(dir)) {
                        if (!StorageHelper.canWriteUri(context, dir)) {
                            context.showAlert(LocaleManager.getString2(context, 217), null, null);
                            return;
                        }

                        // For content URI destinations a working folder is picked in app storage,
                        // falling back to internal storage; when already on internal storage the
                        // first error is rethrown and reported.
                        settings.exifEnabled = true;
                        try {
                            settings.exifOptions = FileUtils.getAppStoragePath(context, "batch", null);
                        } catch (CodedException e) {
                            try {
                                if (FileUtils.isUsingInternalStorage(context)) {
                                    throw e;
                                } else {
                                    settings.exifOptions = FileUtils.getInternalFilePath(context, "batch", (String) null);
                                }
                            } catch (CodedException e1) {
                                context.showAlert(LocaleManager.getString2(context, 218), null, null);
                                return;
                            }
                        }
                    }

                    // The name is trimmed and passed through cleanFileName, and a name left empty
                    // is refused.
                    String file_name = FileUtils.cleanFileName(name_input.getText().toString().trim());

                    if (file_name.length() <= 0) {
                        context.showAlert(LocaleManager.getString2(context, 215), null, null);
                        return;
                    }

                    settings.fileName = file_name;
                    settings.overwrite = overwrite_check.isChecked();
                    settings.format = format_chooser.getFormat();
                    // Quality is taken from the slider only for JPEG and WEBP; every other format
                    // stores 100.
                    settings.quality = (settings.format == LBitmapCodec.ImageFormat.JPEG || settings.format == LBitmapCodec.ImageFormat.WEBP) ? slider.getProgress() : 100;

                    // Metadata mode 2 becomes 3 (every entry written, not only edited ones) whenever
                    // settings are applied; any other mode is left unchanged.
                    if (settings.mode == 2) {
                        settings.mode = 3;
                    }

                    // All checks passed and settings are written, so the confirmation step
                    // follows.
                    runTask.run();
                }
            }
        });
        options_dialog.setDismissListener(new PopupBuilder.DismissListener() {
            @Override
            public void onDismiss2(PopupBuilder dialog) {
                // On any dismiss except the one that starts the job, the current inputs are stored
                // in the preset history, without the checks the OK button runs.
                if (keep_changes[0]) {
                    host.applyChoice(BatchPanel.this);

                    String file_name = FileUtils.cleanFileName(name_input.getText().toString().trim());
                    settings.fileName = file_name;
                    settings.overwrite = overwrite_check.isChecked();
                    settings.format = format_chooser.getFormat();
                    settings.quality = (settings.format == LBitmapCodec.ImageFormat.JPEG || settings.format == LBitmapCodec.ImageFormat.WEBP) ? slider.getProgress() : 100;

                    if (settings.mode == 2) {
                        settings.mode = 3;
                    }

                    // Writes the settings to the same preset that was loaded at the start of
                    // onItemsSelected.
                    BatchPanel.addToHistory(host, settings, key, history);
                }

                // Drops the row views and the label so later loadItems calls do nothing until
                // the next build.
                BatchPanel.this.items.clear();
                BatchPanel.this.label = null;
            }
        });
        options_dialog.setCustomView(scroll);
        options_dialog.setDefaultButton(0);
        // Full width, height left to PopupBuilder.
        options_dialog.setPercentSize(100, 0);
        options_dialog.show();
    }

    @Override
    public void onReset() {
        super.onReset();
        // The base reset runs before this panel's own, which cancels any open job.
        reset();
    }
}
