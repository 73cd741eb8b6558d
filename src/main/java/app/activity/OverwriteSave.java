/*
 * Saves the edited image back over the source it was opened from. onBeforeSave sets the output
 * from the source's MIME type and shows a confirmation dialog. The dialog's callback resolves the
 * source URI, stores it in savedUri and calls finishSave; onSaved later reads savedUri. onSaved
 * encodes the image to a file with writeImageFile and copies the bytes into the destination's
 * stream. If that write fails, retryLocalFile tries the filesystem path behind the URI, and
 * saveKitKat tries a MediaStore entry on API 19. Each route ends by reporting a result URI or an
 * error.
 */
package app.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.iuarshi.android.photo.editor.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import app.analytics.AnalyticsManager;
import app.activity.image.DoNotShowAgainDialog;
import app.editor.ImageSource;
import lib.log.Logger;
import lib.error.CodedException;
import lib.error.FileMissingException;
import lib.image.bitmap.LBitmapCodec;
import lib.io.LIoUtil;
import lib.storage.FileUtils;
import app.locale.LocaleManager;

public class OverwriteSave extends ImageSaver {
	/**
	 * Set only inside the dialog callback in onBeforeSave, before finishSave runs; onSaved turns
	 * it into the destination URI.
	 */
	private Uri savedUri;
	
	public OverwriteSave(Context context) {
		super(context, 335, R.drawable.save_overwrite);
	}

	@Override
	public void onBeforeSave() {
		String mimeType = getOptions().getMimeType();
		// The output keeps the source name, and its format comes from the source MIME type; a type
		// the codec does not recognise gives UNKNOWN, which is checked next.
		setOutput(getSourceName(), LBitmapCodec.fromMimeType(mimeType), getQuality(), getSaveMode(), getFlags(), getDpi());
		
		if(getFormat() == LBitmapCodec.ImageFormat.UNKNOWN) {
			sendErrorMessage(40, null);
		} else {
			final Context context = getAppContext();
			String content = LocaleManager.getString2(context, 354);
			String title = LocaleManager.getString2(context, 335);
			String positiveButton = LocaleManager.getString2(context, 46);
			// Saving goes on only once StorageHelper hands back the resolved URI, so savedUri is
			// stored before finishSave is called.
			Runnable doNotShowCallback = new Runnable() {
				@Override
				public void run() {
					ImageSource source = getOptions();
					StorageHelper.resolveUri((BaseActivity) context, source.getUri(), new StorageHelper.UriResultCallback() {
						@Override
						public void onResult(Uri result) {
							savedUri = result;
							finishSave();
						}
					});
				}
			};
			DoNotShowAgainDialog.showDoNotShowAgain(
					(BaseActivity) context, content, title, positiveButton, null, doNotShowCallback, "SaveMethodOverwrite");
		}
	}
	
	// Convert fileprovider: URL to regular file: URL
	private Uri toLocalUri(Uri uri) {
		// URIs under any other authority, and lookups that return a null path, are returned
		// unchanged.
		if(uri.toString().startsWith("content://com.alensw.PicFolder.FileProvider/")) {
			String path = FileUtils.getDataColumn(getAppContext(), uri, null, null);
			if(path != null) {
				uri = Uri.fromFile(new File(path));
			}
		}
		return uri;
	}
	
	private static Uri queryMediaUri(Context context, String path) {
		File file = new File(path);
		Uri dstUri = null;
		Cursor c = null;
		try {
			c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" }, "_data=? ",
					new String[] { path }, null);
			
			if(c != null && c.moveToFirst()) {
				int id = c.getInt(c.getColumnIndex("_id"));
				Uri baseUri = Uri.parse("content://media/external/images/media");
				dstUri = Uri.withAppendedPath(baseUri, "" + id);
			} else if(file.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, path);
				dstUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}
		} catch(Throwable e) {
			e.printStackTrace();
		} finally {
			if(c != null) {
				c.close();
			}
		}
		return dstUri;
	}
	
	// Return true if saveKitKat locally attempted; return false otherwise
	private boolean saveKitKat(String srcPath, Uri uri) {
		// All four conditions must hold: API 19 exactly, encodable output, a file scheme and the
		// workaround setting enabled. Otherwise it returns false so the caller reports its own
		// error.
		if(Build.VERSION.SDK_INT == 19 && isEncodable() && uri.getScheme().equals("file") && AppSettings.isSdWriteWorkaround()) {
			AnalyticsManager.getInstance().logEvent("etc", "kitkat-sd-workaround", null, 0);
			
			// Workaround for KitKat SD card not writable error
			Uri dstUri = queryMediaUri(getAppContext(), uri.getPath());
			if(dstUri != null) {
				Logger.log(getClass(), "saveKitKat: uri=" + dstUri);
				OutputStream os = null;
				try {
					ContentResolver cr = getAppContext().getContentResolver();
					// Open failures are mapped: FileNotFoundException becomes FileMissingException
					// and anything else becomes CodedException code 13, so the single catch below
					// handles both.
					try {
						os = cr.openOutputStream(dstUri);
					} catch(FileNotFoundException e) {
						throw new FileMissingException(uri.toString(), FileUtils.getPathSafely(getAppContext(), uri));
					} catch(Exception e) {
						throw new CodedException(null, uri.toString(), 13);
					}
					LIoUtil.copyFile(srcPath, os);
				} catch(CodedException e) {
					// Code 28 gives message 31. Codes 30, 13 and 2 give a storage message without
					// the exception. Any other code gives an SD card message carrying the
					// exception. Returning true tells the caller an error was already reported.
					if(e.matchesCode(28)) {
						sendErrorMessage(31, null);
					} else if(e.matchesCode(30) || e.matchesCode(13) || e.matchesCode(2)) {
						sendTaskWithCallback(BugReport.getStorageErrorMessage(getAppContext(), uri.getPath()), e.describe(getAppContext()), null);
					} else {
						sendTaskWithCallback(BugReport.getSdCardErrorMessage(getAppContext(), uri.getPath()), e.describe(getAppContext()), e);
					}
					return true;
				} finally {
					if(os != null) {
						try { os.close(); } catch(IOException e) { e.printStackTrace(); }
					}
				}
				// On success the MediaStore URI is reported, not the original file URI.
				sendUriResult(347, dstUri);
				String dstPath = FileUtils.getPathSafely(getAppContext(), dstUri);
				FileUtils.deleteThumbnail(getAppContext(), dstPath);
				scanMediaFile(dstPath);
				return true;
			}
		}
		return false;
	}

	// Return true if no further processing is necessary; return false otherwise
	private boolean retryLocalFile(String srcPath, Uri uri) {
		// A null or file scheme goes straight to the KitKat workaround; any other scheme is mapped
		// to a filesystem path and written as a file URI.
		String scheme = uri.getScheme();
		if(scheme == null || scheme.equals("file")) {
			return saveKitKat(srcPath, uri);
		}
		String path = FileUtils.getPathSafely(getAppContext(), uri);
		Logger.log(getClass(), "retryLocalFile: uri=" + uri + ",dstPath=" + path);
		// Only absolute paths are retried. A null path returns false, and onSaved then reports its
		// original error.
		if(path != null && path.startsWith("/")) {
			OutputStream os = null;
			Uri localUri = Uri.fromFile(new File(path));
			try {
				ContentResolver cr = getAppContext().getContentResolver();
				try {
					os = cr.openOutputStream(localUri);
				} catch(FileNotFoundException e) {
					throw new FileMissingException(path, path);
				} catch(Exception e) {
					throw new CodedException(e);
				}
				LIoUtil.copyFile(srcPath, os);
			} catch(CodedException e) {
				// If the direct write fails, the KitKat workaround is tried on the file URI before
				// the error is reported here.
				if(saveKitKat(srcPath, localUri)) {
					return true;
				} else if(e.matchesCode(28)) {
					sendErrorMessage(31, null);
				} else if(e.matchesCode(30) || e.matchesCode(13) || e.matchesCode(2)) {
					sendTaskWithCallback(BugReport.getStorageErrorMessage(getAppContext(), path), e.describe(getAppContext()), null);
				} else {
					sendTaskWithCallback(BugReport.getSdCardErrorMessage(getAppContext(), path), e.describe(getAppContext()), e);
				}
				return true;
			} finally {
				if(os != null) {
					try { os.close(); } catch(IOException e) { e.printStackTrace(); }
				}
			}
			sendUriResult(347, localUri);
			if(isEncodable()) {
				FileUtils.deleteThumbnail(getAppContext(), path);
			}
			scanMediaFile(path);
			return true;
		}
		return false;
	}

	@Override
	protected void onSaved() {
		String srcPath;
		try {
			// writeImageFile returns the path of the encoded file, which is then copied into the
			// destination. On failure, code 28 gives message 31 and any other code gives error 348
			// with its description.
			srcPath = writeImageFile();
		} catch(CodedException e1) {
			if(e1.matchesCode(28)) {
				sendErrorMessage(31, null);
			} else {
				sendErrorWithCallback(348, e1.describe(getAppContext()), e1);
			}
			return;
		}
		
		// Rewrites a provider URI to a file URI when a data path can be found, then opens the
		// stream on the result.
		Uri dstUri = toLocalUri(savedUri);
		
		Logger.log(getClass(), "doSave: uri=" + dstUri);
		
		OutputStream os = null;
		try {
			ContentResolver cr = getAppContext().getContentResolver();
			try {
				os = cr.openOutputStream(dstUri);
			} catch(FileNotFoundException e) {
				throw new FileMissingException(dstUri.toString(), FileUtils.getPathSafely(getAppContext(), dstUri));
			} catch(Exception e) {
				throw new CodedException(null, dstUri.toString(), 13);
			}
			LIoUtil.copyFile(srcPath, os);
		} catch(CodedException e) {
			e.printStackTrace();
			// A true result means retryLocalFile has already reported success or its own error.
			// Only on false is the first exception reported here, with a null path.
			if(retryLocalFile(srcPath, dstUri)) {
				return;
			} else if(e.matchesCode(28)) {
				sendErrorMessage(31, null);
			} else if(e.matchesCode(30) || e.matchesCode(13) || e.matchesCode(2)) {
				sendTaskWithCallback(BugReport.getStorageErrorMessage(getAppContext(), null), e.describe(getAppContext()), null);
			} else {
				sendTaskWithCallback(BugReport.getSdCardErrorMessage(getAppContext(), null), e.describe(getAppContext()), e);
			}
			return;
		} finally {
			if(os != null) {
				try { os.close(); } catch(IOException e) { e.printStackTrace(); }
			}
		}
		
		sendUriResult(347, dstUri);
		String path = FileUtils.getPathSafely(getAppContext(), dstUri);
		// The thumbnail is deleted only for encodable output, but the media scan always runs.
		if(isEncodable()) {
			FileUtils.deleteThumbnail(getAppContext(), path);
		}
		scanMediaFile(path);
	}
}
