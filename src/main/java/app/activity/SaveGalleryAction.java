/*
 * Saves the edited image to the gallery without asking for a name: onBeforeSave picks the
 * destination from the stored gallery setting and onSaved names and writes the file. Option 0 maps
 * to the camera folder, and option 2 (direct MediaStore insertion) survives only below API 21. A
 * folder that is unwritable or unsupported triggers a prompt that lets the user pick another one.
 * Names come from the gallery filename template, with numeric suffixes added on plain paths so
 * that existing files are not overwritten. Writing goes through a new MediaStore row, a content
 * URI, a plain file copy or a KitKat MediaStore fallback, and each route reports errors by
 * exception code.
 */
package app.activity;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.iuarshi.android.photo.editor.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import app.activity.image.FilenameTemplate;
import app.analytics.AnalyticsManager;
import lib.error.CodedException;
import lib.error.FileMissingException;
import lib.io.LIoUtil;
import lib.log.Logger;
import lib.storage.FileUtils;
import lib.ui.widget.PopupBuilder;
import app.locale.LocaleManager;

/**
 * counterEnabled is only read to choose the MediaStore route; this class never advances a serial
 * number.
 */
public class SaveGalleryAction extends ImageSaver {

    /** Dialog value: destination directory */
    private String directory;

    /** Dialog value: file name */
    private String fileName;

    /** True to insert the image into the MediaStore instead of writing to a folder */
    private boolean counterEnabled;

    public SaveGalleryAction(Context context) {
        super(context, 330, R.drawable.save_gallery);
    }

    @Override
    public void onBeforeSave() {
        // The stored option is read as 0 (camera folder), 1 (chosen folder) or 2 (MediaStore row);
        // the first two steps below fold 0 and, on API 21+, 2 into 1.
        int option = AppSettings.getGalleryFolderIndex();
        String path = AppSettings.getGalleryFolder();

        // Option 0 takes the camera folder path and from here on is handled exactly like option 1.
        if (option == 0) {
            path = FileUtils.getCameraDirPath();
            option = 1;
        }

        // On API 21 and later option 2 is replaced by option 1 with an emptied path, which then
        // goes through the same checks as any folder.
        if ((Build.VERSION.SDK_INT >= 21) && (option == 2)) {
            path = "";
            option = 1;
        }

        // Only reachable below API 21; no folder or name is needed, so finishSave is called at
        // once.
        if (option == 2) {
            counterEnabled = true;
            finishSave();
        } else {
            counterEnabled = false;

            // check if writable
            if (!StorageHelper.canWriteUri(getAppContext(), path)) {
                path = "";
            }

            // request path if it is not supported
            if (!StorageHelper.isSupportedPath(path)) {
                final Context context = getAppContext();

                PopupBuilder d = new PopupBuilder(context);
                d.setTitleAndMessage(null, LocaleManager.getString2(context, 345));
                d.setButtonText(2, LocaleManager.getString2(context, 46));
                d.setButtonText(0, LocaleManager.getString2(context, 55));
                d.setButtonListener(new PopupBuilder.ButtonListener() {
                    @Override
                    public void onButtonClick(PopupBuilder dialog, int which) {
                        // The prompt closes on any button, but only button 0 goes on; any other
                        // button ends without calling finishSave, so nothing is saved.
                        dialog.dismiss2();
                        if (which == 0) {
                            // The picker starts at the public path, not at the stored folder.
                            StorageHelper.requestLocalOrTreePath((BaseActivity) context, FileUtils.getPublicPath(null, false), new StorageHelper.PathResultCallback() {
                                @Override
                                public void onPathResult(String path) {
                                    // The chosen folder is stored as option 1 before saving, and
                                    // the field is set before finishSave so that onSaved sees it.
                                    AppSettings.setGalleryLocation(1, path);
                                    directory = path;
                                    finishSave();
                                }
                            });
                        }
                    }
                });
                d.show();
            } else {
                directory = path;
                finishSave();
            }
        }
    }

    @Override
    protected void onSaved() {
        // The MediaStore route needs no file name, so naming is skipped.
        if (counterEnabled) {
            saveToMediaStore();
            return;
        }

        String name = FileUtils.getFileName(getSourceName());
        name = FileUtils.splitExtension(name)[0];

        FilenameTemplate template = new FilenameTemplate(AppSettings.getGalleryFilename());
        // The serial argument is always 0 here, so the same template and source give the same base
        // name each time; collisions are handled by suffixes below.
        name = template.resolve(name, 0, 0, 0);

        if (!StorageHelper.isContentUri(directory)) {
            // Up to 32 names are tried: name, then name_1 up to name_31, each followed by
            // getExtension(); if the first two exist, name_2 is used. The chosen fileName is left
            // in the field for saveToFile.
            for (int i = 0; i < 32; ++i) {
                fileName = name + ((i > 0) ? "_" + i : "") + getExtension();
                String path = directory + "/" + fileName;

                File file = new File(path);
                if (!file.exists()) {
                    saveToFile();
                    return;
                }
            }
            // All 32 names are taken: error 349 is sent and writeImageFile is never called.
            sendErrorMessage(349, null);
        } else {
            // For content URIs no extension is added and no collision check is made here; naming
            // is left to createChildUri.
            fileName = name;
            saveToFile();
        }
    }

    private void saveToMediaStore() {
        OutputStream output = null;
        String src;
        try {
            // The image is written before any MediaStore row is created, so a failure here leaves
            // no row behind.
            src = writeImageFile();
        } catch (CodedException ex) {
            if (ex.matchesCode(28)) {
                sendErrorMessage(31, null);
            } else {
                sendErrorWithCallback(348, ex.describe(getAppContext()), ex);
            }
            return;
        }

        ContentValues cv = new ContentValues();
        // The row gets an empty title and description; only the MIME type comes from the image.
        cv.put(MediaStore.Images.Media.TITLE, "");
        cv.put(MediaStore.Images.Media.DESCRIPTION, "");
        cv.put(MediaStore.Images.Media.MIME_TYPE, getMimeType());

        Uri uri = null;
        try {
            // An exception from insert and a null URI are both turned into CodedException, so one
            // handler deals with both.
            try { uri = getAppContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv); }
            catch (Exception ex) { throw new CodedException(ex); }

            if (uri == null) {
                throw new CodedException("MediaStore insert failed");
            }

            // A missing target becomes FileMissingException carrying the URI and its resolved
            // path; any other failure becomes code 13.
            try { output = getAppContext().getContentResolver().openOutputStream(uri); }
            catch (FileNotFoundException e) { throw new FileMissingException(uri.toString(), FileUtils.getPathSafely(getAppContext(), uri)); }
            catch (Exception e) { throw new CodedException(null, uri.toString(), 13); }
            LIoUtil.copyFile(src, output);
        } catch (CodedException ex) {
            // The row inserted above is deleted on failure so a failed save leaves no empty entry;
            // errors from the delete are ignored so the original error is still the one reported.
            if (uri != null) {
                try { getAppContext().getContentResolver().delete(uri, null, null); }
                catch (Exception e) { /* ignored */ }
            }

            if (ex.matchesCode(28)) {
                sendErrorMessage(31, null);
            } else if (ex.matchesCode(30) || ex.matchesCode(13) || ex.matchesCode(2)) {
                // null is passed because this route has no file path to name in the message.
                sendTaskWithCallback(BugReport.getStorageErrorMessage(getAppContext(), null), ex.describe(getAppContext()), ex);
            } else {
                sendErrorWithCallback(349, ex.describe(getAppContext()), ex);
            }
            return;
        } finally {
            if (output != null) {
                try { output.close(); }
                catch (IOException ex) { ex.printStackTrace(); }
            }
        }

        sendUriResult(347, uri);
        // The new row's URI is turned into a file path for the media scan.
        scanMediaFile(FileUtils.getPathSafely(getAppContext(), uri));
    }

    /**
     * Same contract as the caller expects: false only when not on API 19 or the setting is off;
     * otherwise the outcome is reported here and true is returned. No isEncodable check is made
     * before the MediaStore insert.
     */
    private boolean saveKitKat(String srcPath, String dstPath) {
        if ((Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) || !AppSettings.isSdWriteWorkaround()) {
            return false;
        } else {
            AnalyticsManager.getInstance().logEvent("etc", "kitkat-sd-workaround", null, 0);
        }

        Logger.log(getClass(), "saveKitKat: dstPath=" + dstPath);

        OutputStream output = null;
        Uri uri;
        try {
            // Any MediaStore entry for dstPath is removed, then a new one is inserted and its URI
            // receives the image through a stream.
            FileUtils.deleteImageFromMediaStore(getAppContext(), dstPath);
            uri = insertImageIntoMediaStore(dstPath, false);
            if (uri == null) {
                sendErrorWithCallback(349, null, null);
                return true;
            }

            try { output = getAppContext().getContentResolver().openOutputStream(uri); }
            catch (FileNotFoundException e) { throw new CodedException(null, dstPath, 13); }
            catch (Exception e) { throw new CodedException(null, dstPath, 13); }
            LIoUtil.copyFile(srcPath, output);
        } catch (CodedException ex) {
            if (ex.matchesCode(28)) {
                sendErrorMessage(31, null);
            } else if (ex.matchesCode(30) || ex.matchesCode(13) || ex.matchesCode(2)) {
                sendTaskWithCallback(BugReport.getStorageErrorMessage(getAppContext(), dstPath), ex.describe(getAppContext()), ex);
            } else {
                sendErrorWithCallback(349, ex.describe(getAppContext()), ex);
            }
            return true;
        } finally {
            if (output != null) {
                try { output.close(); }
                catch (IOException ex) { ex.printStackTrace(); }
            }
        }

        sendUriResult(347, uri);
        scanMediaFile(dstPath);
        return true;
    }

    private void saveLollipop(String src) {
        OutputStream output = null;

        // A new child is always created in the tree; on this route fileName carries no extension,
        // as set in onSaved.
        Uri uri = StorageHelper.createChildUri(getAppContext(), directory, getMimeType(), fileName);
        if (uri == null) {
            sendErrorWithCallback(349, null, null);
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
                // Storage-class codes give error 32 here instead of the storage-error task.
                sendErrorWithCallback(32, ex.describe(getAppContext()), ex);
            } else {
                sendErrorWithCallback(349, ex.describe(getAppContext()), ex);
            }
            return;
        } finally {
            if (output != null) {
                try { output.close(); }
                catch (IOException ex) { ex.printStackTrace(); }
            }
        }

        sendUriResult(347, uri);
        scanMediaFile(FileUtils.getPathSafely(getAppContext(), uri));
    }

    /**
     * Uses the directory and fileName left by onSaved, so it must only be called after naming.
     */
    private void saveToFile() {
        String src;

        try {
            src = writeImageFile();
        } catch (CodedException ex) {
            if (ex.matchesCode(28)) {
                sendErrorMessage(31, null);
            } else {
                sendErrorWithCallback(348, ex.describe(getAppContext()), ex);
            }
            return;
        }

        // Content-URI folders go to saveLollipop; plain paths are copied directly, with saveKitKat
        // as the fallback.
        if (StorageHelper.isContentUri(directory)) {
            saveLollipop(src);
        } else {
            final String dst = directory + "/" + fileName;

            // the KitKat workaround is only tried when the copy itself failed
            boolean dirReady = false;
            try {
                ensureParentDir(getAppContext(), dst);
                dirReady = true;
                LIoUtil.copyFile(src, dst);
            } catch (CodedException ex) {
                // If saveKitKat returns true it already reported the outcome and the copy's
                // exception is dropped; otherwise that exception is reported here by code.
                if (!dirReady || !saveKitKat(src, dst)) {
                    if (ex.matchesCode(28)) {
                        sendErrorMessage(31, null);
                    } else if (ex.matchesCode(30) || ex.matchesCode(13) || ex.matchesCode(2)) {
                        sendTaskWithCallback(BugReport.getStorageErrorMessage(getAppContext(), dst), ex.describe(getAppContext()), ex);
                    } else {
                        sendErrorWithCallback(349, ex.describe(getAppContext()), ex);
                    }
                }
                return;
            }

            sendUriResult(347, Uri.fromFile(new File(dst)));
            // The naming loop only picks names that do not exist yet, so the file is always
            // inserted as a new MediaStore image instead of being rescanned.
            insertImageIntoMediaStore(dst, true);
        }
    }

}
