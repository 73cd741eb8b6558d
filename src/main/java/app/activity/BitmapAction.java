/*
 * Lets the user pick one stored preset for a subclass-defined function, then applies that preset
 * to each image and saves the result. buildPanel adds a button that opens a popup listing the
 * presets from AppDatabase. Choosing one sets selectedPreset, and applyChoice refuses to continue
 * while it is still null. For each task, process decodes the source and calls transform, which
 * allocates a same-sized bitmap and has the subclass's applyEffect fill it. The result is encoded
 * to the task's temporary path, and both bitmaps are recycled on the way out.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import app.database.AppDatabase;
import app.database.AppDatabase.Preset;
import lib.error.CodedException;
import lib.error.OutOfMemoryException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.util.text.MessageBuilder;
import lib.ui.widget.PopupBuilder;
import app.locale.LocaleManager;

public abstract class BitmapAction extends BaseImageTask
{
	/**
	 * Key passed to AppDatabase.getPresets, so each subclass lists only its own presets.
	 */
	protected abstract String getFunctionName();
	
	protected abstract void applyEffect(Bitmap src, Bitmap dst, Preset preset);
	
	/**
	 * Set only by the popup's item listener and shared by applyChoice and transform; it stays null
	 * until the user picks an entry.
	 */
	private Preset selectedPreset = null;
	
	public BitmapAction(Context context, String requestId, String name)
	{
		super(context, requestId, name);
	}
	
	/**
	 * Both settings hooks are empty, so the chosen preset is not stored in or restored from the
	 * settings preset; it lives only in selectedPreset.
	 */
	@Override
	public void readSettings(Preset preset)
	{
	}
	
	@Override
	public void writeSettings(Preset preset)
	{
	}
	
	private void choosePreset(final MediaPickerBase page, final BaseActivity context)
	{
		// Show a menu of preset list available for this function.
		
		final List<Preset> presets = AppDatabase.getInstance().getPresets(getFunctionName());
		
		// With no presets the popup would have no items, so an alert naming the function path is
		// shown instead and the selection stays unchanged.
		if (presets.size() <= 0)
		{
			MessageBuilder mb = new MessageBuilder(LocaleManager.getString2(page.getContext(), 224));
			mb.set("functionPath", getName());
			context.showAlert(mb.build(), null, null);
			return;
		}
		
		PopupBuilder pb = new PopupBuilder(context);
		
		pb.setTitleAndMessage(getString(579), null);
		
		pb.setButtonText(2, LocaleManager.getString2(context, 46));
		
		// Names keep the same order as presets, so the index the popup reports maps back to the
		// matching Preset.
		String[] names = new String[presets.size()];
		
		for (int at = 0; at < names.length; at++)
		{
			names[at] = presets.get(at).name;
		}
		
		pb.setItems(names);
		
		pb.setItemListener(new PopupBuilder.ItemSelectListener()
		{
			@Override
			public void onItemSelected(PopupBuilder sender, int index)
			{
				sender.dismiss2();
				
				// Row 0, column 1 is the button bound in buildPanel; relabelling it with the
				// preset name shows the current choice.
				Button tv = (Button)page.getItemView(0, 1);
				
				selectedPreset = presets.get(index);
				
				tv.setText(selectedPreset.name);
			}
			
		});
		
		// Only button slot 2 is given text, so any button press just closes the popup.
		pb.setButtonListener(new PopupBuilder.ButtonListener()
		{
			@Override
			public void onButtonClick(PopupBuilder sender, int which)
			{
				sender.dismiss2();
			}
			
		});
		
		pb.show();
	}
	
	@Override
	public void buildPanel(final MediaPickerBase page, final Context context)
	{
		TextView tv;
		Button tb;
		
		tv = new TextView(context);
		tv.setText(getString(579));
		tb = new Button(context);
		tb.setText(LocaleManager.getString2(page.getContext(), 223));
		
		tb.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View src)
			{
				choosePreset(page, (BaseActivity)context);
			}
		});
		
		page.bindViews(tv, tb, null);
	}
	
	@Override
	public String applyChoice(MediaPickerBase page)
	{
		// Returning null accepts the panel; otherwise the button's initial prompt text is returned
		// as the message.
		return selectedPreset != null ? null : LocaleManager.getString2(page.getContext(), 223);
	}
	
	@Override
	protected Bitmap transform(ImageResult task, Bitmap src)
	{
		// The destination matches the source's size and config, so applyEffect can work pixel for
		// pixel; a 4000x3000 source gets a 4000x3000 target.
		task.width = src.getWidth();
		task.height = src.getHeight();
		
		Bitmap bm;
		
		try
		{
			bm = BitmapUtils.createBitmap(task.width, task.height, src.getConfig());
		}
		catch (final CodedException e)
		{
			// Out-of-memory gets its own message and other codes a generic one; returning null
			// makes process report failure.
			if (e instanceof OutOfMemoryException)
				setErrorMessage(getString(25));
			else
				setErrorMessage(getString(39));
			
			return null;
		}
		
		applyEffect(src, bm, selectedPreset);
		
		return bm;
	}
	
	@Override
	protected boolean process(ImageResult task)
	{
		Bitmap src = decodeOriented(task, getMaxPixels());
		
		if (src == null)
			return false;
		
		Bitmap bm = transform(task, src);
		
		// The source is freed before encoding, so only the result bitmap is held while saving.
		BitmapUtils.recycleBitmap(src);
		
		BitmapUtils.clearCache();
		
		if (bm == null)
			return false;
		
		try
		{
			LBitmapCodec.saveBitmap(bm,
									task.tempPath,
									task.settings.format,
									task.settings.quality,
									null);
		}
		catch (CodedException e)
		{
			setErrorMessage(getString(220) + ": #1");
			return false;
		}
		finally
		{
			// Runs on success and failure alike, so the result bitmap is recycled on either path.
			BitmapUtils.recycleBitmap(bm);
			
			BitmapUtils.clearCache();
		}
		
		return true;
	}
}
