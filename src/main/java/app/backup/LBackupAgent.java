/*
 * Backs up the license preferences and the database file through the Android backup framework, and
 * holds AppDatabase.lock during backup and restore so that no database edit runs at the same time.
 * Below API 23 it registers both helpers itself and batches change notices: AppDatabase calls
 * markChanged after writes, and a later notifyDataChanged asks BackupManager for one backup if any
 * change is pending. On API 23 and above no helpers are added here, and markChanged and
 * notifyDataChanged do nothing. After a restore the config cache is emptied so that values are
 * read again from the restored file.
 */
package app.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import app.application.LApplication;

import app.database.AppDatabase;

import java.io.IOException;

import lib.log.Logger;

public class LBackupAgent extends BackupAgentHelper {
	/**
	 * Counts writes since the last backup request. It is only changed or read below API 23.
	 */
	private static long pendingChanges = 0;

	@Override
	public void onCreate() {
		Logger.log(LBackupAgent.class, "onCreate");
		if (Build.VERSION.SDK_INT >= 23) {
			super.onCreate();
		} else {
			addHelper("preferences", new SharedPreferencesBackupHelper(this, "license"));
			// FileBackupHelper resolves paths against the files directory, so this path reaches
			// database.db in the sibling databases directory.
			addHelper("database", new FileBackupHelper(this, "../databases/database.db"));
		}
	}

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
		Logger.log(LBackupAgent.class, "onBackup");

		// Locks access to prevent tracking changes and editing database simultaneously
		synchronized (AppDatabase.lock) {
			super.onBackup(oldState, data, newState);
		}
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
		Logger.log(LBackupAgent.class, "onRestore");

		// Locks access to prevent editing database simultaneously
		synchronized (AppDatabase.lock) {
			super.onRestore(data, appVersionCode, newState);
			// The lock is already held here, so the cache is cleared directly. Without this,
			// cached config values would hide the restored ones.
			AppDatabase.clearCache(false);
		}
	}

	@Override
	public void onRestoreFinished() {
		super.onRestoreFinished();
		Logger.log(getClass(), "onRestoreFinished");

		// This runs outside any synchronized block, so the cache has to take the lock itself.
		AppDatabase.clearCache(true);
		LApplication.setAppContext(getApplicationContext());
	}

	public static void markChanged() {
		if (Build.VERSION.SDK_INT < 23) {
			pendingChanges++;
		}
	}

	public static void notifyDataChanged(Context context) {
		if (Build.VERSION.SDK_INT < 23) {
			if (pendingChanges > 0) {
				try {
					BackupManager manager = new BackupManager(context.getApplicationContext());
					manager.dataChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The counter is reset even when the request threw, so a failed request is not
				// retried until markChanged runs again.
				pendingChanges = 0;
			}
		}
	}
}
