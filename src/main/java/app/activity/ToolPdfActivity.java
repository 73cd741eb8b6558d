/*
 * Builds a PDF from the images in the multi-select grid, with one page per image and an optional
 * label taken from a list of named, colored items. The option button opens a menu that assigns an
 * item (the first one, a picked one, a new one, or none) through setItemData. The save button
 * opens a settings dialog whose choices are stored in AppDatabase under "Tool.Pdf." keys. The
 * output is either a document created through the system picker or a typed file path. startSave
 * then shows a progress popup and runs PdfWriteTask, which decodes, optionally rotates, and writes
 * each image in order, and deletes the output again on error or cancel.
 */
package app.activity;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.DocumentsContract;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import app.activity.image.FileBrowser;
import app.activity.image.PageSizeView;
import app.activity.image.QualityRow;
import app.database.AppDatabase;
import app.locale.LocaleManager;
import lib.error.CodedException;
import lib.error.FileDecodeException;
import lib.error.FileMissingException;
import lib.error.OutOfMemoryException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.PdfWriter;
import lib.image.exif.ExifOrientation;
import lib.io.LIoUtil;
import lib.storage.FileUtils;
import lib.storage.ScreenUtils;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.RecyclingAdapter;
import lib.ui.widget.WidgetUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Keeps the label items in the items list and the running export in writeTask. The UI thread is
 * the only place writeTask is created or cleared, and both dialogs and the task callback run
 * there.
 */
public class ToolPdfActivity extends MultiSelectActivity {
    /**
     * Fallback save directory used by the settings dialog when no "Tool.Pdf.SavePath" has been
     * stored yet.
     */
    private static final String defaultOutputDir = FileUtils.getExternalPath("output");
    /**
     * Palette of 17 ARGB colors. New items take colors[items.size() % 17], so the default item
     * gets index 0 and the 18th item wraps back to the first color.
     */
    private static int[] colors = {
            0xFF9E9E9E, 0xFFF44336, 0xFF673AB7, 0xFF03A9F4, 0xFFFFEB3B, 0xFFFF5722, 0xFF607D8B, 0xFFE91E63, 0xFF3F51B5, 0xFF00BCD4, 0xFF8BC34A, 0xFFFFC107, 0xFF795548, 0xFF2196F3, 0xFF009688, 0xFFCDDC39, 0xFFFF9800
    };

    /**************************************************************************/

    private ArrayList<PdfItem> items = new ArrayList<PdfItem>();
    /**
     * Export currently running, or null; removeSelected cancels it and resets it to null so a
     * later save starts fresh.
     */
    private PdfWriteTask writeTask;
    /**
     * Set once in show() from StorageHelper; when true, saving goes through document creation and
     * the typed-path row of the save dialog is hidden.
     */
    private boolean useDocumentPicker;

    /**
     * Both buttons are created in show(), so isApiLevel17 must not run before show() or these
     * fields are still null.
     */
    private ImageButton optionButton;
    private ImageButton saveButton;

    /**************************************************************************/

    @Override
    protected String applyOrientationLock() {
        // Returns the same "Tool.Pdf" prefix that this tool uses for its AppDatabase config keys.
        return "Tool.Pdf";
    }

    @Override
    protected void isApiLevel17() {
        // Both actions need at least one image, so both buttons stay disabled while the grid is
        // empty.
        optionButton.setEnabled(getItemCount() > 0);
        saveButton.setEnabled(getItemCount() > 0);
    }

    @Override
    protected ItemStyler refreshScreenLayout() {
        // Styler for grid cells. A cell whose data is a PdfItem shows a fixed marker text on that
        // item's color; a cell with null data gets no label.
        return new ItemStyler() {
            @Override
            public Object getDefaultData() {
                return null;
            }

            @Override
            public String getLabel(Object data) {
                String label = null;
                try {
                    PdfItem item = (PdfItem) data;
                    if (item != null) {
                        // Every assigned item produces the same " B " marker whatever its own
                        // label is; the label text itself only reaches the PDF through
                        // PdfWriteTask.
                        label = " B ";

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return label;
            }

            @Override
            public int getTextColor(Object data) {
                return super.getTextColor(data);
            }

            @Override
            public int getBackgroundColor(Object data) {
                // -1 is the int form of 0xFFFFFFFF, which is returned for null data. Only a failed
                // cast falls back to the base styler's color.
                int color = -1;
                try {
                    PdfItem item = (PdfItem) data;
                    if (item != null) {
                        color = item.color;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    color = super.getBackgroundColor(data);
                }
                return color;
            }
        };
    }

    @Override
    protected void show() {
        // Restarts with a single item whose label is empty and whose color is colors[0]. Nothing
        // shown removes items afterwards, so items.get(0) in toggleSelectAll always exists.
        items.clear();
        items.add(new PdfItem("", colors[0]));

        setTitleText(LocaleManager.getString2(this, 241));
        // Chooses the save route for the rest of the session: document creation when the platform
        // can create "application/pdf" documents, otherwise a plain file path.
        useDocumentPicker = StorageHelper.isCreateDocumentSupported(this, "application/pdf");

        optionButton = createImageButton(LocaleManager.getTintedIcon(this, R.drawable.ic_option));
        optionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Opens the label-assignment menu rather than selecting anything directly.
                toggleSelectAll();
            }
        });

        saveButton = createImageButton(LocaleManager.getTintedActionIcon(this, R.drawable.ic_menu_save));
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Opens the save settings dialog; the actual export starts only after that dialog
                // confirms a target.
                updateButtons();
            }
        });

        setReplaceMode(true);
    }

    @Override
    protected void hide() {
    }

    @Override
    protected void requestStoragePermissions() {
    }

    @Override
    protected void showPermissionDeniedDialog() {
    }

    @Override
    protected void onOtherActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**************************************************************************/

    private void removeSelected() {
        if (writeTask != null) {
            // cancel(true) may interrupt the worker thread. AsyncTask then delivers onCancelled
            // instead of onPostExecute, and the popup still receives its onFinished call.
            writeTask.cancel(true);
            writeTask = null;
        }
    }

    /**
     * Saves the chosen target, shows the progress popup and starts the export. useBitmapSize comes
     * from the "first image size" checkbox and fitSize from the orientation checkbox, so fitSize
     * actually switches EXIF rotation on.
     */
    private void startSave(final Uri uri, int quality, final boolean useBitmapSize, HashMap<String, Object> options, final boolean fitSize) {
        if (useDocumentPicker) {
            // For a picked document, only its display name is remembered, forced to end in ".pdf".
            // For example, "scan" is stored as "scan.pdf", and an unknown name falls back to
            // "a.pdf".
            String filename = FileUtils.getDisplayName(this, uri);
            if (filename == null) {
                filename = "a.pdf";
            } else if (!filename.toLowerCase(Locale.US).endsWith(".pdf")) {
                filename += ".pdf";
            }
            AppDatabase.getInstance().setConfig("Tool.Pdf.SaveFilename", filename);

        } else {
            // For a file URI the path is split at the last slash. For example, "/x/out/doc.pdf"
            // gives parentPath "/x/out" and name "doc.pdf".
            String path = uri.getPath();
            int pos = path.lastIndexOf('/');
            String parentPath = null;
            String name = null;
            if (pos >= 0) {
                parentPath = path.substring(0, pos);
                name = path.substring(pos + 1);

                try {
                    // Creates the parent folders first. A CodedException with code 17 is tolerated
                    // and the save continues; any other code shows an alert and aborts before any
                    // popup or task exists.
                    LIoUtil.mkdirs(new File(parentPath));
                } catch (CodedException e) {
                    if (!e.matchesCode(17)) {
                        String desc = e.describe(this);
                        showAlertResId(32, desc, null);
                        return;
                    }
                }
            }
            // A path without any slash skips persistence but is still written below.
            if (parentPath != null && name != null) {
                AppDatabase.getInstance().setConfig("Tool.Pdf.SavePath", parentPath);
                AppDatabase.getInstance().setConfig("Tool.Pdf.SaveFilename", name);
            }
        }

        // Progress layout: filenameView shows each finished image path and then the error text,
        // the small spinner runs until completion, and the bar shows the percentage.
        final View detailsView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tool_progress, null);
        final TextView filenameView = (TextView) detailsView.findViewById(R.id.filename);
        final ProgressBar smallProgress = (ProgressBar) detailsView.findViewById(R.id.progressbar_small);
        final ProgressBar progressBar = (ProgressBar) detailsView.findViewById(R.id.progressbar);
        progressBar.setProgress(0);

        final PopupBuilder popup = new PopupBuilder(this);
        // Button 2 cancels the export, button 1 shares the result, and button 0 closes the popup;
        // the popup cannot be dismissed from outside while writing.
        popup.setButtonText(2, LocaleManager.getString2(this, 46));
        popup.setButtonText(1, LocaleManager.getString2(this, 67));
        popup.setButtonText(0, LocaleManager.getString2(this, 43));
        popup.setCancelable(false);
        popup.setButtonListener(new PopupBuilder.ButtonListener() {
            public void onButtonClick(PopupBuilder popup, int buttonType) {
                if (buttonType == 2) {
                    removeSelected();

                } else if (buttonType == 1) {
                    // Shares the finished PDF with a read grant on the URI, because a content URI
                    // from the picker is not readable by other apps without it.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("application/pdf");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        showAlertResId(21, null, null);
                    }

                } else {
                    popup.dismiss2();
                }
            }
        });
        // Any dismissal also cancels the task. After completion writeTask may already be finished,
        // in which case cancel has no further effect.
        popup.setDismissListener(new PopupBuilder.DismissListener() {
            public void onDismiss2(PopupBuilder popup) {
                removeSelected();
            }
        });
        // While writing, only cancel is usable: share stays hidden and close stays disabled until
        // onFinished swaps these states.
        popup.setButtonEnabled(2, true);
        popup.setButtonVisible(1, false);
        popup.setButtonEnabled(0, false);
        popup.setCustomView(detailsView);
        popup.setPercentSize(90, 0);
        popup.show();

        // Collects the labels of all items, not one per page; the writer receives them as outline
        // titles.
        ArrayList<String> labels = new ArrayList<String>();
        for (PdfItem item : items) {
            labels.add(item.label);
        }

        writeTask = new PdfWriteTask(this, getPaths(), getItemData(), labels, uri, quality, useBitmapSize, options, fitSize, filenameView, progressBar, new PdfWriteTask.CompletionCallback() {
            @TargetApi(19)
            public void onFinished(String error, boolean canceled) {
                // Runs on the UI thread after either onPostExecute or onCancelled. A null error
                // and a false cancel flag count as success.
                filenameView.setText(error != null ? error : "");

                smallProgress.setVisibility(View.INVISIBLE);
                popup.setButtonEnabled(2, false);
                popup.setButtonVisible(1, error == null && !canceled);
                popup.setButtonEnabled(0, true);
                if (error == null && !canceled) {
                    progressBar.setProgress(100);
                }

                // On success the file is handed to the media scanner. Otherwise the partial output
                // is deleted by the same route it was created with, and delete failures are
                // ignored.
                if (error == null && !canceled) {
                    String path = FileUtils.getPathSafely(ToolPdfActivity.this, uri);
                    FileUtils.scanMediaFile(ToolPdfActivity.this, path, null);
                } else {
                    if (useDocumentPicker) {
                        try {
                            DocumentsContract.deleteDocument(getContentResolver(), uri);
                        } catch (Throwable e) {
                        }
                    } else {
                        try {
                            LIoUtil.delete(uri.getPath());
                        } catch (CodedException e) {
                        }
                    }
                }

                // Undoes the keep-screen-on flag set right after the task starts, whatever the
                // outcome.
                ScreenUtils.setKeepScreen(ToolPdfActivity.this, false);
            }
        });
        writeTask.execute();
        // Keeps the screen awake during the export so the device does not sleep mid-write.
        ScreenUtils.setKeepScreen(this, true);
    }

    /**
     * Builds the save settings dialog from stored config: quality (default 95), size mode,
     * orientation fix (default true), folder and file name. Confirming leads to startSave through
     * either the picker or a typed path.
     */
    private void updateButtons() {
        final PopupBuilder popup = new PopupBuilder(this);
        int quality2 = AppDatabase.getInstance().getConfigInt("Tool.Pdf.SaveQuality", 95);
        String sizeMode = AppDatabase.getInstance().getConfig("Tool.Pdf.SaveSizeMode", "");
        boolean fixOrientation = AppDatabase.getInstance().getConfigBoolean("Tool.Pdf.FixOrientation", true);
        String path = AppDatabase.getInstance().getConfig("Tool.Pdf.SavePath", defaultOutputDir);
        // pair[0] is the stored file name without its extension and is reused both as the editable
        // name and as the picker's suggested name.
        String[] pair = FileUtils.splitExtension(AppDatabase.getInstance().getConfig("Tool.Pdf.SaveFilename", "a.pdf"));

        LinearLayout layout0 = new LinearLayout(this);
        layout0.setOrientation(LinearLayout.VERTICAL);
        layout0.setGravity(Gravity.CENTER_HORIZONTAL);
        layout0.setMinimumWidth(LocaleManager.dpToPx(this, 280));
        int gap = LocaleManager.dpToPx(this, 8);
        LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp0.weight = 1;
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp1.topMargin = gap;
        lp1.weight = 1;

        final QualityRow qualityRow = new QualityRow(this);
        qualityRow.setQuality(quality2);
        layout0.addView(qualityRow, lp0);

        final CheckBox checkBox = WidgetUtils.newCheckBox(this);
        checkBox.setText(LocaleManager.getString2(this, 242));
        // The checkbox is checked only when the stored size mode is exactly "firstImage"; it maps
        // to useBitmapSize, so the first image's pixel size becomes the page size.
        checkBox.setChecked("firstImage".equals(sizeMode));
        layout0.addView(checkBox, lp1);

        final HashMap<String, Object> options = new HashMap<String, Object>();
        // PageSizeView fills the shared options map that PdfWriteTask reads for "Size" and "Fit".
        // Its size button is disabled while the first-image size is in use.
        final PageSizeView pageSize = new PageSizeView(this, "Tool.Pdf.", options);
        pageSize.setSizeButtonEnabled(!checkBox.isChecked());
        layout0.addView(pageSize, lp1);
        checkBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pageSize.setSizeButtonEnabled(!checkBox.isChecked());
            }
        });

        final CheckBox checkBox2 = WidgetUtils.newCheckBox(this);
        checkBox2.setText(LocaleManager.getString2(this, 262));
        checkBox2.setChecked(fixOrientation);
        layout0.addView(checkBox2, lp1);

        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout0.addView(layout, lp1);

        final EditText editText = WidgetUtils.newEditText(this);
        // The user edits the path without the extension; ".pdf" is shown beside it and appended on
        // save.
        editText.setText(path + "/" + pair[0]);
        editText.setSingleLine(true);
        WidgetUtils.moveCursorToEndLater(editText);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        editText.setMinimumWidth(LocaleManager.dpToPx(this, 240));

        final TextView errorText = new TextView(this);
        errorText.setText(LocaleManager.getString2(this, 37));
        errorText.setTextColor(LocaleManager.getThemeColor(this, R.attr.myErrorTextColor));
        errorText.setGravity(Gravity.CENTER_HORIZONTAL);
        errorText.setPadding(gap, gap, gap, gap);
        errorText.setVisibility(View.GONE);

        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp2.weight = 1;
        layout.addView(editText, lp2);

        TextView textView = new TextView(this);
        textView.setText(".pdf");
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp3.rightMargin = LocaleManager.dpToPx(this, 8);
        layout.addView(textView, lp3);

        ImageButton imageButton = new ImageButton(this);
        imageButton.setImageDrawable(LocaleManager.getTintedIcon(this, R.drawable.ic_plus));
        imageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Rebuilds the current file name so the browser can open at its folder. A path
                // with no parent makes getParentFile() return null, and the caught exception
                // leaves dir null.
                File file = new File(editText.getText().toString().trim() + ".pdf");
                final String name2 = FileUtils.splitExtension(file.getName())[0];
                File dir = null;
                try {
                    dir = file.getParentFile().getAbsoluteFile();
                } catch (Exception e) {
                }

                FileBrowser browser = new FileBrowser(ToolPdfActivity.this);
                browser.showBrowser(dir, false, null, new FileBrowser.OnFileChosenListener() {
                    public void onFileChosen(String path) {
                        // Replaces only the folder and keeps the typed base name, so "/a/doc"
                        // browsed to "/b" becomes "/b/doc".
                        editText.setText(path + "/" + name2);
                    }
                });
            }
        });
        layout.addView(imageButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        layout0.addView(errorText);


        // In picker mode the picker chooses the location, so the whole path row is hidden.
        if (useDocumentPicker) {
            layout.setVisibility(View.GONE);
        }

        popup.setTitleAndMessage(LocaleManager.getString2(this, 329), null);
        popup.setButtonText(2, LocaleManager.getString2(this, 46));
        popup.setButtonText(1, LocaleManager.getString2(this, 66));
        popup.setButtonText(0, LocaleManager.getString2(this, 43));
        // Button 1 serves as the overwrite confirmation and appears only after button 0 finds an
        // existing file.
        popup.setButtonVisible(1, false);
        popup.setButtonListener(new PopupBuilder.ButtonListener() {
            public void onButtonClick(PopupBuilder popup, int buttonType) {
                // Buttons 0 and 1 both save; they differ only in whether an existing file blocks
                // the save.
                if (buttonType == 0 || buttonType == 1) {
                    if (useDocumentPicker) {
                        popup.dismiss2();
                        // The dialog closes first, and startSave runs only if the picker returns a
                        // URI; the dialog's widget values are read at that later moment.
                        StorageHelper.createDocument(ToolPdfActivity.this, "application/pdf", pair[0] + ".pdf", new StorageHelper.UriPickCallback() {
                            public void onPicked(Uri uri) {
                                startSave(uri, qualityRow.getQuality(), checkBox.isChecked(), options, checkBox2.isChecked());
                            }
                        });

                    } else {
                        // For example, "/x/out/doc " trims to "/x/out/doc", becomes
                        // "/x/out/doc.pdf", and is then normalized by cleanPath.
                        String newPath = editText.getText().toString().trim();
                        newPath += ".pdf";
                        newPath = FileUtils.cleanPath(newPath);

                        // With button 0 an existing file shows the error text and reveals button 1
                        // instead of saving; pressing button 1 writes over the file.
                        if (buttonType == 0 && new File(newPath).exists()) {
                            errorText.setVisibility(View.VISIBLE);
                            popup.setButtonVisible(1, true);
                        } else {
                            popup.dismiss2();
                            startSave(Uri.fromFile(new File(newPath)), qualityRow.getQuality(), checkBox.isChecked(), options, checkBox2.isChecked());
                        }
                    }

                } else {
                    popup.dismiss2();
                }
            }
        });
        // Settings are stored on every dismissal, including cancel, so the last chosen quality and
        // options persist even when nothing is saved.
        popup.setDismissListener(new PopupBuilder.DismissListener() {
            public void onDismiss2(PopupBuilder popup) {
                AppDatabase.getInstance().setConfigInt("Tool.Pdf.SaveQuality", qualityRow.getQuality());
                AppDatabase.getInstance().setConfig("Tool.Pdf.SaveSizeMode", checkBox.isChecked() ? "firstImage" : "");
                AppDatabase.getInstance().setConfigBoolean("Tool.Pdf.FixOrientation", checkBox2.isChecked());
                pageSize.saveSettings();
            }
        });
        popup.setCustomView(layout0);
        popup.show();
    }

    /**
     * Delivers the item chosen or created by a sub-dialog to the menu action that opened it.
     */
    private interface ItemCallback {
        public void onItemPicked(PdfItem item);
    }

    /**
     * Asks for a new item name. On confirm it appends a PdfItem to the shared list and passes it
     * to the callback.
     */
    private void showAddItemDialog(final ItemCallback callback) {
        final PopupBuilder popup = new PopupBuilder(this);

        LinearLayout layout0 = new LinearLayout(this);
        layout0.setOrientation(LinearLayout.VERTICAL);

        final EditText input = WidgetUtils.newEditText(this);
        input.setSingleLine(true);
        input.setMinWidth(LocaleManager.dpToPx(this, 280));
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        layout0.addView(input);

        popup.setButtonText(2, LocaleManager.getString2(this, 46));
        popup.setButtonText(0, LocaleManager.getString2(this, 43));
        popup.setButtonListener(new PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(PopupBuilder popup, int buttonType) {
                if (buttonType == 0) {
                    String name = input.getText().toString().trim();
                    // An empty name or a name equal to an existing label returns early and leaves
                    // the dialog open with no message.
                    if (name.length() > 0) {
                        for (PdfItem item : items) {
                            if (item.label.equals(name)) {
                                return;
                            }
                        }

                        popup.dismiss2();
                        try {
                            // The color cycles by the list size: with 3 items the new one gets
                            // colors[3], and with 17 items it wraps to colors[0].
                            int color = colors[items.size() % colors.length];
                            PdfItem item = new PdfItem(name, color);
                            items.add(item);
                            callback.onItemPicked(item);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                    }
                } else {
                    popup.dismiss2();
                }
            }
        });
        popup.setCustomView(layout0);
        popup.show();
    }

    /**
     * Lists all items in their own colors. Tapping one closes the list and hands that item to the
     * callback; the only button just closes.
     */
    private void showItemPicker(final ItemCallback callback) {
        final PopupBuilder popup = new PopupBuilder(this);

        LinearLayout layout0 = new LinearLayout(this);
        layout0.setOrientation(LinearLayout.VERTICAL);

        // The adapter keeps a reference to the same items list, so items added earlier appear
        // without copying.
        final ItemAdapter adapter = new ItemAdapter(items);
        ListView listView = new ListView(this);
        // An empty StateListDrawable removes the default selection highlight, leaving the row
        // background to show press states.
        listView.setSelector(new StateListDrawable());
        listView.setDivider(new ColorDrawable(LocaleManager.getColor(this, android.R.color.transparent)));
        listView.setDividerHeight(0);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popup.dismiss2();
                try {
                    PdfItem item = (PdfItem) parent.getAdapter().getItem(position);
                    callback.onItemPicked(item);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.weight = 1;
        layout0.addView(listView, lp);

        popup.setTitleAndMessage(LocaleManager.getString2(this, 244), null);
        popup.setButtonText(2, LocaleManager.getString2(this, 46));
        popup.setButtonListener(new PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(PopupBuilder popup, int buttonType) {
                popup.dismiss2();
            }
        });
        popup.setCustomView(layout0);
        popup.show();
    }

    /**
     * Menu for assigning items. When no grid cell is checked, every action calls setItemData with
     * false; otherwise with true. Each branch offers the first item, a picked item, a new item, or
     * none.
     */
    private void toggleSelectAll() {
        final PopupBuilder popup = new PopupBuilder(this);

        LinearLayout layout0 = new LinearLayout(this);
        layout0.setOrientation(LinearLayout.VERTICAL);
        layout0.setGravity(Gravity.CENTER_HORIZONTAL);
        layout0.setMinimumWidth(LocaleManager.dpToPx(this, 280));
        int gap = LocaleManager.dpToPx(this, 8);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp1.topMargin = gap;
        lp1.bottomMargin = gap;

        // The two branches build the same choices but with different strings and a different first
        // argument to setItemData.
        if (!hasCheckedItems()) {
            Button button2 = new Button(this);
            button2.setText(LocaleManager.getString2(this, 245));
            button2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Uses the first item, which show() always creates.
                    setItemData(false, items.get(0));
                    refreshGrid();
                    popup.dismiss2();
                }
            });
            layout0.addView(button2, lp1);

            // Picking is offered only when there is a choice beyond the first item.
            if (items.size() > 1) {
                Button button1 = new Button(this);
                button1.setText(LocaleManager.getString2(this, 246));
                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showItemPicker(new ItemCallback() {
                            @Override
                            public void onItemPicked(PdfItem item) {
                                setItemData(false, item);
                                refreshGrid();
                                popup.dismiss2();
                            }
                        });
                    }
                });
                layout0.addView(button1, lp1);
            }

            Button button = new Button(this);
            button.setText(LocaleManager.getString2(this, 247));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAddItemDialog(new ItemCallback() {
                        @Override
                        public void onItemPicked(PdfItem item) {
                            setItemData(false, item);
                            refreshGrid();
                            popup.dismiss2();
                        }
                    });
                }
            });
            layout0.addView(button, lp1);

            Button button3 = new Button(this);
            button3.setText(LocaleManager.getString2(this, 248));
            button3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Passing null clears the assignment; those pages later get a null label in
                    // the PDF.
                    setItemData(false, null);
                    refreshGrid();
                    popup.dismiss2();
                }
            });
            layout0.addView(button3, lp1);

        } else {
            Button button1 = new Button(this);
            button1.setText(LocaleManager.getString2(this, 249));
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setItemData(true, items.get(0));
                    refreshGrid();
                    popup.dismiss2();
                }
            });
            layout0.addView(button1, lp1);

            if (items.size() > 1) {
                Button button3 = new Button(this);
                button3.setText(LocaleManager.getString2(this, 250));
                button3.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        showItemPicker(new ItemCallback() {
                            @Override
                            public void onItemPicked(PdfItem item) {
                                setItemData(true, item);
                                refreshGrid();
                                popup.dismiss2();
                            }
                        });
                    }
                });
                layout0.addView(button3, lp1);
            }

            Button button0 = new Button(this);
            button0.setText(LocaleManager.getString2(this, 251));
            button0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAddItemDialog(new ItemCallback() {
                        @Override
                        public void onItemPicked(PdfItem item) {
                            setItemData(true, item);
                            refreshGrid();
                            popup.dismiss2();
                        }
                    });
                }
            });
            layout0.addView(button0, lp1);

            Button button2 = new Button(this);
            button2.setText(LocaleManager.getString2(this, 252));
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setItemData(true, null);
                    refreshGrid();
                    popup.dismiss2();
                }
            });
            layout0.addView(button2, lp1);
        }

        // Plain close button, present in both branches.
        Button button4 = new Button(this);
        button4.setText(LocaleManager.getString2(this, 46));
        button4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popup.dismiss2();
            }
        });
        layout0.addView(button4, lp1);

        popup.setTitleAndMessage(LocaleManager.getString2(this, 243), null);
        popup.setCustomView(layout0);
        popup.show();
    }

    /**************************************************************************/

    static class PdfItem {
        /**
         * Label text given to the writer per page; an empty label belongs to the default item.
         */
        public String label;
        /**
         * ARGB color used for the grid cell background and for the text in the picker list.
         */
        public int color;

        public PdfItem(String label, int color) {
            this.label = label;
            this.color = color;
        }

        /**
         * Display form of the label: an empty label is shown as "/" so the default item is still
         * visible in lists. The context is not used.
         */
        public String getLabel(Context context) {
            String label = this.label;
            if (label.length() <= 0) {
                label = "/";
            }
            return label;
        }
    }

    /**
     * List adapter over the shared items list, with one single-line TextView per row.
     */
    private static class ItemAdapter extends RecyclingAdapter {
        private ArrayList<PdfItem> items;

        public ItemAdapter(ArrayList<PdfItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View reuseView, ViewGroup parent) {
            TextView view;
            if (reuseView == null) {
                view = new TextView(parent.getContext());
                int gap = LocaleManager.dpToPx(parent.getContext(), 4);
                view.setPadding(gap, gap, gap, gap);
                view.setMinimumHeight(LocaleManager.dpToPx(parent.getContext(), 48));
                view.setGravity(Gravity.CENTER_VERTICAL);
                view.setSingleLine(true);
                view.setEllipsize(TextUtils.TruncateAt.END);
                view.setBackgroundResource(R.drawable.widget_item_bg);
            } else {
                view = (TextView) reuseView;
            }

            PdfItem item = items.get(position);
            view.setText(item.getLabel(parent.getContext()));
            view.setTextColor(item.color);

            return view;
        }
    }

    /**
     * Background writer. It decodes each image path within a memory budget, writes it as a PDF
     * page, and publishes progress per page. It reports the error text and cancel flag back
     * through CompletionCallback on the UI thread.
     */
    private static class PdfWriteTask extends AsyncTask<Void, Integer, Void> {
        private BaseActivity activity;
        private ArrayList<String> paths;
        private ArrayList<Object> pageItems;
        private ArrayList<String> pageNames;
        private Uri outputUri;
        private int quality;
        private CompletionCallback callback;
        /**
         * Set only when the loop sees isCancelled() after a page; cancellation before any check
         * leaves it false.
         */
        private boolean cancelled;
        /**
         * Upper bound handed to calculateInSampleSize for each decoded page.
         */
        private long maxBitmapBytes;
        /**
         * First set by a failed decode or rotation, or overwritten by any throwable in
         * doInBackground; null means no failure was recorded.
         */
        private String errorMessage;
        private TextView statusText;
        private ProgressBar progressBar;
        private boolean useBitmapSize;
        private HashMap<String, Object> options;
        private boolean fitSize;

        public interface CompletionCallback {
            public void onFinished(String errorMessage, boolean cancelled);
        }

        public PdfWriteTask(BaseActivity context, ArrayList<String> paths, ArrayList<Object> pageItems, ArrayList<String> pageNames, Uri outputUri, int quality, boolean useBitmapSize, HashMap<String, Object> options, boolean fitSize, TextView statusText, ProgressBar progressBar, CompletionCallback callback) {
            this.activity = context;
            // Per-page decode budget: an eighth of the memory left after two screen-sized buffers, capped at 30 MB
            long availableMemory = DeviceInfo.getCacheSizeBytes(context);
            // For example, with 200,000,000 bytes of cache and a 1080x1920 screen: 200,000,000 −
            // 4,147,200 = 195,852,800, divided by 8 gives 24,481,600, which is under the cap.
            long reserveSize = ScreenUtils.getScreenWidth(context) * ScreenUtils.getScreenHeight(context) * 2;
            availableMemory -= reserveSize;
            availableMemory /= 8;
            maxBitmapBytes = availableMemory > 30000000 ? 30000000 : availableMemory;
            this.paths = paths;
            this.pageItems = pageItems;
            this.pageNames = pageNames;
            this.outputUri = outputUri;
            this.quality = quality;
            this.useBitmapSize = useBitmapSize;
            this.options = options;
            this.fitSize = fitSize;
            this.statusText = statusText;
            this.progressBar = progressBar;
            this.callback = callback;
            cancelled = false;
        }

        /**
         * Turns an image path into its bare file name, used as the per-page name. For example,
         * "/x/photo.jpg" gives "photo".
         */
        private String sanitizeName(String name) {
            return FileUtils.removeExtension(FileUtils.getFileName(name));
        }

        /**
         * Returns the label of the PdfItem attached to that page. Null data, an index out of
         * range, or a non-PdfItem value all yield null.
         */
        private String getItemLabel(int pageIndex) {
            String label = null;
            try {
                PdfItem item = (PdfItem) pageItems.get(pageIndex);
                if (item != null) {
                    label = item.label;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return label;
        }

        @Override
        protected Void doInBackground(Void[] args) {
            PdfWriter writer = null;
            Bitmap bitmap = null;
            BufferedOutputStream os = null;

            try {
                // 128 KiB buffer in front of the ContentResolver stream, which covers both file
                // and document URIs.
                os = new BufferedOutputStream(activity.getContentResolver().openOutputStream(outputUri), 128 * 1024);
                // Default page size used unless options supply a two-element "Size" array.
                int pageWidth = 598;
                int pageHeight = 842;
                int fitMode = 0;
                if (options != null) {
                    int[] size = (int[]) options.get("Size");
                    if (size != null && size.length == 2) {
                        pageWidth = size[0];
                        pageHeight = size[1];
                    }
                    // "Fill" maps to mode 1 and "Stretch" to mode 2, case-insensitively; any other
                    // value, or a missing key, keeps mode 0.
                    String fit = (String) options.get("Fit");
                    if (fit != null) {
                        if (fit.equalsIgnoreCase("Fill")) {
                            fitMode = 1;
                        } else if (fit.equalsIgnoreCase("Stretch")) {
                            fitMode = 2;
                        } else {
                            fitMode = 0;
                        }
                    }
                }
                for (int i = 0; i < paths.size(); ++i) {
                    // fitSize selects the EXIF-aware decode; a null result means errorMessage has
                    // usually been set.
                    bitmap = decodeOriented(paths.get(i), maxBitmapBytes, fitSize);

                    if (bitmap == null) {
                        break;
                    }

                    // The writer is created lazily from the first decoded page, so its size can
                    // follow that image when useBitmapSize is set; later pages reuse the same
                    // writer.
                    if (i == 0) {
                        writer = new PdfWriter();
                        writer.setOutlineTitles(pageNames);
                        if (useBitmapSize) {
                            writer.open(os, bitmap.getWidth(), bitmap.getHeight());
                        } else {
                            writer.open(os, pageWidth, pageHeight);
                        }
                    }
                    // Each page gets the encode quality, fit mode, its item label and its file
                    // base name.
                    writer.addImagePage(bitmap, quality, fitMode, getItemLabel(i), sanitizeName(paths.get(i)));
                    // Frees the page bitmap before decoding the next one, so at most one decoded
                    // page is held at a time.
                    bitmap = BitmapUtils.recycleBitmap(bitmap);
                    BitmapUtils.clearCache();

                    // Cancellation is checked only between pages, so a page already being decoded
                    // or written is finished first.
                    if (isCancelled()) {
                        cancelled = true;
                        break;
                    }

                    // Sends the index of the page just written; the UI shows its path and the
                    // percentage.
                    publishProgress(i);
                }
                if (writer != null) {
                    writer.finish();
                }

                // Closes normally and clears os so the finally block does not close it a second
                // time.
                os.close();
                os = null;
            } catch (Throwable e) {
                e.printStackTrace();
                errorMessage = e.toString();

            } finally {
                // Frees a bitmap still held when an exception interrupted a page.
                if (bitmap != null) {
                    BitmapUtils.recycleBitmap(bitmap);
                }

                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected final void onProgressUpdate(Integer[] progress) {
            super.onProgressUpdate(progress);
            int i = progress[0];
            statusText.setText(paths.get(i));
            progressBar.setProgress((i + 1) * 100 / paths.size());
        }

        @Override
        protected final void onPostExecute(Void args) {
            super.onPostExecute(args);
            callback.onFinished(errorMessage, cancelled);
        }

        @Override
        protected final void onCancelled() {
            super.onCancelled();
            callback.onFinished(errorMessage, cancelled);
        }

        /**
         * Decodes with a bounds pass first. The callback gets the original width and height and
         * picks inSampleSize against the byte budget. Failures map to localized messages and
         * return null.
         */
        private Bitmap decodeSampled(String path, final long maxBitmapBytes) {
            BitmapFactory.Options options3 = BitmapUtils.newDecodeOptions(Bitmap.Config.ARGB_8888, true);

            Bitmap bitmap = null;
            try {
                bitmap = BitmapUtils.decodeFile(path, options3, true, true, new BitmapUtils.OptionsCallback() {
                    @Override
                    public void onOptionsDecoded(BitmapFactory.Options o) {
                        int sampleSize = BitmapUtils.calculateInSampleSize(o.outWidth, o.outHeight, maxBitmapBytes);
                        o.inSampleSize = sampleSize;
                        o.inJustDecodeBounds = false;
                    }
                });
            } catch (FileMissingException e) {
                errorMessage = LocaleManager.getString2(activity, 22);
            } catch (FileDecodeException e) {
                errorMessage = LocaleManager.getString2(activity, 23);
            } catch (OutOfMemoryException e) {
                errorMessage = LocaleManager.getString2(activity, 25);
            } catch (CodedException e) {
                e.printStackTrace();
                errorMessage = e.toString();
            }

            return bitmap;
        }

        /**
         * When fitSize is false, decodes as is. Otherwise reads the EXIF orientation from the
         * file, falls back to the default orientation if reading fails, decodes, and rotates or
         * mirrors when needed.
         */
        private Bitmap decodeOriented(String path, long maxBitmapBytes, boolean fitSize) {
            if (!fitSize) {
                return decodeSampled(path, maxBitmapBytes);
            }

            InputStream ins = null;
            ExifOrientation.OrientationInfo info = null;
            // The stream is opened only to read the EXIF header and is closed in finally before
            // the full decode reopens the file.
            try {
                ins = new FileInputStream(path);
                info = ExifOrientation.readFromStream(ins);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (ins != null) {
                    try {
                        ins.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (info == null) {
                info = ExifOrientation.getDefault();
            }

            Bitmap bitmap = decodeSampled(path, maxBitmapBytes);
            if (bitmap == null) {
                return null;
            }

            // The rotated copy is a second bitmap, so the original and the rotated image are both
            // in memory until the finally block frees the original.
            if (info.rotation != 0 || info.mirrored) {
                try {
                    return BitmapUtils.rotateBitmap(bitmap, info.rotation, info.mirrored);
                } catch (CodedException e) {
                    e.printStackTrace();
                    errorMessage = e.toString();
                } finally {
                    // The finally block runs after the rotated bitmap is computed for the return,
                    // so only the source is recycled. On failure, null is returned with
                    // errorMessage set.
                    BitmapUtils.recycleBitmap(bitmap);
                    BitmapUtils.clearCache();
                }
                return null;
            }
            return bitmap;
        }
    }
}
