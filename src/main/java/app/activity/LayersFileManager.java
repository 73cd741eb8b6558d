/*
 * Exports the layer objects of a CropView to a .pel file and imports them back, remembering the
 * last directory and filename in AppDatabase under keys built from dbPrefix. Export runs
 * showSaveDialog, which yields a Uri through DocumentsUI or a custom path dialog, then a
 * background ProgressTask that serializes with saveObjects and writes through writeLayerToUri.
 * Import runs a FileBrowser, then a background readLayerData with a header check, then
 * loadObjects. In both flows the background step fills a two-slot message array (success first,
 * error second), and showResult reads it once the task is dismissed.
 */
package app.activity;

import android.content.Context;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import app.activity.image.FileBrowser;
import app.database.AppDatabase;
import app.editor.CropView;
import lib.log.Logger;
import lib.error.CodedException;
import lib.storage.FileUtils;
import lib.io.LIoUtil;
import lib.util.text.MessageBuilder;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.ProgressTask;
import lib.ui.widget.WidgetUtils;
import app.locale.LocaleManager;

public class LayersFileManager {
	/**
	 * Fallback directory for the save dialog and the import browser when no path has been stored
	 * yet.
	 */
	private static final String defaultLayersDir = FileUtils.getExternalPath(null);
	private final Context context;
	private final CropView layerStore;
	/**
	 * Config keys, e.g. prefix "main" gives "main.LayersPath" and "main.LayersFilename".
	 */
	private final String pathKey, filenameKey;
	/**
	 * Decided once at construction; it chooses both the style of the save dialog and what
	 * writeLayerToUri stores.
	 */
	private final boolean usesDocumentPicker; // whether User can choose location with DocumentsUI

	public LayersFileManager(Context context, String dbPrefix, CropView layerStore) {
		this.context = context;
		this.layerStore = layerStore;
		this.pathKey = dbPrefix + ".LayersPath";
		this.filenameKey = dbPrefix + ".LayersFilename";

		usesDocumentPicker = StorageHelper.isCreateDocumentSupported(this.context,
				"application/octet-stream");
	}

	/** Reads a layers file, checking its header. Returns null on failure */
	private String readLayerData(String filename) {
		// The header must be the first bytes of the file, and it stays in the returned text
		// because every byte read is copied into bos.
		byte[] header;
		try {
			header = "PhotoEditor:Layer:".getBytes("UTF-8");
		} catch(UnsupportedEncodingException e) {
			e.printStackTrace();
			// Java requires UTF-8 support, so this empty header, which would skip the check, is
			// only a fallback.
			header = new byte[0];
		}

		final int headerLength = header.length;
		InputStream is = null;
		ByteArrayOutputStream bos = null;
		try {
			is = new FileInputStream(new File(filename));
			bos = new ByteArrayOutputStream();

			byte[] buffer=new byte[1024];
			// pos counts header bytes checked so far and keeps its value across reads; r indexes
			// the current chunk.
			int pos = 0, count = 0, r = 0;
			while((count=is.read(buffer, 0, buffer.length)) != -1) {
				bos.write(buffer, 0, count);
				// Example with the 18-byte header: a first read of 10 bytes checks header[0..9],
				// and the next read checks its first 8 bytes against header[10..17]. After that
				// pos equals headerLength, and later chunks are only copied.
				for(r=0; pos<headerLength && r<count; pos++, r++) {
					if(buffer[r] != header[pos]) {
						Logger.log(getClass(), "Invalid header");
						return null;
					}
				}
			}
			// Decodes with the platform default charset.
			return bos.toString();

		} catch(Exception e) {
			e.printStackTrace();
			return null;

		} finally {
			if(is != null)
				try { is.close(); } catch(IOException e) { e.printStackTrace(); }
			if(bos != null)
				try { bos.close(); } catch(IOException e) { e.printStackTrace(); }
		}
	}

	/** Writes layer data to URI. Returns error message, or null on success */
	private String writeLayerToUri(Uri uri, String layerData) {
		/* Remember save location */
		if(usesDocumentPicker) {
			String filename = FileUtils.getDisplayName(context, uri);
			if(filename == null)
				filename = "layers.pel";
			if(!filename.toLowerCase(Locale.US).endsWith(".pel")) // always save with .pel extension
				filename += ".pel";

			AppDatabase.getInstance().setConfig(filenameKey, filename);

		} else {
			String imageUriPath;
			// Otherwise the location is stored only when the Uri resolves to an absolute file
			// path. The path is split at the last slash, e.g. /sdcard/a/scene.pel gives /sdcard/a
			// and scene.pel.
			if((imageUriPath=FileUtils.getPathSafely(context, uri))!=null
					&& imageUriPath.startsWith("/")) {
				/* Ensure save location exists */
				String dirname, filename;
					int lastIndex = imageUriPath.lastIndexOf('/');
					if(lastIndex >= 0) {
						dirname = imageUriPath.substring(0, lastIndex);
						filename = imageUriPath.substring(lastIndex+1);
						try {
							LIoUtil.mkdirs(new File(dirname)); // create output directory if not present
						} catch(CodedException e) {
							// Code 17 is tolerated and the save continues; any other mkdirs error
							// returns the error message before anything is stored or written.
							if(!e.matchesCode(17))
								return LocaleManager.getString2(context, 32);
						}
					} else
						dirname = filename = null;

				// The location is recorded before the write, so it is kept even if the write below
				// fails.
				if(dirname != null && filename != null) {
					AppDatabase.getInstance().setConfig(pathKey, dirname);
					AppDatabase.getInstance().setConfig(filenameKey, filename);
				}
			}
		}

		OutputStream os = null;
		try {
			try {
				// A null stream or any write error lands in the catch and returns the same message
				// as a directory failure.
				os = context.getContentResolver().openOutputStream(uri);
				os.write(layerData.getBytes("UTF-8"));
				return null;

			} catch(Exception e) {
				e.printStackTrace();
				return LocaleManager.getString2(context, 32);
			}
		} finally {
			if(os!=null)
				try { os.close(); } catch(IOException e) { e.printStackTrace(); }
		}
	}

	private void showResult(final String[] result) {
		// result[0] is a success message shown in a one-button popup, and result[1] is an error
		// shown as an alert. Success wins if both are set, and nothing appears if both are null.
		// The alert path needs the context to be a BaseActivity.
		if(result[0] != null) { // show success message
			PopupBuilder pop = new PopupBuilder(context);
			pop.setTitleAndMessage(null, result[0]);
			pop.setButtonText(0, LocaleManager.getString2(context, 43));
			pop.setButtonListener(new PopupBuilder.ButtonListener() {
				@Override
				public void onButtonClick(PopupBuilder popup, int button) {
					popup.dismiss2();
				}
			});
			pop.show();

		} else if(result[1] != null) // show error message
			((BaseActivity) context).showAlert(result[1], null, null);
	}

	/**
	 * Calls picked with the chosen Uri; this code does not call it when the dialog is closed
	 * through button 2.
	 */
	private void showSaveDialog(final String ext, final UriCallback picked) {
		if(usesDocumentPicker) { // Let user choose location with DocumentsUI

			// extract last used filename without extension
			String xFilename = AppDatabase.getInstance().getConfig(filenameKey, "layers.pel");
			String[] xFilenameSplit = FileUtils.splitExtension(xFilename);

			StorageHelper.createDocument( (BaseActivity) context,
					"application/octet-stream", xFilenameSplit[0]+ext,
					new StorageHelper.UriPickCallback() {
						@Override
						public void onPicked(Uri imageUri) {
							picked.onUri(imageUri);
						}
					});

		} else { // Let user choose directory and custom filename
			final PopupBuilder pop = new PopupBuilder(context);

			// get directory and filename that we saved/opened previously
			final String xDirname = AppDatabase.getInstance().getConfig(pathKey, defaultLayersDir);
			final String xFilename = AppDatabase.getInstance().getConfig(filenameKey, "layers.pel");
			String[] xFilenameSplit = FileUtils.splitExtension(xFilename);

			LinearLayout base = new LinearLayout(context);
			base.setOrientation(LinearLayout.VERTICAL);
			base.setGravity(Gravity.CENTER_HORIZONTAL);
			final int margin = LocaleManager.dpToPx(context, 8);

			LinearLayout subBase = new LinearLayout(context);
			subBase.setOrientation(LinearLayout.HORIZONTAL);
			base.addView(subBase);

			// add filename field with initial filename without extension
			final EditText filenameEntry = WidgetUtils.newEditText(context);
			filenameEntry.setText(xDirname+"/"+xFilenameSplit[0]);
			filenameEntry.setSingleLine(true);
			WidgetUtils.moveCursorToEndLater(filenameEntry);
			filenameEntry.setInputType(InputType.TYPE_CLASS_TEXT);
			filenameEntry.setImeOptions(
					EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			filenameEntry.setMinimumWidth(LocaleManager.dpToPx(context, 200));

			// shown when the file already exists
			final TextView errorText = new TextView(context);
			errorText.setText(LocaleManager.getString2(context, 37));
			errorText.setTextColor(LocaleManager.getThemeColor(context, R.attr.myErrorTextColor));
			errorText.setGravity(Gravity.CENTER_HORIZONTAL);
			errorText.setPadding(margin, margin, margin, margin);
			errorText.setVisibility(View.GONE);

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.weight = 1; // filenameEntry takes maximum width
			subBase.addView(filenameEntry, layoutParams);

			TextView extView = new TextView(context);
			extView.setText(ext);
			layoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.rightMargin = LocaleManager.dpToPx(context, 8);
			subBase.addView(extView, layoutParams);

			// add file browser button
			ImageButton plusBtn = new ImageButton(context);
			plusBtn.setImageDrawable(LocaleManager.getTintedIcon(context, R.drawable.ic_plus));
			plusBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens a FileBrowser at the parent of the typed path and, once a directory is
					// chosen, puts the typed base name under the new directory.
					final String filename = filenameEntry.getText().toString().trim() + ext;
					File tempFile = new File(filename);

					final String xFilenameOnly = FileUtils.splitExtension(tempFile.getName())[0];
					File path;
					// A typed path with no parent makes this throw, and the browser is then opened
					// with null.
					try { path = tempFile.getParentFile().getAbsoluteFile(); }
					catch(Exception e) { path = null; }

					new FileBrowser((BaseActivity) context).showBrowser(
							path, false, null, new FileBrowser.OnFileChosenListener() {
								@Override
								public void onFileChosen(String path) {
									filenameEntry.setText(path+"/"+xFilenameOnly);
								}
							});
				}
			});
			subBase.addView(plusBtn, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

			// add error text view
			base.addView(errorText);

			pop.setButtonText(2, LocaleManager.getString2(context, 46));
			pop.setButtonText(1, LocaleManager.getString2(context, 66));
			pop.setButtonText(0, LocaleManager.getString2(context, 43));
			pop.setButtonVisible(1, false); // for 'Overwrite' button

			pop.setButtonListener(new PopupBuilder.ButtonListener() {
				@Override
				public void onButtonClick(final PopupBuilder pop, int button) {
					// Button 0 saves unless the file exists, button 1 starts hidden and writes
					// over the file, and any other button only closes the dialog.
					if(button==1 || button==0) {
						String filename = filenameEntry.getText().toString().trim();
						// The cleaned path with ext appended is both the path checked for
						// existence and the one passed on.
						filename = FileUtils.cleanPath(filename+ext);

						// ask if user wants to overwrite existing file
						if(button==0 && new File(filename).exists()) {
							errorText.setVisibility(View.VISIBLE);
							pop.setButtonVisible(1, true);
							return; // error message will be shown to user
						} else
							pop.dismiss2();

						picked.onUri(Uri.fromFile(new File(filename)));
					} else
						pop.dismiss2();
				}
			});
			pop.setCustomView(base);
			pop.show();
		}
	}

	/** Export current layer objects to a file */
	public void exportLayers(boolean isMinimal) {
		// saveObjects receives this as its compact flag.
		final boolean compact = isMinimal;
		showSaveDialog(".pel", //$NON-NLS-1$
				new UriCallback() {
					@Override public void onUri(final Uri uri) {
						// Written on the background thread and read by the dismiss listener after
						// the task ends.
						final String[] msgFinale = new String[2]; // message to show in end

						ProgressTask task = new ProgressTask(context);
						task.setDismissListener(new ProgressTask.OnTaskDismissListener() {
							@Override
							public void onDismissed(ProgressTask task) {
								showResult(msgFinale);
							}
						});

						task.runInBackground(new Runnable() {
							@Override
							public void run() {
								StringBuilder layerData = new StringBuilder();
								// saveObjects appends the serialized objects to layerData and
								// returns a count n that the success message reports.
								int n = layerStore.saveObjects(context, compact, layerData);

								// Any error from writeLayerToUri goes straight into the error
								// slot; the success message and the media scan happen only when it
								// returned null.
								if((msgFinale[1]=writeLayerToUri(uri, layerData.toString())) == null) {
									MessageBuilder m = new MessageBuilder(LocaleManager.getString2(context, 574));
									m.add("filename", FileUtils.getDisplayName(context, uri));
									m.add("n", n+"");
									msgFinale[0] = m.build();

									// make saved file appear in MediaStore
									String path = FileUtils.getPathSafely(context, uri);
									FileUtils.scanMediaFile(context, path, null);
								}
							}
						});
					}
				});
	}

	/** Import layer objects from a file */
	public void importLayers(final LayersPanel layersPanel) {
		// The browser starts in the last stored layers directory, or defaultLayersDir when none is
		// stored.
		File lastDir = new File(AppDatabase.getInstance()
				.getConfig(pathKey, defaultLayersDir));

		FileBrowser f = new FileBrowser((BaseActivity) context);
		// The filter pattern has two alternatives: names with no dot, and names ending in .pel,
		// optionally followed by a space and more text.
		f.showBrowser(lastDir, true, "(^[^\\.]+$)|(\\.pel( .+)*$)", //$NON-NLS-1$ //$NON-NLS-2$
				new FileBrowser.OnFileChosenListener() {
			@Override
			public void onFileChosen(final String path) {
				final File file = new File(path);
				final String nameNoExt = file.getName();
				File par = file.getParentFile();
				// The chosen file's directory is stored before reading, so it is remembered even
				// if the import fails; "/" is stored when the file has no parent.
				AppDatabase.getInstance().setConfig(pathKey, par!=null? par.getAbsolutePath() : "/");

				final String[] msgFinale = new String[2]; // message to show in end

				ProgressTask task = new ProgressTask(context);
				task.setDismissListener(new ProgressTask.OnTaskDismissListener() {
					@Override
					public void onDismissed(ProgressTask task) {
						// finishLoad runs after every import attempt, whether it failed or not,
						// before the result is shown.
						layerStore.getObjectManager().finishLoad();
						showResult(msgFinale);
						// Multi-selection is offered only after a successful load.
						if(msgFinale[0] != null)
							layersPanel.enableMultiSelect();
					}
				});

				task.runInBackground(new Runnable() {
					@Override
					public void run() {
						String layerData = readLayerData(path);
						// An unreadable file, a bad header, and a negative count from loadObjects
						// all produce the same error message.
						if(layerData == null) {
							MessageBuilder m = new MessageBuilder(LocaleManager.getString2(context, 578));
							m.add("filename", nameNoExt);
							msgFinale[1] = m.build();

						} else {
							int n = layerStore.loadObjects(context, layerData);
							if(n < 0) {
								MessageBuilder m = new MessageBuilder(LocaleManager.getString2(context, 578));
								m.add("filename", nameNoExt);
								msgFinale[1] = m.build();
							} else {
								MessageBuilder m = new MessageBuilder(LocaleManager.getString2(context, 577));
								m.add("filename", nameNoExt);
								m.add("n", n+"");
								msgFinale[0] = m.build();
							}
						}
					}
				});
			}
		});
	}

	/**
	 * Receives the Uri picked in showSaveDialog.
	 */
	private static interface UriCallback {
		void onUri(Uri uri);
	}
}
