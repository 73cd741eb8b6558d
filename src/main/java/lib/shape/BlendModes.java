/*
 * Keeps one choice from a fixed list of blend modes and turns it into Porter-Duff transfer modes
 * for drawing. A static list holds each mode's name, label resource and transfer mode. An instance
 * stores only an index into that list, which encode and decode carry as text and showPicker
 * changes through a popup.
 */
package lib.shape;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.widget.TextView;

import java.util.ArrayList;

import app.activity.BaseActivity;
import app.locale.LocaleManager;
import lib.error.CodedException;
import lib.ui.widget.PopupBuilder;

public final class BlendModes
{
	public static class BlendMode
	{
		private String name;
		private int resId;
		private PorterDuff.Mode mode;
		private PorterDuffXfermode xfermode;

		public BlendMode(String name, int resId, 
				PorterDuff.Mode mode, PorterDuffXfermode xfermode)
		{
			this.name = name;
			this.resId = resId;
			this.mode = mode;
			this.xfermode = xfermode;
		}
		
		public String getName()
		{
			return name;
		}
		
		public String getLabel(Context context)
		{
			return LocaleManager.getString2(context, resId);
		}
		
		public PorterDuff.Mode getPorterMode()
		{
			return mode;
		}
		
		public PorterDuffXfermode getXfermode()
		{
			return xfermode;
		}
	}
	
	/**
	 * Index into MODES; 0 is normal and is the fallback for any unknown name.
	 */
	private int selectedIndex = 0;
	
	public void copyFrom(BlendModes src)
	{
		this.selectedIndex = src.selectedIndex;
	}
	
	public void selectByName(String name)
	{
		for(int i = 0; i < MODES.size(); i++)
		{
			if(MODES.get(i).getName().equals(name))
			{
				selectedIndex = i;
				return;
			}
		}
		
		// No match, including an empty name, falls back to normal.
		selectedIndex = 0;
	}
	
	/**
	 * Encodes the mode as the prefix plus the mode name, for example v2:screen.
	 */
	public String encode()
	{
		// version 2
		return "v2:" + MODES.get(selectedIndex).getName();
	}
	
	public void decode(String s)
	{
		// Text without the prefix selects normal.
		if(s.startsWith("v2:"))
			selectByName(s.substring("v2:".length()));
		else
			selectByName("");
	}
	
	private static ArrayList<BlendMode> MODES = new ArrayList<BlendMode>();
	static
	{
		// Normal has a null transfer mode; Paint.setXfermode(null) clears the paint's mode, so
		// plain source-over drawing applies.
		MODES.add(new BlendMode("normal", 295, 
				PorterDuff.Mode.SRC_OVER, null));
		MODES.add(new BlendMode("screen", 296, 
				PorterDuff.Mode.SCREEN, new PorterDuffXfermode(PorterDuff.Mode.SCREEN)));
		MODES.add(new BlendMode("multiply", 297, 
				PorterDuff.Mode.MULTIPLY, new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)));

		MODES.add(new BlendMode("darken", 298, 
				PorterDuff.Mode.DARKEN, new PorterDuffXfermode(PorterDuff.Mode.DARKEN)));
		MODES.add(new BlendMode("lighten", 299, 
				PorterDuff.Mode.LIGHTEN, new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN)));
		MODES.add(new BlendMode("overlay", 300, 
				PorterDuff.Mode.OVERLAY, new PorterDuffXfermode(PorterDuff.Mode.OVERLAY)));

		MODES.add(new BlendMode("add", 301, 
				PorterDuff.Mode.ADD, new PorterDuffXfermode(PorterDuff.Mode.ADD)));
	}
	
	public static ArrayList<BlendMode> getModes()
	{
		// Returns the shared list itself, so any change to it affects every instance.
		return MODES;
	}
	
	public static BlendMode getMode(int index)
	{
		// Out-of-range indexes return normal.
		if(index < 0 || index >= MODES.size())
			index = 0;
		return MODES.get(index);
	}
	
	public String getModeName()
	{
		return MODES.get(selectedIndex).getName();
	}
	
	public String getLabel(Context context)
	{
		return MODES.get(selectedIndex).getLabel(context);
	}
	
	public PorterDuffXfermode getXfermode()
	{
		return MODES.get(selectedIndex).getXfermode();
	}
	
	public void showPicker(final Context context, final TextView textView, 
		final TextObjectCallback callback, final EditableItem itemEdited)
	{
		PopupBuilder pb = new PopupBuilder(context);
		
		pb.setTitleAndMessage(LocaleManager.getString2(context, 294), null);
		pb.setButtonText(2, 
				LocaleManager.getString2(context, 46));
		
		final int size = MODES.size();
		String[] labels = new String[size];
		for(int i = 0; i < size; i++)
			labels[i] = MODES.get(i).getLabel(context);
		pb.setItems(labels);
		pb.setSelectedItem(selectedIndex);
		
		pb.setItemListener(new PopupBuilder.ItemSelectListener()
		{
			@Override
			public void onItemSelected(PopupBuilder sender, int which)
			{
				sender.dismiss2();

				// The chosen row is stored directly as the index, because the rows were built in
				// MODES order.
				selectedIndex = which;
				if(textView != null)
					textView.setText(getLabel(context));
				
				// 적용하기
				if(callback != null)
				{
					// Errors from the callback are printed and swallowed so the popup flow carries
					// on.
					try
					{
						callback.onObjectChanged(itemEdited);
					}
					catch(Throwable e)
					{
						e.printStackTrace();
					}
				}
			}
		});
		
		pb.setButtonListener(new PopupBuilder.ButtonListener()
		{
			@Override
			public void onButtonClick(PopupBuilder sender, int whichButton)
			{
				sender.dismiss2();
			}
		});
		
		pb.setHelpListener(new PopupBuilder.HelpListener()
		{
			@Override
			public void onHelp()
			{
				// Help opens a web search about blend modes in a new document task.
				Intent i = new Intent(Intent.ACTION_VIEW, 
						Uri.parse("https://www.google.com/search?q=blend+modes"));
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				try
				{
					// If no activity can handle the search, the catch casts the context to
					// BaseActivity to show an alert, so the context must be one.
					context.startActivity(i);
				} catch(ActivityNotFoundException e)
				{
					((BaseActivity)context).showAlertResId(21, (String) null, (CodedException) null);
				}
			}
		});

		pb.show();
	}
}
