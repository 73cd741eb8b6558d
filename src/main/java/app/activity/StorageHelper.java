/*
 * Routes folder and file access through the Android document pickers on KitKat and later, and maps
 * picked or shared URIs to either plain external-storage paths or tree document URIs on a
 * removable volume. Pickers are launched through BaseActivity.startActivityForCallback, and
 * results come back in anonymous callbacks. Those callbacks persist read/write grants and hand a
 * path or URI to a caller-supplied interface. resolveUri is the main entry: primary-storage URIs
 * become file URIs, while paths on other volumes are turned into a volume id plus relative path,
 * using reflection, a /storage/<name> parse, or a probe file under the app's external files
 * directory. When the built document URI is not writable, the user is shown a dialog and then the
 * tree picker. Nothing is cached between calls; the only lasting state is the persisted URI grants
 * and the probe files written to the volumes.
 */
package app.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.activity.image.DoNotShowAgainDialog;
import app.activity.image.FileBrowser;
import app.analytics.AnalyticsManager;
import lib.error.CodedException;
import lib.log.Logger;
import lib.storage.FileUtils;
import app.locale.LocaleManager;

/**
 * Every member is static and the class holds no fields, so calls share nothing but the persisted
 * URI grants and files on storage. The annotation only marks the API level for lint; Lollipop-only
 * calls are still gated by runtime SDK checks in each method.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class StorageHelper {
    /**
     * Invoked only when the picker finishes with RESULT_OK; a cancelled picker produces no call at
     * all.
     */
    public interface UriPickCallback {
        void onPicked(Uri uri);
    }

    /**
     * Shows the do-not-show-again dialog first and launches the create-document picker from the
     * Runnable it is given. The picked document URI reaches the callback only if the picker
     * returns RESULT_OK.
     */
    public static void createDocument(final BaseActivity activity, final String mimeType, final String title, final UriPickCallback callback) {
        String msg;
        String url;
        // Lollipop and later get a different message string and help page than KitKat; the dialog
        // buttons and the rest of the flow are identical.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            msg = LocaleManager.getString2(activity, 314);
            url = "https://www.app-docs.example/help/lollipop-storage-access.html";
        } else {
            msg = LocaleManager.getString2(activity, 313);
            url = "https://www.app-docs.example/help/kitkat-storage-access.html";
        }
        DoNotShowAgainDialog.showDoNotShowAgain(activity, msg, LocaleManager.getString2(activity, 55), LocaleManager.getString2(activity, 46), url, new Runnable() {
            @Override
            public void run() {
                // CATEGORY_OPENABLE restricts the picker to documents that can be opened as
                // streams, which the caller needs in order to write to the returned URI.
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(mimeType);
                // With a null title, no EXTRA_TITLE is set and the picker falls back to its own
                // default name.
                if (title != null) {
                    intent.putExtra(Intent.EXTRA_TITLE, title);
                }

                activity.startActivityForCallback(intent, new BaseActivity.ResultCallback() {
                    @Override
                    public void onResult(int resultCode, Intent data) {
                        // Any other result code, including cancellation, ends the flow silently
                        // without calling the callback.
                        if (resultCode == Activity.RESULT_OK) {
                            callback.onPicked(data.getData());
                        }
                    }
                }, 21);
            }
        }, "KitKat.PickerOption");
    }

    /**
     * Asks the package manager whether any enabled activity handles an openable
     * ACTION_CREATE_DOCUMENT for the given MIME type. It always returns false before KitKat. If
     * the query throws, it returns true, so callers go on to try the picker.
     */
    public static boolean isCreateDocumentSupported(Context context, String mimeType) {
        boolean supported = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                supported = false;
                PackageManager pm = context.getPackageManager();
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(mimeType);
                // Flag 0 does not limit the results to activities with the default category, so
                // any matching activity counts.
                List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
                if (list != null) {
                    for (ResolveInfo info : list) {
                        if (info.activityInfo != null) {
                            // A single enabled activity is enough; disabled entries are skipped
                            // because they cannot be started.
                            if (info.activityInfo.isEnabled()) {
                                supported = true;
                                break;
                            }
                        }
                    }
                }
                if (!supported) {
                    Logger.log(StorageHelper.class, "ACTION_CREATE_DOCUMENT is not supported");
                }
            } catch (Throwable e) {
                e.printStackTrace();
                // An exception during the query is treated as the picker being present, the
                // opposite of the no-match result.
                supported = true;
            }
        }
        return supported;
    }

    /**
     * Only the external storage documents provider counts. URIs from any other document provider
     * return false, which sends them to the local-path branch in resolveUri.
     */
    private static boolean isExternalStorageUri(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isLocalPath(String filePath) {
        // Any string starting with "/" counts as local; a null argument throws
        // NullPointerException.
        return filePath.startsWith("/");
    }

    public static boolean isContentUri(String filePath) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && filePath.startsWith("content://");
    }

    public static boolean isSupportedPath(String filePath) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return filePath.startsWith("content://") || filePath.startsWith("/");
        } else {
            return filePath.startsWith("/");
        }
    }

    /**
     * For content URIs, wraps the string as a tree DocumentFile and returns its canWrite result,
     * with any exception giving false. Local paths, and every string before Lollipop, are reported
     * writable without touching the filesystem.
     */
    public static boolean canWriteUri(Context context, String filePath) {
        if (isContentUri(filePath)) {
            try {
                Uri uri = Uri.parse(filePath);
                DocumentFile df = DocumentFile.fromTreeUri(context, uri);
                return df.canWrite();
            } catch (Throwable e) {
                e.printStackTrace();
                return false;
            }
        } else{
            return true;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static String resolveTreeDocumentId(Context context, String filePath) {
        if (isContentUri(filePath)) {
            try {
                Uri uri = Uri.parse(filePath);
                if (isExternalStorageUri(uri)) {
                    String docId = DocumentsContract.getTreeDocumentId(uri);
                    return docId;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else if (!isLocalPath(filePath)) {
            return LocaleManager.getString2(context, 338);
        }

        return filePath;
    }

    /**
     * Treats filePath as a tree URI and asks the provider to create a child document with the
     * given MIME type and name, returning the new document's URI.
     */
    public static Uri createChildUri(Context context, String filePath, String fileMimeType, String fileName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Uri filePathUri = Uri.parse(filePath);
                DocumentFile df = DocumentFile.fromTreeUri(context, filePathUri);
                DocumentFile childDf = df.createFile(fileMimeType, fileName);
                // Null is returned when no child can be created, before Lollipop, or on any
                // exception.
                if (childDf != null) {
                    return childDf.getUri();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Uri getLocalFileUri(Context context, String filePath, String fileName) {
        // Before Lollipop isContentUri is always false, so this check reduces to isLocalPath.
        if (!isContentUri(filePath) && isLocalPath(filePath)) {
            // java.io.File collapses repeated separators, so a trailing "/" on filePath still
            // yields the same file.
            String fullPath = filePath + "/" + fileName;
            File file = new File(fullPath);
            if (file.exists()) {
                return Uri.fromFile(file);
            }
        }

        return null;
    }

    /**
     * Same probe as isCreateDocumentSupported, but for the folder picker and gated on Lollipop;
     * before that it always returns false, and a failing query returns true.
     */
    public static boolean isOpenDocumentTreeSupported(Context context) {
        boolean supported = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                supported = false;
                PackageManager pm = context.getPackageManager();
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
                if (list != null) {
                    for (ResolveInfo info : list) {
                        if (info.activityInfo != null) {
                            if (info.activityInfo.isEnabled()) {
                                supported = true;
                                break;
                            }
                        }
                    }
                }
                if (!supported) {
                    Logger.log(StorageHelper.class, "ACTION_OPEN_DOCUMENT_TREE is not supported");
                }
            } catch (Throwable e) {
                e.printStackTrace();
                supported = true;
            }
        }
        return supported;
    }

    /**
     * Receives either an absolute filesystem path or a tree URI string, depending on what was
     * picked and which UI chose it.
     */
    public interface PathResultCallback {
        void onPathResult(String filePath);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void requestTreePath(final BaseActivity activity, final PathResultCallback callback) {
        Logger.log(StorageHelper.class, "ACTION_OPEN_DOCUMENT_TREE");
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        activity.startActivityForCallback(intent, new BaseActivity.ResultCallback() {
            @Override
            public void onResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    Uri treeUri = data.getData();
                    Logger.log(StorageHelper.class, "treeUri= " + treeUri);
                    // The URI string is the default result; it is replaced only when the tree is
                    // on the primary volume.
                    String filePath = treeUri.toString();

                    if (isExternalStorageUri(treeUri)) {
                        try {
                            String docId = DocumentsContract.getTreeDocumentId(treeUri);

                            // String.split drops trailing empty strings, so a root id like
                            // "primary:" yields one element, and the length check picks the volume
                            // root. "primary:DCIM/Camera" becomes the external storage directory
                            // plus "/DCIM/Camera".
                            String[] split = docId.split(":");
                            String type = split[0];
                            Logger.log(StorageHelper.class, "treeUri= " + treeUri + ",docId=" + docId);

                            // The volume name is compared case-insensitively; anything other than
                            // primary keeps the content URI string.
                            if ("primary".equalsIgnoreCase(type)) {
                                if (split.length <= 1) {
                                    filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                                } else {
                                    filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + split[1];
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    // A grant is taken only when the result is still a content URI; converted
                    // primary paths need none. If taking the grant throws, the callback still
                    // receives the URI.
                    if (isContentUri(filePath)) {
                        try {
                            activity.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    callback.onPathResult(filePath);
                }
            }
        }, 21);
    }

    public static void requestLocalOrTreePath(final BaseActivity activity, String filePath, final PathResultCallback callback) {
        // the built-in file browser is used unless the tree picker is available and the folder picker setting allows it
        boolean useFileBrowser = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            boolean preferFileBrowser = AppSettings.getFolderPicker() == 1;

            if (isOpenDocumentTreeSupported(activity)) {
                useFileBrowser = preferFileBrowser;
            }
        }

        if (useFileBrowser) {
            File rootDir;
            // Content URI strings and other non-absolute values cannot seed the browser, so it
            // starts from the directory FileUtils.getExternalPath returns for a null argument.
            if (!filePath.startsWith("/")) {
                rootDir = new File(FileUtils.getExternalPath((String) null));
            } else {
                rootDir = new File(filePath);
            }

            (new FileBrowser(activity)).showBrowser(rootDir, false, null, new FileBrowser.OnFileChosenListener() {
                @Override
                public void onFileChosen(String filePath) {
                    // The browser's choice is passed straight through as a local path; no grant or
                    // conversion is involved.
                    callback.onPathResult(filePath);
                }
            });
        } else {
            // The dialog is shown before the folder picker so the user sees the instructions
            // first; requestTreePath runs from its Runnable.
            DoNotShowAgainDialog.showDoNotShowAgain(activity, LocaleManager.getString2(activity, 314), LocaleManager.getString2(activity, 55), LocaleManager.getString2(activity, 46), "https://www.app-docs.example/help/lollipop-storage-access.html", new Runnable() {
                @Override
                public void run() {
                    requestTreePath(activity, callback);
                }
            }, "StorageHelper.PickerOption");
        }
    }

    public interface PathPickCallback {
        /**
         * Receives the volume id, the part of the tree document id before ":".
         */
        void onPathPicked(String rootVolume);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void requestTreeUri(final BaseActivity activity, final PathPickCallback callback) {
        Logger.log(StorageHelper.class, "ACTION_OPEN_DOCUMENT_TREE");
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        activity.startActivityForCallback(intent, new BaseActivity.ResultCallback() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    Uri treeUri = data.getData();
                    Logger.log(StorageHelper.class, "treeUri=" + treeUri);

                    if (isExternalStorageUri(treeUri)) {
                        try {
                            String docId = DocumentsContract.getTreeDocumentId(treeUri);

                            String[] split = docId.split(":");
                            String type = split[0];

                            if ("primary".equalsIgnoreCase(type)) {
                                // error
                                Logger.log(StorageHelper.class, "error: the primary SD was selected");
                                // After the alert the method simply falls through, so no grant is
                                // taken and no callback is made.
                                activity.showAlertResId(38, (String) null, (CodedException) null);
                            } else {
                                if (split.length <= 1) {
                                    // OK
                                } else {
                                    Logger.log(StorageHelper.class, "error: non-root folder was selected");
                                    activity.showAlertResId(38, (String) null, (CodedException) null);
                                    return;
                                }

                                try {
                                    // The grant is persisted before the callback so the callee can
                                    // use the tree immediately; a failure here is only logged.
                                    activity.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                                try {
                                    // Exceptions thrown by the callback are caught here, so they
                                    // do not reach the outer catch, which would show an error
                                    // alert for a pick that succeeded.
                                    callback.onPathPicked(type);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                            Logger.log(StorageHelper.class, "error: exception");
                            activity.showAlertResId(38, null, new CodedException(e));
                        }
                    } else {
                        // error
                        Logger.log(StorageHelper.class, "error: the external SD was not selected");
                        activity.showAlertResId(38, (String) null, (CodedException) null);
                    }
                }
            }
        }, 21);
    }

    /**
     * Releases every persisted URI grant held by this app, each with exactly the read/write modes
     * it holds. A failure on one entry is logged and the loop continues, so the remaining grants
     * are still released.
     */
    public static void releaseAllPermissions(Context context) {
        ContentResolver contentResolver = context.getContentResolver();

        List<UriPermission> permList = contentResolver.getPersistedUriPermissions();
        if (permList != null) {
            for (UriPermission perm : permList) {
                try {
                    // The mode is rebuilt from the flags the grant actually has, since a grant may
                    // hold read only, write only, or both.
                    int mode = 0;
                    if (perm.isReadPermission()) {
                        mode |= Intent.FLAG_GRANT_READ_URI_PERMISSION;
                    }
                    if (perm.isWritePermission()) {
                        mode |= Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    }
                    contentResolver.releasePersistableUriPermission(perm.getUri(), mode);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @TargetApi(21)
    public static Uri buildTreeUri(String volume, String relativePath) {
        Uri uriTree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", volume + ":");
        Uri uriDocs = DocumentsContract.buildDocumentUriUsingTree(uriTree, volume + ":" + (relativePath == null ? "" : relativePath));
        return uriDocs;
    }

    /**
     * Reads one short text value straight from the filesystem. It returns null when the file is
     * missing, cannot be read, is empty, or holds only whitespace.
     */
    private static String readTextFile(String pathName) {
        File file = new File(pathName);
        String result = null;
        InputStream input = null;

        try {
            input = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            // Only a single read of up to 1024 bytes is made, so anything beyond the first chunk
            // returned is ignored; at end of file read returns -1, which the length check rejects.
            int length = input.read(buffer, 0, 1024);
            if (length > 0) {
                // The value is trimmed, so a trailing newline in the file does not break
                // comparisons against a probe value.
                String value = (new String(buffer, 0, length, "UTF-8")).trim();
                if (value.isEmpty()) {
                    // pass
                } else {
                    result = value;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return result;
    }

    @TargetApi(21)
    private static boolean writeProbeFile(Context context, String uuid, String relativePath, String fileName, String value) {
        Uri uriDir = buildTreeUri(uuid, relativePath);
        // For volume "ABCD-1234", relativePath "Android/data/pkg/files" and name "uuid.txt", the
        // document id is "ABCD-1234:Android/data/pkg/files/uuid.txt".
        Uri uriFile = buildTreeUri(uuid, relativePath + "/" + fileName);

        boolean exist = false;
        ContentResolver contentResolver = context.getContentResolver();

        InputStream input = null;
        try {
            // check the existence of the probe file
            try {
                // The stream is opened only to test existence; it is never read and is closed in
                // the finally block.
                input = contentResolver.openInputStream(uriFile);
                exist = true;
            } catch (IllegalArgumentException e) {
                // the file does not exist
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
                return false;
            }
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

        if (exist) {
            Logger.log(StorageHelper.class, fileName + " exist");
        } else {
            Logger.log(StorageHelper.class, fileName + " does not exist");
            try {
                // The returned URI replaces the one built from the path, so the write below
                // targets the document the provider actually created.
                uriFile = DocumentsContract.createDocument(contentResolver, uriDir, "text/plain", fileName);
                if (uriFile == null) {
                    Logger.log(StorageHelper.class, fileName + " create failed");
                    return false;
                }
            } catch (Throwable e) {
                e.printStackTrace();
                Logger.log(StorageHelper.class, fileName + " create failed");
                return false;
            }

            Logger.log(StorageHelper.class, fileName + " create success: " + uriFile);
        }

        OutputStream output = null;
        try {
            try {
                output = contentResolver.openOutputStream(uriFile);
                output.write(value.getBytes("UTF-8"));
                Logger.log(StorageHelper.class, fileName + " write success");
                // Returning inside the try still runs the finally block, so the stream is closed
                // after a successful write as well.
                return true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

        // Reached when opening or writing the output stream throws; the stream, if opened, has
        // already been closed.
        Logger.log(StorageHelper.class, fileName + " write failed");
        return false;
    }

    // writes a timestamp probe file through the tree uri and checks that it reads back through the file path
    private static boolean verifyUuidWritable(Context context, String parentPath, String relativePath, String uuid) {
        // The current time in milliseconds makes each probe value fresh, so a uuid_.txt left by an
        // earlier run cannot match by accident.
        String value = "" + (new Date().getTime());
        if (writeProbeFile(context, uuid, relativePath, "uuid_.txt", value)) {
            // The file is written through the volume's document URI but read back through the
            // filesystem path. A match proves the volume id and parentPath name the same volume.
            // For example, "/storage/ABCD-1234" with "Android/data/pkg/files" gives
            // "/storage/ABCD-1234/Android/data/pkg/files/uuid_.txt".
            String fullPath = parentPath + "/" + relativePath + "/uuid_.txt";

            String rvalue = readTextFile(fullPath);
            if (rvalue != null && rvalue.equals(value)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the volume id saved by writeUuidFile directly from the filesystem; it returns null if
     * the file is absent or blank.
     */
    private static String readUuidFile(String parentPath, String relativePath) {
        String fullPath = parentPath + "/" + relativePath + "/uuid.txt";
        return StorageHelper.readTextFile(fullPath);
    }

    /**
     * Stores the volume id as the contents of uuid.txt in the probe directory, so a later
     * resolveUri call can recover the id without a picker.
     */
    private static boolean writeUuidFile(Context context, String relativePath, String uuid) {
        return writeProbeFile(context, uuid, relativePath, "uuid.txt", uuid);
    }

    /**
     * Receives the original URI, a file URI for primary storage, or a tree document URI on a
     * removable volume.
     */
    public interface UriResultCallback {
        void onResult(Uri uri);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void requestTreeForUuid(final BaseActivity activity, final String requestedUuid, final String relativePath, final UriResultCallback callback) {
        Logger.log(StorageHelper.class, "ACTION_OPEN_DOCUMENT_TREE for uuid=" + requestedUuid);
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        activity.startActivityForCallback(intent, new BaseActivity.ResultCallback() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    Uri treeUri = data.getData();
                    Logger.log(StorageHelper.class, "treeUri=" + treeUri);

                    if (isExternalStorageUri(treeUri)) {
                        try {
                            String docId = DocumentsContract.getTreeDocumentId(treeUri);

                            String[] split = docId.split(":");
                            String uuid = split[0];

                            if ("primary".equalsIgnoreCase(uuid)) {
                                // error
                                Logger.log(StorageHelper.class, "error: the primary SD was selected");
                                activity.showAlertResId(38, (String) null, (CodedException) null);
                            } else {
                                // requestedUuid must be non-null, because equals is called on it;
                                // resolveUri passes split[0], which String.split never returns as
                                // null.
                                if (!requestedUuid.equals(uuid)) {
                                    // error
                                    Logger.log(StorageHelper.class, "error: the external SD was not selected: requestedUuid(" + requestedUuid + ") != uuid(" + uuid + ")");
                                    activity.showAlertResId(38, (String) null, (CodedException) null);
                                    return;
                                }

                                Uri uriDocs = StorageHelper.buildTreeUri(uuid, relativePath);

                                // fromSingleUri asks the provider about this one document, so
                                // canWrite reflects the grant just given by the picker and the
                                // document's own flags.
                                DocumentFile dfParent = DocumentFile.fromSingleUri(activity, uriDocs);
                                if (dfParent.canWrite()) {
                                    try {
                                        // The grant is persisted only after writability is
                                        // confirmed, so a tree that fails the check leaves no
                                        // lasting grant.
                                        activity.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }

                                    deliverUri(uriDocs, "converted to tree document uri", callback);
                                } else {
                                    Logger.log(StorageHelper.class, "error: not writable");
                                    activity.showAlertResId(38, (String) null, (CodedException) null);
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                            Logger.log(StorageHelper.class, "error: exception");
                            activity.showAlertResId(38, null, new CodedException(e));
                        }
                    } else {
                        // error
                        Logger.log(StorageHelper.class, "error: the external SD was not selected");
                        activity.showAlertResId(38, (String) null, (CodedException) null);
                    }
                }
            }
        }, 21);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void requestTreeForPath(final BaseActivity activity, final String parentPath, final String relativePath, final String relativePath2, final UriResultCallback callback) {
        Logger.log(StorageHelper.class, "ACTION_OPEN_DOCUMENT_TREE for path=" + parentPath);
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        activity.startActivityForCallback(intent, new BaseActivity.ResultCallback() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    Uri treeUri = data.getData();
                    Logger.log(StorageHelper.class, "treeUri=" + treeUri);

                    if (isExternalStorageUri(treeUri)) {
                        try {
                            String docId = DocumentsContract.getTreeDocumentId(treeUri);

                            String[] split = docId.split(":");
                            String uuid = split[0];

                            if ("primary".equalsIgnoreCase(uuid)) {
                                // error
                                Logger.log(StorageHelper.class, "error: the primary SD was selected");
                                activity.showAlertResId(38, (String) null, (CodedException) null);
                            } else {
                                boolean valid = false;

                                // the selected volume must be the one that holds the probe directory
                                if (verifyUuidWritable(activity, parentPath, relativePath, uuid)) {
                                    // uuid.txt is written only after the round trip succeeds, so a
                                    // saved id has been verified against this volume at least
                                    // once.
                                    if (writeUuidFile(activity, relativePath, uuid)) {
                                        valid = true;
                                    }
                                }

                                if (valid) {
                                    // A null relativePath2 makes buildTreeUri address the volume
                                    // root document.
                                    Uri uriDocs = StorageHelper.buildTreeUri(uuid, relativePath2);

                                    DocumentFile dfParent = DocumentFile.fromSingleUri(activity, uriDocs);
                                    if (dfParent.canWrite()) {
                                        try {
                                            activity.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }

                                        deliverUri(uriDocs, "converted to tree document uri", callback);
                                        return;
                                    }
                                }

                                // Reached when the probe fails, uuid.txt cannot be written, or the
                                // target document is not writable.
                                Logger.log(StorageHelper.class, "error: not valid or writable");
                                activity.showAlertResId(38, (String) null, (CodedException) null);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                            Logger.log(StorageHelper.class, "error: exception");
                            activity.showAlertResId(38, null, new CodedException(e));
                        }
                    } else {
                        // error
                        Logger.log(StorageHelper.class, "error: the external SD was not selected");
                        activity.showAlertResId(38, (String) null, (CodedException) null);
                    }
                }
            }
        }, 21);
    }

    /**
     * Logs the outcome and invokes the callback synchronously on the current thread; every success
     * path and fallback in this class delivers through here.
     */
    private static void deliverUri(Uri uri, String message, UriResultCallback callback) {
        Logger.log(StorageHelper.class, message + ": result=" + uri);
        callback.onResult(uri);
    }

    /**
     * Pre-Marshmallow converter. It looks up the mounted non-primary volume whose path equals or
     * contains filePath and takes its volume id and relative path. It then either delivers a
     * writable tree document URI or shows the dialog that leads to requestTreeForUuid. It returns
     * true whenever a volume matched, even if the result comes later or never; false sends
     * resolveUri to the legacy converter.
     */
    private static boolean convertForLollipop(final BaseActivity activity, Uri uri, String filePath, final UriResultCallback callback) {
        Logger.log(StorageHelper.class, "converter for Lollipop");
        boolean converted = false;

        String uuid = null;
        String relativePath = null;

        try {
            StorageManager mStorageManager = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);

            // the storage volume methods are hidden, so they are called by reflection
            Method methodGetVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
            Object volumeInfoArray[] = (Object[]) methodGetVolumeList.invoke(mStorageManager);

            // The first matching volume wins because of the breaks; an exception anywhere in the
            // reflection leaves uuid null and the method returns false.
            for (Object volume : volumeInfoArray) {
                Method methodGetState = volume.getClass().getMethod("getState");
                final String state = (String) methodGetState.invoke(volume);
                final Method methodIsPrimary = volume.getClass().getMethod("isPrimary");
                boolean isPrimary = (Boolean) methodIsPrimary.invoke(volume);

                if (!isPrimary) {
                    if (state.equals(Environment.MEDIA_MOUNTED)) {
                        Method methodGetPath = volume.getClass().getMethod("getPath");
                        String path = (String) methodGetPath.invoke(volume);

                        Method methodGetUuid = volume.getClass().getMethod("getUuid");
                        String rawUuid = (String) methodGetUuid.invoke(volume);

                        if (path != null && rawUuid != null) {
                            // The trailing slash is stripped so the prefix check can add its own.
                            // Volume "/storage/ABCD-1234/" and file "/storage/ABCD-1234/DCIM" give
                            // relativePath "DCIM", while "/storage/ABCD-12345" does not match.
                            if (path.endsWith("/")) {
                                path = path.substring(0, path.length() - 1);
                            }

                            if (filePath.equals(path)) {
                                uuid = rawUuid;
                                relativePath = "";
                                break;
                            }

                            if (filePath.startsWith(path + "/")) {
                                uuid = rawUuid;
                                relativePath = filePath.substring(path.length() + 1);
                                break;
                            }

                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (uuid != null) {
            Logger.log(StorageHelper.class, "uuid=" + uuid + ",path=" + relativePath);

            try {
                Uri uriDocs = StorageHelper.buildTreeUri(uuid, relativePath);

                DocumentFile dfParent = DocumentFile.fromSingleUri(activity, uriDocs);
                if (dfParent.canWrite()) {
                    deliverUri(uriDocs, "converted to tree document uri #LP", callback);
                    return true;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // uuid and relativePath are reassigned above, so they are not effectively final; final
            // copies are needed for capture by the anonymous Runnable.
            final String uuidCopy = uuid;
            final String relativePathCopy = relativePath;
            DoNotShowAgainDialog.showDoNotShowAgain(activity, LocaleManager.getString2(activity, 315), LocaleManager.getString2(activity, 55), LocaleManager.getString2(activity, 46), "https://www.app-docs.example/help/lollipop-storage-root-access.html", new Runnable() {
                @Override
                public void run() {
                    requestTreeForUuid(activity, uuidCopy, relativePathCopy, callback);
                }
            }, "StorageHelper.PickerRootOption");

            // True here means the flow is now owned by the dialog and picker, not that a URI was
            // delivered.
            converted = true;
        }

        return converted;
    }

    /**
     * Marshmallow-and-later converter that parses "/storage/<name>/<rest>" instead of querying
     * volumes. "/storage/ABCD-1234/DCIM/Camera" gives name "ABCD-1234" and relativePath
     * "DCIM/Camera", while "/storage/ABCD-1234" gives relativePath "". It returns false for paths
     * outside /storage, excluded names, and roots that are missing or not directories.
     */
    private static boolean convertForMarshmallow(final BaseActivity activity, Uri uri, String filePath, final UriResultCallback callback) {
        Logger.log(StorageHelper.class, "converter for Marshmallow");
        boolean converted = false;

        String uuid = null;
        String relativePath = "";

        if (filePath.startsWith("/storage/")) {
            // 9 is the length of "/storage/", so s1 starts at the volume name.
            String s1 = filePath.substring(9);
            int endIndex = s1.indexOf('/');
            String rootName;
            if (endIndex < 0) {
                rootName = s1;
            } else {
                rootName = s1.substring(0, endIndex);
                relativePath = s1.substring(endIndex + 1);
            }

            if (rootName.length() > 0) {
                // These names are never treated as volume ids; the method returns false for them
                // and resolveUri tries the legacy converter.
                if (rootName.equals("emulated") || rootName.equals("self")) {
                    // pass
                } else {
                    String sdPath = "/storage/" + rootName;
                    if (rootName.equals("extSdCard") || rootName.equals("external_SD") || rootName.equals("ext_sd") || rootName.startsWith("sdcard")) {
                        // pass
                    } else {
                        File file = new File(sdPath);
                        if (file.exists()) {
                            if (file.isDirectory()) {
                                // When the volume root is writable through the filesystem, the
                                // original URI is delivered unchanged and no document URI is
                                // involved.
                                if (file.canWrite()) {
                                    Logger.log(StorageHelper.class, file.getAbsolutePath() + " : writable directory");

                                    deliverUri(uri, "uri is writable", callback);
                                    return true;
                                }

                                uuid = rootName;
                                // converted stays true from here on: the method either delivers a
                                // writable tree URI or hands the flow to the dialog.
                                converted = true;

                                try {
                                    Uri uriDocs = StorageHelper.buildTreeUri(uuid, relativePath);

                                    DocumentFile dfParent = DocumentFile.fromSingleUri(activity, uriDocs);
                                    if (dfParent.canWrite()) {
                                        deliverUri(uriDocs, "converted to tree document uri #MM", callback);
                                        return true;
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                                final String uuidCopy = uuid;
                                final String relativePathCopy = relativePath;
                                DoNotShowAgainDialog.showDoNotShowAgain(activity, LocaleManager.getString2(activity, 315), LocaleManager.getString2(activity, 55), LocaleManager.getString2(activity, 46), "https://www.app-docs.example/help/lollipop-storage-root-access.html", new Runnable() {
                                    @Override
                                    public void run() {
                                        requestTreeForUuid(activity, uuidCopy, relativePathCopy, callback);
                                    }
                                }, "StorageHelper.PickerRootOption");

                                converted = true;
                            } else {
                                Logger.log(StorageHelper.class, file.getAbsolutePath() + " : not directory");
                            }
                        } else {
                            Logger.log(StorageHelper.class, file.getAbsolutePath() + " : not exist");
                        }
                    }
                }
            }
        }

        return converted;
    }

    /**
     * Resolution order: before Lollipop, or without a folder picker, the URI passes through
     * unchanged. External-storage document URIs become file URIs on the primary volume, and tree
     * URIs or a picker prompt elsewhere. Every other URI is mapped to a local path and then
     * through the Marshmallow or Lollipop converter, falling back to the probe-file converter.
     */
    public static void resolveUri(final BaseActivity activity, Uri uri, final UriResultCallback callback) {
        Logger.log(StorageHelper.class, "uri=" + uri);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // support only File Uri on pre-Lollipop
            deliverUri(uri, "pre-Lollipop", callback);
        } else if (!isOpenDocumentTreeSupported(activity)) {
            deliverUri(uri, "No ACTION_OPEN_DOCUMENT_TREE provider", callback);
        } else if (isExternalStorageUri(uri)) {
            try {
                // getDocumentId needs a document URI; if it throws, the outer catch delivers the
                // original URI.
                String docId = DocumentsContract.getDocumentId(uri);

                final String[] split = docId.split(":");
                final String uuid = split[0];
                // A root id such as "ABCD-1234:" splits into one element, so relativePath is null
                // and buildTreeUri addresses the volume root.
                String relativePath = split.length > 1 ? split[1] : null;

                // "primary:Pictures" becomes a file URI for the external storage directory plus
                // "/Pictures".
                if ("primary".equalsIgnoreCase(uuid)) {
                    String filePath;
                    if (split.length <= 1) {
                        // external storage
                        filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    } else {
                        filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + split[1];
                    }

                    Uri fileUri = Uri.fromFile(new File(filePath));
                    deliverUri(fileUri, "converted to local path", callback);
                } else {
                    try {
                        Uri uriDocs = StorageHelper.buildTreeUri(uuid, relativePath);

                        DocumentFile dfParent = DocumentFile.fromSingleUri(activity, uriDocs);
                        if (dfParent.canWrite()) {
                            deliverUri(uriDocs, "converted to tree document uri ##", callback);
                            return;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    DoNotShowAgainDialog.showDoNotShowAgain(activity, LocaleManager.getString2(activity, 315), LocaleManager.getString2(activity, 55), LocaleManager.getString2(activity, 46), "https://www.app-docs.example/help/lollipop-storage-root-access.html", new Runnable() {
                        @Override
                        public void run() {
                            // The anonymous class recomputes the relative path from the final
                            // split array, because the local relativePath is not declared final.
                            requestTreeForUuid(activity, uuid, split.length > 1 ? split[1] : null, callback);
                        }
                    }, "StorageHelper.PickerRootOption");
                }
            } catch (Throwable e) {
                e.printStackTrace();

                // Any failure on this branch falls back to delivering the original URI.
                deliverUri(uri, "error", callback);
            }
        } else {
            // A null or non-absolute result goes straight to the final else, which delivers the
            // original URI.
            String filePath = FileUtils.getPathSafely(activity, uri);

            if (filePath != null && filePath.startsWith("/")) {
                String canonicalPath = null;
                try {
                    // The canonical path resolves symbolic links; it is kept only when it differs
                    // from filePath, so the checks below can try both spellings.
                    canonicalPath = (new File(filePath)).getCanonicalPath();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                if (canonicalPath != null && canonicalPath.equals(filePath)) {
                    canonicalPath = null;
                }
                Logger.log(StorageHelper.class, "local path=" + filePath + ",canonical path=" + canonicalPath);

                String external_storage_path = Environment.getExternalStorageDirectory().getAbsolutePath();
                String external_storage_path_2 = external_storage_path + "/";

                // The prefix includes a trailing slash, so a sibling directory whose name merely
                // starts with the same characters is not counted as primary storage.
                if (filePath.equals(external_storage_path) || filePath.startsWith(external_storage_path_2)) {
                    // OK
                    deliverUri(uri, "uri is primary sd", callback);
                } else if (canonicalPath != null && (canonicalPath.equals(external_storage_path) || canonicalPath.startsWith(external_storage_path_2))) {
                    deliverUri(uri, "uri is primary sd", callback);
                } else {
                    boolean converted;
                    // The canonical spelling is preferred for the converters, since it is the one
                    // more likely to match real mount points.
                    String filePath2 = canonicalPath != null ? canonicalPath : filePath;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        converted = convertForMarshmallow(activity, uri, filePath2, callback);
                    } else {
                        converted = convertForLollipop(activity, uri, filePath2, callback);
                    }

                    if (!converted) {
                        Logger.log(StorageHelper.class, "legacy converter");
                        // Prefix for the analytics label: SDK level, brand, and model followed by
                        // the matched volume path.
                        String logPrefix = "" + Build.VERSION.SDK_INT + "-" + Build.BRAND + "-" + Build.MODEL + "-";

                        // Index 0 is the primary volume's directory, so the loop starts at 1;
                        // entries for unavailable volumes are null and are skipped.
                        File[] fileList = activity.getExternalFilesDirs(null);

                        if (fileList != null && fileList.length > 1) {
                            for (int i = 1, m = fileList.length; i < m; i++) {
                                File dir = fileList[i];
                                if (dir != null) {
                                    try {
                                        // Climbing four parents turns
                                        // /storage/ABCD-1234/Android/data/pkg/files into
                                        // /storage/ABCD-1234. A missing parent throws
                                        // NullPointerException, which the catch below turns into
                                        // skipping this entry.
                                        String legacyPath = dir.getParentFile().getParentFile().getParentFile().getParentFile().getAbsolutePath(); // dir is <volume>/Android/data/<package>/files
                                        Logger.log(StorageHelper.class, "[" + i + "]: " + legacyPath);

                                        String matchedPath = null;
                                        if (filePath.equals(legacyPath) || filePath.startsWith(legacyPath + '/')) {
                                            matchedPath = filePath;
                                        } else if (canonicalPath != null && (canonicalPath.equals(legacyPath) || canonicalPath.startsWith(legacyPath + '/'))) {
                                            matchedPath = canonicalPath;
                                        }

                                        if (matchedPath != null) {
                                            // The app's files directory relative to the volume
                                            // root, such as "Android/data/pkg/files"; it serves as
                                            // the probe directory.
                                            String probeRelativePath = dir.getAbsolutePath().substring(legacyPath.length() + 1);

                                            String relativePath = null;
                                            // When the match equals the volume path itself,
                                            // relativePath stays null and the volume root is used.
                                            if (matchedPath.length() >= legacyPath.length() + 1) {
                                                relativePath = matchedPath.substring(legacyPath.length() + 1);
                                            }

                                            // read uuid and then check uuid and relative path
                                            String uuid = readUuidFile(legacyPath, probeRelativePath);
                                            if (uuid != null) {
                                                // A saved id is used only after a fresh round-trip
                                                // probe succeeds, so a uuid.txt that no longer
                                                // matches the volume falls through to the picker.
                                                if (verifyUuidWritable(activity, legacyPath, probeRelativePath, uuid)) {
                                                    Uri uriDocs = StorageHelper.buildTreeUri(uuid, relativePath);

                                                    DocumentFile dfParent = DocumentFile.fromSingleUri(activity, uriDocs);
                                                    if (dfParent.canWrite()) {
                                                        deliverUri(uriDocs, "converted to tree document uri ##", callback);
                                                        AnalyticsManager.getInstance().logEvent("etc", "uuid-by-legacy", logPrefix + legacyPath, 0);
                                                        return;
                                                    }
                                                }

                                                Logger.log(StorageHelper.class, "not valid uuid: uuid=" + uuid);
                                            }

                                            // With no valid saved id, the user is shown the
                                            // dialog, and requestTreeForPath learns and verifies
                                            // the id from the pick. The analytics event is logged
                                            // on both the saved-id path and this one.
                                            final String legacyPathCopy = legacyPath;
                                            final String probeRelativePathCopy = probeRelativePath;
                                            final String finalRelativePath = relativePath;
                                            DoNotShowAgainDialog.showDoNotShowAgain(activity, LocaleManager.getString2(activity, 315), LocaleManager.getString2(activity, 55), LocaleManager.getString2(activity, 46), "https://www.app-docs.example/help/lollipop-storage-root-access.html", new Runnable() {
                                                @Override
                                                public void run() {
                                                    requestTreeForPath(activity, legacyPathCopy, probeRelativePathCopy, finalRelativePath, callback);
                                                }
                                            }, "StorageHelper.PickerRootOption");
                                            AnalyticsManager.getInstance().logEvent("etc", "uuid-by-legacy", logPrefix + legacyPath, 0);
                                            return;
                                        }
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // No secondary volume's files directory matched either spelling of the
                            // path, so the original URI is delivered.
                            deliverUri(uri, "uri is not on external SD", callback);
                        } else {
                            // getExternalFilesDirs returned null or only the primary entry.
                            deliverUri(uri, "no external SD cards", callback);
                        }
                    }
                }
            } else {
                deliverUri(uri, "uri is not local path", callback);
            }

        }
    }

    /**
     * Returns external volumes as a map from mount path to volume name or id. From Marshmallow,
     * /storage subdirectories that are not writable are listed, excluding dot-names and the names
     * convertForMarshmallow also skips, plus "enc_emulated". On KitKat and Lollipop, mounted
     * non-primary volumes come from reflection as path to id. Below KitKat, or after a reflection
     * error, the map stays empty or partial.
     */
    public static Map<String, String> getExternalVolumes(Context context) {
        Map<String, String> result = new HashMap<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            File dir = new File("/storage");
            if (dir.exists()) {
                File[] list = dir.listFiles();
                if (list != null) {
                    for (File file : list) {
                        if (file.isDirectory()) {
                            String name = file.getName();
                            if (name.startsWith(".")) {
                                continue;
                            }

                            if (name.equals("emulated") || name.equals("self") || name.equals("enc_emulated")) {
                                // pass
                            } else if (name.equals("extSdCard") || name.equals("external_SD") || name.equals("ext_sd") || name.startsWith("sdcard")) {
                                // pass
                            } else if (!file.canWrite()) {
                                result.put(file.getAbsolutePath(), name);
                            }
                        }
                    }
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

                // the storage volume methods are hidden, so they are called by reflection
                Method methodGetVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
                Object volumeInfoArray[] = (Object[]) methodGetVolumeList.invoke(mStorageManager);

                for (Object volume : volumeInfoArray) {
                    Method methodGetState = volume.getClass().getMethod("getState");
                    final String state = (String) methodGetState.invoke(volume);
                    final Method methodIsPrimary = volume.getClass().getMethod("isPrimary");
                    boolean isPrimary = (Boolean) methodIsPrimary.invoke(volume);

                    if (!isPrimary) {
                        if (state.equals(Environment.MEDIA_MOUNTED)) {
                            Method methodGetPath = volume.getClass().getMethod("getPath");
                            String path = (String) methodGetPath.invoke(volume);

                            Method methodGetUuid = volume.getClass().getMethod("getUuid");
                            String uuid = (String) methodGetUuid.invoke(volume);

                            if (path != null && uuid != null) {
                                if (path.endsWith("/")) {
                                    path = path.substring(0, path.length() - 1);
                                }

                                // Paths are stored without a trailing slash; if two volumes report
                                // the same path, the later one overwrites the earlier in the
                                // HashMap.
                                result.put(path, uuid);
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return result;
    }

}
