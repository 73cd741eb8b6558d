/*
 * Saves an edited bitmap supplied by a SaveCallback and reports the outcome through a DragHandler.
 * setOutput fixes format and quality. writeImageFile encodes the bitmap to an app storage file,
 * falling back to internal storage, and for JPEG asks the options' metadata to write a second
 * file. setSourceBitmap and the send methods record the size, path, metadata, URI and title that
 * handleMessage uses to build a PhotoInfo for the callback; it then clears that state. Subclasses
 * hook in through onBeforeSave and onSaved, and finishSave hands onSaved to ProgressTask. Helpers
 * add finished files to MediaStore.
 */
package app.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;

import java.io.File;
import java.util.Map;

import app.editor.ImageSource;
import app.locale.LocaleManager;
import lib.log.Logger;
import lib.error.CodedException;
import lib.util.DragHandler;
import lib.image.bitmap.LBitmapCodec;
import lib.image.exif.ImageMetadata;
import lib.io.LIoUtil;
import lib.storage.FileUtils;
import lib.ui.widget.ProgressTask;
import lib.ui.widget.ToastHelper;

public class ImageSaver implements DragHandler.HandlerCallback {
	private final Context context;
	private final DragHandler handler;
	private final String label;
	private final int requestCode;

	/**
	 * Output settings written only by setOutput; the constructor seeds them with an UNKNOWN
	 * format.
	 */
	private String sourceName;
	private LBitmapCodec.ImageFormat format;
	private int quality;
	private int saveMode;
	private long flags;
	private int dpi;
	private SaveCallback callback;
	private Map<String, Object> extras;

	/**
	 * Per-save state filled by setSourceBitmap, sendUriResult and sendIntentResult, read and then
	 * cleared by handleMessage when the callback reports dirty.
	 */
	private int imageWidth;
	private int imageHeight;
	private String sourcePath;
	private ImageMetadata exifWriter;
	private Uri sourceUri;
	private String titleSuffix;

	public interface SaveCallback {
		boolean isDirty();
		String getOutputPath();
		Bitmap getBitmap();
		ImageSource getOptions();
		void onMessage(String message);
		void onSaveStart();
		void onSaveFinished();
		void onSaveResult(PhotoInfo photo);
	}

	public ImageSaver(Context context, int labelResId, int requestCode) {
		// The handler is built with this as its callback, so every posted result arrives in
		// handleMessage.
		this.handler = new DragHandler(this);
		this.context = context;
		this.label = LocaleManager.getString2(context, labelResId);
		this.requestCode = requestCode;
		// Starts with an unknown format, quality 0 and save mode 1 until setOutput is called with
		// real values.
		setOutput("", LBitmapCodec.ImageFormat.UNKNOWN, 0, 1, 0L, 0);
	}

	public final String getLabel() {
		return label;
	}

	public final int getRequestCode() {
		return requestCode;
	}

	public void setCallback(SaveCallback callback) {
		this.callback = callback;
	}

	public void setOutput(String sourceName, LBitmapCodec.ImageFormat format, int quality, int saveMode, long flags, int dpi) {
		this.sourceName = sourceName;
		// PNG and GIF always store quality 100. JPEG, WEBP and PDF keep the given quality, and any
		// other format is stored as UNKNOWN. For example, PNG with quality 80 is stored as 100.
		if (format == LBitmapCodec.ImageFormat.JPEG) {
			this.format = format;
			this.quality = quality;
		} else if (format == LBitmapCodec.ImageFormat.PNG) {
			this.format = format;
			this.quality = 100;
		} else if (format == LBitmapCodec.ImageFormat.GIF) {
			this.format = format;
			this.quality = 100;
		} else if (format == LBitmapCodec.ImageFormat.WEBP) {
			this.format = format;
			this.quality = quality;
		} else if (format == LBitmapCodec.ImageFormat.PDF) {
			this.format = format;
			this.quality = quality;
		} else {
			this.format = LBitmapCodec.ImageFormat.UNKNOWN;
			this.quality = quality;
		}
		this.saveMode = saveMode;
		this.flags = flags;
		this.dpi = dpi;
	}

	public String getSourceName() {
		// A null name is reported as "unknown" rather than returned.
		return sourceName != null ? sourceName : "unknown";
	}

	public LBitmapCodec.ImageFormat getFormat() {
		return format;
	}

	public boolean isEncodable() {
		// PDF and UNKNOWN are not encodable, even though setOutput accepts PDF.
		return format == LBitmapCodec.ImageFormat.JPEG
				|| format == LBitmapCodec.ImageFormat.PNG
				|| format == LBitmapCodec.ImageFormat.GIF
				|| format == LBitmapCodec.ImageFormat.WEBP;
	}

	public String getMimeType() {
		return LBitmapCodec.toMimeType(format);
	}

	public String getExtension() {
		return LBitmapCodec.toExtension(format);
	}

	public int getQuality() {
		return quality;
	}

	public int getSaveMode() {
		return saveMode;
	}

	public long getFlags() {
		return flags;
	}

	public int getDpi() {
		return dpi;
	}

	protected Context getAppContext() {
		return context;
	}

	protected Bitmap getBitmap() {
		// Without a callback there is no bitmap or output path, and the options are a fresh
		// ImageSource.
		if (callback != null)
			return callback.getBitmap();
		return null;
	}

	protected ImageSource getOptions() {
		if (callback != null)
			return callback.getOptions();
		return new ImageSource();
	}

	protected String getOutputPath() {
		if (callback != null)
			return callback.getOutputPath();
		return null;
	}

	protected void notifyMessage(String text) {
		if (callback != null)
			callback.onMessage(text);
	}

	public void onBeforeSave() {
	}

	protected void onSaved() {
	}

	protected final void finishSave() {
		// onSaveStart runs on the calling thread before onSaved is handed to ProgressTask, and its
		// exceptions are swallowed.
		if (callback != null) {
			try {
				callback.onSaveStart();
			} catch (Exception ignored) {
			}
		}
		new ProgressTask(getAppContext()).runInBackground(new Runnable() {
			@Override
			public void run() {
				ImageSaver.this.onSaved();
			}
		});
	}

	@Override
	public void handleMessage(DragHandler handler, Message msg) {
		// Messages from any other handler are ignored. what 0 reports success and any other value
		// reports an error.
		if (handler == this.handler) {
			if (msg.what == 0) {
				// arg1 0 carries toast text, set by sendUriResult; otherwise obj is an Intent from
				// sendIntentResult, started only if non-null.
				if (msg.arg1 == 0) {
					ToastHelper toast = new ToastHelper(getAppContext());
					toast.showMessage((String) msg.obj);
				} else {
					Intent intent = (Intent) msg.obj;
					if (intent != null) {
						getAppContext().startActivity(intent);
					}
				}
				if (callback != null) {
					PhotoInfo photo = null;
					// The result photo is built only when isDirty is true; otherwise
					// onSaveResult receives null.
					if (callback.isDirty()) {
						Context context = getAppContext();
						// sourcePath is the file last recorded by setSourceBitmap; when it is
						// null, the file-based fields stay 0.
						File outputFile = (sourcePath == null) ? null : new File(sourcePath);
						photo = new PhotoInfo();
						photo.name = (sourceUri != null) ? sourceUri.toString() : "";
						photo.title = (sourceUri != null) ? FileUtils.getPathSafely(context, sourceUri) : "";
						photo.description = (sourceUri != null) ? FileUtils.getDisplayName(context, sourceUri) : "";
						photo.mimeType = getMimeType();
						photo.dateAdded = (outputFile == null) ? 0L : outputFile.length();
						photo.dateModified = (outputFile == null) ? 0L : outputFile.lastModified();
						photo.width = imageWidth;
						photo.height = imageHeight;
						if (exifWriter != null) {
							photo.exif = exifWriter.getGpsLocation();
							photo.cameraModel = exifWriter.getResolutionText();
							photo.cameraMaker = exifWriter.getProfileDescription();
							photo.flagged = exifWriter.hasMetadata();
							photo.lens = exifWriter.describeSections();
							photo.software = exifWriter.readIptcText();
							photo.orientation = exifWriter.dumpXmpText();
						}
						// The label plus the intent title, if any; label "Save" with title "Share"
						// gives "Save - Share".
						photo.location = this.label + ((titleSuffix != null) ? (" - " + titleSuffix) : "");
						// Cleared only on the dirty path, so a clean result leaves this state for
						// a later message.
						sourcePath = null;
						exifWriter = null;
						sourceUri = null;
						titleSuffix = null;
					}
					try {
						callback.onSaveResult(photo);
					} catch (Exception ignored) {
					}
				}
			} else {
				// Error messages carry {title, message, exception}. The context must be a
				// BaseActivity to show the alert, and onSaveFinished follows.
				Object[] arr = (Object[]) msg.obj;
				((BaseActivity) context).showAlert((String) arr[0], (String) arr[1], (CodedException) arr[2]);
				if (callback != null) {
					try {
						callback.onSaveFinished();
					} catch (Exception ignored) {
					}
				}
			}
		}
	}

	/**
	 * Records the URI for the PhotoInfo and posts the resolved success string as a toast.
	 */
	protected void sendUriResult(int successRes, Uri uri) {
		this.sourceUri = uri;
		handler.sendMessage(handler.obtainMessage(0, 0, 0, LocaleManager.getString2(getAppContext(), successRes)));
	}

	/**
	 * Clears any earlier URI, so the PhotoInfo gets empty name, title and description and a
	 * location with this title appended.
	 */
	protected void sendIntentResult(Intent intent, String title) {
		sourceUri = null;
		titleSuffix = title;
		handler.sendMessage(handler.obtainMessage(0, 1, 0, intent));
	}

	/**
	 * Posts an error with a resolved resource title and no exception.
	 */
	protected void sendErrorMessage(int res, String message) {
		handler.sendMessage(handler.obtainMessage(1, 0, 0, new Object[]{LocaleManager.getString2(getAppContext(), res), message, null}));
	}

	protected void sendErrorWithCallback(int res, String message, CodedException callback) {
		handler.sendMessage(handler.obtainMessage(1, 0, 0, new Object[]{LocaleManager.getString2(getAppContext(), res), message, callback}));
	}

	/**
	 * Unlike the two methods above, label is used as given, not resolved from a resource.
	 */
	protected void sendTaskWithCallback(String label, String message, CodedException callback) {
		handler.sendMessage(handler.obtainMessage(1, 0, 0, new Object[]{label, message, callback}));
	}

	public Map<String, Object> getExtras() {
		return extras;
	}

	public void setExtras(Map<String, Object> extras) {
		this.extras = extras;
	}

	/**
	 * bitmap must be non-null. A non-null path also loads that file's metadata for PhotoInfo and
	 * for DATE_TAKEN in insertImageIntoMediaStore.
	 */
	protected void setSourceBitmap(Bitmap bitmap, String outputPath) {
		imageWidth = bitmap.getWidth();
		imageHeight = bitmap.getHeight();
		sourcePath = outputPath;
		if (sourcePath != null) {
			exifWriter = new ImageMetadata();
			exifWriter.load(getAppContext(), Uri.fromFile(new File(sourcePath)));
		} else {
			exifWriter = null;
		}
	}

	protected String writeImageFile() throws CodedException {
		Logger.debug(getClass(), "Format=" + format + ",Quality=" + quality);
		Bitmap bitmap = getBitmap();
		String storageDir;
		String imagePath;
		try {
			// The encoded image always goes to "image.dat" in the "save" storage directory,
			// overwriting the previous save.
			storageDir = FileUtils.getAppStoragePath(getAppContext(), "save", null);
			imagePath = storageDir + File.separator + "image.dat";
			LBitmapCodec.saveBitmap(bitmap, imagePath, format, quality, extras);
		} catch (CodedException error) {
			// When storage is already internal the error is rethrown. Otherwise one retry goes to
			// internal storage, and a second failure propagates.
			if (FileUtils.isUsingInternalStorage(getAppContext()))
				throw error;
			// 외부 저장소에 실패하면 내부 저장소에 다시 저장한다.
			storageDir = FileUtils.getInternalFilePath(getAppContext(), "save", (String) null);
			imagePath = storageDir + File.separator + "image.dat";
			LBitmapCodec.saveBitmap(bitmap, imagePath, format, quality, extras);
		}
		// Only JPEG goes through the metadata step; every other format returns the plain encoded
		// file.
		if (format != LBitmapCodec.ImageFormat.JPEG) {
			setSourceBitmap(bitmap, imagePath);
			return imagePath;
		}
		// The options' metadata gets the bitmap size and dpi, then writes a copy to
		// "image_exif.dat" using saveMode and flags.
		ImageMetadata exifData = getOptions().getMetadata();
		exifData.setImageInfo(bitmap.getWidth(), bitmap.getHeight(), 1);
		exifData.setDpi(dpi);
		String exifPath = storageDir + File.separator + "image_exif.dat";
		int saveStatus = exifData.saveImage(imagePath, exifPath, saveMode, flags);
		// A negative or zero status keeps the plain file; only a positive status returns the
		// metadata copy.
		if (saveStatus < 0) {
			setSourceBitmap(bitmap, imagePath);
			return imagePath;
		}
		if (saveStatus == 0) {
			setSourceBitmap(bitmap, imagePath);
			return imagePath;
		}
		setSourceBitmap(bitmap, exifPath);
		return exifPath;
	}

	protected String ensureParentDir(Context context, String path) throws CodedException {
		// A path without '/' returns null and creates nothing. A failure whose code matches 17 is
		// tolerated and the parent is still returned; any other failure is rethrown.
		int idx = path.lastIndexOf('/');
		if (idx >= 0) {
			String parent = path.substring(0, idx);
			try {
				LIoUtil.mkdirs(new File(parent));
			} catch (CodedException error) {
				if (!error.matchesCode(17))
					throw error;
			}
			return parent;
		}
		return null;
	}

	protected Uri insertImageIntoMediaStore(String photoPath, boolean listPhoto) {
		Uri resultUri = null;
		photoPath = FileUtils.normalizePath(photoPath);
		String[] parts = FileUtils.splitExtension(new File(photoPath).getName());
		String displayName = parts[0];
		String extension = parts[1];
		// The date comes from the metadata loaded by setSourceBitmap; a missing or non-positive
		// value falls back to the current time.
		long dateTaken = (this.exifWriter != null) ? this.exifWriter.getDateTaken() : 0L;
		if (dateTaken <= 0)
			dateTaken = System.currentTimeMillis();

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, displayName);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName + extension);
		values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
		values.put(MediaStore.Images.Media.MIME_TYPE, getMimeType());
		values.put(MediaStore.Images.Media.ORIENTATION, 0);
		values.put(MediaStore.Images.Media.DATA, photoPath);
		values.put(MediaStore.Images.Media.SIZE, new File(photoPath).length());
		// Insert failures are only logged, so callers must handle a null URI. The scan below still
		// runs when listPhoto is true.
		try {
			resultUri = getAppContext().getContentResolver()
					.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch (Throwable error) {
			Logger.error(getClass(), "insertImageIntoMediaStore: " + error);
		}
		Logger.debug(getClass(), "insertImageIntoMediaStore: " + resultUri);
		if (listPhoto)
			scanMediaFile(photoPath);
		return resultUri;
	}

	/**
	 * Same flow as insertImageIntoMediaStore, but into the generic files collection, without date
	 * taken or orientation.
	 */
	protected Uri insertFileIntoMediaStore(String filePath, boolean listPhoto) {
		Uri resultUri = null;
		filePath = FileUtils.normalizePath(filePath);
		String[] parts = FileUtils.splitExtension(new File(filePath).getName());
		String displayName = parts[0];
		String extension = parts[1];
		ContentValues values = new ContentValues();
		values.put(MediaStore.Files.FileColumns.TITLE, displayName);
		values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, displayName + extension);
		values.put(MediaStore.Files.FileColumns.MIME_TYPE, getMimeType());
		values.put(MediaStore.Files.FileColumns.DATA, filePath);
		values.put(MediaStore.Files.FileColumns.SIZE, new File(filePath).length());
		try {
			Uri collection = MediaStore.Files.getContentUri("external");
			resultUri = getAppContext().getContentResolver().insert(collection, values);
		} catch (Throwable error) {
			Logger.error(getClass(), "insertFileIntoMediaStore: " + error);
		}
		Logger.debug(getClass(), "insertFileIntoMediaStore: " + resultUri);
		if (listPhoto)
			scanMediaFile(filePath);
		return resultUri;
	}

	protected void scanMediaFile(String filePath) {
		// Delegates to FileUtils with a null third argument.
		FileUtils.scanMediaFile(getAppContext(), filePath, null);
	}
}
