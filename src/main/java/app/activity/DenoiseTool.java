/*
 * Provides the denoise page: a grid of preset-filter buttons sits in the bottom layout, and a
 * brush toolbar and a filter tab bar sit above the photo. Tapping a button runs selectFilter. It
 * resets the photo view's filter state, installs the filter's control panel as the overlay object
 * and calls applyFilter. applyFilter sets the filter on the photo view in a background
 * ProgressTask and refreshes the tab bar, and on a new selection also the toolbar, once the task
 * is dismissed. The editor change events registered in initViews drive the page. Event 1 selects
 * the first preset, event 2 clears currentFilter, and the others update zoom, the apply button and
 * the toolbar. currentFilter is shared by the button handlers, the tab bar listener and the event
 * handler.
 */
package app.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.iuarshi.android.photo.editor.R;

import app.activity.image.CellGridLayout;
import app.editor.ChangeEvent;
import lib.error.CodedException;
import lib.error.NativeException;
import lib.error.OutOfMemoryException;
import lib.image.filter.BaseFilter;
import lib.image.filter.preset.PresetFilters;
import lib.ui.widget.ProgressTask;
import lib.ui.widget.ToastHelper;
import app.locale.LocaleManager;

public class DenoiseTool extends EditorModule {

	// ========================= VARIABLES =================================

	private LinearLayout topLayout;
	private FilterBrushToolbar previewView;
	private FilterTabBar controlPanel;
	private LinearLayout filterListLayout;
	private CellGridLayout buttonGrid;
	private Button[] filterButtons;

	/**
	 * Built once in initViews; index n here matches filterButtons[n] and the grid order, and
	 * selectFilter relies on that to look up the tapped filter.
	 */
	private BaseFilter[] filters;
	/**
	 * Null until the first selection and again after event 2; selectFilter compares it by identity
	 * to skip re-selecting the same filter.
	 */
	private BaseFilter currentFilter;

	// ========================= EVENTS ====================================

	public DenoiseTool(EditorLayout layout) {
		super(layout);
		// Views are built here, after super(layout), because getContext2 and the layout getters
		// used by initViews come from the base module.
		initViews(getContext2());
	}
	
	// ========================= INTERFACE =================================

	@Override
	public String getPageTitle() {
		return "Denoise";		// Don't change!
	}
	
	@Override
	public int getPageMode() {
		return 4;		// Don't change!
	}

	@Override
	public boolean isRootPage() {
		return !isCompareActive();
	}

	// ========================= METHODS ===================================

	private void initViews(Context context) {
		// The apply action passes null to runEditAction; the filter result is already on the photo
		// view via setFilter.
		setAction(R.drawable.ic_menu_apply, LocaleManager.getString2(context, 48), new Runnable() {
			@Override
			public void run() {
				runEditAction(null);
			}
		});
		
		this.topLayout = new LinearLayout(context);
		this.topLayout.setOrientation(LinearLayout.VERTICAL);
		getPhotoBottomLayout().addView(this.topLayout, new LinearLayout.LayoutParams(-1, -2));
		
		this.previewView = new FilterBrushToolbar(context, this);
		this.topLayout.addView(this.previewView, new LinearLayout.LayoutParams(-1, -2));
		
		// Tab bar changes re-run the current filter with updateSlider false, so the toolbar is not
		// reloaded and no category toast appears.
		this.controlPanel = new FilterTabBar(context, this, null, new FilterTabBar.Listener() {
			@Override
			public void onChanged() { applyFilter(currentFilter, false); }
		});
		this.topLayout.addView(this.controlPanel, new LinearLayout.LayoutParams(-1, -2));

		this.filters = PresetFilters.createFilters(context);
		
		this.filterListLayout = new LinearLayout(context);
		this.filterListLayout.setOrientation(LinearLayout.VERTICAL);
		getBottomLayout().addView(this.filterListLayout, new LinearLayout.LayoutParams(-1, -1));
		
		this.filterButtons = new Button[this.filters.length];
		for (int nF = 0; nF < this.filters.length; ++nF) {
			Button b = new Button(context);
			b.setText(this.filters[nF].getDescription());
			b.setSingleLine(true);
			b.setEllipsize(TextUtils.TruncateAt.END);
			b.setPadding(0, b.getPaddingTop(), 0, b.getPaddingBottom());
			// The loop index is copied into a final local so each click listener captures its own
			// filter index.
			final int nF2 = nF;
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { selectFilter(nF2); }
			});
			this.filterButtons[nF] = b;
		}
		
		this.buttonGrid = new CellGridLayout(context, this.filterButtons, 1, 1);
		this.filterListLayout.addView(this.buttonGrid, new LinearLayout.LayoutParams(-1, -2));
		
		// Register for editor change events
		getPhotoView().addListener(getPageTitle(), getPageMode(), 1, this);
		getPhotoView().addListener(getPageTitle(), getPageMode(), 2, this);
		getPhotoView().addListener(getPageTitle(), getPageMode(), 5, this);
		getPhotoView().addListener(getPageTitle(), getPageMode(), 7, this);
		getPhotoView().addListener(getPageTitle(), getPageMode(), 10, this);
	}

	// ---- processing helpers ----

	private void applyFilter(final BaseFilter filter, final boolean updateSlider) {
		// Runs setFilter off the UI thread; the dismiss listener then updates the tab bar, and
		// when updateSlider is true also refreshes the toolbar and toasts the current filter's
		// category if it has one.
		ProgressTask pt = new ProgressTask(getContext2());
		pt.setDismissListener(new ProgressTask.OnTaskDismissListener() {
			@Override
			public void onDismissed(ProgressTask task) {
				controlPanel.showFilter(getPageTitle(), filter, updateSlider);
				if (updateSlider) {
					previewView.onFilterChanged(filter);
					String message = DenoiseTool.this.currentFilter.getCategory();
					if (message != null)
						new ToastHelper(getContext2()).showMessage(message);
				}
			}
		});
		pt.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					// Declares the out-of-memory exception for the catch below
					if (false) {
						throw (OutOfMemoryException) null;
					}
					// Each failure type is routed to replaceOp with its own code: 25 for out of
					// memory, 26 for native errors and 39 for other coded errors.
					getPhotoView().setFilter(filter);
				}
				catch (OutOfMemoryException ex) { replaceOp(25, null, ex); }
				catch (NativeException ex) { replaceOp(26, null, ex); }
				catch (CodedException ex) { replaceOp(39, null, ex); }
			}
		});
	}

	private void selectFilter(int index) {
		BaseFilter newFilter = this.filters[index];
		// Tapping the already selected filter returns early, so its settings are not reset.
		if (newFilter == this.currentFilter)
			return;

		// The previous filter is reset before it is replaced; on the first selection there is
		// none.
		if (this.currentFilter != null)
			this.currentFilter.reset();
		this.currentFilter = newFilter;
		// Marks just the tapped button as selected, e.g. index 2 of 5 selects button 2 and clears
		// the other four.
		for (int n = 0; n < this.filterButtons.length; ++n)
			this.filterButtons[n].setSelected(n == index);

		getPhotoView().setFilterMode(1);
		getPhotoView().setFilterBrushMode(1);
		// The toolbar state key joins the page title and filter name, e.g. a filter named Soft
		// gives "Denoise.Soft".
		this.previewView.loadFilterState(1, getPageTitle() + "." + this.currentFilter.getName());

		// Bit 0x80 of the filter order sets the flag: order 0x81 gives true, 0x01 gives false.
		getPhotoView().setFilterFlag((this.currentFilter.getOrder() & 0x80) != 0);
		// The apply button stays disabled until event 7 re-enables it for non-interactive filters.
		setRightButtonEnabled2(false);
		getPhotoView().resetFilter();
		this.currentFilter.reset();
		// The filter is reset and told the bitmap size before its control panel is created, so the
		// panel is built for the current image dimensions.
		this.currentFilter.notifyValueChanged(getPhotoView().getBitmapWidth(), getPhotoView().getBitmapHeight());
		getPhotoView().setOverlayObject(this.currentFilter.createControlPanel(getContext2()));
		applyFilter(this.currentFilter, true);
	}

	@Override
	public void onEditableChanged(boolean editable) {
		super.onEditableChanged(editable);
		// The button grid is re-laid out whenever editability changes.
		this.buttonGrid.layoutViews(editable);
	}

	// ---- events ----

	@Override
	public void onChanged(ChangeEvent event) {
		super.onChanged(event);
		switch (event.type) {
		case 1:
			setButtonStates(true, true);
			setTitle(LocaleManager.getString2(getContext2(), 509), getPhotoView().getImageInfo().getName());
			this.controlPanel.hideAll();
			// Opening an image selects preset 0, so PresetFilters must supply at least one filter.
			selectFilter(0);
			break;
		case 2:
			// Clearing the reference without reset means the next selectFilter call never skips as
			// a repeat of the old filter.
			this.currentFilter = null;
			this.controlPanel.hideAll();
			break;
		case 5:
			setZoom(event.argInt);
			break;
		case 7:
			// The apply button is enabled only for filters that are not interactive.
			setRightButtonEnabled2(this.currentFilter.isInteractive() ? false : true);
			break;
		case 10:
			this.previewView.refreshUi();
			break;
		}
	}
}
