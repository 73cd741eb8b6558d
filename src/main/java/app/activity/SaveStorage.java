/*
 * Saves the image to a user-chosen document location. onBeforeSave writes it to a temporary file
 * in a background progress task. When the task closes with a path, pickDestination proposes a name
 * from the filename template and opens a document picker. The picked URI is stored and finishSave
 * is called. onSaved copies the temporary file into that URI, reports the result, and on success
 * bumps the serial number and refreshes media data.
 */
package app.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import app.activity.image.FilenameTemplate;

import com.iuarshi.android.photo.editor.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import lib.error.CodedException;
import lib.error.FileMissingException;
import lib.io.LIoUtil;
import lib.log.Logger;
import lib.storage.FileUtils;
import lib.ui.widget.ProgressTask;

public class SaveStorage extends ImageSaver {

    private Uri mUri;
    private String mTemporaryPath;
    private boolean mNumberedFile;

    public SaveStorage(Context context) {
        super(context, 334, R.drawable.save_storage);
    }

    @Override
    public void onBeforeSave() {
        // Reset so a failed write leaves null and the picker is not opened.
        mTemporaryPath = null;
        ProgressTask task = new ProgressTask(getAppContext());
        task.setDismissListener(new ProgressTask.OnTaskDismissListener() {
            @Override
            public void onDismissed(ProgressTask sender) {
                // A null path means the background write failed and its error has already been
                // sent.
                if (mTemporaryPath != null) {
                    pickDestination();
                }
            }
        });
        task.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    mTemporaryPath = writeImageFile();
                } catch (CodedException cause) {
                    if (cause.matchesCode(28)) {
                        sendErrorMessage(31, (String) null);
                    } else {
                        String message = cause.describe(getAppContext());
                        sendErrorWithCallback(348, message, cause);
                    }
                }
            }
        });
    }

    private void pickDestination() {
        String path = getOutputPath();
        if (path == null) {
            path = FileUtils.getFileName(getSourceName());
        }
        String[] parts = FileUtils.splitExtension(path);

        FilenameTemplate template = new FilenameTemplate(AppSettings.getExternalFilename());
        // Remembers whether the template numbers files, so onSaved knows whether to bump the
        // serial.
        mNumberedFile = template.getNumberTokens();
        String filename = template.resolve(parts[0], 0L, 0L, AppSettings.getExternalSerialNumber()).trim();
        filename += getExtension();

        StorageHelper.createDocument(
            (BaseActivity) getAppContext(), getMimeType(), filename,
            new StorageHelper.UriPickCallback() {
                @Override
                public void onPicked(Uri destination) {
                    mUri = destination;
                    finishSave();
                }
            }
        );
    }

    @Override
    @TargetApi(19)
    protected void onSaved() {
        OutputStream os = null;
        Logger.log(getClass(), "mUri=" + mUri);

        try {
            try {
                os = getAppContext().getContentResolver().openOutputStream(mUri);
            } catch (FileNotFoundException cause) {
                throw new FileMissingException(mUri.toString(), FileUtils.getPathSafely(getAppContext(), mUri));
            } catch (Exception cause) {
                throw new CodedException(null, mUri.toString(), 13);
            }
            LIoUtil.copyFile(mTemporaryPath, os);
        } catch (CodedException cause) {
            // Code 28 becomes 31; codes 30, 13 and 2 are reported as 32 without the cause;
            // everything else is 353 with the cause.
            if (cause.matchesCode(28)) {
                sendErrorMessage(31, (String) null);
            } else if (!cause.matchesCode(30)
                    && !cause.matchesCode(13)
                    && !cause.matchesCode(2))
            {
                String message = cause.describe(getAppContext());
                sendErrorWithCallback(353, message, cause);
            } else {
                String message = cause.describe(getAppContext());
                sendErrorWithCallback(32, message, null);
            }

            try {
                // Removes the document the picker created so a failed save leaves no empty file; a
                // delete failure is only logged.
                DocumentsContract.deleteDocument(getAppContext().getContentResolver(), mUri);
            } catch (Throwable cause1) {
                cause1.printStackTrace();
            }
            return;
        } finally {
            // Runs before both the early return and the success path, so the stream is closed
            // either way.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException cause) {
                    cause.printStackTrace();
                }
            }
        }
        sendUriResult(347, mUri);

        // Increment the filename serial number after writing successfully
        if (mNumberedFile) {
            long value = AppSettings.getExternalSerialNumber() + 1L;
            AppSettings.setExternalSerialNumber(value);
        }

        String path = FileUtils.getPathSafely(getAppContext(), mUri);
        if (isEncodable()) {
            FileUtils.deleteThumbnail(getAppContext(), path);
        }
        scanMediaFile(path);
    }
}
