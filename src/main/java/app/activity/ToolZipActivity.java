/*
 * Builds a zip archive from the files picked in the inherited multi-select list. The save button
 * opens an options dialog (removeSelected) for compression level, comment charset, comment text
 * and, when system document creation is not available, a folder-and-name path. Confirming leads to
 * startCompression, which records the save location, shows a progress popup and runs CompressTask
 * on a background thread. CompressTask writes each file through ZipWriter, posts per-file progress
 * and returns an error string and cancel flag to a callback that updates the popup buttons,
 * media-scans or deletes the output and clears keep-screen-on. The compressTask field is shared
 * state that openFilePicker cancels and clears, and the chosen settings are kept in AppDatabase
 * config keys to prefill the next dialog.
 */
package app.activity;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.DocumentsContract;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import app.activity.StorageHelper.UriPickCallback;
import app.activity.image.FileBrowser;
import app.activity.image.FileBrowser.OnFileChosenListener;
import app.database.AppDatabase;
import lib.error.CodedException;
import lib.io.LIoUtil;
import lib.storage.FileUtils;
import lib.storage.ScreenUtils;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.PopupBuilder.ButtonListener;
import lib.ui.widget.PopupBuilder.DismissListener;
import lib.ui.widget.PopupBuilder.ItemSelectListener;
import lib.ui.widget.WidgetUtils;
import app.locale.LocaleManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class ToolZipActivity extends MultiSelectActivity {

	/**
	 * Computed once when the class loads; used only as the default folder when no
	 * "Tool.Zip.SavePath" has been stored yet.
	 */
	private static final String outputDir = FileUtils.getExternalPath("output");
	/**
	 * Decided in show(): true when the system can create an "application/zip" document, which
	 * switches saving to a picked document Uri and hides the typed path row.
	 */
	private boolean useSaf;
	private ImageButton saveButton;
	/**
	 * The running background job, or null; openFilePicker cancels and clears it.
	 */
	private CompressTask compressTask;
	
	
	@Override
	protected String applyOrientationLock() {
		return "Tool.Zip";
	}
	
	@Override
	protected void show() {
		setTitleText(LocaleManager.getString2(this, 235));
		useSaf = StorageHelper.isCreateDocumentSupported(this, "application/zip");
		saveButton = createImageButton(LocaleManager.getTintedActionIcon(this, R.drawable.ic_menu_save));
		// The click opens the zip options dialog built in removeSelected rather than starting
		// compression directly.
		saveButton.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeSelected();
				}
			}
		);
	}

	@Override
	protected void hide() {
	}

	@Override
	protected void isApiLevel17() {
		// Keeps saving impossible while the selection is empty, since CompressTask would then
		// write an archive with no entries.
		saveButton.setEnabled(getItemCount() > 0);
	}

	
	@Override
	protected void requestStoragePermissions() {}
	
	@Override
	protected void showPermissionDeniedDialog() {}
	
	@Override
	protected void onOtherActivityResult(int requestCode, int result, Intent data) {		
	}

	private void openFilePicker() {
		//reset
		if (compressTask != null) {
			compressTask.cancel(true);
			compressTask = null;
		}
	}
	
	private void startCompression(final Uri uri, final int compressionLevel, final String comment, final String charset) {
		// Stores the chosen output name so the next createDocument request and dialog reuse it;
		// for example a display name "Backup" is saved as "Backup.zip", "X.ZIP" is kept as is, and
		// a null name becomes "a.zip".
		if (useSaf) {
			String name = FileUtils.getDisplayName(this, uri);
			if (name == null)
				name = "a.zip";
			if (!name.toLowerCase(Locale.US).endsWith(".zip"))
				name += ".zip";
			AppDatabase.getInstance().setConfig("Tool.Zip.SaveFilename", name);
		}
		else {
			//update save location and name
			String basePath = null, name = null;
			String path = uri.getPath();
			// Splits a file Uri path such as "/sdcard/out/a.zip" into basePath "/sdcard/out" and
			// name "a.zip"; a path without '/' leaves both null, so nothing is stored.
			int idx = path.lastIndexOf('/');
			if (idx >= 0) {
				//create folder
				try {
					basePath = path.substring(0, idx);
					File outdir = new File(basePath);
					name = path.substring(idx + 1);
					LIoUtil.mkdirs(outdir);
				} catch (CodedException e) {
					// Code 17 from mkdirs is ignored and compression goes on; any other code shows
					// an alert and returns before the progress popup or task is created.
					if (!e.matchesCode(17)) {
						showAlertResId(32, e.describe(ToolZipActivity.this),
								null);
						return;
					}
				}
			}
	
			if (basePath != null && name != null) {
				AppDatabase.getInstance().setConfig("Tool.Zip.SavePath", basePath);
				AppDatabase.getInstance().setConfig("Tool.Zip.SaveFilename", name);
			}
		}
		
		//progress dialog
		View progressView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.tool_progress, null);
		final TextView filenameView = (TextView) progressView.findViewById(R.id.filename);
		final ProgressBar smallProgress = (ProgressBar) progressView.findViewById(R.id.progressbar_small);
		final ProgressBar progressBar = (ProgressBar) progressView.findViewById(R.id.progressbar);
		progressBar.setProgress(0);

		final PopupBuilder dialog = new PopupBuilder(this);
		// Button 2 cancels the job, button 1 shares the finished archive and button 0 closes the
		// popup; the popup can't be dismissed by back or outside touch, so these buttons are the
		// only way out.
		dialog.setButtonText(2, LocaleManager.getString2(this, 46));
		dialog.setButtonText(1, LocaleManager.getString2(this, 67));
		dialog.setButtonText(0, LocaleManager.getString2(this, 43));
		dialog.setCancelable(false);
		dialog.setButtonListener(new ButtonListener() {			
			@Override
			public void onButtonClick(PopupBuilder popup, int button) {
				if (button == 2) {
					//cancel
					openFilePicker();
				}
				else if (button == 1) {
					//share
					Intent shareVideoIntent = new Intent(Intent.ACTION_SEND);
					shareVideoIntent.setType("application/zip");
					shareVideoIntent.putExtra(Intent.EXTRA_STREAM, uri);
					shareVideoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
					// Grants the receiving app read access to the output Uri, which it needs for a
					// content or document Uri it does not own.
					shareVideoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					try {
						startActivity(shareVideoIntent);
					} catch (ActivityNotFoundException e) {
						showAlertResId(21, null, null);
					}
				}
				else {
					//finish
					popup.dismiss2();
				}
			}
		});
		dialog.setDismissListener(new DismissListener() {			
			@Override
			public void onDismiss2(PopupBuilder popup) {
				//done
				openFilePicker();
			}
		});
		// While the job runs only cancel is usable; finish stays disabled and share hidden until
		// onResult switches them.
		dialog.setButtonEnabled(2, true);
		dialog.setButtonVisible(1, false);
		dialog.setButtonEnabled(0, false);
		dialog.setCustomView(progressView);
		dialog.setPercentSize(90, 0);
		dialog.show();

		compressTask = new CompressTask(this, getPaths(), uri, compressionLevel, comment, charset, 
				filenameView, progressBar,
				new CompressTask.ResultCallback() {					
					@TargetApi(Build.VERSION_CODES.KITKAT)
					@Override
					public void onResult(String error, boolean bCancelled) {
						// Shows the exception text on failure and clears the file name line
						// otherwise.
						filenameView.setText(error != null ? error : "");
						smallProgress.setVisibility(View.INVISIBLE);
						//handle buttons
						dialog.setButtonEnabled(2, false);
						// Share is offered only when the archive was completed without error or
						// cancellation.
						dialog.setButtonVisible(1, error == null && !bCancelled);
						dialog.setButtonEnabled(0, true);
						if (error == null && !bCancelled)
							progressBar.setProgress(100);
						
						boolean success = (error == null && !bCancelled);
						// A completed archive is passed to the media scanner; a failed or
						// cancelled one is deleted so no partial zip is left, using the document
						// API in SAF mode and a file path otherwise, with any delete failure
						// ignored.
						if (success) {
							String path = FileUtils.getPathSafely(
									ToolZipActivity.this, uri);
							FileUtils.scanMediaFile(ToolZipActivity.this, 
								path, null);
						}
						else {
							//try delete file
							if (useSaf) {
								try {
									DocumentsContract.deleteDocument(getContentResolver(), uri);
								} catch (Throwable e) {}
							}
							else {
								try {
									LIoUtil.delete(uri.getPath());
								} catch (CodedException e) {}
							}
						}
						
						//screen off
						ScreenUtils.setKeepScreenOn(ToolZipActivity.this, false);
					}
				});
		compressTask.execute();
		
		//screen on
		ScreenUtils.setKeepScreenOn(this, true);
	}
	
	/**
	 * Runs the zip writing off the UI thread; progress and result methods run on the UI thread and
	 * touch the views passed in.
	 */
	private static class CompressTask extends AsyncTask<Void, Integer, Void> {
		
		private BaseActivity context;
		private ArrayList<String> filePaths;
		private int compressionLevel;
		private String comment, charset;
		private Uri outputUri;
		private String errorMessage;
		/**
		 * Set only when the loop itself notices the cancel request between files.
		 */
		private boolean cancelled;
		private TextView statusView;
		private ProgressBar progressBar;
		private ResultCallback listener;
		
		public CompressTask(BaseActivity context, ArrayList<String> filePaths, Uri outputUri, 
				int compressionLevel, String comment, String charset,
				TextView statusView, ProgressBar progressBar,
				ResultCallback listener) {
			
			this.context = context;
			this.filePaths = filePaths;
			this.outputUri = outputUri;
			this.compressionLevel = compressionLevel;
			this.comment = comment;
			this.charset = charset;
			this.statusView = statusView;
			this.progressBar = progressBar;
			this.listener = listener;
			cancelled = false;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			BufferedOutputStream stream = null;
			ZipWriter writer = null;
			
			try {
				// A 128 KiB buffer around the output stream opened from the Uri, so ZipWriter's
				// small writes reach the content resolver in large blocks.
				stream = new BufferedOutputStream(context.getContentResolver().
						openOutputStream(outputUri), 131072);
				writer = new ZipWriter(stream);
				writer.setComment(comment, charset);
				//the writer is closed in place of the stream from here on
				stream = null;
				for (int i = 0; i < filePaths.size(); ++i) {
					File file = new File(filePaths.get(i));
					writer.addFile(file, compressionLevel);
					//cancel?
					if (isCancelled()) {
						cancelled = true;
						break;
					}
					publishProgress(i);
				}

				writer.close();
				// Cleared after a normal close so finally does not close the writer a second time.
				writer = null;
			} catch (Throwable e) {
				e.printStackTrace();
				// Any failure, including opening the Uri, ends the loop and is passed to the
				// callback as the exception's toString().
				errorMessage = e.toString();
			}
			finally {
				if (writer != null) {
					try { writer.close(); } catch (IOException e) { e.printStackTrace(); }
				}
				if (stream != null) {
					try { stream.close(); } catch (IOException e) { e.printStackTrace(); }
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			int i = values[0];
			//update
			statusView.setText(filePaths.get(i));
			// Reports files done as a percentage: with 4 files, index 1 gives (1+1)*100/4 = 50.
			progressBar.setProgress((i + 1) * 100 / filePaths.size());
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			//done
			listener.onResult(errorMessage, cancelled);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			//done
			listener.onResult(errorMessage, cancelled);
		}
		
		public interface ResultCallback {
			public void onResult(String error, boolean bCancelled);
		}
	}
	
	/**
	 * Builds the label for a level, with a named suffix only for 0 or less, 1, 6 and 9 or more;
	 * for example summary true and level 6 gives string 236 + " : 6 - " + string 239, while level
	 * 4 gives just "4".
	 */
	private String getCompressionLevelString(Context context, boolean summary, int level) {
		String s = summary ? (LocaleManager.getString2(context, 236) + 
				" : ") : "";
		s += level;
		if (level <= 0)
			s += " - " + LocaleManager.getString2(context, 237);
		else if (level == 1)
			s += " - " + LocaleManager.getString2(context, 238);
		else if (level == 6)
			s += " - " + LocaleManager.getString2(context, 239);
		else if (level >= 9)
			s += " - " + LocaleManager.getString2(context, 240);
		return s;
	}
	
	/**
	 * charset is a one-element array shared with removeSelected, so a choice made here is seen by
	 * the options dialog's listeners and stored on dismiss.
	 */
	private void showCharsetDialog(final String[] charset, final Button button) {
		PopupBuilder dialog = new PopupBuilder(this);
		dialog.setButtonText(2, LocaleManager.getString2(this, 46));		
		final String[] charsets = new String[] {
				"Big5",
				"Big5-HKSCS",
				"EUC-JP",
				"EUC-KR",
				"GB18030",
				"GB2312",
				"GBK",
				"IBM-Thai",
				"ISO-8859-1",
				"ISO-8859-2",
				"ISO-8859-3",
				"ISO-8859-4",
				"ISO-8859-5",
				"ISO-8859-6",
				"ISO-8859-7",
				"ISO-8859-8",
				"ISO-8859-9",
				"US-ASCII",
				"UTF-8"
			};
		// Defaults the selection to the last entry, "UTF-8", when the current value is not in the
		// list.
		int sel = charsets.length - 1;
		for (int i = 0; i < charsets.length; ++i) {
			if (charsets[i].equals(charset[0]))
				sel = i;
		}
		dialog.setItems(charsets);
		dialog.setSelectedItem(sel);
		dialog.setItemListener(new ItemSelectListener() {			
			@Override
			public void onItemSelected(PopupBuilder popup, int position) {
				popup.dismiss2();
				charset[0] = charsets[position];
				button.setText(charset[0]);
			}
		});
		dialog.setButtonListener(new ButtonListener() {			
			@Override
			public void onButtonClick(PopupBuilder popup, int button) {
				popup.dismiss2();
			}
		});
		dialog.show();
	}
	
	private void removeSelected() {
		// Builds and shows the zip options dialog; confirming starts compression, and any dismiss
		// stores the level and charset.
		final PopupBuilder dialog = new PopupBuilder(this);
		//get settings
		int compressionLevel = AppDatabase.getInstance().getConfigInt("Tool.Zip.CompressionLevel", 
				6);
		String commentCharset = AppDatabase.getInstance().getConfig("Tool.Zip.CommentCharset", "UTF-8");
		String savePath = AppDatabase.getInstance().getConfig("Tool.Zip.SavePath", outputDir);
		// Only the base name is prefilled because ".zip" is shown as a fixed label after the path
		// field and appended when the path is used.
		String filenameBase = FileUtils.splitExtension(AppDatabase.getInstance().getConfig("Tool.Zip.SaveFilename",
				"a.zip"))[0];
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		int m = LocaleManager.dpToPx(this, 8);
		//compression level
		final int[] compressionLevelArray = new int[] {
				compressionLevel
			};
		LinearLayout rowCompressionLevel = new LinearLayout(this);
		rowCompressionLevel.setOrientation(LinearLayout.HORIZONTAL);
		rowCompressionLevel.setPadding(0, m, 0, m);
		layout.addView(rowCompressionLevel);
		{
			final Button button = new Button(this);
			button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			button.setText(getCompressionLevelString(this, true, compressionLevelArray[0]));
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.weight = 1;
			rowCompressionLevel.addView(button, lp);
			button.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					final PopupBuilder dialog = new PopupBuilder(ToolZipActivity.this);
					String[] items = new String[10];
					// Offers levels 0 to 9; the list position is used directly as the compression
					// level.
					for (int i = 0; i <= 9; ++i) {
						items[i] = getCompressionLevelString(ToolZipActivity.this, false, i);
					}
					dialog.setItems(items);
					dialog.setSelectedItem(compressionLevelArray[0]);
					dialog.setButtonText(2, LocaleManager.getString2(ToolZipActivity.this, 46));
					dialog.setItemListener(new ItemSelectListener() {						
						@Override
						public void onItemSelected(PopupBuilder popup, int position) {
							compressionLevelArray[0] = position;
							button.setText(getCompressionLevelString(ToolZipActivity.this, true, compressionLevelArray[0]));
							popup.dismiss2();
						}
					});
					dialog.setButtonListener(new ButtonListener() {						
						@Override
						public void onButtonClick(PopupBuilder popup, int button) {
							popup.dismiss2();
						}
					});
					dialog.show();
				}
			});
		}
		
		//charset
		LinearLayout rowCharset = new LinearLayout(this);
		rowCharset.setOrientation(LinearLayout.HORIZONTAL);
		rowCharset.setPadding(0, m, 0, 0);
		layout.addView(rowCharset);
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		linearLayoutParams.weight = 1;
		TextView label = new TextView(this);
		label.setText(LocaleManager.getString2(this, 78));
		rowCharset.addView(label, linearLayoutParams);
		final String[] charsetArray = new String[] {
				commentCharset
			};
		final Button btnCharset = WidgetUtils.newButton(this);
		btnCharset.setText(charsetArray[0]);
		btnCharset.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					showCharsetDialog(charsetArray, btnCharset); 
				}
			});
		rowCharset.addView(btnCharset, linearLayoutParams);
		//comment
		final EditText text = WidgetUtils.newEditText(this);
		text.setGravity(Gravity.TOP);
		text.setSingleLine(false);
		text.setLines(5);
		text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		// In SAF mode the path row is hidden, so the comment box is the last field and gets DONE
		// instead of NEXT.
		if (useSaf)
			text.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
		else
			text.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
		linearLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		linearLayoutParams.weight = 1;
		linearLayoutParams.bottomMargin = m;
		layout.addView(text, linearLayoutParams);
		LinearLayout rowFilePath = new LinearLayout(this);
		rowFilePath.setOrientation(LinearLayout.HORIZONTAL);
		layout.addView(rowFilePath);
		//file name
		final EditText filename = WidgetUtils.newEditText(this);
		filename.setText(savePath + "/" + filenameBase);
		filename.setSingleLine(true);
		WidgetUtils.moveCursorToEndLater(filename);
		filename.setInputType(InputType.TYPE_CLASS_TEXT);
		filename.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
		filename.setMinimumWidth(LocaleManager.dpToPx(this, 240));
		//error
		final TextView errorMessage = new TextView(this);
		errorMessage.setText(LocaleManager.getString2(this, 37));
		errorMessage.setTextColor(LocaleManager.getThemeColor(this, R.attr.myErrorTextColor));
		errorMessage.setGravity(Gravity.CENTER_HORIZONTAL);
		errorMessage.setPadding(m, m, m, m);
		errorMessage.setVisibility(View.GONE);
		//add
		linearLayoutParams = new LinearLayout.LayoutParams(
				0,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		linearLayoutParams.weight = 1;
			rowFilePath.addView(filename, linearLayoutParams);
		TextView suffix = new TextView(this);
		suffix.setText(".zip");
		linearLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		linearLayoutParams.rightMargin = LocaleManager.dpToPx(this, 8);
			rowFilePath.addView(suffix, linearLayoutParams);
		//browse
		final ImageButton btnBrowse = new ImageButton(this);
		btnBrowse.setImageDrawable(LocaleManager.getTintedIcon(this, R.drawable.ic_plus));
		btnBrowse.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Takes the folder from the typed path and keeps its base name; for
					// "/sdcard/out/a" the browser opens at "/sdcard/out", and picking "/sdcard/x"
					// sets the field to "/sdcard/x/a".
					File file = new File(filename.getText().toString().trim() + ".zip");
					final String baseFileName = FileUtils.splitExtension(file.getName())[0];
					File baseFile = null;
					try {
						// getParentFile returns null for a path without a folder; the resulting
						// exception is swallowed and the browser gets a null start folder.
						baseFile = file.getParentFile().getAbsoluteFile();
					} catch (Exception e1) {
					}
					//pick a folder
					(new FileBrowser(ToolZipActivity.this)).
							showBrowser(baseFile, false, null, new OnFileChosenListener() {					
								@Override
								public void onFileChosen(String path0) {
									filename.setText(path0 + "/" + baseFileName);
								}
							});
				}
			});
		rowFilePath.addView(btnBrowse,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.MATCH_PARENT));
			
		layout.addView(errorMessage);
		if (useSaf) {
			rowFilePath.setVisibility(View.GONE);
		}

		dialog.setTitleAndMessage(LocaleManager.getString2(this, 329), null);
		dialog.setButtonText(2, LocaleManager.getString2(this, 46));
		dialog.setButtonText(1, LocaleManager.getString2(this, 66));
		dialog.setButtonText(0, LocaleManager.getString2(this, 43));
		// Button 1 stays hidden until the target file is found to exist; it then skips the
		// existence check and goes on with the existing file.
		dialog.setButtonVisible(1, false);
		dialog.setButtonListener(new ButtonListener() {			
			@Override
			public void onButtonClick(PopupBuilder popup, int button) {
				if (button == 0 || button == 1) {
					if (useSaf) {
						// Dismisses first, which stores the settings, then asks the system for a
						// document under the saved name; compression starts only if a Uri is
						// picked.
						popup.dismiss2();
						final String name0 = AppDatabase.getInstance().
								getConfig("Tool.Zip.SaveFilename", "a.zip");
						StorageHelper.createDocument(ToolZipActivity.this, "application/zip", 
								name0, new UriPickCallback() {	
									@Override
									public void onPicked(Uri uri) {
										startCompression(uri, compressionLevelArray[0], 
												text.getText().toString(),
												charsetArray[0]);
									}
								});
					}
					else {
						// Adds ".zip" to the typed path and normalises it with cleanPath before
						// checking whether the file exists.
						String path = FileUtils.cleanPath(filename.getText().toString().trim() + ".zip");
						File file = new File(path);
						//exists?
						if (button == 0 && file.exists()) {
							//error
							errorMessage.setVisibility(View.VISIBLE);
							popup.setButtonVisible(1, true);
						}
						else {
							//dismiss
							popup.dismiss2();
							startCompression(Uri.fromFile(file), compressionLevelArray[0], 
									text.getText().toString(),
									charsetArray[0]);
						}
					}
				}
				else {
					//cancel
					popup.dismiss2();
				}
			}
		});
		dialog.setDismissListener(new DismissListener() {			
			@Override
			public void onDismiss2(PopupBuilder popup) {
				//store settings
				AppDatabase.getInstance().setConfigInt("Tool.Zip.CompressionLevel", compressionLevelArray[0]);
				AppDatabase.getInstance().setConfig("Tool.Zip.CommentCharset", charsetArray[0]);
			}
		});
		dialog.setCustomView(layout);
		dialog.show();			
	}
}
