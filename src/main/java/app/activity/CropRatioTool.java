/*
 * Provides the crop page of the editor: a bottom grid of six quick aspect-ratio buttons plus more,
 * size, scale and lock buttons, each of which drives the photo view's crop settings. The ratios
 * array holds the ten RatioItem entries in the user's saved order. The first six label the grid
 * and the rest appear in the more popup, whose order dialog rewrites and persists that array. Load
 * events from the photo view refresh the image size and crop rectangle, reset orientations and
 * reload the saved order. The size popup lets the user type a ratio or a pixel size, checks it,
 * applies it and records it in history.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import java.util.ArrayList;
import java.util.List;

import app.activity.image.AdvancedSizeDialog;
import app.activity.image.CellGridLayout;
import app.database.AppDatabase;
import app.editor.ChangeEvent;
import lib.util.text.MessageBuilder;
import lib.ui.widget.DropDownPopup;
import lib.ui.widget.LTabBar;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.WidgetUtils;
import app.locale.LocaleManager;

public class CropRatioTool extends EditorModule
{
	private CellGridLayout buttonGrid;
	/**
	 * Each button shows and applies ratios[i] for its own index, so only the first six entries of
	 * ratios appear in the grid.
	 */
	private Button[] ratioButtons = new Button[6];
	private ImageButton lockButton;
	private Button scaleButton;
	private ImageButton moreButton;
	private ImageButton editButton;

	/**
	 * Image size from the last load event; these are the upper bounds the size popup checks typed
	 * pixel sizes against.
	 */
	private int imageWidth, imageHeight;
	/**
	 * Local copy of the crop rectangle; it enables the edit button and gives the size popup its
	 * starting values, so it must be updated before resetRatios runs.
	 */
	private Rect cropRect = new Rect();
	/**
	 * Built-in set of ten entries; it is the base list handed to applySavedOrder and to the order
	 * dialog.
	 */
	private final RatioItem defaultRatios[] = new RatioItem[] {
		new RatioItem(0, 0),
		new RatioItem(1, 1),
		new RatioItem(3, 2),
		new RatioItem(4, 3),
		new RatioItem(16, 9),
		new RatioItem(21, 9),
		new RatioItem(3, 1),
		new RatioItem(5, 3),
		new RatioItem(5, 4),
		new RatioItem(8, 5)
	};
	/**
	 * Working order of the entries, always the same length as defaultRatios; the constructor fills
	 * it, and resetRatios and the order dialog replace its contents in place.
	 */
	private final RatioItem ratios[] = new RatioItem[defaultRatios.length];

	public CropRatioTool(EditorLayout root)
	{
		super(root);
		// Start in built-in order so every slot holds an entry before the first load event
		// reorders them.
		for (int i = 0; i < ratios.length; ++i)
			ratios[i] = defaultRatios[i];
		setupButtons(getContext2());
	}

	@Override
	public String getPageTitle()
	{
		return "Crop";
	}
	
	@Override
	public int getPageMode()
	{
		return 256;
	}
	
	@Override
	public boolean isRootPage()
	{
		return !isCompareActive();
	}

	private void setupButtons(Context context)
	{
		setAction(R.drawable.ic_menu_apply, LocaleManager.getString(context, 48), new Runnable()
		{
			@Override
			public void run()
			{
				runEditAction(null);
			}
		});

		ColorStateList tint = LocaleManager.getIconTintColor(context);
		ArrayList<View> arrayList = new ArrayList<>();

		// Setup ratio buttons
		for (int i = 0; i < ratioButtons.length; ++i)
		{
			final Button b = new Button(context);
			b.setSingleLine(true);
			b.setEllipsize(TextUtils.TruncateAt.END);
			b.setPadding(0, b.getPaddingTop(), 0, b.getPaddingBottom());
			// Copy of the loop index, captured by the listener below.
			final int index = i;
			b.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Applies the entry's current dimensions, clears the size lock and syncs the
					// lock icon with the view's ratio lock; only then toggles the entry and
					// relabels, so the next click applies whatever the toggled entry reports.
					RatioItem r = ratios[index];
					getPhotoView().setCropAspectRatio(r.getFirstDimension(), r.getSecondDimension());
					getPhotoView().setCropSizeLock(false);
					updateLockButton(getPhotoView().getCropRatioLock());
					r.toggleOrientation();
					b.setText(r.getLabel(context));
				}
			});

			ratioButtons[i] = b;
			arrayList.add(b);
		}

		moreButton = new ImageButton(context);
		moreButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_more, tint));
		moreButton.setPadding(0, moreButton.getPaddingTop(), 0, moreButton.getPaddingBottom());
		moreButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showRatioPopup();
			}
		});
		arrayList.add(moreButton);

		editButton = new ImageButton(context);
		editButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_edit, tint));
		editButton.setPadding(0, editButton.getPaddingTop(), 0, editButton.getPaddingBottom());
		editButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showSizePopup();
			}
		});
		arrayList.add(editButton);

		scaleButton = new Button(context);
		scaleButton.setSingleLine(true);
		scaleButton.setPadding(0, scaleButton.getPaddingTop(), 0, scaleButton.getPaddingBottom());
		scaleButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showScalePopup();
			}
		});
		arrayList.add(scaleButton);

		lockButton = new ImageButton(context);
		lockButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_unlock, tint));
		lockButton.setPadding(0, lockButton.getPaddingTop(), 0, lockButton.getPaddingBottom());
		lockButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The lock button's selected state is the record of whether the ratio lock is on;
				// both branches clear the size lock, so this button only ever switches the ratio
				// lock.
				if (lockButton.isSelected()) {
					getPhotoView().setCropRatioLock(false);
					getPhotoView().setCropSizeLock(false);
					updateLockButton(false);
				} else {
					getPhotoView().setCropRatioLock(true);
					getPhotoView().setCropSizeLock(false);
					updateLockButton(true);
				}
			}
		});
		arrayList.add(lockButton);

		// Eight views in list order: the six ratio buttons, then more, edit, scale and lock.
		buttonGrid = new CellGridLayout(context, arrayList, 2, 2);
		buttonGrid.setFillCellFirstPortrait(true);
		getBottomLayout().addView(buttonGrid, new LinearLayout.LayoutParams(-1, -2));

		// Registers this module for the four event types that onChanged handles: 1, 4, 5 and 18.
		getPhotoView().addListener(getPageTitle(), getPageMode(), 1, this);
		getPhotoView().addListener(getPageTitle(), getPageMode(), 4, this);
		getPhotoView().addListener(getPageTitle(), getPageMode(), 5, this);
		getPhotoView().addListener(getPageTitle(), getPageMode(), 18, this);
	}
	
	/**
	 * Only refreshes grid labels from ratios; it is called after every reorder so the buttons
	 * match the new order.
	 */
	private void applyZoom()
	{
		Context context = getContext2();
		// Show the labels of the first ratios on the buttons
		for (int i = 0; i < ratioButtons.length; ++i)
			ratioButtons[i].setText(ratios[i].getLabel(context));
	}
	
	private String formatScaleLabel(int scale)
	{
		return "1/" + scale;
	}

	private void applyTitle()
	{
		// Scale 4 gives the label "1/4" and a highlighted button; scale 1 gives "1/1" without
		// highlight.
		int scale = getPhotoView().getCropTouchScaleDown();
		scaleButton.setText(formatScaleLabel(scale));
		scaleButton.setSelected(scale > 1);
	}

	private void updateLockButton(boolean isLocked)
	{
		lockButton.setSelected(isLocked);
		lockButton.setImageDrawable(LocaleManager.getTintedIcon(getContext2(), (isLocked) ? R.drawable.ic_lock : R.drawable.ic_unlock));
	}

	private void resetRatios()
	{
		// Orientations are reset before reordering so toggles left by earlier clicks do not carry
		// into the new image.
		for (RatioItem item : ratios)
			item.resetOrientation();
		// The size popup can only be opened when the crop rectangle has positive width and height.
		editButton.setEnabled(cropRect.width() > 0 && cropRect.height() > 0);
		applyTitle();
		updateLockButton(false);

		int size = defaultRatios.length;
		RatioItem[] temp = new RatioItem[size];
		// Reads the order saved under "Crop.CropRatioOrder", the key the order dialog writes; the
		// result goes through temp and is copied in because ratios is a final array.
		RatioItem.applySavedOrder(AppDatabase.getInstance().getConfig(getPageTitle() + ".CropRatioOrder", ""), defaultRatios, temp);
		for (int i = 0; i < size; ++i)
			ratios[i] = temp[i];
		applyZoom();
	}

	private void showScalePopup()
	{
		Context context = getContext2();
		final DropDownPopup popup = new DropDownPopup(context);

		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);

		TextView tv = new TextView(context);
		int size = LocaleManager.dpToPx(context, 8);
		tv.setPadding(size, size, size, size);
		tv.setText(LocaleManager.getString(context, 593));
		panel.addView(tv);

		// Values below 1 are treated as 1, so the "1/1" button is the one highlighted.
		final int scaleDown = Math.max(getPhotoView().getCropTouchScaleDown(), 1);
		final int buttonWidth = LocaleManager.dpToPx(context, 100);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.weight = 1f;
		// Two buttons per row while i goes 1, 2 and then steps by 2; the bound is checked only
		// before each row, so the rows are 1/2, 4/6, 8/10, 12/14 and 16/18.
		int i = 1;
		while (i <= 16) {
			LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			panel.addView(ll);

			for (int k = 0; k < 2; ++k) {
				final Button b = new Button(context);
				b.setSingleLine(true);
				b.setEllipsize(TextUtils.TruncateAt.END);
				b.setMinimumWidth(buttonWidth);
				b.setText(formatScaleLabel(i));
				b.setSelected(i == scaleDown);

				// Captures this button's value, since i keeps changing after the listener is
				// built.
				final int sd = i;
				b.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						popup.hidePopup();
						getPhotoView().setCropTouchScaleDown(sd);
						applyTitle();
					}
				});
				ll.addView(b, lp);

				if (i == 1)
					++i;
				else
					i += 2;
			}
		}

		popup.setContentView(panel);

		// Centered over the button when editable; otherwise anchored beside it and shifted up by
		// three button heights.
		if (canEdit()) {
			popup.showCentered(scaleButton);
		} else {
			popup.showAligned(scaleButton, scaleButton.getWidth(), -scaleButton.getHeight() * 3);
		}
	}

	private void showRatioPopup()
	{
		Context context = getContext2();
		final DropDownPopup popup = new DropDownPopup(context);

		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);

		final int buttonWidth = LocaleManager.dpToPx(context, 100);
		// Starts past the six grid entries, so with ten entries the popup has four rows.
		for (int i = 6, length = ratios.length; i < length; ++i) {
			final RatioItem item = ratios[i];
			LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			panel.addView(ll);

			for (int k = 0; k < 2; ++k) {
				// The dimensions are read again on each pass, so the second button captures them
				// after toggleOrientation from the first pass; entries with equal dimensions get
				// only one button.
				final int first = item.getFirstDimension();
				final int second = item.getSecondDimension();
				if (k == 1 && first == second)
					break;
				Button b = new Button(context);
				b.setSingleLine(true);
				b.setEllipsize(TextUtils.TruncateAt.END);
				b.setMinimumWidth(buttonWidth);
				b.setText(item.getLabel(context));
				// Toggled after the label and dimensions are taken so each button's label matches
				// the values it applies.
				item.toggleOrientation();

				b.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						popup.hidePopup();
						getPhotoView().setCropAspectRatio(first, second);
						getPhotoView().setCropSizeLock(false);
						updateLockButton(getPhotoView().getCropRatioLock());
					}
				});
				ll.addView(b);
			}
		}

		ImageButton b = new ImageButton(context);
		b.setImageDrawable(LocaleManager.getTintedIcon(context, R.drawable.ic_option));
		b.setMinimumWidth(buttonWidth);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				popup.hidePopup();
				// The callback copies the chosen order into ratios, relabels the grid and persists
				// it under the same key resetRatios reads.
				RatioItem.showOrderDialog((BaseActivity) context, defaultRatios, ratios, new RatioItem.OrderCallback()
				{
					@Override
					public void onOrderChanged(RatioItem[] items)
					{
						for (int i = 0, size = ratios.length; i < size; ++i)
							ratios[i] = items[i];
						applyZoom();
						AppDatabase.getInstance().setConfig(getPageTitle() + ".CropRatioOrder", RatioItem.serialize(ratios));
					}
				});
			}
		});
		panel.addView(b);

		popup.setContentView(panel);

		if (canEdit()) {
			popup.showCentered(moreButton);
		} else {
			popup.showAligned(moreButton, moreButton.getWidth(), -moreButton.getHeight() * 3);
		}
	}
	
	/**
	 * Holds the two entry fields of the size popup in ratio mode (0, floats, ":" separator) or
	 * size mode (1, ints, "x"), keeping separate values per mode so switching tabs restores what
	 * was last entered in each.
	 */
	private static class CropSizeInput
	{
		private final TextView label;
		/**
		 * Stays -1 until the first setMode; parseInputs and writeInputs do nothing then, so the
		 * constructor's values survive the first switch.
		 */
		private int mode = -1;
		private final float[] floatValues = new float[2];
		private final int[] intValues = new int[2];
		private final EditText[] inputFields = new EditText[2];
		
		public CropSizeInput(int width, int height, EditText input1, EditText input2, TextView tv)
		{
			float f1, f2;
			if (width > height) {
				// The smaller side becomes 1 and the other is rounded to two decimals by adding
				// 0.005 and truncating: 1920x1080 gives 1.7777 + 0.005 = 1.7827, times 100 is
				// 178.27, truncated to 178, so 1.78 : 1. Equal sides take the else branch, giving
				// 1 : 1.
				f1 = (int) (((float) width / (float) height + (5f / 1000f)) * 100) / 100f;
				f2 = 1f;
			} else {
				f1 = 1f;
				f2 = (int) (((float) height / (float) width + (5f / 1000f)) * 100) / 100f;
			}
			floatValues[0] = f1;
			floatValues[1] = f2;
			intValues[0] = width;
			intValues[1] = height;

			inputFields[0] = input1;
			inputFields[1] = input2;
			label = tv;
		}
		
		private void parseInputs(String input1, String input2)
		{
			// On a parse failure the first value becomes 0, so bad input always fails the lower
			// bound checked when OK is pressed.
			if (mode == 0) { // Ratio
				float f1 = 0, f2 = 0;
				try {
					f1 = Float.parseFloat(input1);
					f2 = Float.parseFloat(input2);
				} catch (Exception e) {
					f1 = 0;
				}
				floatValues[0] = f1;
				floatValues[1] = f2;
			} else if (mode == 1) { // Size
				int i1 = 0, i2 = 0;
				try {
					i1 = Integer.parseInt(input1);
					i2 = Integer.parseInt(input2);
				} catch (Exception e) {
					i1 = 0;
				}
				intValues[0] = i1;
				intValues[1] = i2;
			}
		}
		
		private void readInputs()
		{
			parseInputs(inputFields[0].getText().toString(), inputFields[1].getText().toString());
		}
		
		private void writeInputs()
		{
			// Writes the current mode's stored values back into the fields, e.g. 1.78 as "1.78" or
			// 1920 as "1920", then puts each cursor at the end.
			if (mode == 0) { // Ratio
				inputFields[0].setText(floatValues[0] + "");
				inputFields[1].setText(floatValues[1] + "");
			} else if (mode == 1) { // Size
				inputFields[0].setText(intValues[0] + "");
				inputFields[1].setText(intValues[1] + "");
			} else {
				return;
			}
			WidgetUtils.moveCursorToEnd(inputFields[0]);
			WidgetUtils.moveCursorToEnd(inputFields[1]);
		}
		
		public int getMode()
		{
			return mode;
		}
		
		public void setMode(int newMode)
		{
			// The fields are read under the old mode before it changes, so what was typed there is
			// stored before the fields are overwritten with the new mode's values.
			if (mode != newMode) {
				readInputs();
				mode = newMode;
				if (mode == 0) { // Ratio
					inputFields[0].setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
					inputFields[1].setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
					label.setText(":");
				} else if (mode == 1) { // Size
					inputFields[0].setInputType(InputType.TYPE_CLASS_NUMBER);
					inputFields[1].setInputType(InputType.TYPE_CLASS_NUMBER);
					label.setText("x");
				}
				writeInputs();
			}
		}
		
		/**
		 * Parses under the current mode; the history buttons call this to fill the fields.
		 */
		public void setValues(String input1, String input2)
		{
			parseInputs(input1, input2);
			writeInputs();
		}
		
		/**
		 * Re-reads the fields first so the result reflects the latest typing; the returned array
		 * is the field itself.
		 */
		public float[] getFloatValues()
		{
			readInputs();
			return floatValues;
		}
		
		public int[] getIntValues()
		{
			readInputs();
			return intValues;
		}
	}

	private void showSizePopup()
	{
		final Context context = getContext2();
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View content = inflater.inflate(R.layout.crop_popup, null);
		
		// Get input fields
		final EditText input1 = (EditText) content.findViewById(R.id.width);
		final EditText input2 = (EditText) content.findViewById(R.id.height);
		final TextView splitTextView = (TextView) content.findViewById(R.id.split_textview);
		final TextView errorTextView = (TextView) content.findViewById(R.id.crop_error);
		errorTextView.setVisibility(View.INVISIBLE);
		
		final ImageButton advancedButton = (ImageButton) content.findViewById(R.id.size_advanced);
		advancedButton.setImageDrawable(LocaleManager.getTintedIcon(context, R.drawable.ic_plus));
		advancedButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AdvancedSizeDialog.show((BaseActivity) context, input1, input2, null);
			}
		});

		// Starting values come from the current crop rectangle.
		final CropSizeInput sizeInput = new CropSizeInput(cropRect.width(), cropRect.height(), input1, input2, splitTextView);
		// This first switch fills the fields with the ratio values computed in the constructor.
		sizeInput.setMode(0); // 0 = fixed ratio, 1 = fixed size

		// Gets references to layouts
		final LinearLayout ratioLayout = (LinearLayout) content.findViewById(R.id.history_ratio);
		final LinearLayout sizeLayout = (LinearLayout) content.findViewById(R.id.history_size);
		sizeLayout.setVisibility(View.INVISIBLE);
		
		LTabBar tabBar = (LTabBar) content.findViewById(R.id.tabbar);
		tabBar.setItems(new String[] { LocaleManager.getString(context, 128), LocaleManager.getString(context, 127) }, 0);
		
		// The advanced button is shown only in the size tab.
		advancedButton.setVisibility(View.INVISIBLE);
		tabBar.setOnSelectListener(new LTabBar.OnSelectListener()
		{
			@Override
			public boolean onSelect(int index, String text)
			{
				// Tab 0 is ratio mode, any other tab size mode; the error text is hidden on each
				// switch.
				if (index == 0) {
					advancedButton.setVisibility(View.INVISIBLE);
					ratioLayout.setVisibility(View.VISIBLE);
					sizeLayout.setVisibility(View.INVISIBLE);
					sizeInput.setMode(0);
				} else {
					advancedButton.setVisibility(View.VISIBLE);
					ratioLayout.setVisibility(View.INVISIBLE);
					sizeLayout.setVisibility(View.VISIBLE);
					sizeInput.setMode(1);
				}
				errorTextView.setVisibility(View.INVISIBLE);
				return true;
			}
		});

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.weight = 1f;

		// History entries are stored as "first,second"; entries that split into fewer than two
		// parts get no button.
		final List<AppDatabase.HistoryEntry> hRatio = AppDatabase.getInstance().getHistory("Crop.ManualRatio");
		for (AppDatabase.HistoryEntry he : hRatio) {
			final String[] values = he.data.split(",");
			if (values.length >= 2) {
				Button b = new Button(context);
				b.setText(values[0] + " : " + values[1]); // Ratio mode
				b.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Fill inputs (float numbers)
						sizeInput.setValues(values[0], values[1]);
					}
				});
				ratioLayout.addView(b, lp);
			}
		}

		final List<AppDatabase.HistoryEntry> hSize = AppDatabase.getInstance().getHistory("Crop.ManualSize");
		for (AppDatabase.HistoryEntry he : hSize) {
			final String[] values = he.data.split(",");
			if (values.length >= 2) {
				Button b = new Button(context);
				b.setText(values[0] + " x " + values[1]); // Size mode
				b.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Fill inputs (int numbers)
						sizeInput.setValues(values[0], values[1]);
					}
				});
				sizeLayout.addView(b, lp);
			}
		}

		final MessageBuilder ml = new MessageBuilder(LocaleManager.getString(context, 594));
		PopupBuilder builder = new PopupBuilder(context);
		builder.setButtonText(2, LocaleManager.getString(context, 46));
		builder.setButtonText(0, LocaleManager.getString(context, 43));
		builder.setButtonListener(new PopupBuilder.ButtonListener()
		{
			@Override
			public void onButtonClick(PopupBuilder pb, int buttonType)
			{
				// Button type 0 checks and applies the input; any other type dismisses at once. A
				// failed check returns before dismiss, so the popup stays open showing the error.
				if (buttonType == 0) {
					if (sizeInput.getMode() == 0) // Ratio
					{
						float[] values = sizeInput.getFloatValues();
						float f1 = values[0];
						float f2 = values[1];
						// Each side of a ratio must lie between 0.1 and 100.
						if (f1 < 0.1f || f1 > 100 || f2 < 0.1f || f2 > 100) {
							ml.setParam("minWidth", "0.1");
							ml.setParam("minHeight", "0.1");
							ml.setParam("maxWidth", "100");
							ml.setParam("maxHeight", "100");
							errorTextView.setText(ml.format());
							errorTextView.setVisibility(View.VISIBLE);
							return;
						}
						// Applies the ratio, clears the size lock and records it, e.g. "1.78,1.0",
						// in the ratio history.
						getPhotoView().setCropAspectRatio(f1, f2);
						getPhotoView().setCropSizeLock(false);
						updateLockButton(getPhotoView().getCropRatioLock());
						AppDatabase.getInstance().addHistoryEntry("Crop.ManualRatio", hRatio, f1 + "," + f2, 5);
					}
					else // Size
					{
						int[] values = sizeInput.getIntValues();
						int i1 = values[0];
						int i2 = values[1];
						// Each side must lie between 1 and the image size; with a 4000x3000 image,
						// 4100x100 is rejected.
						if (i1 <= 0 || i1 > imageWidth || i2 <= 0 || i2 > imageHeight) {
							ml.setParam("minWidth", "1");
							ml.setParam("minHeight", "1");
							ml.setParam("maxWidth", imageWidth + "");
							ml.setParam("maxHeight", imageHeight + "");
							errorTextView.setText(ml.format());
							errorTextView.setVisibility(View.VISIBLE);
							return;
						}
						// A fixed size turns the size lock on, so the lock button shows locked.
						getPhotoView().setCropSize(i1, i2);
						getPhotoView().setCropSizeLock(true);
						updateLockButton(true);
						AppDatabase.getInstance().addHistoryEntry("Crop.ManualSize", hSize, i1 + "," + i2, 5);
					}
				}
				pb.dismiss();
			}
		});
		builder.setCustomView(content);
		builder.setPaddingMode(0);
		builder.show();
	}
	
	@Override
	public void onEditableChanged(boolean canEdit)
	{
		super.onEditableChanged(canEdit);
		// Re-lays out the button grid for the new editable state.
		buttonGrid.layoutViews(canEdit);
	}
	
	@Override
	public void onZoomChanged(float zoom)
	{
		// Any zoom change clears the size lock; the lock button then shows only the ratio lock.
		getPhotoView().setCropSizeLock(false);
		updateLockButton(getPhotoView().getCropRatioLock());
	}
	
	@Override
	public void onChanged(ChangeEvent event)
	{
		super.onChanged(event);
		switch (event.type)
		{
			case 1:
				setButtonStates(true, false);
				setTitle(LocaleManager.getString(getContext2(), 591), getPhotoView().getImageInfo().getName());
				// Falls through to load the crop state as well
			case 4:
				// Image size and crop rectangle are stored before resetRatios, which reads
				// cropRect to enable the edit button.
				imageWidth = event.width;
				imageHeight = event.height;
				cropRect.set(getPhotoView().getCroppingRect());
				resetRatios();
				setRightButtonEnabled2(getPhotoView().isCropped());
				break;
			case 5:
				// Passes the event's integer argument to setZoom.
				setZoom(event.argInt);
				break;				
			case 18:
				cropRect.set((Rect) event.argObject);
				// argInt is non-zero when the crop differs from the full image.
				setRightButtonEnabled2(event.argInt != 0);
				break;
			default:
				break;
		}
	}
}
