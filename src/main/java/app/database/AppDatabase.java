/*
 * Keeps app settings as name/value text rows, per-category history lists and named presets in one
 * SQLite file, reached as a single shared instance through getInstance. Database work runs inside
 * the static lock, the same monitor the backup agent holds while it copies or restores the file.
 * Writes that get an open database call LBackupAgent.markChanged, most of them in a finally block,
 * so even a failed statement marks a change. Config reads go through a static cache that also
 * remembers missing names as null, so repeated misses skip the query. SQLExceptions are caught:
 * readers return defaults or empty lists, writers return false or -1, and the error text is
 * recorded with setLastError.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import app.application.LApplication;
import app.backup.LBackupAgent;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lib.log.Logger;

public class AppDatabase extends DatabaseHelper {
	/**
	 * Created lazily under lock in getInstance, from the context that LApplication supplies.
	 */
	private static AppDatabase instance;

	/**
	 * Shared monitor for all database access and for most cache access. LBackupAgent also holds it
	 * during backup and restore.
	 */
	public static final Object lock = new Object();
	/**
	 * Maps a config name to its value. A key that is present with a null value means the name was
	 * looked up and not found, or the database could not be read.
	 */
	private static final HashMap<String, String> cache = new HashMap<>();

	/**
	 * Each statement is compiled once, on first use, against the open database and reused
	 * afterwards with fresh bindings. They are only touched while the lock is held.
	 */
	private SQLiteStatement selectValueStatement;
	private SQLiteStatement insertConfigStatement;
	private SQLiteStatement deleteConfigStatement;

	public static AppDatabase getInstance() {
		synchronized (lock) {
			if (instance == null) {
				instance = new AppDatabase(LApplication.getContext());
			}
			return instance;
		}
	}

	protected AppDatabase(Context context) {
		// Opens database.db at schema version 1. onCreate runs when the file does not exist yet.
		super(context, "database.db", null, 1);
	}

	private void markBackupChanged() {
		LBackupAgent.markChanged();
	}

	public void prepare(Context context) {
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		synchronized (lock) {
			Logger.log(getClass(), "onCreate");
			createTables(database);
			// Creating the tables changes the file, so a backup is requested.
			markBackupChanged();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		synchronized (lock) {
			Logger.log(getClass(), "onUpgrade: from version " + oldVersion + " to " + newVersion);

			markBackupChanged();
		}
	}

	/**
	 * An SQLException is only logged, so a failure partway leaves the tables created before it in
	 * place.
	 */
	private void createTables(SQLiteDatabase database) {
		try {
			database.execSQL("CREATE TABLE CONFIG (" +
					"NAME     VARCHAR NOT NULL," +
					"VALUE    VARCHAR," +
					"PRIMARY KEY(NAME) " +
					")");

			database.execSQL("CREATE TABLE HISTORY (" +
					"_ID      INTEGER NOT NULL," +
					"CATEGORY VARCHAR NOT NULL," +
					"DATA     VARCHAR NOT NULL," +
					"TIME     INTEGER NOT NULL," +
					"PRIMARY KEY(_ID) " +
					")");

			database.execSQL("CREATE TABLE PRESET (" +
					"_ID      INTEGER NOT NULL," +
					"CATEGORY VARCHAR NOT NULL," +
					"NAME     VARCHAR NOT NULL," +
					"DATA     VARCHAR NOT NULL," +
					"TIME     INTEGER NOT NULL," +
					"PRIMARY KEY(_ID) " +
					")");
		} catch (SQLException e) {
			Logger.logError(getClass(), "createTable: couldn't create table: " + e);
		}
	}

	/**
	 * Pass false only when the caller already holds lock, as LBackupAgent.onRestore does.
	 */
	public static void clearCache(boolean lock) {
		if (lock) {
			synchronized (AppDatabase.lock) {
				cache.clear();
			}
		} else {
			cache.clear();
		}
	}

	public String getConfig(String key, String defaultValue) {
		synchronized (lock) {
			// containsKey is used rather than a null check, so a cached miss is answered with the
			// default without querying again.
			if (cache.containsKey(key)) {
				// Entry is in cache
				String cachedValue = cache.get(key);
				return cachedValue != null ? cachedValue : defaultValue;
			} else {
				SQLiteDatabase db;
				try {
					// If the database cannot be opened, the miss is cached, and later calls return
					// the default without retrying until clearCache runs.
					db = getReadableDatabase();
				} catch (SQLException e) {
					// Cache null value and return default
					cache.put(key, null);
					return defaultValue;
				}

				if (selectValueStatement == null) {
					selectValueStatement = db.compileStatement("SELECT VALUE FROM CONFIG WHERE NAME = ?");
				}

				selectValueStatement.bindString(1, key);

				try {
					// Get data from database and add it to cache
					String value = selectValueStatement.simpleQueryForString();
					cache.put(key, value);
					return value;
				} catch (SQLException e) {
					setLastError(e);
					// Cache null value and return default
					cache.put(key, null);
				}
			}

			return defaultValue;
		}
	}

	public int getConfigInt(String key, int defaultValue) {
		// The default is passed as text, so a missing name with default 5 yields "5", which parses
		// back to 5. A stored "abc" fails to parse and also gives the default.
		String value = getConfig(key, "" + defaultValue);
		try {
			return Integer.parseInt(value);
		} catch (Exception ignored) {
			return defaultValue;
		}
	}

	public long getConfigLong(String key, long defaultValue) {
		String value = getConfig(key, "" + defaultValue);
		try {
			return Long.parseLong(value);
		} catch (Exception ignored) {
			return defaultValue;
		}
	}

	public boolean getConfigBoolean(String key, boolean defaultValue) {
		// setConfigBoolean stores "1" or "0". Any positive integer reads as true, zero or a
		// negative number as false, and anything that is not a number gives the default.
		String value = getConfig(key, defaultValue ? "1" : "0");
		try {
			return Integer.parseInt(value) > 0;
		} catch (Exception ignored) {
			return defaultValue;
		}
	}

	public void setConfig(String key, String value) {
		synchronized (lock) {
			// The cache is updated before the write, so readers see the new value even when the
			// database cannot be opened or the insert fails.
			cache.put(key, value);

			SQLiteDatabase db;
			try {
				db = getWritableDatabase();
			} catch (SQLException e) {
				return;
			}

			if (insertConfigStatement == null) {
				// INSERT OR REPLACE on the NAME primary key overwrites an existing row, so setting
				// the same name twice keeps one row.
				insertConfigStatement = db.compileStatement("INSERT OR REPLACE INTO CONFIG (NAME, VALUE) VALUES (?, ?)");
			}

			insertConfigStatement.bindString(1, key);
			insertConfigStatement.bindString(2, value);

			try {
				insertConfigStatement.execute();
			} catch (SQLException e) {
				setLastError(e);
			} finally {
				markBackupChanged();
			}
		}
	}

	public void setConfigInt(String key, int value) {
		setConfig(key, "" + value);
	}

	public void setConfigLong(String key, long value) {
		setConfig(key, "" + value);
	}

	public void setConfigBoolean(String key, boolean value) {
		setConfig(key, value ? "1" : "0");
	}

	public void removeConfig(String key) {
		synchronized (lock) {
			// Dropping the cache entry makes the next getConfig query the database instead of
			// returning the old value.
			cache.remove(key);

			SQLiteDatabase db;
			try {
				db = getWritableDatabase();
			} catch (SQLException e) {
				return;
			}

			if (deleteConfigStatement == null) {
				deleteConfigStatement = db.compileStatement("DELETE FROM CONFIG WHERE NAME = ?");
			}

			deleteConfigStatement.bindString(1, key);

			try {
				deleteConfigStatement.execute();
			} catch (SQLException e) {
				setLastError(e);
			} finally {
				markBackupChanged();
			}
		}
	}

	public Map<String, String> getAllConfig() {
		synchronized (lock) {
			SQLiteDatabase db;
			try {
				db = getReadableDatabase();
			} catch (SQLException e) {
				return new HashMap<>();
			}

			Cursor cursor = null;
			HashMap<String, String> result = new HashMap<>();

			try {
				// Reads straight from the table; the cache is neither used nor filled.
				cursor = db.query("CONFIG", new String[]{"NAME", "VALUE"}, null, null, null, null, null);

				while (cursor.moveToNext()) {
					String name = cursor.getString(0);
					String value = cursor.getString(1);
					result.put(name, value);
				}
			} catch (SQLException e) {
				// A read error partway discards the rows gathered so far, so callers get either
				// all rows or none.
				result.clear();
				setLastError(e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			return result;
		}
	}

	public List<HistoryEntry> getHistory(String category) {
		synchronized (lock) {
			SQLiteDatabase db;
			try {
				db = getReadableDatabase();
			} catch (SQLException e) {
				return new LinkedList<>();
			}

			Cursor cursor = null;
			LinkedList<HistoryEntry> result = new LinkedList<>();

			try {
				// Returns newest first. addHistoryEntry treats the list it is given the same way,
				// with the newest entry at index 0.
				cursor = db.query("HISTORY", new String[]{"_ID", "DATA", "TIME"}, "CATEGORY = ?",
						new String[]{category}, null, null, "TIME DESC");

				HistoryEntry item;

				while (cursor.moveToNext()) {
					item = new HistoryEntry();
					item.rowId = cursor.getLong(0);
					item.data = cursor.getString(1);
					item.time = cursor.getLong(2);

					result.add(item);
				}
			} catch (SQLException e) {
				result.clear();
				setLastError(e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			return result;
		}
	}

	public long getHistoryCount(String category) {
		synchronized (lock) {
			SQLiteDatabase db;
			try {
				db = getReadableDatabase();
			} catch (SQLException e) {
				return 0;
			}

			try {
				// Counts the matching rows without loading them.
				return DatabaseUtils.queryNumEntries(db, "HISTORY",
						"CATEGORY = ?", new String[]{category});
			} catch (SQLException e) {
				setLastError(e);
				return 0;
			}
		}
	}

	public boolean deleteHistoryEntry(long rowId) {
		synchronized (lock) {
			SQLiteDatabase db;
			try {
				db = getWritableDatabase();
			} catch (SQLException e) {
				return false;
			}

			try {
				// Returns true even when no row had this id, because the delete count is ignored.
				db.delete("HISTORY", "_ID = ?", new String[]{"" + rowId});
				return true;
			} catch (SQLException e) {
				setLastError(e);
				return false;
			} finally {
				markBackupChanged();
			}
		}
	}

	public boolean deleteHistoryCategory(String category) {
		synchronized (lock) {
			SQLiteDatabase db;
			try {
				db = getWritableDatabase();
			} catch (SQLException e) {
				return false;
			}

			try {
				db.delete("HISTORY", "CATEGORY = ?", new String[]{category});
				return true;
			} catch (SQLException e) {
				setLastError(e);
				return false;
			} finally {
				markBackupChanged();
			}
		}
	}

	/**
	 * Expects items to be this category's list as returned by getHistory, and edits that list in
	 * place to match the table. Data is trimmed before matching and storing, so "  abc " and "abc"
	 * count as the same entry.
	 */
	public boolean addHistoryEntry(String category, List<HistoryEntry> items, String data, int maxAmount) {
		synchronized (lock) {
			SQLiteDatabase db;
			try {
				db = getWritableDatabase();
			} catch (SQLException e) {
				return false;
			}

			if (data == null) {
				return false;
			}

			// The update, the insert and the trimming share one transaction. Any return before
			// setTransactionSuccessful rolls all of them back when endTransaction runs in the
			// finally block.
			db.beginTransaction();
			try {
				String value = data.trim();
				HistoryEntry item = null;
				long rowId;

				// Find and remove old equal entry
				for (HistoryEntry e : items) {
					if (e.data.equals(value)) {
						// Breaking right after the removal keeps the for-each iterator from
						// advancing over the changed list.
						items.remove(e);
						item = e;

						// Update existing row
						ContentValues values = new ContentValues();
						values.put("DATA", e.data);
						values.put("TIME", currentTime());

						// A repeated entry keeps its row and id and only gets a fresh TIME, so it
						// sorts first again.
						db.update("HISTORY", values, "_ID = ?", new String[]{"" + e.rowId});
						break;
					}
				}

				if (item == null) {
					// Insert new row
					item = new HistoryEntry();
					item.data = value;

					ContentValues values = new ContentValues();
					values.put("CATEGORY", category);
					values.put("DATA", item.data);
					values.put("TIME", currentTime());

					rowId = db.insert("HISTORY", null, values);
					// insert returns -1 on failure. Returning here skips setTransactionSuccessful,
					// so nothing is committed.
					if (rowId < 0) {
						return false;
					}
					item.rowId = rowId;
				}

				// Add new entry
				items.add(0, item);

				// Delete old entries from database if needed
				int length = items.size();
				// Example: with maxAmount 3 and five items after adding, the rows at indexes 3 and
				// 4 are deleted from the table. They are then removed from the list starting at
				// the end, so the lower indexes stay valid.
				if (length > maxAmount) {
					for (int i = maxAmount; i < length; ++i) {
						rowId = items.get(i).rowId;
						db.delete("HISTORY", "_ID = ?", new String[]{"" + rowId});
					}

					// Delete old entries from list
					for (int i = length - 1; i >= maxAmount; --i) {
						items.remove(i);
					}
				}

				db.setTransactionSuccessful();
				return true;
			} catch (SQLException e) {
				setLastError(e);
				return false;
			} finally {
				db.endTransaction();
				// Runs after the transaction ends, including a rolled-back one, so a backup is
				// requested either way.
				markBackupChanged();
			}
		}
	}

	public List<Preset> getPresets(String category) {
		return queryPresets(category, false);
	}

	/**
	 * A null category returns presets of every category. order true sorts by name descending and
	 * false ascending; getPresets uses ascending.
	 */
	public List<Preset> queryPresets(String category, boolean order) {
		synchronized (lock) {
			SQLiteDatabase db;
			try {
				db = getReadableDatabase();
			} catch (SQLException e) {
				return new LinkedList<>();
			}

			Cursor cursor = null;
			LinkedList<Preset> result = new LinkedList<>();

			String selection = null;
			String[] selectionArgs = null;
			if (category != null) {
				selection = "CATEGORY = ?";
				selectionArgs = new String[]{category};
			}

			try {
				cursor = db.query("PRESET", new String[]{"_ID", "CATEGORY", "NAME", "DATA", "TIME"}, selection,
						selectionArgs, null, null, order ? "NAME DESC" : "NAME ASC");

				Preset item;

				while (cursor.moveToNext()) {
					item = new Preset();
					item.rowId = cursor.getLong(0);
					item.category = cursor.getString(1);
					item.name = cursor.getString(2);
					// Parsing DATA fills the key/value map and marks the preset dirty, so
					// serialize rebuilds the text from the map.
					item.parse(cursor.getString(3));
					item.updatedTime = cursor.getLong(4);

					result.add(item);
				}
			} catch (SQLException e) {
				result.clear();
				setLastError(e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			return result;
		}
	}

	/**
	 * The category argument is stored, not item.category, and item.rowId is left untouched. The
	 * caller gets the new id, or -1 on failure.
	 */
	public long insertPreset(String category, Preset item) {
		synchronized (lock) {
			SQLiteDatabase db;
			try {
				db = getWritableDatabase();
			} catch (SQLException e) {
				return -1;
			}

			ContentValues values = new ContentValues();
			values.put("CATEGORY", category);
			values.put("NAME", item.name);
			values.put("DATA", item.serialize());
			values.put("TIME", currentTime());

			try {
				return db.insert("PRESET", null, values);
			} catch (SQLException e) {
				setLastError(e);
				return -1;
			} finally {
				markBackupChanged();
			}
		}
	}

	public boolean updatePreset(Preset item) {
		synchronized (lock) {
			SQLiteDatabase db;
			try {
				db = getWritableDatabase();
			} catch (SQLException e) {
				return false;
			}

			ContentValues values = new ContentValues();
			values.put("NAME", item.name);
			values.put("DATA", item.serialize());
			values.put("TIME", currentTime());

			try {
				// Matches by rowId only, and the category is not rewritten. Returns true even if
				// no row had that id.
				db.update("PRESET", values, "_ID = ?", new String[]{"" + item.rowId});
				return true;
			} catch (SQLException e) {
				setLastError(e);
				return false;
			} finally {
				markBackupChanged();
			}
		}
	}

	public boolean deletePreset(long rowId) {
		synchronized (lock) {
			SQLiteDatabase db;
			try {
				db = getWritableDatabase();
			} catch (SQLException e) {
				return false;
			}

			try {
				db.delete("PRESET", "_ID = ?", new String[]{"" + rowId});
				return true;
			} catch (SQLException e) {
				setLastError(e);
				return false;
			} finally {
				markBackupChanged();
			}
		}
	}

	/**
	 * One HISTORY row as read by getHistory. time holds milliseconds from currentTime.
	 */
	public static class HistoryEntry {
		public long rowId;
		public String data;
		public long time;

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("ID=");
			sb.append(rowId);
			sb.append(",DATA=");
			sb.append(data);
			sb.append(",TIME=");
			sb.append(time);
			return sb.toString();
		}
	}

	/**
	 * Holds a preset's settings as a sorted string map, stored in the DATA column as key=value
	 * pairs joined by "&" and escaped by encodeValue. The serialized text is cached and rebuilt
	 * only after a change sets dirty. Extras sit beside the values, are never serialized, and are
	 * dropped whenever the values are replaced.
	 */
	public static class Preset {
		public long rowId;
		public String category;
		public String name;
		public long updatedTime;

		private boolean dirty = false;
		private String serialized;
		/**
		 * The TreeMap keeps keys sorted, so equal contents always serialize to the same text.
		 */
		private TreeMap<String, String> values = new TreeMap<>();
		private HashMap<String, String> extras = null;

		private String encodeValue(String value) {
			// "%" is escaped first so that the "%" added by the later escapes is not escaped
			// again. For example, "a=b&c%" becomes "a%3db%26c%25".
			return value.replace("%", "%25").replace("&", "%26").replace("=", "%3d");
		}

		private String decodeValue(String value) {
			// "%25" is decoded last so that an escaped percent is not read again as part of
			// another escape. For example, "%253d" turns back into "%3d", not "=".
			return value.replace("%3d", "=").replace("%26", "&").replace("%25", "%");
		}

		/**
		 * Copies only the values map. The other preset's name, category, rowId and extras are not
		 * taken, and this preset's extras are dropped.
		 */
		public synchronized void copyFrom(Preset other) {
			values.clear();
			values.putAll(other.values);
			extras = null;
			dirty = true;
		}

		public synchronized void replaceValues(TreeMap<String, String> list) {
			values.clear();
			values.putAll(list);
			extras = null;
			dirty = true;
		}

		public synchronized void parse(String serial) {
			values.clear();
			extras = null;

			if (serial != null) {
				// Tokens without "=", or with "=" as the first character, are skipped, so
				// "a=1&=2&b" keeps only a. Keys and values are trimmed before they are decoded.
				String[] tokens = serial.split("&");
				for (String token : tokens) {
					String line = token.trim();
					if (line.length() > 0) {
						int pos = line.indexOf("=");
						if (pos > 0) {
							values.put(decodeValue(line.substring(0, pos).trim()), decodeValue(line.substring(pos + 1).trim()));
						}
					}
				}
			}

			dirty = true;
		}

		public synchronized String serialize() {
			// Rebuilds the text only when dirty; otherwise returns the text from the last build.
			if (dirty) {
				StringBuilder serial = new StringBuilder();
				int counter = 0;

				for (Map.Entry<String, String> entry : values.entrySet()) {
					if (counter > 0) {
						serial.append("&");
					}

					serial.append(encodeValue(entry.getKey()));
					serial.append("=");
					serial.append(encodeValue(entry.getValue()));
					counter++;
				}

				serialized = serial.toString();
				dirty = false;
			}

			return serialized;
		}

		public synchronized boolean hasKey(String key) {
			return values.containsKey(key);
		}

		public synchronized String getString(String key, String defaultValue) {
			String value = values.get(key);
			return value != null ? value : defaultValue;
		}

		public synchronized int getInt(String key, int defaultValue) {
			String value = values.get(key);

			try {
				return value != null ? Integer.parseInt(value) : defaultValue;
			} catch (Exception ignored) {
				return defaultValue;
			}
		}

		public synchronized long getLong(String key, long defaultValue) {
			String value = values.get(key);

			try {
				return value != null ? Long.parseLong(value) : defaultValue;
			} catch (Exception ignored) {
				return defaultValue;
			}
		}

		public synchronized float getFloat(String key, float defaultValue) {
			String value = values.get(key);

			try {
				return value != null ? Float.parseFloat(value) : defaultValue;
			} catch (Exception ignored) {
				return defaultValue;
			}
		}

		public synchronized boolean getBoolean(String key, boolean defaultValue) {
			String value = values.get(key);

			try {
				// Read as an integer to match putBoolean's 1/0, so the text "true" fails to parse
				// and gives the default.
				return value != null ? Integer.parseInt(value) > 0 : defaultValue;
			} catch (Exception ignored) {
				return defaultValue;
			}
		}

		public synchronized void putString(String key, String value) {
			values.put(key, value);
			dirty = true;
		}

		public synchronized void putInt(String key, int value) {
			putString(key, "" + value);
		}

		public synchronized void putLong(String key, long value) {
			putString(key, "" + value);
		}

		public synchronized void putFloat(String key, float value) {
			// Stored in Float's string form, so 0.5f becomes "0.5", which getFloat parses back.
			putString(key, "" + value);
		}

		public synchronized void putBoolean(String key, boolean value) {
			putString(key, "" + (value ? 1 : 0));
		}

		public synchronized void remove(String key) {
			if (key != null) {
				values.remove(key);
				dirty = true;
			}
		}

		/**
		 * Extras exist only in memory: serialize ignores them, and parse, copyFrom and
		 * replaceValues reset them to null.
		 */
		public synchronized void putExtra(String key, String value) {
			if (extras == null) {
				extras = new LinkedHashMap<>();
			}

			extras.put(key, value);
		}

		public synchronized HashMap<String, String> getExtras() {
			// Returns a copy in insertion order, so callers cannot change the stored extras.
			// Returns null when none were put.
			return extras == null ? null : new LinkedHashMap<>(extras);
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("ID=");
			sb.append(rowId);
			sb.append(",CATEGORY=");
			sb.append(category);
			sb.append(",NAME=");
			sb.append(name);
			sb.append(",DATA=");
			sb.append(serialize());
			sb.append(",TIME=");
			sb.append(updatedTime);
			return sb.toString();
		}
	}
}
