/*
 * A base SQLiteOpenHelper whose create and upgrade hooks do nothing. It gives subclasses a
 * wall-clock time in milliseconds for their TIME columns and a field that keeps the text of the
 * last caught exception.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

public class DatabaseHelper extends SQLiteOpenHelper {
	private String lastError = "";

	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	}

	protected long currentTime() {
		return new Date().getTime();
	}

	protected void setLastError(Exception e) {
		lastError = e.toString();
	}
}
