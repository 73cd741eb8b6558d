/*
 * Renames source image files using a user-edited filename template with an optional running serial
 * number. buildPanel and applyChoice collect and clean the template and build a FilenameTemplate
 * from it. formatName and advanceSerial then produce each new name and move the counter, so
 * applyChoice must succeed first. ensureAccess should run before renameFile: it records which
 * external volumes hold the files and asks the user for write access to their document trees.
 * renameFile renames through the document provider when the source lies on a recorded volume, and
 * otherwise falls back to a plain path rename.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.activity.image.FilenameTemplate;
import app.database.AppDatabase.Preset;
import lib.error.CodedException;
import lib.io.LErrno;
import lib.io.LIoUtil;
import lib.log.Logger;
import lib.util.text.MessageBuilder;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.WidgetUtils;
import lib.storage.FileUtils;
import app.locale.LocaleManager;

public class RenameAction extends BaseImageTask
{
	/**
	 * Stored under "RenameName", with date and time tokens as the default; applyChoice replaces it
	 * with the cleaned field text.
	 */
	private String renameTemplate;
	/**
	 * Persisted with the settings; changed by the insert menu's number entry and by advanceSerial.
	 */
	private long serialNumber;
	/**
	 * Built only when applyChoice finds a non-empty template; formatName and advanceSerial
	 * dereference it.
	 */
	private FilenameTemplate formatter;
	
	public RenameAction(Context context, String requestId, String name)
	{
		super(context, requestId, name);
	}
	
	@Override
	public void readSettings(Preset preset)
	{
		renameTemplate = preset.getString("RenameName", "{#date#}{#time#}");
		serialNumber = preset.getLong("RenameSerialNumber", 1);
	}
	
	@Override
	public void writeSettings(Preset preset)
	{
		preset.putString("RenameName", renameTemplate);
		preset.putLong("RenameSerialNumber", serialNumber);
	}
	
	@Override
	public void buildPanel(final MediaPickerBase page, final Context context)
	{
		TextView tv;
		EditText et;
		ImageButton ib;
		
		tv = new TextView(context);
		tv.setText(LocaleManager.getString2(context, 70));
		et = WidgetUtils.newEditText(context);
		et.setText(renameTemplate);
		WidgetUtils.moveCursorToEndLater(et);
		et.setInputType(EditorInfo.TYPE_CLASS_TEXT);
		et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
		ib = new ImageButton(context);
		ib.setImageDrawable(LocaleManager.getTintedIcon(context, R.drawable.ic_plus));
		
		final EditText input = et;
		
		ib.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View src)
			{
				// The host allows EXIF and number tokens; insertNumber replaces serialNumber as
				// the start value, and insertToken appends at the end of the field rather than at
				// the cursor.
				FilenameTemplate.showInsertMenu((BaseActivity)context, new FilenameTemplate.TemplateHost()
				{
					@Override
					public boolean supportsExif()
					{
						return true;
					}
					
					@Override
					public boolean supportsNumbers()
					{
						return true;
					}
					
					@Override
					public long getNumber()
					{
						return serialNumber;
					}
					
					@Override
					public void insertNumber(long n)
					{
						serialNumber = n;
					}
					
					@Override
					public void insertToken(String text)
					{
						input.append(text);
					}
				});
			}
			
		});
		
		// Column 1 of this row is the EditText that applyChoice reads back.
		page.bindViews(tv, et, ib);
	}
	
	/**
	 * No pixel work is done here; renaming goes through formatName, ensureAccess and renameFile
	 * instead of process.
	 */
	@Override
	protected Bitmap transform(ImageResult task, Bitmap src)
	{
		return null;
	}
	
	@Override
	protected boolean process(ImageResult task)
	{
		return false;
	}
	
	@Override
	public String applyChoice(MediaPickerBase page)
	{
		EditText et = (EditText)page.getItemView(0, 1);
		
		renameTemplate = FileUtils.cleanFileName(et.getText().toString());
		
		String msg = null;
		
		// The check runs on the cleaned text, not the raw input; on failure formatter keeps its
		// previous value.
		if (renameTemplate.length() <= 0)
		{
			MessageBuilder mb = new MessageBuilder(LocaleManager.getString2(page.getContext(), 221));
			mb.set("name", LocaleManager.getString2(page.getContext(), 70));
			msg = mb.build();
		}
		else
		{
			formatter = new FilenameTemplate(renameTemplate);
		}
		
		return msg;
	}
	
	public String formatName(String mediaItemName, long dateTaken, long lastModified, String extension)
	{
		// The extension is appended as given, so a resolved "photo_7" with ".jpg" becomes
		// "photo_7.jpg".
		String name = formatter.resolve(mediaItemName, dateTaken, lastModified, serialNumber);
		
		return name + extension;
	}
	
	public void advanceSerial()
	{
		// The counter advances only when the template contains number tokens, so a date-only
		// template leaves it unchanged.
		if (formatter.getNumberTokens())
			serialNumber += 1;
	}
	
	// show access request UI for external SD path
	private Map<String,String> mUuidByRoot = new HashMap<String,String>();
	/**
	 * UUIDs of volumes whose tree is not yet writable; requestAccess removes them one at a time as
	 * the user grants access.
	 */
	private ArrayList<String> mUuidListForRequest = new ArrayList<String>();
	
	private void requestAccess(final Context context, final Runnable done)
	{
		final PopupBuilder pb = new PopupBuilder(context);
		
		pb.setTitleAndMessage(null, LocaleManager.getString2(context, 315) + "\n(#" + mUuidListForRequest.size() + " left)");
		pb.setButtonText(2, LocaleManager.getString2(context, 46));
		pb.setButtonText(0, LocaleManager.getString2(context, 43));
		
		pb.setButtonListener(new PopupBuilder.ButtonListener()
		{
			@Override
			public void onButtonClick(PopupBuilder sender, int which)
			{
				sender.dismiss2();
				
				// Only button 0 opens the tree picker; button 2 just dismisses, and done is then
				// not run.
				if (which == 0)
				{
					StorageHelper.requestTreeUri((BaseActivity)context, new StorageHelper.PathPickCallback()
					{
						@Override
						public void onPathPicked(String path)
						{
							// Removal is by value, so if the picked path is not a queued UUID the
							// list is unchanged and the same prompt appears again.
							mUuidListForRequest.remove(path);
							
							Logger.debug(getClass(), "selected uuid=" + path + "," + "left=" + mUuidListForRequest.size());
							
							if (mUuidListForRequest.size() > 0)
							{
								// process next request
								new Handler().postDelayed(new Runnable()
								{
									@Override
									public void run()
									{
										requestAccess(context, done);
									}
								}, 500L);
							}
							else
								done.run();
						}
						
					});
				}
			}
		});
		
		pb.show();
	}
	
	public void ensureAccess(Context context, ArrayList<String> storageRoots, Runnable done)
	{
		// Cleared on each call so a mapping from an earlier batch cannot steer renameFile.
		mUuidByRoot.clear();
		mUuidListForRequest.clear();
		
		// On these early exits mUuidByRoot stays empty, so renameFile uses only the path rename.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			done.run();
			return;
		}
		
		if (!StorageHelper.isOpenDocumentTreeSupported(context))
		{
			Logger.debug(getClass(), "No ACTION_OPEN_DOCUMENT_TREE provider");
			done.run();
			return;
		}
		
		Map<String, String> externalVolumes = StorageHelper.getExternalVolumes(context);
		
		for (String root : storageRoots)
		{
			for (Map.Entry<String, String> e : externalVolumes.entrySet())
			{
				String externalRoot = e.getKey();
				String externalUuid = e.getValue();
				
				// The trailing "/" stops a root such as "/mnt/ext" from matching
				// "/mnt/ext2/a.jpg"; each volume is recorded once, and only non-writable trees are
				// queued.
				if (root.startsWith(externalRoot + "/") && (!mUuidByRoot.containsKey(externalRoot)))
				{
					mUuidByRoot.put(externalRoot, externalUuid);
					
					Uri t = StorageHelper.buildTreeUri(externalUuid, null);
					android.support.v4.provider.DocumentFile doc = android.support.v4.provider.DocumentFile.fromTreeUri(context, t);
					
					if(!doc.canWrite())
						mUuidListForRequest.add(externalUuid);
				}
			}
		}
		
		Logger.debug(getClass(), "mUuidListForRequest=" + mUuidListForRequest);
		
		// done runs at once when no grant is needed, otherwise after the last requested grant.
		if (mUuidListForRequest.size() <= 0)
		{
			done.run();
		}
		else
		{
			requestAccess(context, done);
		}
	}
	
	protected Uri renameFile(Context context, ImageResult task, String targetName)
	{
		Uri targetFile = null;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// The first recorded volume whose root prefixes the source handles the rename and
			// returns; root "/mnt/ext" and source "/mnt/ext/DCIM/a.jpg" give the relative path
			// "DCIM/a.jpg".
			for (Map.Entry<String,String> e : mUuidByRoot.entrySet())
			{
				String externalRoot = e.getKey() + "/";
				String externalUuid = e.getValue();
				
				if (task.sourcePath.startsWith(externalRoot))
				{
					String relativePath = task.sourcePath.substring(externalRoot.length());
					
					Uri requestedDocumentUri = StorageHelper.buildTreeUri(externalUuid, relativePath);
					
					Logger.debug(getClass(), "rename by document provider: uri=" + requestedDocumentUri + "," + targetName);
					
					try
					{
						// A null result and FileNotFoundException both end with the generic error
						// and a null return.
						targetFile = DocumentsContract.renameDocument(context.getContentResolver(), requestedDocumentUri, targetName);
					}
					catch (FileNotFoundException ex)
					{
						targetFile = null;
					}
					
					if (targetFile == null)
						setErrorMessage(getString(39));
					
					return targetFile;
				}
			}
		}
		
		// if we cannot use document provider to rename a file, use conventional method
		try
		{
			Logger.debug(getClass(), "rename by POSIX API: path=" + task.sourcePath + "," + targetName);
			
			// This fallback renames to task.targetPath, not targetName; if it throws, targetFile
			// stays null.
			LIoUtil.rename(task.sourcePath, task.targetPath);
			targetFile = Uri.fromFile(new File(task.targetPath));
		}
		catch (CodedException e)
		{
			// Known errno codes get specific messages; any other code falls back to LErrno's text
			// for it.
			if (e.matchesCode(28)) // ENOSPC
				setErrorMessage(getString(31));
			else if (e.matchesCode(30)) // EROFS
				setErrorMessage(getString(27));
			else if (e.matchesCode(13)) // EACCES
				setErrorMessage(getString(28));
			else if (e.matchesCode(2)) // ENOENT
				setErrorMessage(getString(30));
			else
				setErrorMessage(LErrno.toString(e.getErrorCode()));
			
			e.printStackTrace();
		}
		
		return targetFile;
	}
}
