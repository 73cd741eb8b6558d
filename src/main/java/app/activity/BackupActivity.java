package app.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.iuarshi.android.photo.editor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import app.backup.LBackupAgent;
import app.database.AppDatabase;
import app.locale.LocaleManager;
import lib.error.CodedException;
import lib.io.LIoUtil;

/**
 * Saves the app's database (settings, history and presets) to a file the user picks, and restores
 * it from one. A restore replaces the rows of the live database, then restarts the app so every
 * screen reads the restored settings.
 */
public class BackupActivity extends BaseActivity {

	private static final String[] TABLES = {"CONFIG", "HISTORY", "PRESET"};
	// Fixed request codes, so that a screen the system makes anew while the picker is open still
	// knows what the picked file is for.
	private static final int SAVE_REQUEST = 1, RESTORE_REQUEST = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.base_layout, null);
		setContentView(layout);
		setTitleText(LocaleManager.getString2(this, 601));

		ImageButton saveButton = new ImageButton(this);
		saveButton.setImageDrawable(LocaleManager.getTintedIcon(this, R.drawable.ic_menu_save));
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("application/octet-stream");
				intent.putExtra(Intent.EXTRA_TITLE, "database.db");
				startActivityWithFallback(null, intent, SAVE_REQUEST, 21);
			}
		});
		layout.addView(saveButton);

		ImageButton restoreButton = new ImageButton(this);
		restoreButton.setImageDrawable(LocaleManager.getTintedIcon(this, R.drawable.ic_folder));
		restoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");
				startActivityWithFallback(null, intent, RESTORE_REQUEST, 21);
			}
		});
		layout.addView(restoreButton);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && data != null) {
			if (requestCode == SAVE_REQUEST) {
				save(data.getData());
			} else if (requestCode == RESTORE_REQUEST) {
				restore(data.getData());
			}
		}
	}

	private void save(Uri uri) {
		// The lock keeps every write out while the file is copied.
		synchronized (AppDatabase.lock) {
			// Writes still in the write-ahead log go into the file first.
			try (Cursor checkpoint = AppDatabase.getInstance().getWritableDatabase().rawQuery("PRAGMA wal_checkpoint(FULL)", null);
					OutputStream out = getContentResolver().openOutputStream(uri)) {
				checkpoint.moveToFirst();
				LIoUtil.copyFile(getDatabasePath("database.db").getPath(), out);
			} catch (CodedException e) {
				showAlertResId(39, e.describe(this), e);
			} catch (Exception e) {
				showAlertResId(39, null, new CodedException(e));
			}
		}
	}

	private void restore(Uri uri) {
		File copy = new File(getCacheDir(), "restore.db");
		try (InputStream in = getContentResolver().openInputStream(uri);
				OutputStream out = new FileOutputStream(copy)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			checkBackup(copy);
			// The live connection stays open: its rows are replaced from the attached copy.
			synchronized (AppDatabase.lock) {
				SQLiteDatabase db = AppDatabase.getInstance().getWritableDatabase();
				db.execSQL("ATTACH DATABASE ? AS backup", new Object[] {copy.getPath()});
				try {
					db.beginTransaction();
					try {
						for (String table : TABLES) {
							db.execSQL("DELETE FROM " + table);
							db.execSQL("INSERT INTO " + table + " SELECT * FROM backup." + table);
						}
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				} finally {
					db.execSQL("DETACH DATABASE backup");
				}
				AppDatabase.clearCache(false);
			}
			LBackupAgent.markChanged();
			startActivity(new Intent(this, RestartActivity.class));
		} catch (Exception e) {
			showAlertResId(39, null, new CodedException(e));
		} finally {
			copy.delete();
		}
	}

	// Throws unless the copy is a database holding the app's tables; nothing is deleted on error.
	private static void checkBackup(File copy) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY,
				new DatabaseErrorHandler() {
					@Override
					public void onCorruption(SQLiteDatabase dbObj) {
					}
				});
		try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name IN (?, ?, ?)", TABLES)) {
			if (!cursor.moveToFirst() || cursor.getInt(0) != TABLES.length) {
				throw new IllegalArgumentException("not a backup: " + copy.getName());
			}
		} finally {
			db.close();
		}
	}
}
