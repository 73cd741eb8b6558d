/*
 * Keeps the list of recently edited images, newest first, and their files in the app's "recent"
 * folder. The list is read lazily from that folder once per process; add names the image now being
 * edited, the listener from getStamp records which history entry holds its latest state, and flush
 * moves that entry's files into the folder and trims the list to maxCount. All shared state is
 * changed under the instance's lock.
 */
package app.editor;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import lib.error.CodedException;
import lib.image.bitmap.BitmapHolder;
import lib.image.exif.ImageMetadata;
import lib.storage.FileUtils;

/**
 * The images edited last, kept as "recent/[id]-r-b" (and "-r-a" for alpha) copies of their newest
 * history entry and opened again through "recent://photo.editor.example/[id]" URIs.
 */
public class RecentImages {

    public static class Entry {
        public Uri file;
        public long id;
        public boolean compressed;  // stored with alpha (ARGB_8888)
        public boolean outdated;  // newer recent images exist
    }

    private static RecentImages instance;

    private final ArrayList<Entry> entries = new ArrayList<>();
    private boolean loaded = false;
    private int maxCount = 10;
    private Uri currentUri = null;
    /**
     * -1 until the listener reports a stored history entry; flush does nothing while it is
     * negative.
     */
    private long currentStoreId = -1;
    private boolean currentAlpha = false;

    public static synchronized RecentImages getInstance() {
        if (instance == null) {
            instance = new RecentImages();
        }
        return instance;
    }

    // Told by the history store each time the current image is stored or reloaded
    public static BitmapHolder.LoadListener getStamp() {
        return new BitmapHolder.LoadListener() {
            @Override
            public boolean onLoaded(Context context, long entryId, int width, int height, boolean hasAlpha) {
                RecentImages recent = getInstance();
                synchronized (recent) {
                    recent.currentStoreId = entryId;
                    recent.currentAlpha = hasAlpha;
                }
                return true;
            }
        };
    }

    public synchronized void setMaxCount(Context context, int max) {
        // A negative limit becomes 0, which makes trim delete every entry and its files.
        maxCount = Math.max(max, 0);
        // Loading first makes entries from an earlier process count toward the limit.
        load(context);
        trim(context);
    }

    // The copies kept in "recent/" by an earlier process, newest first.
    private void load(Context context) {
        if (loaded) {
            return;
        }
        // Set before listing, so a storage error is not retried later in the process.
        loaded = true;
        File[] files;
        try {
            files = new File(FileUtils.getAppStoragePath(context, "recent", null)).listFiles();
        } catch (CodedException e) {
            e.printStackTrace();
            return;
        }
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Newest modification time first, so the list order survives a restart.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (File file : files) {
            String name = file.getName();
            if (name.endsWith("-r-b")) {
                try {
                    Entry entry = new Entry();
                    // Strips the four-character suffix: "123-r-b" gives id 123; a name with a
                    // non-numeric stem is skipped.
                    entry.id = Long.parseLong(name.substring(0, name.length() - 4));
                    entry.file = Uri.parse("recent://photo.editor.example/" + entry.id);
                    entry.compressed = new File(file.getParent(), entry.id + "-r-a").exists();
                    entries.add(entry);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Names the image being edited; a recent one moves to the front.
    public synchronized void add(Context context, Uri uri, ImageMetadata metadata) {
        currentUri = uri;
        // An image not yet in the list is only added later, by flush.
        Entry entry = findEntry(uri);
        if (entry != null) {
            entries.remove(entry);
            entries.add(0, entry);
        }
    }

    // Keeps the newest history entry of the image being edited; the history must be discarded.
    public synchronized void flush(Context context) {
        if (currentUri == null || currentStoreId < 0) {
            return;
        }
        load(context);
        Entry entry = findEntry(currentUri);
        if (entry == null) {
            entry = new Entry();
            // A new entry's id is the current time in milliseconds, which also names its files.
            entry.id = System.currentTimeMillis();
            entry.file = Uri.parse("recent://photo.editor.example/" + entry.id);
        } else {
            // Removed here so it can be put back at the front after the move.
            entries.remove(entry);
        }
        entry.compressed = currentAlpha;
        try {
            String path = FileUtils.getAppStoragePath(context, "recent", entry.id + "-r-b");
            if (!new File(FileUtils.getAppStoragePath(context, "store", currentStoreId + ".b")).renameTo(new File(path))) {
                return;
            }
            File alpha = new File(FileUtils.getAppStoragePath(context, "recent", entry.id + "-r-a"));
            // An old alpha file is deleted first so an image without alpha keeps none; the rename
            // of ".a" then recreates it only when the store has one.
            alpha.delete();
            new File(FileUtils.getAppStoragePath(context, "store", currentStoreId + ".a")).renameTo(alpha);
            new File(FileUtils.getAppStoragePath(context, "recent", entry.id + "-r-t")).delete();  // ThumbnailLoader's thumbnail of the old copy
        } catch (CodedException e) {
            e.printStackTrace();
            return;
        }
        entries.add(0, entry);
        trim(context);
    }

    private void trim(Context context) {
        // Drops the oldest entries from the end, deleting their base, alpha and thumbnail files.
        while (entries.size() > maxCount) {
            Entry old = entries.remove(entries.size() - 1);
            try {
                new File(FileUtils.getAppStoragePath(context, "recent", old.id + "-r-b")).delete();
                new File(FileUtils.getAppStoragePath(context, "recent", old.id + "-r-a")).delete();
                new File(FileUtils.getAppStoragePath(context, "recent", old.id + "-r-t")).delete();
            } catch (CodedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * currentAlpha is kept; the listener sets it again together with currentStoreId.
     */
    public synchronized void reset() {
        currentUri = null;
        currentStoreId = -1;
    }

    // Newest first
    public synchronized ArrayList<Entry> getEntries(Context context) {
        load(context);
        // A copy, so callers can't change the list.
        return new ArrayList<>(entries);
    }

    public synchronized Entry find(Context context, Uri uri) {
        load(context);
        Entry entry = findEntry(uri);
        if (entry != null) {
            // Only the front entry is current; an entry at index 2, for example, is marked
            // outdated.
            entry.outdated = entries.indexOf(entry) > 0;
        }
        return entry;
    }

    private Entry findEntry(Uri uri) {
        for (Entry entry : entries) {
            if (entry.file.equals(uri)) {
                return entry;
            }
        }
        return null;
    }
}
