/*
 * Runs the clone page of the photo editor. It builds a bottom panel whose buttons change the photo
 * view's clone mode, open a brush dialog, show source options, and undo or redo clone strokes. The
 * constructor creates every button once, and onEditableChanged then arranges them between a
 * collapsible brush row and a grid, based on screen width and whether editing is allowed.
 * onChanged handles the photo view events registered in setupViews. Brush and source settings are
 * stored in AppDatabase under keys prefixed with getPageTitle(), so renaming the page would leave
 * earlier saved values unread.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.DrawableRes;
import android.support.v4.widget.Space;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.iuarshi.android.photo.editor.R;

import app.activity.image.CellGridLayout;
import app.database.AppDatabase;
import app.editor.ChangeEvent;
import app.locale.LocaleManager;
import lib.storage.ScreenUtils;
import lib.ui.widget.DropDownPopup;
import lib.ui.widget.ProgressTask;
import lib.ui.widget.ToastHelper;
import lib.ui.widget.WidgetUtils;

import java.util.ArrayList;

public class CloneTool extends EditorModule
{
	// view
	private LinearLayout container;
	/**
	 * Holds the close button, a spacer and, in layout mode 0 only, the three mode buttons. It
	 * starts hidden, and modeButton toggles it.
	 */
	private LinearLayout brushRow;
	/**
	 * Grid whose children are replaced through setViews each time layoutMode changes.
	 */
	private CellGridLayout spareViews;
	/**
	 * One params object is reused for every weighted child of brushRow, so all of them share the
	 * row width equally.
	 */
	private LinearLayout.LayoutParams weightParams;
	/**
	 * Clone mode values sent to setCloneMode. Index i lines up with modeIcons[i] and
	 * modeButtons[i], and refreshState relies on this order when it maps a mode back to an index.
	 */
	private int[] modeValues = { 3, 1, 2 };
	private int[] modeIcons = { R.drawable.ic_move, R.drawable.ic_brush, R.drawable.ic_eraser };
	/**
	 * Sized from modeValues so the three arrays always have the same length.
	 */
	private ImageButton[] modeButtons = new ImageButton[modeValues.length];
	/**
	 * Shows the current mode's icon, and a click on it toggles brushRow. It is created with icon
	 * 0, and refreshState later sets its real image.
	 */
	private ImageButton modeButton;
	private ImageButton styleButton;
	private ImageButton optionButton;
	private ImageButton undoButton;
	private ImageButton redoButton;
	/**
	 * The value -1 matches no layout index, so the first onEditableChanged call always builds the
	 * panel. 0 is editable on a narrow screen, 1 is editable on a wide screen, and 2 is not
	 * editable.
	 */
	private int layoutMode = -1;

	public CloneTool(EditorLayout layout)
	{
		super(layout);
		setupViews(getContext2());
	}
	@Override
	public String getPageTitle()
	{
		return "Clone";
	}
	@Override
	public int getPageMode()
	{
		// Page mode value passed with each addListener registration in setupViews.
		return 32;
	}
	@Override
	public boolean isRootPage()
	{
		// The page stops counting as a root page while compare is active.
		return !isCompareActive();
	}
	// helper
	private ImageButton createButton(Context context, @DrawableRes int icon, ColorStateList cls)
	{
		ImageButton b = new ImageButton(context);

		b.setImageDrawable(LocaleManager.getTintedDrawable(context, icon, cls));
		// Drops the horizontal padding and keeps the vertical padding, so icons fit into narrow
		// weighted cells.
		b.setPadding(0, b.getPaddingTop(), 0, b.getPaddingBottom());
		return b;
	}
	private void setupViews(final Context context)
	{
		setAction(R.drawable.ic_menu_apply, LocaleManager.getString(context, 48), new Runnable() {
			public void run()
			{
				runEditAction(null);
			}
		});
		ColorStateList CLS_N_P = LocaleManager.getIconTintColor(context);
		// 1st line
		brushRow = new LinearLayout(context);
		brushRow.setOrientation(LinearLayout.HORIZONTAL);
		brushRow.setGravity(Gravity.CENTER_VERTICAL);
		// The values -1, -1 and 1 mean match parent in both directions with a weight of 1.
		weightParams = new LinearLayout.LayoutParams(-1, -1, 1);
		ImageButton b1 = new ImageButton(context);
		b1.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_close, CLS_N_P));
		b1.setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				setRowVisible(false);
			}
		});
		brushRow.addView(b1, weightParams);
		Space space = new Space(context);
		brushRow.addView(space, weightParams);
		modeButton = createButton(context, 0, CLS_N_P);
		modeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				applyZoom();
			}
		});
		for (int i = 0; i < modeValues.length; i++)
		{
			modeButtons[i] = createButton(context, modeIcons[i], CLS_N_P);
			// A final copy is needed because the anonymous listener cannot capture the changing
			// loop variable i.
			final int index = i;
			modeButtons[i].setOnClickListener(new OnClickListener() {
				public void onClick(View v)
				{
					getPhotoView().setCloneMode(modeValues[index]);
					// Refreshes so the selected mode button and modeButton's icon follow the new
					// mode.
					refreshState();
				}
			});
		}
		styleButton = createButton(context, R.drawable.ic_style, CLS_N_P);
		styleButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				// Brush settings are read from the photo view's current values. The eraser entry
				// below passes -1 as its alpha, and the last argument of each entry is passed
				// through unchanged.
				final BrushDialog.BrushSettings bs1 = new BrushDialog.BrushSettings(getPhotoView().getCloneBrushSize(), getPhotoView().getCloneBrushHardness(), getPhotoView().getCloneBrushAlpha(), 122);
				final BrushDialog.BrushSettings bs2 = new BrushDialog.BrushSettings(getPhotoView().getCloneEraserSize(), getPhotoView().getCloneEraserHardness(), -1, 124);
				// Opens the dialog on the second entry (bs2) when the clone mode is 2, and on bs1
				// otherwise.
				int mode = getPhotoView().getCloneMode() == 2 ? 1 : 0;
				new BrushDialog(context, getPhotoView().getScale(), new BrushDialog.BrushSettings[] { bs1, bs2 }, mode, new BrushDialog.OnApplyListener() {
					public void onApply()
					{
						// Reads bs1 and bs2 back after the dialog applies. Each value is set on
						// the photo view and saved under the same keys that event type 1 loads in
						// onChanged.
						getPhotoView().setCloneBrushSize(bs1.size);
						AppDatabase.getInstance().setConfigInt(getPageTitle() + ".BrushSize", bs1.size);
						getPhotoView().setCloneEraserSize(bs2.size);
						AppDatabase.getInstance().setConfigInt(getPageTitle() + ".EraserSize", bs2.size);
						getPhotoView().setCloneBrushHardness(bs1.hardness);
						AppDatabase.getInstance().setConfigInt(getPageTitle() + ".BrushHardness", bs1.hardness);
						getPhotoView().setCloneEraserHardness(bs2.hardness);
						AppDatabase.getInstance().setConfigInt(getPageTitle() + ".EraserHardness", bs2.hardness);
						getPhotoView().setCloneBrushAlpha(bs1.alpha);
						AppDatabase.getInstance().setConfigInt(getPageTitle() + ".BrushAlpha", bs1.alpha);
						// Redraws the view so the new brush settings show up.
						getPhotoView().postInvalidate();
					}
				});
			}
		});
		optionButton = createButton(context, R.drawable.ic_option, CLS_N_P);
		optionButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				applyTitle();
			}
		});
		undoButton = createButton(context, R.drawable.ic_undo, CLS_N_P);
		undoButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				// Undo runs through ProgressTask.runInBackground. The same pattern is used for
				// redo.
				new ProgressTask(context).runInBackground(new Runnable() {
					public void run()
					{
						getPhotoView().undoClone();
					}
				});
			}
		});
		redoButton = createButton(context, R.drawable.ic_redo, CLS_N_P);
		redoButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				new ProgressTask(context).runInBackground(new Runnable() {
					public void run()
					{
						getPhotoView().redoClone();
					}
				});
			}
		});
		// 2nd Line
		spareViews = new CellGridLayout(context, new View[0], 1, 2);
		// view
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		// Sizes the container to full width with its height wrapping the content.
		getBottomLayout().addView(container, new LinearLayout.LayoutParams(-1, -2));
		container.addView(brushRow);
		container.addView(spareViews);
		// brushRow
		setRowVisible(false);
		// listener
		getPhotoView().addListener(getPageTitle(), getPageMode(), 1, this);
		// Together with the registration above, these cover event types 1, 4, 5 and 15, the types
		// handled by the switch in onChanged.
		getPhotoView().addListener(getPageTitle(), getPageMode(), 4, this);
		getPhotoView().addListener(getPageTitle(), getPageMode(), 5, this);
		getPhotoView().addListener(getPageTitle(), getPageMode(), 15, this);
	}
	private void setRowVisible(boolean enabled)
	{
		if (enabled)
			brushRow.setVisibility(View.VISIBLE);
		else
			brushRow.setVisibility(View.GONE);
	}
	private void applyZoom()
	{
		// Toggles the brush row, so each click on modeButton shows or hides it.
		if (brushRow.getVisibility() == View.VISIBLE)
			setRowVisible(false);
		else
			setRowVisible(true);
	}
	/**
	 * Builds the source options popup. The lock button takes effect at once, while the two
	 * checkboxes are applied and saved only when the popup is dismissed.
	 */
	private void applyTitle()
	{
		final Context context = getContext2();
		final DropDownPopup popup = new DropDownPopup(context);
		final int padding = LocaleManager.dpToPx(context, 8);
		LinearLayout tv = new LinearLayout(context);
		tv.setOrientation(LinearLayout.VERTICAL);
		tv.setPadding(padding, padding, padding, padding);
		final CheckBox fixedBox, returnBox;
		{
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
			fixedBox = WidgetUtils.newCheckBox(context);
			fixedBox.setText(LocaleManager.getString(context, 518));
			fixedBox.setChecked(getPhotoView().getCloneSourceFixed());
			tv.addView(fixedBox, lp);
			returnBox = WidgetUtils.newCheckBox(context);
			returnBox.setText(LocaleManager.getString(context, 520));
			returnBox.setChecked(getPhotoView().getCloneSourceReturnEnabled());
			tv.addView(returnBox, lp);
			// The return box stays disabled while fixed is checked, and the click listener below
			// keeps the same rule.
			returnBox.setEnabled(!fixedBox.isChecked());
			fixedBox.setOnClickListener(new OnClickListener() {
				public void onClick(View v)
				{
					boolean fixed = fixedBox.isChecked();
					returnBox.setEnabled(!fixed);
					if (fixed)
						new ToastHelper(context).showShort(LocaleManager.getString(context, 519));
				}
			});
		}
		ImageView line = new ImageView(context);
		line.setBackgroundColor(LocaleManager.getColor(context, R.color.common_mask_high));
		{
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, LocaleManager.dpToPx(context, 1));
			lp.weight = 1;
			lp.topMargin = padding;
			lp.bottomMargin = padding;
			tv.addView(line, lp);
		}
		final Button lockButton;
		{
			lockButton = WidgetUtils.newButton(context);
			lockButton.setSelected(getPhotoView().getCloneSourceLock());
			lockButton.setText(LocaleManager.getString(context, 521));
			StateListDrawable sld = new StateListDrawable();
			// StateListDrawable uses the first state that matches. The empty state set therefore
			// has to come after the selected state, or the unlock icon would always show.
			sld.addState(new int[] { android.R.attr.state_selected }, LocaleManager.getDrawable(context, R.drawable.ic_lock));
			sld.addState(new int[0], LocaleManager.getDrawable(context, R.drawable.ic_unlock));
			lockButton.setCompoundDrawablesWithIntrinsicBounds(sld, null, null, null);
			tv.addView(lockButton);
			lockButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v)
				{
					// Flips the selected state and applies the lock to the photo view at once.
					boolean selected = !lockButton.isSelected();
					lockButton.setSelected(selected);
					getPhotoView().setCloneSourceLock(selected);
				}
			});
		}
		popup.setDismissCallback(new DropDownPopup.OnDismissCallback() {
			public void onDismiss3(DropDownPopup dismissed)
			{
				// Both checkbox values are applied even when the return box is disabled. The keys
				// match the ones read for event type 1.
				boolean fixed = fixedBox.isChecked();
				boolean returnMode = returnBox.isChecked();
				getPhotoView().setCloneSourceFixed(fixed);
				getPhotoView().setCloneSourceReturnEnabled(returnMode);
				AppDatabase.getInstance().setConfigBoolean(getPageTitle() + "SourceFixed", fixed);
				AppDatabase.getInstance().setConfigBoolean(getPageTitle() + "SourceReturn", returnMode);
			}
		});
		popup.setContentView(tv);
		// Centered when editing is allowed. Otherwise the popup is aligned to optionButton, offset
		// by its width and by minus its height.
		if (canEdit())
			popup.showCentered(optionButton);
		else
			popup.showAligned(optionButton, optionButton.getWidth(), -optionButton.getHeight());
	}
	// sync
	private void refreshState()
	{
		// Maps mode 1 to index 1 and mode 2 to index 2. Any other mode, including 3, maps to index
		// 0, which matches modeValues[0] = 3.
		int mode = getPhotoView().getCloneMode();
		int index = 0;
		if (mode == 1)
			index = 1;
		else if (mode == 2)
			index = 2;
		modeButton.setImageDrawable(LocaleManager.getDrawable(getContext2(), modeIcons[index]));
		for (int i = 0; i < modeButtons.length; i++)
		{
			modeButtons[i].setSelected(i == index);
		}
		int undoCount = getPhotoView().getCloneUndoCount();
		undoButton.setEnabled(undoCount > 0);
		redoButton.setEnabled(getPhotoView().getCloneRedoCount() > 0);
		// The undo count enables both the undo button and the right button, so either one is
		// active only after at least one clone stroke.
		setRightButtonEnabled2(undoCount > 0);
	}
	@Override
	public void onEditableChanged(boolean editable)
	{
		super.onEditableChanged(editable);
		// Editable with a width under 480dp gives 0, editable and wider gives 1, and not editable
		// gives 2. For example, a 400dp editable screen gives 0.
		int index;
		if (editable)
		{
			if (ScreenUtils.getScreenWidthDp(getContext2()) < 480)
				index = 0;
			else
				index = 1;
		}
		else
			index = 2;
		// The buttons are rearranged only when the layout index changes. layoutViews below still
		// runs on every call.
		if (layoutMode != index)
		{
			layoutMode = index;
			ArrayList<View> al = new ArrayList<View>();
			if (layoutMode == 0)
			{
				int i = 0;
				for (ImageButton b : modeButtons)
				{
					// The mode buttons are detached and placed at indexes 0, 1 and 2 of brushRow,
					// which pushes the close button to index 3 and the spacer to index 4.
					brushRow.addView(WidgetUtils.detachFromParent(b), i++, weightParams);
				}
				// In this layout modeButton takes the place of the three mode buttons in the grid.
				al.add(modeButton);
				al.add(styleButton);
				al.add(optionButton);
				al.add(undoButton);
				al.add(redoButton);
			}
			else if (layoutMode == 1)
			{
				for (ImageButton b : modeButtons)
					al.add(b);
				al.add(styleButton);
				al.add(optionButton);
				al.add(undoButton);
				al.add(redoButton);
			}
			else
			{
				// In layout mode 2 the option button goes after undo and redo instead of before
				// them.
				for (ImageButton b : modeButtons)
					al.add(b);
				al.add(styleButton);
				al.add(undoButton);
				al.add(redoButton);
				al.add(optionButton);
			}
			spareViews.setViews(al);
			// Hides the row after each rearrangement, so it never shows stale content.
			setRowVisible(false);
		}
		spareViews.layoutViews(editable);
	}
	@Override
	public void onChanged(ChangeEvent event)
	{
		super.onChanged(event);
		switch (event.type)
		{
			// Event type 1 loads saved settings. Defaults are a 40dp brush size, hardness 100 and
			// alpha 255, and the clone mode is reset to 1 every time.
			case 1:
			{
				setButtonStates(true, true);
				setTitle(LocaleManager.getString(getContext2(), 517), getPhotoView().getImageInfo().getName());
				int size = AppDatabase.getInstance().getConfigInt(getPageTitle() + ".BrushSize", LocaleManager.dpToPx(getContext2(), 40));
				int hardness = AppDatabase.getInstance().getConfigInt(getPageTitle() + ".BrushHardness", 100);
				int alpha = AppDatabase.getInstance().getConfigInt(getPageTitle() + ".BrushAlpha", 255);
				// The eraser falls back to the loaded brush values. For example, a saved brush
				// size of 60 with no eraser key gives an eraser size of 60.
				int eraserSize = AppDatabase.getInstance().getConfigInt(getPageTitle() + ".EraserSize", size);
				int eraserHardness = AppDatabase.getInstance().getConfigInt(getPageTitle() + ".EraserHardness", hardness);
				boolean fixed = AppDatabase.getInstance().getConfigBoolean(getPageTitle() + "SourceFixed", false);
				boolean returnMode = AppDatabase.getInstance().getConfigBoolean(getPageTitle() + "SourceReturn", false);
				getPhotoView().setCloneBrushSize(size);
				getPhotoView().setCloneBrushHardness(hardness);
				getPhotoView().setCloneBrushAlpha(alpha);
				getPhotoView().setCloneEraserSize(eraserSize);
				getPhotoView().setCloneEraserHardness(eraserHardness);
				getPhotoView().setCloneMode(1);
				getPhotoView().setCloneSourceFixed(fixed);
				getPhotoView().setCloneSourceReturnEnabled(returnMode);
				setRowVisible(false);
				// falls through to refresh the buttons
			}
			// Type 1 falls through to here, so after loading, the buttons are refreshed just as
			// they are for types 4 and 15.
			case 4:
			case 15:
			{
				refreshState();
				break;
			}
			case 5:
			{
				// Type 5 passes the event's integer argument to setZoom.
				setZoom(event.argInt);
				break;
			}
		}
	}
}
