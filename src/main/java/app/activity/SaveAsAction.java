/*
 * Saves the edited image under a folder and name the user picks in a dialog. onBeforeSave builds
 * the dialog and fills it from the filename template, the serial number and the stored folder. On
 * confirmation it stores directory, fileName and pendingUri in fields and calls finishSave;
 * onSaved reads those fields, so they must be set first. onSaved writes the image with
 * writeImageFile, then copies it through a content URI (saveLollipop) or to a plain path, and
 * tries saveKitKat's MediaStore route only when the plain copy fails. Every success path reports
 * the URI, advances the serial number when counterEnabled is set, and updates the media index.
 */
package app.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import app.activity.image.FilenameTemplate;
import app.analytics.AnalyticsManager;
import lib.error.CodedException;
import lib.io.LIoUtil;
import lib.log.Logger;
import lib.storage.FileUtils;
import lib.util.text.MessageBuilder;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.WidgetUtils;
import app.locale.LocaleManager;

/**
 * The fields carry state from the dialog in onBeforeSave to onSaved; each onBeforeSave resets
 * directory and counterEnabled, while pendingUri and fileName change only when the dialog is
 * confirmed.
 */
public class SaveAsAction extends ImageSaver {

    /** Dialog value: destination directory */
    private String directory;

    /** Dialog value: file name */
    private String fileName;

    /** Dialog value: true if the file counter is enabled */
    private boolean counterEnabled;

    /** URI looked up for the chosen file when the dialog was confirmed */
    private Uri pendingUri;

    public SaveAsAction(Context context) {
        super(context, 333, R.drawable.save_as);
    }

    @Override
    public void onBeforeSave() {
        // The folder button later casts getAppContext() to BaseActivity, so the context must be
        // that activity for the picker to open.
        final Context context = getAppContext();

        PopupBuilder d = new PopupBuilder(context);
        TableLayout table = new TableLayout(context);
        // Column 0 holds the folder button and the name field and takes the free width; column 1
        // holds only the extension label.
        table.setColumnStretchable(0, true);
        table.setColumnShrinkable(0, true);

        // 8 dp in pixels, used as the bottom gap of each row and as the gap between the name field
        // and the extension.
        int space = LocaleManager.dpToPx(context, 8);
        TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams();
        TableRow.LayoutParams mainParams = new TableRow.LayoutParams(0);
        mainParams.setMargins(0, 0, 0, space);
        mainParams.gravity = Gravity.CENTER_VERTICAL;
        TableRow.LayoutParams sideParams = new TableRow.LayoutParams(1);
        sideParams.setMargins(space, 0, 0, space);
        sideParams.gravity = Gravity.CENTER_VERTICAL;
        // Spans both columns so the error and warning rows sit under the name and the extension
        // together.
        TableRow.LayoutParams spanParams = new TableRow.LayoutParams(0);
        spanParams.span = 2;

        TableRow r;

        // Row 1 -- select folder button
        r = new TableRow(context);
        table.addView(r, rowParams);

        final String path0 = getOutputPath();
        // When an output path exists it is used as given, otherwise the file name of the source;
        // in both cases only element 0 of splitExtension is kept, and the extension is added back
        // from getExtension() on confirm.
        String name = FileUtils.splitExtension((path0 == null) ? FileUtils.getFileName(getSourceName()) : path0)[0];

        FilenameTemplate t = new FilenameTemplate(AppSettings.getExternalFilename());
        // Set when the template has number tokens; it decides whether a successful save advances
        // the stored serial number.
        counterEnabled = t.getNumberTokens();
        // Resolved with the current serial number, so the suggested name matches the number that a
        // successful save will then advance past.
        name = t.resolve(name, 0, 0, AppSettings.getExternalSerialNumber()).trim();

        directory = AppSettings.getExternalFolder();
        // An unwritable stored folder is cleared here, so the button shows no usable folder until
        // the user picks one.
        if (!StorageHelper.canWriteUri(context, directory)) {
            directory = ""; // not writable
        }

        final Button button = new Button(context);
        button.setText(StorageHelper.resolveTreeDocumentId(context, directory));
        // Multi-line so that a long folder label wraps instead of being cut off.
        button.setSingleLine(false);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pass the cached path to the helper to use
                StorageHelper.requestLocalOrTreePath((BaseActivity) getAppContext(), directory, new StorageHelper.PathResultCallback() {
                    @Override
                    public void onPathResult(String path) {
                        directory = path.trim();                                            // remove whitespaces
                        button.setText(StorageHelper.resolveTreeDocumentId(context, directory));
                        AppSettings.setExternalFolder(directory);
                    }
                });
            }
        });
        r.addView(button, mainParams);

        // Row 2 -- file name and extension
        r = new TableRow(context);
        table.addView(r, rowParams);

        final EditText editText = WidgetUtils.newEditText(context);
        editText.setText(name);
        editText.setSingleLine(true);
        WidgetUtils.moveCursorToEndLater(editText);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        // IME_FLAG_NO_EXTRACT_UI keeps the full-screen landscape editor from covering the dialog,
        // and IME_ACTION_DONE gives a single-line Done key.
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        r.addView(editText, mainParams);
        editText.requestFocus();

        TextView extension = new TextView(context);
        extension.setText(getExtension());
        r.addView(extension, sideParams);

        // Row 3 -- the error message
        r = new TableRow(context);
        table.addView(r, rowParams);

        final TextView errorMessage = new TextView(context);
        errorMessage.setText(LocaleManager.getString2(context, 37));
        errorMessage.setTextColor(LocaleManager.getThemeColor(context, R.attr.myErrorTextColor));
        errorMessage.setGravity(Gravity.CENTER_HORIZONTAL);
        errorMessage.setPadding(0, 0, 0, space);
        // GONE takes no space; the row only shows once confirm finds an existing file.
        errorMessage.setVisibility(View.GONE);
        r.addView(errorMessage, spanParams);

        // Row 4 -- the warning
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            r = new TableRow(context);
            table.addView(r, rowParams);

            MessageBuilder mb = new MessageBuilder(LocaleManager.getString2(context, 337));
            mb.put("save_storage", LocaleManager.getString2(context, 334));

            TextView warning = new TextView(context);
            warning.setText(mb.build());
            warning.setTextColor(LocaleManager.getThemeColor(context, R.attr.myErrorTextColor));
            warning.setGravity(Gravity.CENTER_HORIZONTAL);
            warning.setPadding(0, 0, 0, space);
            r.addView(warning, spanParams);
        }

        // configure and show dialog
        d.setTitleAndMessage(LocaleManager.getString2(context, 333), null);
        d.setButtonText(2, LocaleManager.getString2(context, 46));
        d.setButtonText(1, LocaleManager.getString2(context, 66));
        d.setButtonText(0, LocaleManager.getString2(context, 43));
        // Button 1 stays hidden until a file with the chosen name is found, so the first press can
        // only be button 0 or button 2.
        d.setButtonVisible(1, false);
        d.setButtonListener(new PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(PopupBuilder dialog, int which) {
                // Any button other than 0 and 1 closes the dialog without saving.
                if ((which != 0) && (which != 1)) {
                    dialog.dismiss2();
                    return;
                }

                Editable text = editText.getText();
                // The text is trimmed before the extension is appended, so trailing spaces never
                // end up in front of the extension; the whole name is then cleaned.
                fileName = FileUtils.cleanFileName(text.toString().trim() + getExtension());
                // The dialog stays open on this error, so the user can pick another folder and
                // confirm again.
                if (!StorageHelper.isSupportedPath(directory)) {
                    sendErrorMessage(338, null);
                    return;
                }

                // This lookup doubles as the existence check: a non-null result means the target
                // file is already there.
                Uri uri = StorageHelper.getLocalFileUri(context, directory, fileName);
                // Saving goes ahead at once when replace was pressed or no file exists yet. On
                // confirm with an existing file, the user must press replace first. A null uri is
                // stored as well, so saveLollipop then creates the child itself.
                if ((which != 0) || (uri == null)) {
                    pendingUri = uri;
                    dialog.dismiss2();
                    finishSave();
                    return;
                }

                // a file was found: show the message and the replace button
                errorMessage.setVisibility(View.VISIBLE);
                // The dialog is not dismissed, so the user can press the revealed button 1 to save
                // over the file, or edit the name and press button 0, which repeats the lookup.
                dialog.setButtonVisible(1, true);
            }
        });
        d.setCustomView(table);
        d.show();
    }

    /**
     * Returns false only when the workaround does not apply (not API 19, image not encodable, or
     * the setting off), leaving error reporting to the caller; in every other case it reports
     * success or failure itself and returns true.
     */
    private boolean saveKitKat(String srcPath, String dstPath) {
        if ((Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) || !isEncodable() || !AppSettings.isSdWriteWorkaround()) {
            return false;
        } else {
            AnalyticsManager.getInstance().logEvent("etc", "kitkat-sd-workaround", null, 0);
        }

        Logger.log(getClass(), "saveKitKat: dstPath=" + dstPath);

        OutputStream output = null;
        Uri uri;
        try {
            // Any MediaStore entry for dstPath is removed before a fresh one is inserted; the
            // stream opened on the new entry's URI receives the image.
            FileUtils.deleteImageFromMediaStore(getAppContext(), dstPath);
            uri = insertImageIntoMediaStore(dstPath, false);
            if (uri == null) {
                sendErrorWithCallback(353, null, null);
                return true;
            }

            // Both exception types become code 13, so they reach the storage-error branch below
            // together with the path.
            try { output = getAppContext().getContentResolver().openOutputStream(uri); }
            catch (FileNotFoundException e) { throw new CodedException(null, dstPath, 13); }
            catch (Exception e) { throw new CodedException(null, dstPath, 13); }
            LIoUtil.copyFile(srcPath, output);
        } catch (CodedException ex) {
            // Code 28 gets a plain message with no details; codes 30, 13 and 2 start the
            // storage-error task for dstPath; anything else gets error 353.
            if (ex.matchesCode(28)) {
                sendErrorMessage(31, null);
            } else if (ex.matchesCode(30) || ex.matchesCode(13) || ex.matchesCode(2)) {
                sendTaskWithCallback(BugReport.getStorageErrorMessage(getAppContext(), dstPath), ex.describe(getAppContext()), ex);
            } else {
                sendErrorWithCallback(353, ex.describe(getAppContext()), ex);
            }
            return true;
        } finally {
            // The stream is closed on every path; a close failure is only printed and does not
            // turn a completed copy into an error.
            if (output != null) {
                try { output.close(); }
                catch (IOException ex) { ex.printStackTrace(); }
            }
        }

        sendUriResult(347, uri);
        // The serial number moves on only after a successful write, so a failed save suggests the
        // same number again.
        if (counterEnabled) {
            AppSettings.setExternalSerialNumber(AppSettings.getExternalSerialNumber() + 1);
        }

        scanMediaFile(dstPath);
        return true;
    }

    private void saveLollipop(String src) {
        OutputStream output = null;
        // The URI looked up in the dialog takes priority. The child is only created when none
        // was found then.
        Uri uri = (pendingUri != null) ? pendingUri : StorageHelper.createChildUri(getAppContext(), directory, getMimeType(), fileName);
        // A null URI is reported as error 353 before any stream is opened.
        if (uri == null) {
            sendErrorWithCallback(353, null, null);
            return;
        }

        Logger.log(getClass(), "saveLollipop: uri=" + uri);

        try {
            try { output = getAppContext().getContentResolver().openOutputStream(uri); }
            catch (FileNotFoundException e) { throw new CodedException(null, uri.toString(), 13); }
            catch (Exception e) { throw new CodedException(null, uri.toString(), 13); }
            LIoUtil.copyFile(src, output);
        } catch (CodedException ex) {
            if (ex.matchesCode(28)) {
                sendErrorMessage(31, null);
            } else if (ex.matchesCode(30) || ex.matchesCode(13) || ex.matchesCode(2)) {
                // Storage-class codes here give error 32, not the storage-error task that the
                // plain-path branches use.
                sendErrorWithCallback(32, ex.describe(getAppContext()), ex);
            } else {
                sendErrorWithCallback(353, ex.describe(getAppContext()), ex);
            }
            return;
        } finally {
            if (output != null) {
                try { output.close(); }
                catch (IOException ex) { ex.printStackTrace(); }
            }
        }

        sendUriResult(347, uri);
        if (counterEnabled) {
            AppSettings.setExternalSerialNumber(AppSettings.getExternalSerialNumber() + 1);
        }

        // The content URI is turned back into a file path for the media scan.
        scanMediaFile(FileUtils.getPathSafely(getAppContext(), uri));
    }

    @Override
    protected void onSaved() {
        String src;
        try {
            // The image is written once and its source path feeds whichever copy route follows; a
            // failure here stops the save before anything reaches the destination.
            src = writeImageFile();
        } catch (CodedException ex) {
            if (ex.matchesCode(28)) {
                sendErrorMessage(31, null);
            } else {
                sendErrorWithCallback(348, ex.describe(getAppContext()), ex);
            }
            return;
        }

        // Content-URI folders go through saveLollipop; any other directory is a plain path, for
        // example directory "/sdcard/Pictures" and fileName "cat.jpg" give dst
        // "/sdcard/Pictures/cat.jpg".
        if (StorageHelper.isContentUri(directory)) {
            saveLollipop(src);
        } else {
            final String dst = directory + "/" + fileName;
            File file = new File(dst);

            // Checked before the copy, because afterwards the file always exists and every save
            // would look like an overwrite.
            boolean edit = file.exists();
            // the KitKat workaround is only tried when the copy itself failed
            boolean dirReady = false;
            try {
                ensureParentDir(getAppContext(), dst);
                dirReady = true;
                LIoUtil.copyFile(src, dst);
            } catch (CodedException ex) {
                // A true result from saveKitKat means it already reported the outcome, so the
                // copy's exception is dropped; otherwise that exception is reported here by code.
                if (!dirReady || !saveKitKat(src, dst)) {
                    if (ex.matchesCode(28)) {
                        sendErrorMessage(31, null);
                    } else if (ex.matchesCode(30) || ex.matchesCode(13) || ex.matchesCode(2)) {
                        sendTaskWithCallback(BugReport.getStorageErrorMessage(getAppContext(), dst), ex.describe(getAppContext()), null);
                    } else {
                        sendErrorWithCallback(353, ex.describe(getAppContext()), ex);
                    }
                }
                return;
            }

            // The result is the file URI of dst, sent before the media index is updated.
            sendUriResult(347, Uri.fromFile(file));
            if (counterEnabled) {
                AppSettings.setExternalSerialNumber(AppSettings.getExternalSerialNumber() + 1);
            }

            // An overwritten file has its thumbnail dropped (encodable images only) and is
            // rescanned; a new file is inserted into MediaStore as an image or as a generic file,
            // depending on isEncodable().
            if (edit) {
                if (isEncodable()) {
                    FileUtils.deleteThumbnail(getAppContext(), dst);
                }
                scanMediaFile(dst);
            } else if (isEncodable()) {
                insertImageIntoMediaStore(dst, true);
            } else {
                insertFileIntoMediaStore(dst, true);
            }
        }
    }

}
