/*
 * Describes the image being edited: its URI, MIME type, byte size, modification time, pixel size,
 * path, display name, metadata, and the template variables built from these. load looks up size
 * and time through the file system or the content resolver and reads the metadata. loadFromPath
 * takes the path and name straight from the URI and clears the metadata. Both end with refresh,
 * which rebuilds the template variables from the current name and metadata.
 */
package app.editor;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.util.List;

import lib.image.exif.ImageMetadata;
import lib.shape.TemplateVariables;
import lib.storage.FileUtils;

public class ImageSource {

    private Uri uri;
    private String mimeType;
    private long size;
    private long lastModified;
    private int width;
    private int height;
    private String path;
    private String name;

    private final ImageMetadata metadata = new ImageMetadata();
    private final TemplateVariables task = new TemplateVariables();

    public void load(Context context, Uri uri, int width, int height) {
        this.uri = uri;
        // Reset first so that a URI with another scheme, or a failed query, leaves them at 0
        // rather than keeping values from an earlier image.
        this.size = 0L;
        this.lastModified = 0L;

        // get file size and timestamp
        String scheme = uri.getScheme();
        if("file".equals(scheme)) {
            File file = new File(uri.getPath());
            this.size = file.length();
            this.lastModified = file.lastModified();
        }
        else if("content".equals(scheme)) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, null, null, null, null);
                if(cursor != null && cursor.moveToFirst()) {
                    int column = cursor.getColumnIndex(OpenableColumns.SIZE);
                    if(!cursor.isNull(column)) {
                        this.size = Long.parseLong(cursor.getString(column));
                    }
                    column = cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
                    if(column >= 0) {
                        // The media store keeps this column in seconds, so it is multiplied by
                        // 1000 to match the milliseconds that File.lastModified gives.
                        this.lastModified = cursor.getLong(column) * 1000L;
                    }
                }
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // set numeric properties
        this.width = width;
        this.height = height;

        // set basic properties
        this.path = FileUtils.getPathSafely(context, uri);
        this.name = FileUtils.getDisplayName(context, uri);
        this.mimeType = FileUtils.getMimeType(context, uri);

        // Loaded before the MIME fallback below, which uses the type read from the metadata when
        // FileUtils finds none.
        this.metadata.load(context, uri);
        if(this.mimeType == null) {
            this.mimeType = this.metadata.getMimeType();
        }
        if(this.mimeType == null) {
            this.mimeType = "image/unknown";
        }

        // Must come after the metadata load so the template variables see the new image's values.
        refresh();
    }

    // for direct loading
    public void loadFromPath(Context context, Uri uri, int width, int height) {

        this.uri = uri;
        this.size = 0L;

        // set numeric properties
        this.width = width;
        this.height = height;

        String path = uri.getPath();
        // The leading slash is dropped, so a URI path "/a/b.jpg" gives path "a/b.jpg", and its
        // last segment "b.jpg" becomes the name.
        if(path.startsWith("/")) {
            path = path.substring(1);
        }

        // set name and path from uri
        this.path = path;
        List<String> segments = uri.getPathSegments();
        if(segments != null && segments.size() > 0) {
            this.name = segments.get(segments.size() - 1);
        }
        else {
            this.name = path;
        }

        // get mime type
        this.mimeType = FileUtils.getMimeType(context, uri);

        // clear metadata
        this.metadata.reset();

        if(this.mimeType == null) {
            this.mimeType = "image/unknown";
        }

        refresh();
    }

    /**
     * Can be called again after the name or metadata change. It clears the variables first, so
     * none are left over from before.
     */
    public void refresh() {
        // set task variables
        this.task.clearVariables();
        this.task.setName(this.name);
        this.task.putVariablesFrom(metadata);
    }

    public Uri getUri() {
        return uri;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getSize() {
        return size;
    }

    public long getLastModified() {
        return lastModified;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public ImageMetadata getMetadata() { return this.metadata; }

    public TemplateVariables getTask() { return this.task; }
}
