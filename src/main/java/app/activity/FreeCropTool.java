/*
 * Provides the free-form crop page: the user shapes a mask with the filter brush toolbar over an
 * alpha overlay filter, and the apply action runs the edit with a filter list. On load (event type
 * 1) applyZoom puts the photo view into its filter and brush modes, restores the toolbar's saved
 * state, resets the mask filter to the bitmap size and sets it on a background task. Later events
 * save the shape selection, track whether there is anything to apply, and hand filter results to
 * the toolbar.
 */
package app.activity;

import android.content.Context;
import android.widget.LinearLayout;

import com.iuarshi.android.photo.editor.R;

import app.database.AppDatabase;
import app.editor.ChangeEvent;
import lib.error.CodedException;
import lib.error.NativeException;
import lib.error.OutOfMemoryException;
import lib.image.filter.BaseFilter;
import lib.image.filter.tone.AlphaOverlayFilter;
import lib.ui.widget.ProgressTask;
import lib.ui.widget.ToastHelper;
import app.locale.LocaleManager;

public class FreeCropTool extends EditorModule
{
	private FilterBrushToolbar filterButton;
	private LinearLayout buttonRow;
	
	private int backgroundColor;
	private BaseFilter maskFilter;
	
	public FreeCropTool(EditorLayout root)
	{
		super(root);
		setupButtons(getContext2());
	}
	
	@Override
	public String getPageTitle()
	{
		return "Crop.Free";
	}
	
	@Override
	public int getPageMode()
	{
		return 4;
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
				// The list always holds "FilterFitSize"; ",FilterReduceBoundary" is added only
				// when a shape object exists and the toolbar reports full hardness as default.
				String filters = "FilterFitSize";
				if (getPhotoView().getFilterShapeObject() != null)
					filters += (!filterButton.isFullHardnessDefault()) ? "" : ",FilterReduceBoundary";
				runEditAction(filters);
			}
		});

		buttonRow = new LinearLayout(context);
		buttonRow.setOrientation(LinearLayout.HORIZONTAL);
		// The toolbar row goes into the photo's bottom layout.
		getPhotoBottomLayout().addView(buttonRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		filterButton = new FilterBrushToolbar(context, this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.weight = 1f;
		buttonRow.addView(filterButton, lp);
		
		// Built once here and reset on every load in applyZoom.
		maskFilter = new AlphaOverlayFilter(context, "MaskFilter", "MaskFilter");

		// Registers for the five event types onChanged handles: 1, 2, 5, 8 and 10.
		getPhotoView().addListener(getPageTitle(), getPageMode(), 1, this);
		getPhotoView().addListener(getPageTitle(), getPageMode(), 2, this);
		getPhotoView().addListener(getPageTitle(), getPageMode(), 5, this);
		getPhotoView().addListener(getPageTitle(), getPageMode(), 8, this);
		getPhotoView().addListener(getPageTitle(), getPageMode(), 10, this);
	}
	
	private void showFilter(final BaseFilter f, final boolean updateFilterBrush)
	{
		// setFilter runs on a background task; each failure type is passed to replaceOp with its
		// own code, and the dismiss listener runs afterwards.
		ProgressTask task = new ProgressTask(getContext2());
		task.setDismissListener(new ProgressTask.OnTaskDismissListener()
		{
			@Override
			public void onDismissed(ProgressTask task)
			{
				if (updateFilterBrush) {
					filterButton.onFilterChanged(f);

					// The toast text is read from maskFilter, not from f.
					String msg = maskFilter.getCategory();
					if (msg != null) {
						ToastHelper th = new ToastHelper(getContext2());
						th.showMessage(msg);
					}
				}
			}
		});
		task.runInBackground(new Runnable()
		{
			@Override
			public void run()
			{
				try {
					getPhotoView().setFilter(f);
				} catch (OutOfMemoryException e) {
					replaceOp(25, null, e);
				} catch (NativeException e) {
					replaceOp(26, null, e);
				} catch (CodedException e) {
					replaceOp(39, null, e);
				}
			}
		});
	}
	
	private void applyZoom()
	{
		// View modes, toolbar state and brush are set up and apply is disabled before the mask
		// filter is reset; the reset comes before notifyValueChanged with the bitmap size, and the
		// control panel is built from the result.
		getPhotoView().setFilterMode(2);
		getPhotoView().setFilterBrushMode(1);
		filterButton.loadFilterState(2, getPageTitle());
		filterButton.restoreShapeSelection();
		getPhotoView().setFilterInverted(true);
		getPhotoView().clearFilterBrush();
		setRightButtonEnabled2(false);
		
		maskFilter.reset();
		maskFilter.notifyValueChanged(getPhotoView().getBitmapWidth(), getPhotoView().getBitmapHeight());
		getPhotoView().setOverlayObject(maskFilter.createControlPanel(getContext2()));
		showFilter(maskFilter, true);
	}
	
	private void onFilterResult(int result)
	{
		// A positive result enables apply.
		setRightButtonEnabled2(result > 0);
		filterButton.refreshUi();
	}
	
	@Override
	public void onEditableChanged(boolean canEdit)
	{
		super.onEditableChanged(canEdit);
	}
	
	@Override
	public void onChanged(ChangeEvent event)
	{
		super.onChanged(event);
		switch (event.type)
		{
			case 1:
				setButtonStates(true, true);
				setTitle(LocaleManager.getString(getContext2(), 595), getPhotoView().getImageInfo().getName());
				// Read from the key "Crop.Free.BackgroundColor", with 0 when nothing is stored.
				backgroundColor = AppDatabase.getInstance().getConfigInt(getPageTitle() + ".BackgroundColor", 0);
				applyZoom();
				break;				
			case 5:
				setZoom(event.argInt);
				break;
			case 2:
				filterButton.saveShapeSelection();
				break;
			case 8:
				// In filter mode 2 apply is always enabled; otherwise only while the brush has
				// undo steps.
				if (getPhotoView().getFilterMode() == 2)
					setRightButtonEnabled2(true);
				else
					setRightButtonEnabled2(getPhotoView().getFilterBrushUndoCount() > 0);
				break;
			case 10:
				onFilterResult(event.argInt);
				break;
			default:
				break;
		}
	}
}
