/*
 * Builds and cleans file-system paths for app, public and camera storage, and turns content and
 * document URIs into file paths or media-store actions. getAppStoragePath picks the external app
 * files dir when present, else the internal one, and remembers that choice per Context in
 * dirCache, so later calls and isUsingInternalStorage see the same root. Directories it hands out
 * get a .nomedia marker from createDirWithNoMedia. Media-store helpers pass absolute paths through
 * normalizePath so their queries match stored DATA values. getPathSafely wraps resolveUriPath,
 * which branches on document authority or URI scheme and mostly ends in getDataColumn queries.
 */
package lib.storage;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;
import java.util.WeakHashMap;

import lib.AppPaths;
import lib.error.CodedException;
import lib.error.ExternalStorageAccessException;
import lib.error.ExternalStorageNoneException;
import lib.error.ExternalStorageReadOnlyException;
import lib.io.LIoUtil;
import lib.log.Logger;

public class FileUtils {

    /**
     * Receives the path and content URI reported when a scan started by scanMediaFile completes;
     * exceptions it throws are printed, not propagated.
     */
    public interface ScanCallback { void onScanned(String path, Uri uri); }

    // Cached app storage root per context, prefixed with "E" (external) or "I" (internal).
    private static WeakHashMap<Context, String> dirCache = new WeakHashMap<>();

    /**
     * Appends name under the primary external storage root, e.g. name "a/b" gives root + "/a/b"; a
     * null name returns the root alone.
     */
    public static String getExternalPath(String name) {
        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (name != null) rootPath += "/" + name;
        return rootPath;
    }

    /**
     * Creates DCIM/Camera if needed but ignores any failure, so the returned path may not exist.
     */
    public static String getCameraDirPath() {
        String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
        String dir = root + "/Camera";
        try { LIoUtil.mkdirs(new File(dir)); } catch (CodedException ignored) { }
        return dir;
    }

    /**
     * Ensures dir exists and holds an empty .nomedia file. A mkdirs error matching code 17 is
     * tolerated and any other is rethrown; a failure to create the marker is only printed, so the
     * method can return without it.
     */
    public static void createDirWithNoMedia(String dir) throws CodedException {
        File noMediaFile = new File(dir);
        try { LIoUtil.mkdirs(noMediaFile); } catch (CodedException e) { if (!e.matchesCode(17)) throw e; }
        File mediaFile = new File(dir, ".nomedia");
        if (!mediaFile.exists()) {
            try { mediaFile.createNewFile(); } catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * Creates subDir with .nomedia under the internal files dir on every call; name, if non-null,
     * is appended but not created. A null files dir is reported as ExternalStorageAccessException.
     */
    public static String getInternalFilePath(Context context, String subDir, String name) throws CodedException {
        File tempFilesDir = context.getFilesDir();
        if (tempFilesDir == null) throw new ExternalStorageAccessException();
        String rootPath = tempFilesDir.getAbsolutePath() + "/" + subDir;
        createDirWithNoMedia(rootPath);
        if (name != null) rootPath += "/" + name;
        return rootPath;
    }

    /**
     * Returns root/subDir or root/subDir/name, creating root/subDir with .nomedia. The external
     * storage state is checked before getExternalFilesDir, so on an uncached Context a card that
     * is not mounted throws and the internal fallback is never reached.
     */
    public static String getAppStoragePath(Context context, String subDir, String name) throws CodedException {
        String cached = dirCache.get(context);
        String root;
        // The cached value is a prefix letter plus the path, e.g. "E/x/files" strips to
        // "/x/files". An internal root skips the mount check because it does not depend on
        // external media.
        if (cached != null && cached.length() >= 1) {
            root = cached.substring(1);
            if (!cached.startsWith("I")) {
                String status = Environment.getExternalStorageState();
                // Read-only media throws ExternalStorageReadOnlyException; any other non-mounted
                // state throws ExternalStorageNoneException carrying the status.
                if (!Environment.MEDIA_MOUNTED.equals(status)) {
                    if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)) throw new ExternalStorageReadOnlyException();
                    else if (true) throw new ExternalStorageNoneException(status);
                }
            }
        } else {
            String status = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(status)) {
                if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)) throw new ExternalStorageReadOnlyException();
                else if (true) throw new ExternalStorageNoneException(status);
            }
            // A null external files dir falls back to the internal files dir, cached with "I",
            // which makes isUsingInternalStorage return true for this Context.
            File filesDir = context.getExternalFilesDir(null);
            if (filesDir != null) {
                root = filesDir.getAbsolutePath();
                dirCache.put(context, "E" + root);
            } else {
                filesDir = context.getFilesDir();
                if (filesDir == null) throw new ExternalStorageAccessException();
                root = filesDir.getAbsolutePath();
                dirCache.put(context, "I" + root);
            }
        }
        root += "/" + subDir;
        createDirWithNoMedia(root);
        if (name != null) root += "/" + name;
        return root;
    }

    /**
     * Reflects only the cached choice: false before getAppStoragePath has cached a root for this
     * Context, or after the entry has been dropped.
     */
    public static boolean isUsingInternalStorage(Context context) {
        String dir = dirCache.get(context);
        return dir != null && dir.startsWith("I");
    }

    /**
     * Folder named by AppPaths.getPath under the external root; a failure to create it is ignored
     * when createDir is set.
     */
    public static String getPublicPath(String name, boolean createDir) {
        String root = getExternalPath(AppPaths.getPath());
        if (createDir) try { LIoUtil.mkdirs(new File(root)); } catch (CodedException ignored) { }
        if (name != null) root += "/" + name;
        return root;
    }

    /**
     * Deletes only plain files directly inside dirPath, keeping .nomedia and leaving
     * subdirectories untouched. A missing or unreadable dir is a no-op, and each failed delete is
     * skipped.
     */
    public static void deleteFilesIn(String dirPath) {
        File[] files = null;
        try { files = (new File(dirPath)).listFiles(); } catch (Exception ignored) { }
        if (files == null) return;
        for (File file : files) {
            if (file.isFile() && !file.getName().equals(".nomedia")) {
                try { LIoUtil.delete(file); } catch (CodedException ignored) { }
            }
        }
    }

    /**
     * Only absolute paths change. getCanonicalPath resolves symlinks and dot segments, and the
     * input is kept if it throws.
     */
    public static String normalizePath(String path) {
        if (path != null && path.startsWith("/")) {
            try { path = (new File(path)).getCanonicalPath(); } catch (Throwable t) { t.printStackTrace(); }
            final String OLD_ROOT = "/storage/emulated/legacy";
            // Matching the exact root or root plus "/" keeps "/storage/emulated/legacyX"
            // untouched, while "/storage/emulated/legacy/DCIM/a.jpg" becomes the current root +
            // "/DCIM/a.jpg" before API 23.
            if (Build.VERSION.SDK_INT < 23 && (path.equals(OLD_ROOT) || path.startsWith(OLD_ROOT + "/"))) {
                path = Environment.getExternalStorageDirectory().getAbsolutePath() + path.substring(OLD_ROOT.length());
            }
        }
        return path;
    }

    /**
     * Returns text after the last slash; a path with no slash comes back whole, and a trailing
     * slash gives an empty name.
     */
    public static String getFileName(String path) {
        int p1 = path.lastIndexOf('/');
        if (p1 >= 0) path = path.substring(p1 + 1);
        return path;
    }

    /**
     * Splits at the last slash into parent and name: "a/b/c.txt" gives "a/b" and "c.txt", "c.txt"
     * gives "" and "c.txt", and "/x" gives "" and "x".
     */
    public static String[] splitPath(String path) {
        int p1 = path.lastIndexOf('/');
        if (p1 < 0) return new String[] {"", path};
        else return new String[] {path.substring(0, p1), path.substring(p1 + 1)};
    }

    /**
     * Splits at the last dot, keeping the dot with the extension: "a/b.tar.gz" gives "a/b.tar" and
     * ".gz". The dot is searched in the whole string, so "d.x/f" gives "d" and ".x/f".
     */
    public static String[] splitExtension(String path) {
        int p1 = path.lastIndexOf('.');
        if (p1 < 0) return new String[] {path, ""};
        else return new String[] {path.substring(0, p1), path.substring(p1)};
    }

    public static String removeExtension(String path) {
        int p1 = path.lastIndexOf('.');
        if (p1 >= 0) path = path.substring(0, p1);
        return path;
    }

    /**
     * Strips directories before searching for the dot, so "d.x/f" yields "" and "a/b.JPG" yields
     * ".JPG" with its case kept.
     */
    public static String getExtension(String path) {
        int p1 = path.lastIndexOf('/');
        if (p1 >= 0) path = path.substring(p1 + 1);
        p1 = path.lastIndexOf('.');
        return (p1 >= 0) ? path.substring(p1) : "";
    }

    /**
     * Trimming runs after replacement, so a whitespace-only name returns an empty string rather
     * than "(invalid)".
     */
    public static String cleanFileName(String name) {
        return replaceInvalidChars(name).trim();
    }

    /**
     * Cleans only the last segment and keeps the parent as given; a trailing slash leaves an empty
     * name, so "a/b/" returns "a/b".
     */
    public static String cleanPath(String path) {
        String[] tokens = splitPath(path);
        if (TextUtils.isEmpty(tokens[1])) return tokens[0];
        else return tokens[0] + "/" + cleanFileName(tokens[1]);
    }

    /**
     * Empty, "." and ".." map to "(invalid)". Otherwise length is preserved: each slash,
     * backslash, asterisk or question mark becomes an underscore, e.g. "a?b" gives "a_b".
     */
    private static String replaceInvalidChars(String path) {
        if (TextUtils.isEmpty(path) || ".".equals(path) || "..".equals(path)) return "(invalid)";
        int len = path.length();
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            char c = path.charAt(i);
            if (isValidFileNameChar(c)) sb.append(c);
            else sb.append('_');
        }
        return sb.toString();
    }

    private static boolean isValidFileNameChar(char ch) {
        switch (ch) {
            case '/': case '\\': case '*': case '?': return false;
        }
        return true;
    }

    /**
     * Reads the display name of the first row. If the query throws, returns no rows or lacks the
     * column, it falls back to the URI path after the last slash. Because p1 must be above 0, a
     * path like "/name" keeps its slash, and a null path gives "".
     */
    public static String getDisplayName(final Context context, final Uri uri) {
        Cursor cursor = null;
        final String[] PROJ = new String[] { MediaStore.Images.ImageColumns.DISPLAY_NAME };
        try {
            cursor = context.getContentResolver().query(uri, PROJ, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                int col = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME);
                cursor.moveToFirst();
                return cursor.getString(col);
            }
        } catch (Exception e) { e.printStackTrace(); } finally { if (cursor != null) cursor.close(); }
        String path = uri.getPath();
        if (path == null) path = "";
        int p1 = path.lastIndexOf('/');
        if (p1 > 0) path = path.substring(p1 + 1);
        return path;
    }

    /**
     * Content URIs are typed by the resolver; other URIs are typed from the URL extension via
     * MimeTypeMap, with webp filled in when the map has no entry. Returns null when the type is
     * unknown.
     */
    public static String getMimeType(Context context, final Uri uri) {
        String mime = null;
        if ("content".equals(uri.getScheme())) {
            try { mime = context.getContentResolver().getType(uri); } catch (Exception e) { e.printStackTrace(); }
        } else {
            final String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
            if (mime == null && ext.equals("webp")) mime = "image/webp";
        }
        return mime;
    }

    /**
     * The thumbnail goes first, while the image row still exists, because
     * deleteThumbnailFromMediaStore finds it through the image's _id. Then rows whose DATA equals
     * the normalized path are deleted and the count is logged.
     */
    public static void deleteImageFromMediaStore(Context context, String path) {
        if (context == null || path == null || !path.startsWith("/")) return;
        path = normalizePath(path);
        deleteThumbnailFromMediaStore(context, path, false);
        int n = 0;
        try {
            n = context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.ImageColumns.DATA + "=?", new String[] { path });
        } catch (Exception e) { e.printStackTrace(); }
        Logger.log(FileUtils.class, "deleteImageFromMediaStore: path=" + path + "," + n);
    }

    /**
     * Deletes the thumbnail file and then asks the media store for the thumbnail again.
     */
    public static void deleteThumbnail(Context context, String path) {
        deleteThumbnailFromMediaStore(context, path, true);
    }

    /**
     * Finds the image _id by exact DATA match, then its mini thumbnail row, and deletes that
     * thumbnail file. Only the first matching image is handled. Parse or query failures are
     * printed and the method returns quietly.
     */
    public static void deleteThumbnailFromMediaStore(Context context, String path, boolean deleteCachedThumbnails) {
        if (path == null || !path.startsWith("/")) return;
        path = normalizePath(path);
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + " = ?",
                    new String[] { path }, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                String image_id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                // The first cursor is closed and nulled before the variable is reused, so the
                // finally block closes only the thumbnail cursor.
                cursor.close();
                cursor = null;
                long id = Long.parseLong(image_id);
                cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(context.getContentResolver(), id,
                        MediaStore.Images.Thumbnails.MINI_KIND, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
                    Logger.log(FileUtils.class, "deleteThumbnail: path=" + path + ",id=" + image_id + ",thumbnailPath=" + filePath);
                    try { LIoUtil.delete(filePath); } catch (CodedException ignored) { }
                    if (deleteCachedThumbnails) {
                        // Requesting the mini thumbnail after its file is gone lets the media
                        // store produce it again; the returned bitmap is discarded and any failure
                        // ignored.
                        try { MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id,
                                MediaStore.Images.Thumbnails.MINI_KIND, null); } catch (Throwable ignored) { }
                    }
                }
            }
        } catch (Exception e) { e.printStackTrace(); } finally { if (cursor != null) cursor.close(); }
    }

    /**
     * Requires a context and an absolute path, and scans the normalized path through the
     * application context. Callback exceptions are printed so the completion log line still runs.
     */
    public static void scanMediaFile(Context context, String path, final ScanCallback callback) {
        if (context == null || path == null || !path.startsWith("/")) return;
        path = normalizePath(path);
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[] { path },
                null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                if (callback != null) try { callback.onScanned(path, uri); } catch (Exception e) { e.printStackTrace(); }
                Logger.log(FileUtils.class, "MediaScannerConnection.scanFile.onScanCompleted: path=" + path + ",uri=" + uri);
            }
        });
    }

    /**
     * Exact authority matches used by resolveUriPath to choose its branch.
     */
    public static boolean isExternalStorageUri(Uri uri) { return "com.android.externalstorage.documents".equals(uri.getAuthority()); }
    public static boolean isDownloadsUri(Uri uri) { return "com.android.providers.downloads.documents".equals(uri.getAuthority()); }
    public static boolean isMediaDocumentUri(Uri uri) { return "com.android.providers.media.documents".equals(uri.getAuthority()); }
    public static boolean isGooglePhotosUri(Uri uri) { return "com.google.android.apps.photos.content".equals(uri.getAuthority()); }

    /**
     * Reads the _data column of the first row. A failed query, an empty result or a missing column
     * gives null, and the cursor is closed in finally.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String column = "_data";
        String[] projection = { column };
        Cursor cursor = null;
        String result = null;

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) result = cursor.getString(cursor.getColumnIndexOrThrow(column));
        } catch (Exception e) { e.printStackTrace(); }
        finally { if (cursor != null) cursor.close(); }

        return result;
    }

    /**
     * Document URIs branch by authority. Other content URIs read _data, or return the last segment
     * for the isGooglePhotosUri authority, and file URIs return their path. Other schemes and
     * unlisted document authorities yield null.
     */
    private static String resolveUriPath(Context context, Uri uri) {
        String result = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageUri(uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                // Document ids take the form "type:relative", e.g. "primary:DCIM/a.jpg" gives
                // external root + "/DCIM/a.jpg"; an id without a colon resolves to the volume
                // root.
                String[] split = docId.split(":");
                final String type = split[0];
                if ("primary".equalsIgnoreCase(type)) {
                    if (split.length > 1) result = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + split[1];
                    else result = Environment.getExternalStorageDirectory().getAbsolutePath();
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // From API 23 a secondary volume is looked for at /storage/<type>, e.g.
                        // "1234-ABCD:x" gives "/storage/1234-ABCD/x", and is used only if that
                        // directory exists.
                        String path = "/storage/" + type;
                        final File f = new File(path);
                        if (f.exists() && f.isDirectory()) {
                            if (split.length > 1) result = path + "/" + split[1];
                            else result = path;
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // Look up the secondary volume by UUID through hidden StorageManager APIs.
                        try {
                            StorageManager sm = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
                            // Skips primary and unmounted volumes and matches type against each
                            // volume's uuid, trimming a trailing slash before joining. Any
                            // reflection failure is printed and leaves result null.
                            Object[] volumes = (Object[])sm.getClass().getMethod("getVolumeList").invoke(sm);
                            for (Object volume : volumes) {
                                String mounted = (String)volume.getClass().getMethod("getState").invoke(volume);
                                boolean primary = (Boolean)volume.getClass().getMethod("isPrimary").invoke(volume);
                                if (!primary && mounted.equals(Environment.MEDIA_MOUNTED)) {
                                    String path = (String)volume.getClass().getMethod("getPath").invoke(volume);
                                    String uuid = (String)volume.getClass().getMethod("getUuid").invoke(volume);
                                    if (path != null && uuid != null) {
                                        if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
                                        if (type.equals(uuid)) {
                                            if (split.length > 1) result = path + "/" + split[1];
                                            else result = path;
                                            break;
                                        }
                                    }
                                }
                            }
                        } catch (Throwable t) { t.printStackTrace(); }
                    }
                }
            } else if (isDownloadsUri(uri)) {
                // Download ids are parsed as numbers; a non-numeric id throws
                // NumberFormatException, which is caught in getPathSafely.
                String id = DocumentsContract.getDocumentId(uri);
                result = getDataColumn(context, ContentUris.withAppendedId(Uri.parse(
                        "content://downloads/public_downloads"), Long.valueOf(id)), null, null);
            } else if (isMediaDocumentUri(uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":");
                String type = split[0];
                // Types other than image, video and audio leave _uri null, so the query fails
                // inside getDataColumn and gives null. An id without a colon makes split[1] throw.
                Uri _uri = null;
                if ("image".equals(type)) _uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                else if ("video".equals(type)) _uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                else if ("audio".equals(type)) _uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                result = getDataColumn(context, _uri, "_id=?", new String[] { split[1] });
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            result = isGooglePhotosUri(uri) ? uri.getLastPathSegment() : getDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) result = uri.getPath();
        return result;
    }

    /**
     * Catches any Throwable from resolution and prints it, so callers get null instead of an
     * exception.
     */
    public static String getPathSafely(Context context, Uri uri) {
        String result = null;
        try { result = resolveUriPath(context, uri); } catch (Throwable t) { t.printStackTrace(); }
        return result;
    }
}
