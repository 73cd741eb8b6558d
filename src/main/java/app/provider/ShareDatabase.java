/*
 * Stores the latest share, either one file or a batch, as rows of a small SQLite table. Its
 * columns mirror MediaStore image columns plus a share type and a share time, so shared files can
 * be described like media entries. A single lazily created instance, built on the application
 * context, serves all callers. Both insert methods delete every row and then write new rows under
 * ids derived from the current time. The query methods look rows up by that id passed as a string.
 * The query and insert methods catch exceptions, print them, and return null, -1 or false.
 */
package app.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.MediaStore;

import app.application.LApplication;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class ShareDatabase extends SQLiteOpenHelper {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static ShareDatabase instance = null;

    public static ShareDatabase getInstance() {
        if (instance == null) {
            instance = new ShareDatabase(LApplication.getContext());
        }

        return instance;
    }

    protected ShareDatabase(Context context) {
        // Uses the file share.db at schema version 1; a different stored version runs onUpgrade.
        super(context, "share.db", null, 1);
    }

    @Override
    public synchronized void onCreate(SQLiteDatabase sqLiteDatabase) {
        // _seq is the SQLite row key, while _ID holds the time-derived id handed to callers.
        // DATE_ADDED and DATE_MODIFIED are stored in seconds and DATE_TAKEN in milliseconds, as in
        // MediaStore.
        sqLiteDatabase.execSQL(
                "CREATE TABLE share (_seq INTEGER PRIMARY KEY," +
                        MediaStore.Images.Media._ID + " INTEGER," +
                        MediaStore.Images.Media.DATA + " TEXT," +
                        MediaStore.Images.Media.SIZE + " INTEGER," +
                        MediaStore.Images.Media.DISPLAY_NAME + " TEXT," +
                        MediaStore.Images.Media.MIME_TYPE + " TEXT," +
                        MediaStore.Images.Media.TITLE + " TEXT," +
                        MediaStore.Images.Media.DATE_ADDED + " INTEGER," +
                        MediaStore.Images.Media.DATE_MODIFIED + " INTEGER," +
                        MediaStore.Images.Media.DATE_TAKEN + " INTEGER," +
                        MediaStore.Images.Media.ORIENTATION + " INTEGER," +
                        "_share_type INTEGER," +
                        "_share_time INTEGER" +
                        ");"
        );

        // Both query methods filter on _ID, which this index serves.
        sqLiteDatabase.execSQL(
                "CREATE INDEX share_id_idx ON share(" + MediaStore.Images.Media._ID + ")"
        );
    }

    @Override
    public synchronized void onUpgrade(SQLiteDatabase sqLiteDatabase, int old_version, int new_version) {
        // Any version change drops the table, losing the stored share, and rebuilds it empty.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS share");
        onCreate(sqLiteDatabase);
    }

    /**
     * Lists the ten MediaStore columns a projection may name in queryWithProjection; _seq,
     * _share_type and _share_time are not listed, and a null projection selects every listed
     * column.
     */
    private static HashMap<String, String> projectionMap = new HashMap<>();

    static {
        projectionMap.put(MediaStore.Images.Media._ID, MediaStore.Images.Media._ID);
        projectionMap.put(MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATA);
        projectionMap.put(MediaStore.Images.Media.SIZE, MediaStore.Images.Media.SIZE);
        projectionMap.put(MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DISPLAY_NAME);
        projectionMap.put(MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.MIME_TYPE);
        projectionMap.put(MediaStore.Images.Media.TITLE, MediaStore.Images.Media.TITLE);
        projectionMap.put(MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATE_ADDED);
        projectionMap.put(MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.DATE_MODIFIED);
        projectionMap.put(MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATE_TAKEN);
        projectionMap.put(MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.ORIENTATION);
    }

    public synchronized Cursor queryWithProjection(String id, String[] projections, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;

        try {
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables("share");
            queryBuilder.setProjectionMap(projectionMap);

            // appendWhereEscapeString quotes and escapes id, so 12340 becomes '12340' in the
            // clause; a caller's selection, if given, is ANDed with it.
            queryBuilder.appendWhere(MediaStore.Images.Media._ID + " = ");
            queryBuilder.appendWhereEscapeString(id);
            // Null is returned when building or running the query throws; otherwise the caller
            // owns the returned cursor.
            cursor = queryBuilder.query(getReadableDatabase(), projections, selection, selectionArgs, null, null, sortOrder);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return cursor;
    }

    public synchronized Cursor queryById(String id) {
        Cursor cursor = null;

        try {
            // Binds id through the ? placeholder and returns the same ten columns as the
            // projection map, in no set order.
            cursor = getReadableDatabase().query("share",
                    new String[]{
                            MediaStore.Images.Media._ID,
                            MediaStore.Images.Media.DATA,
                            MediaStore.Images.Media.SIZE,
                            MediaStore.Images.Media.DISPLAY_NAME,
                            MediaStore.Images.Media.MIME_TYPE,
                            MediaStore.Images.Media.TITLE,
                            MediaStore.Images.Media.DATE_ADDED,
                            MediaStore.Images.Media.DATE_MODIFIED,
                            MediaStore.Images.Media.DATE_TAKEN,
                            MediaStore.Images.Media.ORIENTATION
                    },
                    MediaStore.Images.Media._ID + " = ?",
                    new String[]{id},
                    null,
                    null,
                    null
            );
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return cursor;
    }

    public synchronized long insertFile(int type, String path, String mime_type) {
        long rowId = -1;

        try {
            long timestamp = System.currentTimeMillis();
            // Example: at timestamp 1234 ms the id is 12340, while DATE_ADDED is 1234/1000 = 1
            // second.
            long id = timestamp * 10;
            SQLiteDatabase database = getWritableDatabase();
            // Clearing first keeps only this one file, so a failed insert below leaves the table
            // empty.
            database.delete("share", null, null);

            File file = new File(path);
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Images.Media._ID, id);
            contentValues.put(MediaStore.Images.Media.DATA, path);
            // File.length() gives 0 for a path that does not exist, so the row is still written.
            contentValues.put(MediaStore.Images.Media.SIZE, file.length());
            contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, mime_type);
            contentValues.put(MediaStore.Images.Media.TITLE, file.getName());
            contentValues.put(MediaStore.Images.Media.DATE_ADDED, timestamp / 1000);
            contentValues.put(MediaStore.Images.Media.DATE_MODIFIED, timestamp / 1000);
            contentValues.put(MediaStore.Images.Media.DATE_TAKEN, timestamp);
            contentValues.put(MediaStore.Images.Media.ORIENTATION, 0);
            contentValues.put("_share_type", type);
            contentValues.put("_share_time", timestamp);
            rowId = database.insert("share", null, contentValues);
            if (rowId >= 0) {
                // Returns the time-derived _ID, not the SQLite row id, so the caller can pass it
                // to queryById as a string.
                return id;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return -1;
    }

    public synchronized boolean insertFiles(int type, List<ShareItem> share_items) {
        try {
            long timestamp = System.currentTimeMillis();
            // ids start from the time and go up by one per item
            long id = timestamp * 10;
            SQLiteDatabase database = getWritableDatabase();
            // Removes the previous share; with an empty list the table stays empty and the method
            // returns true.
            database.delete("share", null, null);

            int count = share_items.size();
            for (int i = 0; i < count; ++i) {
                ShareItem item = share_items.get(i);
                File file = new File(item.path);
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.Images.Media._ID, id);
                contentValues.put(MediaStore.Images.Media.DATA, item.path);
                contentValues.put(MediaStore.Images.Media.SIZE, file.length());
                contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
                contentValues.put(MediaStore.Images.Media.MIME_TYPE, item.mimeType);
                contentValues.put(MediaStore.Images.Media.TITLE, file.getName());
                contentValues.put(MediaStore.Images.Media.DATE_ADDED, timestamp / 1000);
                contentValues.put(MediaStore.Images.Media.DATE_MODIFIED, timestamp / 1000);
                contentValues.put(MediaStore.Images.Media.DATE_TAKEN, timestamp);
                contentValues.put(MediaStore.Images.Media.ORIENTATION, 0);
                contentValues.put("_share_type", type);
                contentValues.put("_share_time", timestamp);
                long row_id = database.insert("share", null, contentValues);
                // A failed insert ends the method: rows already written stay, earlier items keep
                // their ids, and this and later items keep -1.
                if (row_id < 0) {
                    return false;
                }

                // Example: timestamp 1234 gives ids 12340, 12341 and 12342 to three items, which
                // all share the same date values.
                item.id = id;
                id++;
            }

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * The input to insertFiles, which sets id once this item's row is written; -1 means no row was
     * stored for it.
     */
    public static class ShareItem {
        public String path;
        public String mimeType;
        public long id;

        public ShareItem(String path, String mime_type) {
            this.path = path;
            this.mimeType = mime_type;
            this.id = -1;
        }
    }
}
