/*
 * Builds an animated GIF from the screen's list of selected images, where each item carries a
 * frame delay in milliseconds. The option button opens updateButtons, which edits those delays.
 * The save button opens removeSelected, which collects size, orientation and output location, then
 * calls saveGif. saveGif stores the location, shows a progress popup and runs SaveGifTask, which
 * draws every frame onto one reusable canvas on a background thread, encodes to a temporary file
 * through LBitmapCodec and copies it to the output Uri. The saveTask field is shared by saveGif
 * and openFilePicker, and openFilePicker cancels it.
 */
package app.activity;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

import app.activity.image.FileBrowser;
import app.database.AppDatabase;
import app.locale.LocaleManager;
import lib.error.CodedException;
import lib.error.FileDecodeException;
import lib.error.FileMissingException;
import lib.error.OutOfMemoryException;
import lib.util.text.MessageBuilder;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.image.exif.ExifOrientation;
import lib.io.LIoUtil;
import lib.storage.FileUtils;
import lib.storage.ScreenUtils;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.ToastHelper;
import lib.ui.widget.WidgetUtils;

/**
 * Button state, item labels and dialogs are supplied through overrides of MultiSelectActivity; the
 * frame list itself comes from getPaths() and getItemData().
 */
public class ToolGifActivity extends MultiSelectActivity {
	/**
	 * Default output directory, used only while no "Tool.Gif.SavePath" has been stored.
	 */
	private static final String outputDirName = FileUtils.getExternalPath("output");

	/**
	 * True when StorageHelper reports create-document support for "image/gif". Output then goes to
	 * a Uri picked through createDocument instead of a typed path, the path row is hidden, and the
	 * document branches of saveGif and onFinished are taken.
	 */
	private boolean documentMode;
	private ImageButton optionButton;
	private ImageButton saveButton;
	/**
	 * Running encoder task, or null; openFilePicker cancels it and sets it back to null.
	 */
	private SaveGifTask saveTask;

	@Override
	protected String applyOrientationLock() {
		// Returns "Tool.Gif", the same prefix used by this tool's config keys.
		return "Tool.Gif";
	}

	@Override
	protected void isApiLevel17() {
		// Both dialogs need at least one frame, so with an empty list neither button can be
		// pressed.
		optionButton.setEnabled(getItemCount() > 0);
		saveButton.setEnabled(getItemCount() > 0);
	}

	@Override
	protected ItemStyler refreshScreenLayout() {
		// New items get the stored "Tool.Gif.FrameDelay" (500 when unset) as their data. getLabel
		// shows it in seconds, e.g. 500 becomes "0.5s".
		ItemStyler styler = new ItemStyler() {
			@Override
			public Object getDefaultData() {
				return AppDatabase.getInstance().getConfigInt("Tool.Gif.FrameDelay", 500);
			}

			@Override
			public String getLabel(Object data) {
				String str = null;
				try {
					// A null or non-Integer value throws here; the exception is caught, and the
					// item gets a null label.
					int interval = (int)data;
					double f = (double)interval / 1000.0;
					str = "" + f + "s";
				} catch (Exception e) {
					e.printStackTrace();
				}
				return str;
			}
		};

		return styler;
	}

	@Override
	protected void show() {
		// set default title
		setTitleText(LocaleManager.getString(this, 254));

		// Checked once when the screen is built; every later branch on documentMode depends on
		// this value.
		documentMode = StorageHelper.isCreateDocumentSupported(this, "image/gif");

		optionButton = createImageButton(LocaleManager.getTintedIcon(this, R.drawable.ic_option));
		optionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateButtons();
			}
		});

		saveButton = createImageButton(LocaleManager.getTintedActionIcon(this, R.drawable.ic_menu_save));
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeSelected();
			}
		});

		setReplaceMode(true);
	}

	@Override
	protected void hide() {

	}

	@Override
	protected void requestStoragePermissions() {
	}

	@Override
	protected void showPermissionDeniedDialog() {
	}

	@Override
	protected void onOtherActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		// Nothing to do
	}

	/**
	 * Cancels the running save task, if any.
	 */
	private void openFilePicker() {
		// Cancel ongoing save task
		if (saveTask != null) {
			// cancel(true) only flags the task; doInBackground notices after finishing the current
			// frame. AsyncTask then calls onCancelled instead of onPostExecute, and both report
			// through the same callback.
			saveTask.cancel(true);
			// Clearing the field makes a second call do nothing, e.g. pressing Stop and then
			// dismissing the popup.
			saveTask = null;
		}
	}

	/**
	 * Shows the finished GIF in a WebView sized to fit 80% of the screen width, e.g. 1000x500 on a
	 * 1080-pixel-wide screen: maxSize 864, scale 0.864, giving 864x432 before the dp conversion.
	 */
	private void showPreview(int width, int height, final Uri uri) {
		//----------------------
		// Make WebView
		//----------------------
		LinearLayout baseLayout = new LinearLayout(this);
		baseLayout.setOrientation(LinearLayout.VERTICAL);
		int pad = LocaleManager.dpToPx(this, 8);
		baseLayout.setGravity(Gravity.CENTER_HORIZONTAL);

		int largeSize = Math.max(width, height);
		int maxSize = (int)((float)ScreenUtils.getScreenWidth(this) * 0.8f);
		float scale = 1.0f;
		if (largeSize > maxSize) {
			scale = (float) maxSize / (float) largeSize;
			// The compound assignment truncates back to int, so 432.0 stays 432 and fractional
			// sizes round down.
			width *= scale;
			height *= scale;
		}

		int dpWidth = LocaleManager.dpToPx(this, width);
		int dpHeight = LocaleManager.dpToPx(this, height);
		final WebView view = new WebView(this);
		// for devices lower than api19
		if (Build.VERSION.SDK_INT < 19) {
			view.getSettings().setUseWideViewPort(true);
		}
		view.getSettings().setSupportZoom(true);
		view.getSettings().setBuiltInZoomControls(true);
		// Initial scale is a percentage, so it folds the fit scale and the display density into
		// one value, e.g. 0.864 * 2.0 * 100 = 172.
		view.setInitialScale((int)(scale * LocaleManager.getDensity(this) * 100.0f));

		baseLayout.addView(view, new LinearLayout.LayoutParams(dpWidth, dpHeight));

		TextView msgText = new TextView(this);
		msgText.setTextSize(12.0f);
		msgText.setText(LocaleManager.getString(this, 258));
		LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lparam.topMargin = pad;
		baseLayout.addView(msgText, lparam);

		//----------------------
		// Show popup
		//----------------------
		final PopupBuilder popup = new PopupBuilder(this);
		popup.setTitleAndMessage(LocaleManager.getString(this, 151), null);
		popup.setButtonText(2, LocaleManager.getString(this, 47));
		popup.setButtonText(0, LocaleManager.getString(this, 67));
		// Button 2 only closes the popup. Button 0 shares the GIF Uri with read permission
		// granted, and shows alert 21 if no app accepts ACTION_SEND.
		popup.setButtonListener(new PopupBuilder.ButtonListener() {
			@Override
			public void onButtonClick(PopupBuilder p, int button) {
				if (button == 2) {
					p.dismiss();
				} else if (button == 0) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("image/gif");
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						showAlertResId(21, null, null);
					}
				}
			}
		});
		popup.setDismissListener(new PopupBuilder.DismissListener() {
			@Override
			public void onDismiss2(PopupBuilder p) {
				// The WebView is detached and destroyed on every dismissal, so it does not outlive
				// the popup.
				WidgetUtils.detachFromParent(view);
				view.destroy();
			}
		});
		popup.setCustomView(baseLayout);
		popup.show();

		// Loads the Uri string directly as the page URL, after the popup is already visible.
		view.loadUrl(uri.toString());
	}

	/**
	 * Records the chosen location as defaults for the next save dialog, shows a non-cancelable
	 * progress popup, and starts SaveGifTask; keep-screen-on stays set until the callback clears
	 * it.
	 */
	private void saveGif(final Uri uri, final int width, final int height, final boolean fixOrientation, final boolean fitInfo) {
		//----------------------
		// Store default save path
		//----------------------
		if (documentMode) {
			String fileName = FileUtils.getDisplayName(this, uri);
			if (fileName == null) {
				// Falls back to "animation.gif" when the document has no display name. A missing
				// extension is appended, e.g. "clip" becomes "clip.gif", while "Anim.GIF" is kept
				// because the comparison is case-insensitive.
				fileName = "animation.gif";
			}
			if (!fileName.toLowerCase(Locale.US).endsWith(".gif")) {
				fileName += ".gif";
			}
			AppDatabase.getInstance().setConfig("Tool.Gif.SaveFilename", fileName);
		} else {
			String path = uri.getPath();
			// Get directory and file name
			String dirPath = null;
			String fileName = null;
			// Splits at the last slash, e.g. "/sdcard/out/a.gif" gives "/sdcard/out" and "a.gif".
			// A path without a slash creates no directory and stores nothing.
			int lastPathPos = path.lastIndexOf('/');
			if (lastPathPos >= 0) {
				dirPath = path.substring(0, lastPathPos);
				fileName = path.substring(lastPathPos + 1);
				// Create output directory if not exists
				File outputDir = new File(dirPath);
				try {
					LIoUtil.mkdirs(outputDir);
				} catch (CodedException e) {
					// A CodedException with code 17 is tolerated and the save continues. Any other
					// code aborts with alert 32 before the popup or task exists.
					if (!e.matchesCode(17)) {
						showAlertResId(32, e.describe(this), null);
						return;
					}
				}
			}
			// Set output directory/filename
			if (dirPath != null && fileName != null) {
				AppDatabase.getInstance().setConfig("Tool.Gif.SavePath", dirPath);
				AppDatabase.getInstance().setConfig("Tool.Gif.SaveFilename", fileName);
			}
		}

		//----------------------
		// Show progress dialog
		//----------------------
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View progressLayout = inflater.inflate(R.layout.tool_progress, null);
		final TextView progressText = (TextView)progressLayout.findViewById(R.id.filename);
		final ProgressBar smallProgress = (ProgressBar)progressLayout.findViewById(R.id.progressbar_small);
		final ProgressBar progressBar = (ProgressBar)progressLayout.findViewById(R.id.progressbar);
		progressBar.setProgress(0);

		final PopupBuilder popup = new PopupBuilder(this);
		popup.setButtonText(2, LocaleManager.getString(this, 46));
		popup.setButtonText(1, LocaleManager.getString(this, 151));
		popup.setButtonText(0, LocaleManager.getString(this, 43));
		popup.setCancelable(false);
		// Button 2 stops the task, button 1 (hidden until success) opens the preview, and button 0
		// closes. Initially only button 2 is enabled; onFinished swaps that state.
		popup.setButtonListener(new PopupBuilder.ButtonListener() {
			@Override
			public void onButtonClick(PopupBuilder p, int button) {
				if (button == 2) {
					ToolGifActivity.this.openFilePicker();
				} else if (button == 1) {
					p.dismiss();
					ToolGifActivity.this.showPreview(width, height, uri);
				} else {
					p.dismiss();
				}
			}
		});
		// Closing the popup while encoding cancels the task. After the task has finished,
		// cancelling it again has no effect.
		popup.setDismissListener(new PopupBuilder.DismissListener() {
			@Override
			public void onDismiss2(PopupBuilder p) {
				// cancel save task
				ToolGifActivity.this.openFilePicker();
			}
		});
		popup.setButtonEnabled(2, true);
		popup.setButtonVisible(1, false);
		popup.setButtonEnabled(0, false);
		popup.setCustomView(progressLayout);
		popup.setPercentSize(90, 0);
		popup.show();

		//----------------------
		// Animated GIF encoder
		//----------------------
		saveTask = new SaveGifTask(this, getPaths(), getItemData(), uri, width, height, fixOrientation, fitInfo, progressText, progressBar, new SaveGifTask.SaveCallback() {
			@TargetApi(19)
			@Override
			public void onFinished(String errorMessage, boolean cancelled) {
				// On success the bar is filled, preview is offered and the file is handed to the
				// media scanner. On error or cancellation the partly written output is deleted,
				// with failures to delete ignored. Keep-screen-on is released in every case.
				progressText.setText(errorMessage != null ? errorMessage : "");
				smallProgress.setVisibility(View.INVISIBLE);
				popup.setButtonEnabled(2, false);
				popup.setButtonVisible(1, (errorMessage == null && !cancelled));
				popup.setButtonEnabled(0, true);
				if (errorMessage == null && !cancelled) {
					progressBar.setProgress(100);  // Fill complete if success
				}
				// Update Media database
				if (errorMessage == null && !cancelled) {
					FileUtils.scanMediaFile(
							ToolGifActivity.this, FileUtils.getPathSafely(ToolGifActivity.this, uri),
							null);
				} else {
					if (documentMode) {
						try {
							DocumentsContract.deleteDocument(getContentResolver(), uri);
						} catch (Throwable e) {
							// ignore
						}
					} else {
						try {
							LIoUtil.delete(uri.getPath());
						} catch (CodedException e) {
							// ignore
						}
					}
				}
				// Enable sleep
				ScreenUtils.setKeepScreenOn(ToolGifActivity.this, false);
			}
		});
		saveTask.execute();
		// Disable sleep
		ScreenUtils.setKeepScreenOn(this, true);
	}

	/**
	 * Save dialog. It starts from stored config: 500x500, fix orientation on, outputDirName, and
	 * "animation.gif". The stored filename is split so the field shows directory plus base name,
	 * while ".gif" is shown as a fixed label and appended again on save.
	 */
	private void removeSelected() {
		final PopupBuilder popup = new PopupBuilder(this);

		int defWidth = AppDatabase.getInstance().getConfigInt("Tool.Gif.Width", 500);
		int defHeight = AppDatabase.getInstance().getConfigInt("Tool.Gif.Height", 500);
		boolean fixOrientation = AppDatabase.getInstance().getConfigBoolean("Tool.Gif.FixOrientation", true);
		String dirPath = AppDatabase.getInstance().getConfig("Tool.Gif.SavePath", outputDirName);
		String[] parts = FileUtils.splitExtension(AppDatabase.getInstance().getConfig("Tool.Gif.SaveFilename", "animation.gif"));

		LinearLayout baseLayout = new LinearLayout(this);
		baseLayout.setOrientation(LinearLayout.VERTICAL);
		baseLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		int pad = LocaleManager.dpToPx(this, 8);

		LinearLayout playout = new LinearLayout(this);
		playout.setOrientation(LinearLayout.HORIZONTAL);
		playout.setGravity(Gravity.CENTER_VERTICAL);
		playout.setPadding(0, pad, 0, pad);
		baseLayout.addView(playout);

		EditText textWidth = WidgetUtils.newEditText(this);
		textWidth.setText("" + defWidth);
		WidgetUtils.moveCursorToEndLater(textWidth);
		textWidth.setInputType(InputType.TYPE_CLASS_NUMBER);
		textWidth.setImeOptions(EditorInfo.IME_ACTION_NEXT|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		textWidth.setMinimumWidth(LocaleManager.dpToPx(this, 100));
		playout.addView(textWidth);

		TextView sepText = new TextView(this);
		sepText.setText(" x ");
		playout.addView(sepText);

		EditText textHeight = WidgetUtils.newEditText(this);
		textHeight.setText("" + defHeight);
		WidgetUtils.moveCursorToEndLater(textHeight);
		textHeight.setInputType(InputType.TYPE_CLASS_NUMBER);
		// In document mode the path row is hidden, making height the last field, so its IME action
		// becomes Done.
		if (documentMode) {
			textHeight.setImeOptions(EditorInfo.IME_ACTION_DONE|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		} else {
			textHeight.setImeOptions(EditorInfo.IME_ACTION_NEXT|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		}
		textHeight.setMinimumWidth(LocaleManager.dpToPx(this, 100));
		playout.addView(textHeight);

		CheckBox optionFixOrientation = WidgetUtils.newCheckBox(this);
		optionFixOrientation.setText(LocaleManager.getString(this, 262));
		optionFixOrientation.setChecked(fixOrientation);
		baseLayout.addView(optionFixOrientation);

		LinearLayout alayout = new LinearLayout(this);
		alayout.setOrientation(LinearLayout.HORIZONTAL);
		baseLayout.addView(alayout);

		final EditText textFilePath = WidgetUtils.newEditText(this);
		textFilePath.setText(dirPath + "/" + parts[0]);
		textFilePath.setSingleLine(true);
		WidgetUtils.moveCursorToEndLater(textFilePath);
		textFilePath.setImeOptions(EditorInfo.IME_ACTION_DONE|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		textFilePath.setMinimumWidth(LocaleManager.dpToPx(this, 240));

		final TextView errorText = new TextView(this);
		errorText.setText(LocaleManager.getString(this, 37));
		errorText.setTextColor(LocaleManager.getThemeColor(this, R.attr.myErrorTextColor));
		errorText.setGravity(Gravity.CENTER_HORIZONTAL);
		errorText.setPadding(pad, pad, pad, pad);
		errorText.setVisibility(View.GONE);

		// The 2048 limit in the message matches the range checked in the button listener below.
		MessageBuilder mb = new MessageBuilder(LocaleManager.getString(this, 168));
		mb.add("maxWidth", "2048");
		mb.add("maxHeight", "2048");
		final String sizeErrorMessage = mb.build();

		LinearLayout.LayoutParams flparam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		flparam.weight = 1.0f;
		alayout.addView(textFilePath, flparam);

		TextView extText = new TextView(this);
		extText.setText(".gif");
		LinearLayout.LayoutParams etlparam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		etlparam.rightMargin = LocaleManager.dpToPx(this, 8);
		alayout.addView(extText, etlparam);

		ImageButton browseButton = new ImageButton(this);
		browseButton.setImageDrawable(LocaleManager.getTintedIcon(this, R.drawable.ic_plus));
		browseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Browse keeps the typed base name and only replaces the directory, e.g.
				// "/a/b/clip" with "/c" chosen becomes "/c/clip". A path without a parent throws
				// inside the try, and the browser then opens with a null start directory.
				String path = textFilePath.getText().toString().trim() + ".gif";
				File file = new File(path);
				final String baseName = FileUtils.splitExtension(file.getName())[0];
				File parent = null;
				try {
					parent = file.getParentFile().getAbsoluteFile();
				} catch (Exception e) {
				}
				FileBrowser browser = new FileBrowser(ToolGifActivity.this);
				browser.showBrowser(parent, false, null, new FileBrowser.OnFileChosenListener() {
					@Override
					public void onFileChosen(String filePath) {
						textFilePath.setText(filePath + "/" + baseName);
					}
				});
			}
		});
		LinearLayout.LayoutParams balparam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		alayout.addView(browseButton, balparam);

		baseLayout.addView(errorText);

		// Hidden because document mode gets its location from createDocument instead.
		if (documentMode) {
			alayout.setVisibility(View.GONE);
		}

		popup.setTitleAndMessage(LocaleManager.getString(this, 329), null);
		popup.setButtonText(2, LocaleManager.getString(this, 46));
		popup.setButtonText(1, LocaleManager.getString(this, 66));
		popup.setButtonText(0, LocaleManager.getString(this, 43));
		popup.setButtonVisible(1, false);
		popup.setButtonListener(new PopupBuilder.ButtonListener() {
			@Override
			public void onButtonClick(PopupBuilder p, int button) {
				// Button 0 (save) and button 1 (overwrite) share validation. Each side must be 1
				// to 2048; the fallback 0 for unparsable text fails the check and only shows a
				// toast, keeping the dialog open.
				if (button == 0
						|| button == 1) {
					// check size
					int nwidth = WidgetUtils.parseIntOrDefault(textWidth, 0);
					int nheight = WidgetUtils.parseIntOrDefault(textHeight, 0);
					if (nwidth <= 0 || nwidth > 2048
							|| nheight <= 0 || nheight > 2048) {
						ToastHelper toast = new ToastHelper(ToolGifActivity.this);
						toast.showLong(sizeErrorMessage);
						return;
					}

					// save filename
					if (documentMode) {
						p.dismiss();
						final int width = nwidth;
						final int height = nheight;
						// The dialog is dismissed first, and the suggestion uses the stored base
						// name plus ".gif". saveGif runs only if the picker returns a Uri.
						StorageHelper.createDocument(ToolGifActivity.this, "image/gif", parts[0] + ".gif", new StorageHelper.UriPickCallback() {
							@Override
							public void onPicked(Uri uri) {
								saveGif(uri, width, height, optionFixOrientation.isChecked(), false);
							}
						});
					} else {
						String path = textFilePath.getText().toString().trim() + ".gif";
						path = FileUtils.cleanPath(path);

						File file = new File(path);
						// Only button 0 checks for an existing file. If one exists, it shows the
						// error and reveals button 1, which skips the check and overwrites on the
						// next press.
						if (button == 0 && file.exists()) {
							// show file already exists
							errorText.setVisibility(View.VISIBLE);
							// Show overwrite button
							p.setButtonVisible(1, true);
						} else {
							p.dismiss();
							saveGif(Uri.fromFile(file), nwidth, nheight, optionFixOrientation.isChecked(), false);
						}
					}
				} else {
					p.dismiss();
				}
			}
		});
		popup.setCustomView(baseLayout);

		// Runs on every dismissal, including cancel, so the stored size is whatever
		// parseIntOrDefault returns with fallback 0, even if it is out of range.
		popup.setDismissListener(new PopupBuilder.DismissListener() {
			@Override
			public void onDismiss2(PopupBuilder p) {
				final AppDatabase appdb = AppDatabase.getInstance();
				appdb.setConfigInt("Tool.Gif.Width", WidgetUtils.parseIntOrDefault(textWidth, 0));
				appdb.setConfigInt("Tool.Gif.Height", WidgetUtils.parseIntOrDefault(textHeight, 0));
				appdb.setConfigBoolean("Tool.Gif.FixOrientation", optionFixOrientation.isChecked());
			}
		});

		popup.show();
	}

	/**
	 * Frame delay dialog. The typed value is applied either through setItemData(true, …) or
	 * setItemData(false, …), then stored as the new default delay.
	 */
	private void updateButtons() {
		final PopupBuilder popup = new PopupBuilder(this);
		int delay = AppDatabase.getInstance().getConfigInt("Tool.Gif.FrameDelay", 500);

		LinearLayout baseLayout = new LinearLayout(this);
		baseLayout.setOrientation(LinearLayout.VERTICAL);
		baseLayout.setGravity(Gravity.CENTER_HORIZONTAL);

		int pad = LocaleManager.dpToPx(this, 8);
		baseLayout.setMinimumWidth(LocaleManager.dpToPx(this, 280));

		LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lparam.topMargin = pad;
		lparam.bottomMargin = pad;

		LinearLayout inputLayout = new LinearLayout(this);
		inputLayout.setOrientation(LinearLayout.HORIZONTAL);
		baseLayout.addView(inputLayout, lparam);

		final EditText delayText = WidgetUtils.newEditText(this);
		delayText.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Limit input string length
		int limit = 5;
		// Five digits cap the typed value at 99999 before the clamp below.
		delayText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(limit) });
		delayText.setMinimumWidth(LocaleManager.dpToPx(this, 100));
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		param.rightMargin = pad;
		inputLayout.addView(delayText);

		final TextView secondText = new TextView(this);
		inputLayout.addView(secondText);

		delayText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// Live conversion label, e.g. 250 shows " ms ( 0.25sec )".
				int interval = WidgetUtils.parseIntOrDefault(delayText, 0);
				double f = (double)interval / 1000.0;
				secondText.setText(" ms ( " + f + "sec )");
			}
			@Override
			public void afterTextChanged(Editable editable) {
			}
		});

		View.OnClickListener groupListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int nval = WidgetUtils.parseIntOrDefault(delayText, 0);
				// Clamps to 1..0xffff, e.g. 0 becomes 1 and 70000 becomes 65535.
				if (nval <= 0) {
					nval = 1;
				} else if (nval > 0xffff) {
					nval = 0xffff;
				}
				ToolGifActivity.this.setItemData(true, nval);
				ToolGifActivity.this.refreshGrid();

				AppDatabase.getInstance().setConfigInt("Tool.Gif.FrameDelay", nval);
				popup.dismiss();
			}
		};

		View.OnClickListener singleListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same clamp as groupListener; only the first argument to setItemData differs.
				int nval = WidgetUtils.parseIntOrDefault(delayText, 0);
				if (nval <= 0) {
					nval = 1;
				} else if (nval > 0xffff) {
					nval = 0xffff;
				}
				ToolGifActivity.this.setItemData(false, nval);
				ToolGifActivity.this.refreshGrid();

				AppDatabase.getInstance().setConfigInt("Tool.Gif.FrameDelay", nval);
				popup.dismiss();
			}
		};

		// With no checked items, the field shows the stored default and only the 256 button is
		// offered. Otherwise it is prefilled from the first checked item's data, keeping the
		// stored default if that cast fails, and both buttons are offered.
		boolean checked = hasCheckedItems();

		if (!checked) {
			delayText.setText("" + delay);
			WidgetUtils.moveCursorToEndLater(delayText);

			Button applyAll = new Button(this);
			applyAll.setText(LocaleManager.getString(this, 256));
			applyAll.setOnClickListener(singleListener);
			baseLayout.addView(applyAll, lparam);

		} else {
			try {
				delay = (int) getFirstCheckedData();
			} catch (Exception e) {
				e.printStackTrace();
			}
			delayText.setText("" + delay);
			WidgetUtils.moveCursorToEndLater(delayText);

			Button applyChecked = new Button(this);
			applyChecked.setText(LocaleManager.getString(this, 257));
			applyChecked.setOnClickListener(groupListener);
			baseLayout.addView(applyChecked, lparam);

			Button applySingle = new Button(this);
			applySingle.setText(LocaleManager.getString(this, 256));
			applySingle.setOnClickListener(singleListener);
			baseLayout.addView(applySingle, lparam);
		}

		Button cancelMode = new Button(this);
		cancelMode.setText(LocaleManager.getString(this, 46));
		cancelMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				popup.dismiss();
			}
		});
		baseLayout.addView(cancelMode, lparam);

		popup.setTitleAndMessage(LocaleManager.getString(this, 255), null);
		popup.setCustomView(baseLayout);
		popup.show();
	}

	/**
	 * Encodes the frames off the UI thread and posts progress and the final result to the views
	 * and callback given in the constructor.
	 */
	private static class SaveGifTask extends AsyncTask<Void,Integer,Void> {
		public interface SaveCallback {
			void onFinished(String errorMessage, boolean cancelled);
		}

		private BaseActivity host;

		private ArrayList<String> frameFiles;
		private ArrayList<Object> frameDelays;
		private Uri outputUri;
		private int targetWidth;
		private int targetHeight;
		private boolean fixOrientation;
		private boolean fitInside;

		private SaveCallback listener;
		private TextView progressText;
		private ProgressBar progressBar;
		/**
		 * The first failure's message, or null. onFinished treats null with cancelled false as
		 * success.
		 */
		private String errorMessage;
		private boolean cancelled;

		/**
		 * Byte budget for each decoded frame, computed in the constructor and passed to
		 * calculateInSampleSize.
		 */
		private long maxFrameBytes;

		/**
		 * Uses "image.dat" under the app storage "save" directory. If that fails while external
		 * storage is in use, it falls back to the internal "save" directory; otherwise it
		 * rethrows. The name is fixed, so each save overwrites the previous temporary file.
		 */
		private String getTempFilePath() throws CodedException {
			String tempPath = null;
			try {
				// Get temporary file path
				tempPath = FileUtils.getAppStoragePath(host, "save", null) + "/image.dat";
			} catch (CodedException e) {
				if (FileUtils.isUsingInternalStorage(host)) {
					throw e;
				} else {
					tempPath = FileUtils.getInternalFilePath(host, "save", null) + "/image.dat";
				}
			}

			return tempPath;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// Get temporary file path
			String tempPath = null;
			try {
				tempPath = getTempFilePath();
			} catch (CodedException e) {
				e.printStackTrace();
				errorMessage = e.toString();
				return null;
			}

			Bitmap screen = null;
			try {
				// One ARGB_8888 bitmap of the target size is reused as the canvas for every frame.
				screen = BitmapUtils.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
			} catch (CodedException e) {
				e.printStackTrace();
				errorMessage = e.toString();
				return null;
			}
			Canvas canvas = new Canvas(screen);

			Bitmap image = null;
			Paint paint = new Paint();
			PorterDuffXfermode transparencyMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
			OutputStream out = null;
			try {
				// Open output file
				LBitmapCodec.openAniGif(tempPath, targetWidth, targetHeight);

				for(int i=0; i<frameFiles.size(); i++) {
					Object data = frameDelays.get(i);


					// Load image
					image = loadFrame(frameFiles.get(i), maxFrameBytes, fixOrientation);
					// A failed decode leaves errorMessage set and stops the loop. closeAniGif and
					// the copy below still run, then onFinished deletes the output because
					// errorMessage is non-null.
					if (image == null) {
						break;
					}

					canvas.save();

					int srcWidth = image.getWidth();
					int srcHeight = image.getHeight();
					// Scale to fit view
					float scaleW = (float) targetWidth / (float) srcWidth;
					float scaleH = (float) targetHeight / (float) srcHeight;
					float scale;
					if (fitInside) {
						// center-Inside
						scale = Math.min(scaleW, scaleH);
					} else {
						// center-Crop
						scale = Math.max(scaleW, scaleH);
					}
					canvas.scale(scale, scale);

					// Offsets are in source pixels because the canvas is already scaled, which
					// centers the image in the target.
					float left = ((float)targetWidth / scale - (float)srcWidth) / 2.0f;
					float top = ((float)targetHeight / scale - (float)srcHeight) / 2.0f;
					// Clear canvas before draw transparent image
					paint.setXfermode(transparencyMode);
					canvas.drawPaint(paint);
					paint.setXfermode(null);
					// Paint to canvas
					BitmapUtils.drawBitmapAt(canvas, image, left, top, paint, false);

					// Restoring undoes the scale, so the next frame's scale is not multiplied onto
					// this one.
					canvas.restore();

					// Release image
					image = BitmapUtils.recycleBitmap(image);
					BitmapUtils.clearCache();


					int nval;
					// A null or non-Integer item delay falls back to 500 ms.
					if (data != null) {
						try {
							nval = (int) data;
						} catch (Exception e) {
							e.printStackTrace();
							nval = 500;
						}
					} else {
						nval = 500;
					}
					LBitmapCodec.writeAniGif(screen, nval);

					// inform progress
					if (isCancelled()) {
						cancelled = true;
						break;
					}
					publishProgress(i);
				}
				// Finishes the temporary GIF, then streams it to outputUri through the content
				// resolver. This serves both file Uris and picked document Uris.
				LBitmapCodec.closeAniGif();

				// Copy data to file
				out = host.getContentResolver().openOutputStream(outputUri);
				LIoUtil.copyFile(tempPath, out);
			} catch (Throwable e) {
				e.printStackTrace();
				errorMessage = e.toString();

				try {
					LBitmapCodec.closeAniGif();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			} finally {
				// Release canvas
				BitmapUtils.releaseCanvas(canvas);

				// Release image
				if (screen != null) {
					screen = BitmapUtils.recycleBitmap(screen);
				}
				if (image != null) {
					image = BitmapUtils.recycleBitmap(image);
				}
				BitmapUtils.clearCache();

				// Close output file
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		protected final void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			int index = values[0];

			progressText.setText(frameFiles.get(index));
			// Progress counts finished frames, e.g. index 4 of 10 frames gives 50.
			progressBar.setProgress((index + 1) * 100 / frameFiles.size());
		}

		@Override
		protected final void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			listener.onFinished(errorMessage, cancelled);
		}

		@Override
		protected final void onCancelled() {
			super.onCancelled();

			listener.onFinished(errorMessage, cancelled);
		}

		public SaveGifTask(BaseActivity host, ArrayList<String> frameFiles,
						   ArrayList<Object> frameDelays, Uri outputUri,
						   int targetWidth, int targetHeight,
						   boolean fixOrientation, boolean fitInside,
						   TextView progressText, ProgressBar progressBar,
						   SaveCallback callback) {
			this.host = host;
			// Budget is the cache size minus two bytes per display pixel, divided by eight and
			// capped at 30,000,000. For example, 268,435,456 minus 1080*1920*2 is 264,288,256;
			// divided by 8 that is 33,036,032, which is capped to 30,000,000.
			long memoryOffset = DeviceInfo.getCacheSizeBytes(host) -
					(ScreenUtils.getDisplayWidth(host) * ScreenUtils.getDisplayHeight(host) * 2);
			maxFrameBytes = memoryOffset / 8;
			if (maxFrameBytes > 30000000) {
				maxFrameBytes = 30000000;
			}
			this.frameFiles = frameFiles;
			this.frameDelays = frameDelays;
			this.outputUri = outputUri;
			this.targetWidth = targetWidth;
			this.targetHeight = targetHeight;
			this.fixOrientation = fixOrientation;
			this.fitInside = fitInside;
			this.progressText = progressText;
			this.progressBar = progressBar;
			this.listener = callback;
			cancelled = false;
		}

		// Decode image from file
		private Bitmap decodeScaledFrame(String path, final long safeBytes) {
			// Decodes in two passes. After the bounds are read, the callback picks a sample size
			// that fits safeBytes and switches off bounds-only mode for the real decode.
			BitmapFactory.Options o = BitmapUtils.newDecodeOptions(Bitmap.Config.ARGB_8888, true);
			Bitmap image;

			try {
				image = BitmapUtils.decodeFile(path, o, true, true,
						new BitmapUtils.OptionsCallback() {
							@Override
							public void onOptionsDecoded(BitmapFactory.Options o) {
								o.inSampleSize = BitmapUtils.calculateInSampleSize(
										o.outWidth, o.outHeight, safeBytes);
								o.inJustDecodeBounds = false;
							}
						});
			} catch (FileMissingException e) {
				// Missing, undecodable and out-of-memory files get localized messages 22, 23 and
				// 25; other coded errors keep their toString. Each returns null.
				errorMessage = LocaleManager.getString(host, 22);
				image = null;
			} catch (FileDecodeException e) {
				errorMessage = LocaleManager.getString(host, 23);
				image = null;
			} catch (OutOfMemoryException e) {
				errorMessage = LocaleManager.getString(host, 25);
				image = null;
			} catch (CodedException e) {
				e.printStackTrace();
				errorMessage = e.toString();
				image = null;
			}

			return image;
		}

		// Decode image from file and fix orientation
		private Bitmap loadFrame(String imageFile, long safeBytes, boolean fixOrientation) {
			ExifOrientation.OrientationInfo exif = null;
			if (fixOrientation) {
				// get EXIF information
				InputStream in = null;
				try {
					in = new FileInputStream(imageFile);
					exif = ExifOrientation.readFromStream(in);
				} catch (Exception e) {
					e.printStackTrace();
					exif = null;
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				if (exif == null) {
					exif = ExifOrientation.getDefault();
				}

				Bitmap image = decodeScaledFrame(imageFile, safeBytes);
				if (image == null) {
					return null;
				}

				if (exif.rotation != 0 || exif.mirrored) {
					// Fix orientation by EXIF information
					Bitmap newImage = null;
					try {
						newImage = BitmapUtils.rotateBitmap(image, exif.rotation, exif.mirrored);
					} catch (CodedException e) {
						e.printStackTrace();
						errorMessage = e.toString();
						return null;
					} finally {
						// The unrotated bitmap is recycled whether rotation succeeded or failed,
						// so on success only newImage is returned alive.
						image = BitmapUtils.recycleBitmap(image);
						BitmapUtils.clearCache();
					}
					return newImage;
				}
				return image;
			} else {
				return decodeScaledFrame(imageFile, safeBytes);
			}
		}
	}
}
