package app.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the rows that ShareDatabase stores, so that share intents hand other apps a content://
 * Uri: queries answer with the row's MediaStore-style columns, and openFile opens its data path
 * for reading.
 */
public class LShareProvider extends ContentProvider {

	public static final String AUTHORITY = "com.iuarshi.android.photo.editor.share";

	/**
	 * The Uri that query and openFile resolve back to this id.
	 */
	public static Uri getUri(long id) {
		return Uri.parse("content://" + AUTHORITY + "/" + id);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String id = uri.getLastPathSegment();
		if (projection == null) {
			// With no projection the whole row is returned.
			return ShareDatabase.getInstance().queryById(id);
		}
		return ShareDatabase.getInstance().queryWithProjection(id, projection, selection, selectionArgs, sortOrder);
	}

	private String readColumn(Uri uri, String column) {
		Cursor cursor = ShareDatabase.getInstance().queryById(uri.getLastPathSegment());
		if (cursor == null) {
			return null;
		}
		try {
			// Reads the named column of the first row; no row gives null, and the cursor is closed
			// either way.
			return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(column)) : null;
		} finally {
			cursor.close();
		}
	}

	@Override
	public String getType(Uri uri) {
		return readColumn(uri, MediaStore.Images.Media.MIME_TYPE);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String path = readColumn(uri, MediaStore.Images.Media.DATA);
		if (path == null) {
			// No row, or a null data path, ends in FileNotFoundException.
			throw new FileNotFoundException(uri.toString());
		}
		// Opened read-only whatever mode the caller asks for.
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
