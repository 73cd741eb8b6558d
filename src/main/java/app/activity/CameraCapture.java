/*
 * Starts an external camera app to take one photo into a file owned by this app. launchCamera
 * builds the file name from the camera name template, prepares the target in app storage (falling
 * back to internal storage), grants every matching camera activity read and write access to its
 * content URI and starts the capture. The file URI stays available through getOutputUri for
 * reading the result, and revokePermission withdraws the grant afterwards.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.List;

import app.activity.image.FilenameTemplate;
import lib.log.Logger;
import lib.error.CodedException;
import lib.io.LIoUtil;
import lib.storage.FileUtils;
import lib.storage.ScreenUtils;

public class CameraCapture {
    /**
     * contentUri is what the camera app receives and is granted access to; outputUri is the plain
     * file URI of the same file.
     */
    private Uri contentUri, outputUri;

    public Uri getOutputUri() {
        return outputUri;
    }

    /**
     * Makes the target file slot empty and sets both URIs for it; on failure both URIs are null
     * and a CodedException is thrown.
     */
    private void prepareFile(BaseActivity context, String dir, String filename, boolean overwrite) throws CodedException {
        if (overwrite) {
            // With overwrite set, all files in the folder are deleted first.
            FileUtils.deleteFilesIn(dir);
        }

        File file = new File(dir + "/" + filename);

        // A leftover file of the same name is deleted; a failure here is only logged.
        if (file.exists()) {
            try {
                LIoUtil.delete(file);
            } catch (CodedException e) {
                e.printStackTrace();
            }
        }

        try {
            this.outputUri = Uri.fromFile(file);
            this.contentUri = FileProvider.getUriForFile(context, "com.iuarshi.android.photo.editor.fileprovider", file);
        } catch (IllegalArgumentException e) {
            this.outputUri = null;
            this.contentUri = null;
            throw new CodedException(e);
        }
    }

    public void launchCamera(BaseActivity context, int request_code, boolean overwrite) {
        if (!ScreenUtils.hasCameraAccess(context)) {
            context.showAlertResId(19, null, null);
            return;
        }

        FilenameTemplate template = new FilenameTemplate(AppSettings.getCameraFilename());
        // The template is resolved with empty and zero arguments and always gets a ".jpg" suffix.
        String filename = template.resolve("", 0, 0, 0) + ".jpg";

        try {
            String dir = FileUtils.getAppStoragePath(context, "camera", null);

            // An unwritable folder is treated like any other failure, so the internal storage
            // fallback below is tried.
            if (!new File(dir).canWrite()) {
                throw new CodedException("canWrite", dir, 1);
            }

            prepareFile(context, dir, filename, overwrite);
        } catch (CodedException e) {
            try {
                e.printStackTrace();

                // Already on internal storage means there is nowhere else to try, so the error is
                // passed on to the alert.
                if (FileUtils.isUsingInternalStorage(context)) {
                    throw e;
                } else {
                    String dir = FileUtils.getInternalFilePath(context, "camera", (String) null);
                    prepareFile(context, dir, filename, overwrite);
                }
            } catch (CodedException e1) {
                // Errors with code 28 get their own alert without details; all others show the
                // error description.
                if(e1.matchesCode(28)) {
                    context.showAlertResId(31, null, null);
                } else {
                    context.showAlertResId(39, e1.describe(context), e1);
                }

                return;
            }
        }

        Logger.log(CameraCapture.class, "ContentUri=" + contentUri);

        Intent camera_intent = new Intent();
        camera_intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the photo to contentUri.
        camera_intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);

        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(camera_intent, PackageManager.MATCH_DEFAULT_ONLY);

        if(list != null) {
            for (ResolveInfo info : list) {
                try {
                    // Every activity that can handle the capture intent is granted access, since
                    // the one the user picks is not known ahead; a failing grant is only logged.
                    context.grantUriPermission(info.activityInfo.packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (Throwable ignored) {
                    ignored.printStackTrace();
                }
            }
        }

        context.startActivityWithFallback(null, camera_intent, request_code, 19);
    }

    /**
     * Withdraws the grant given in launchCamera and forgets the URI, so further calls do nothing
     * until the next launch.
     */
    public void revokePermission(Context context) {
        if (contentUri != null) {
            Logger.log(CameraCapture.class, "revokeUriPermission=" + contentUri);

            try {
                context.revokeUriPermission(contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }

            contentUri = null;
        }
    }
}
