/*
 * Provides the drawing page: mode buttons (move, brush, lasso, eraser), color, brush style, shape
 * and emoji insertion, and undo and redo, all acting on the photo view's drawing state.
 * onEditableChanged places these buttons into a grid plus a collapsible tool row, choosing the
 * arrangement from the screen width and emoji support. Brush size, hardness and color are saved
 * under "Drawing." config keys and reloaded on event 1. Placing a shape or emoji hides the main
 * panel and shows a top bar whose close and apply buttons call finishOverlay, which discards or
 * commits the object. activeOverlay holds whichever shape popup or color picker is temporarily
 * hidden; each new picker and event 2 refresh and clear it, and event 20 passes picked colors to
 * it.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.widget.Space;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.iuarshi.android.photo.editor.R;

import java.util.ArrayList;

import app.activity.image.CellGridLayout;
import app.database.AppDatabase;
import app.editor.ChangeEvent;
import lib.shape.AndroidCompat;
import lib.shape.EditableItem;
import lib.shape.SettingsStore;
import lib.shape.ShapeView;
import lib.shape.TextStrip;
import lib.storage.ScreenUtils;
import lib.ui.widget.ColorPicker;
import lib.ui.widget.ColorSwatchButton;
import lib.ui.widget.DropDownPopup;
import lib.ui.widget.PickerTarget;
import lib.ui.widget.ProgressTask;
import lib.ui.widget.WidgetUtils;
import app.locale.LocaleManager;

public class DrawingTool extends EditorModule {

	// Drawing modes: move, brush, lasso, eraser
	private static final int[] MODE_LIST = { 4, 1, 2, 3 };

	/**
	 * Parallel to MODE_LIST: icon n is shown for mode MODE_LIST[n]. refreshModeButtons maps a mode
	 * back to its index, e.g. mode 3 to index 3 and mode 4 to index 0.
	 */
	private static final int[] ICON_LIST = { 
		R.drawable.ic_move,
		R.drawable.ic_brush,
		R.drawable.ic_lasso,
		R.drawable.ic_eraser
	};

	/**
	 * Layout states chosen by onEditableChanged from the screen width in dp: below 480 gives 0,
	 * below 600 gives 1, below 720 gives 2, otherwise 3; state 4 is used when editing is disabled.
	 */
	private static final int LAYOUT_COLUMN_0 = 0;
	private static final int LAYOUT_COLUMN_3 = 1;
	private static final int LAYOUT_COLUMN_4 = 2;
	private static final int LAYOUT_COLUMN_9 = 3;
	private static final int LAYOUT_MENU_MODE = 4;

	// ========================= VARIABLES ================================

	// Layouts
	private LinearLayout topBar;
	/**
	 * mainPanel stacks toolRow above toolGrid and is hidden while an overlay object is being
	 * placed; toolRow receives the mode buttons only in the narrower layouts.
	 */
	private LinearLayout mainPanel, toolRow;
	/**
	 * Weight-1 params shared by every toolRow child so they split the row evenly.
	 */
	private LinearLayout.LayoutParams buttonParams;
	private Space startSpacer, endSpacer;
	private CellGridLayout toolGrid;

	/**
	 * closeButton hides toolRow; toggleButton shows the current mode's icon and shows or hides
	 * toolRow.
	 */
	private ImageButton closeButton, toggleButton;
	private ImageButton menuButton;
	private ImageButton[] modeButtons;
	private ColorSwatchButton colorButton;
	/**
	 * emojiPlaceholder is a disabled button that fills the emoji slot in the grid when emoji are
	 * unsupported in layout state 4.
	 */
	private ImageButton styleButton, moreButton, shapeButton, emojiButton, emojiPlaceholder;
	private ImageButton undoButton, redoButton;

	/**
	 * A shape popup or color picker that is currently hidden; it is set when the picker hides
	 * itself, and cleared when it reappears or another picker starts.
	 */
	private PickerTarget activeOverlay;
	/**
	 * Passed to each ShapePopup so shape settings carry over between popups opened by this tool.
	 */
	private SettingsStore overlayState;

	// Mode state
	private int layoutState = -1;

	// ========================= EVENTS ===================================

	// ---- lifecycle ----

	public DrawingTool(EditorLayout layout) {
		super(layout);
		this.overlayState = new SettingsStore();
		initViews(getContext2());
	}

	// ========================= INTERFACE ================================

	@Override
	public String getPageTitle() {
		return "Drawing";		// Don't change!
	}

	@Override
	public int getPageMode() {
		return 8;
	}

	@Override
	public boolean isRootPage() {
		return !isCompareActive();
	}

	// ========================= METHODS ==================================
	
	// ---- initialization ----

	private void initViews(final Context context) {
		// Pending overlay objects are committed before runEditAction, so a placed but unapplied
		// shape or emoji is included in the edit.
		setAction(R.drawable.ic_menu_apply, LocaleManager.getString2(context, 48), new Runnable() {
			@Override
			public void run() {
				finishOverlay(true);
				runEditAction(null);
			}
		});

		ColorStateList tintList = LocaleManager.getIconTintColor(context);

		this.topBar = new LinearLayout(context);
		this.topBar.setMinimumWidth(LocaleManager.dpToPx(context, 320));
		this.topBar.setOrientation(LinearLayout.HORIZONTAL);
		// These params are shared by the four top bar buttons, giving each an equal share of the
		// 320dp minimum width.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1.0f);
		ImageButton closeButton = new ImageButton(context);
		closeButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_close, tintList));
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { finishOverlay(false); }
		});
		this.topBar.addView(closeButton, lp);
		ImageButton editButton = new ImageButton(context);
		editButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_edit, tintList));
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reopens the matching picker for the object currently on the photo view; other
				// object types are ignored.
				EditableItem obj = getPhotoView().getOverlayObject();
				if (obj instanceof ShapeView)
					startShapeOverlay((ShapeView)obj);
				else if (obj instanceof TextStrip)
					startEmojiOverlay((TextStrip)obj);
			}
		});
		this.topBar.addView(editButton, lp);
		this.menuButton = new ImageButton(context);
		this.menuButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_menu, tintList));
		this.menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { showAlignmentGuides(); }
		});
		this.topBar.addView(this.menuButton, lp);
		Button applyButton = new Button(context);
		applyButton.setText(LocaleManager.getString2(context, 71));
		applyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { finishOverlay(true); }
		});
		this.topBar.addView(applyButton, lp);
		this.topBar.setVisibility(View.GONE);
		getPhotoBottomLayout().addView(this.topBar, new LinearLayout.LayoutParams(-2, -2));
		// Right gravity aligns the top bar to the right edge of the photo's bottom layout.
		getPhotoBottomLayout().setGravity(Gravity.RIGHT);

		this.toolRow = new LinearLayout(context);
		this.toolRow.setOrientation(LinearLayout.HORIZONTAL);
		this.toolRow.setGravity(Gravity.CENTER_VERTICAL);
		this.buttonParams = new LinearLayout.LayoutParams(-1, -1, 1.0f);
		ImageButton cButton = new ImageButton(context);
		cButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_close, tintList));
		cButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { setToolRowVisible(false); }
		});
		this.closeButton = cButton;
		this.startSpacer = new Space(context);
		this.endSpacer = new Space(context);
		this.toggleButton = new ImageButton(context);
		this.toggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { applyZoom(); }
		});
		this.modeButtons = new ImageButton[MODE_LIST.length];
		for (int n = 0; n < MODE_LIST.length; ++n) {
			this.modeButtons[n] = new ImageButton(context);
			this.modeButtons[n].setImageDrawable(LocaleManager.getTintedDrawable(context, ICON_LIST[n], tintList));
			final int n2 = n;
			this.modeButtons[n].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The mode is set first so refreshModeButtons reads the new mode when it
					// updates the toggle icon and selection.
					getPhotoView().setDrawingMode(MODE_LIST[n2]);
					refreshModeButtons();
				}
			});
		}
		this.colorButton = new ColorSwatchButton(context);
		this.colorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { showColorPicker(); }
		});
		this.styleButton = new ImageButton(context);
		this.styleButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_style, tintList));
		this.styleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Three settings objects are built from the photo view's current values, with -1
				// for values not read from the view. The dialog opens on the tab for the current
				// mode: mode 2 selects index 1, mode 3 selects index 2, any other mode selects 0.
				final BrushDialog.BrushSettings brushSettings = new BrushDialog.BrushSettings(getPhotoView().getDrawingBrushSize(), getPhotoView().getDrawingBrushHardness(), -1, 122);
				final BrushDialog.BrushSettings lassoSettings = new BrushDialog.BrushSettings(-1, getPhotoView().getDrawingLassoHardness(), -1, 123);
				final BrushDialog.BrushSettings eraserSettings = new BrushDialog.BrushSettings(getPhotoView().getDrawingEraserSize(), getPhotoView().getDrawingEraserHardness(), -1, 124);
				int nMode = getPhotoView().getDrawingMode();
				int nSelected = 0;
				if (nMode == 2) nSelected = 1;
				else if (nMode == 3) nSelected = 2;
				new BrushDialog(context, getPhotoView().getScale(), new BrushDialog.BrushSettings[] {brushSettings, lassoSettings, eraserSettings}, nSelected, new BrushDialog.OnApplyListener() {
					@Override
					public void onApply() {
						// Each value is written back to the photo view and saved under
						// "Drawing.<name>", e.g. "Drawing.BrushSize", so event 1 restores it next
						// time.
						getPhotoView().setDrawingBrushSize(brushSettings.size);
						AppDatabase.getInstance().setConfigInt(getPageTitle() + ".BrushSize", brushSettings.size);
						getPhotoView().setDrawingLassoHardness(lassoSettings.hardness);
						AppDatabase.getInstance().setConfigInt(getPageTitle() + ".LassoHardness", lassoSettings.hardness);
						getPhotoView().setDrawingEraserSize(eraserSettings.size);
						AppDatabase.getInstance().setConfigInt(getPageTitle() + ".EraserSize", eraserSettings.size);
						getPhotoView().setDrawingBrushHardness(brushSettings.hardness);
						AppDatabase.getInstance().setConfigInt(getPageTitle() + ".BrushHardness", brushSettings.hardness);
						getPhotoView().setDrawingEraserHardness(eraserSettings.hardness);
						AppDatabase.getInstance().setConfigInt(getPageTitle() + ".EraserHardness", eraserSettings.hardness);
					}
				});
			}
		});
		this.moreButton = new ImageButton(context);
		this.moreButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_more, tintList));
		this.moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { applyTitle(); }
		});
		this.shapeButton = new ImageButton(context);
		this.shapeButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_object_shape, tintList));
		this.shapeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { startShapeOverlay(null); }
		});
		this.emojiButton = new ImageButton(context);
		this.emojiButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_object_emoji, tintList));
		this.emojiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { startEmojiOverlay(null); }
		});
		this.emojiPlaceholder = new ImageButton(context);
		// Disabled so the filler slot in layout state 4 cannot be tapped.
		this.emojiPlaceholder.setEnabled(false);
		this.undoButton = new ImageButton(context);
		this.undoButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_undo, tintList));
		this.undoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProgressTask pt = new ProgressTask(context);
				// Undo runs in a background ProgressTask; button states are refreshed separately
				// by refreshModeButtons.
				pt.runInBackground(new Runnable() {
					@Override
					public void run() { getPhotoView().undoDrawing(); }
				});
			}
		});
		this.redoButton = new ImageButton(context);
		this.redoButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_redo, tintList));
		this.redoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProgressTask pt = new ProgressTask(context);
				pt.runInBackground(new Runnable() {
					@Override
					public void run() { getPhotoView().redoDrawing(); }
				});
			}
		});

		// The grid starts empty; onEditableChanged fills it with the buttons for the current
		// layout state.
		this.toolGrid = new CellGridLayout(context, new View[0], 1, 2);

		this.mainPanel = new LinearLayout(context);
		this.mainPanel.setOrientation(LinearLayout.VERTICAL);
		getBottomLayout().addView(this.mainPanel, new LinearLayout.LayoutParams(-1, -2));
		this.mainPanel.addView(this.toolRow);
		this.mainPanel.addView(this.toolGrid);
		// The tool row starts hidden and is shown only by the toggle button.
		setToolRowVisible(false);

		// Register for editor change events
		getPhotoView().addListener(getPageTitle(), getPageMode(), 1, this);
		getPhotoView().addListener(getPageTitle(), getPageMode(), 2, this);
		getPhotoView().addListener(getPageTitle(), getPageMode(), 4, this);
		getPhotoView().addListener(getPageTitle(), getPageMode(), 5, this);
		getPhotoView().addListener(getPageTitle(), getPageMode(), 13, this);
		getPhotoView().addListener(getPageTitle(), getPageMode(), 20, this);
	}

	// ---- layout helpers ----

	private void setToolRowVisible(boolean visible) {
		if (visible)
			this.toolRow.setVisibility(View.VISIBLE);
		else this.toolRow.setVisibility( View.GONE);
	}

	/**
	 * Toggles the tool row: visible becomes GONE, and any other state becomes VISIBLE.
	 */
	private void applyZoom() {
		if (this.toolRow.getVisibility() == View.VISIBLE)
			this.toolRow.setVisibility(View.GONE);
		else this.toolRow.setVisibility(View.VISIBLE);
	}

	// ---- overlay helpers ----

	private void applyTitle() {
		// Shows a dropdown anchored to moreButton with a shape entry at index 0 and an emoji entry
		// at index 1. The popup is hidden before the chosen picker starts.
		final Context context = getContext2();
		final DropDownPopup pp = new DropDownPopup(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		int itemWidth = LocaleManager.dpToPx(context, 120);
		ColorStateList tintList = LocaleManager.getIconTintColor(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -1);
		int[] iconList = new int[] {R.drawable.ic_object_shape, R.drawable.ic_object_emoji};
		for (int n = 0; n < iconList.length; ++n) {
			ImageButton ibox = new ImageButton(context);
			ibox.setImageDrawable(LocaleManager.getTintedDrawable(context, iconList[n], tintList));
			ibox.setMinimumWidth(itemWidth);
			final int nIndex = n;
			ibox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pp.hidePopup();
					if (nIndex == 0)
						startShapeOverlay(null);
					else startEmojiOverlay(null);
				}
			});
			layout.addView(ibox, lp);
		}
		pp.setContentView(layout);
		pp.showCentered(this.moreButton);
	}

	private void startShapeOverlay(final ShapeView obj) {
		// The saved alignment guides are applied before the popup opens, so new or edited objects
		// snap the same way as last time.
		getPhotoView().setOverlayObjectAlignGuide(AppDatabase.getInstance().getConfig(getPageTitle() + ".AlignmentGuides", ""));
		// Refreshing and dropping any hidden picker first keeps a single picker in activeOverlay.
		if (this.activeOverlay != null) {
			this.activeOverlay.refresh();
			this.activeOverlay = null;
		}
		// Magnifying is off while the popup is shown. When the popup disables itself it turns
		// magnifying back on and records itself as activeOverlay, and enablePopup clears that
		// before showing again.
		getPhotoView().setMagnifying(false, false);
		ShapePopup sp = new ShapePopup() {
			@Override
			public void disablePopup() {
				super.disablePopup();
				getPhotoView().setMagnifying(true, false);
				DrawingTool.this.activeOverlay = this;
			}
			@Override
			public void enablePopup() {
				DrawingTool.this.activeOverlay = null;
				super.enablePopup();
			}
		};
		sp.setPickerEnabled(true);
		final ObjectMenuController objectMenu = new ObjectMenuController(getContext2(), getPhotoView(), null);
		// A null obj asks the popup to create a new shape; a non-null obj is edited and reported
		// through onUpdate.
		sp.showShapePopup(getContext2(), getPageTitle(), getPhotoView().getScale(), obj, -1, this.overlayState, new ShapePopup.ShapeCallback() {
			@Override
			public void onCreate(ShapeView shape) {
				shape.setTextListener(objectMenu);
				getPhotoView().setOverlayObject(shape);
				getPhotoView().switchToEraser();
				mainPanel.setVisibility(View.GONE);
				topBar.setVisibility(View.VISIBLE);
			}
			@Override
			public void onUpdate(ShapeView oldShape, ShapeView shape) {
				shape.setTextListener(objectMenu);
				// The edited shape replaces the existing overlay object in place rather than
				// starting a new placement.
				getPhotoView().replaceOverlayObject(shape);
				getPhotoView().postInvalidate();
			}
			@Override
			public void onCancel() { }
		});
	}

	private void startEmojiOverlay(final TextStrip obj) {
		getPhotoView().setOverlayObjectAlignGuide(AppDatabase.getInstance().getConfig(getPageTitle() + ".AlignmentGuides", ""));
		if (this.activeOverlay != null) {
			this.activeOverlay.refresh();
			this.activeOverlay = null;
		}
		getPhotoView().setMagnifying(false, false);
		// Follows the same pattern as startShapeOverlay but uses the emoji picker; an updated
		// strip only needs a redraw because it is already on the photo view.
		PopupUtils.showEmojiPicker(getContext2(), getPageTitle(), obj, new PopupUtils.ActionListener() {
			@Override
			public void onCancel() { }
			@Override
			public void onCreated(TextStrip shape) {
				getPhotoView().setOverlayObject(shape);
				getPhotoView().switchToEraser();
				mainPanel.setVisibility(View.GONE);
				topBar.setVisibility(View.VISIBLE);
			}
			@Override
			public void onUpdated(TextStrip shape) {
				getPhotoView().postInvalidate();
			}
		});
	}

	private void showAlignmentGuides() {
		// Opens the object menu at menuButton; guide changes are applied to the photo view and
		// saved under "Drawing.AlignmentGuides" for later overlays.
		MenuPopupBuilder.showPopupMenu(getContext2(), this.menuButton, new MenuPopupBuilder.MenuCallback() {
			@Override
			public EditableItem getTarget() {
				return getPhotoView().getOverlayObject();
			}
			@Override
			public String getEdges() {
				return getPhotoView().getOverlayObjectAlignGuide();
			}
			@Override
			public float getScale() {
				return getPhotoView().getScale();
			}
			@Override
			public View getAnchorView() {
				return getPhotoView();
			}
			@Override
			public void onEdgesChanged(String nEdges) {
				getPhotoView().setOverlayObjectAlignGuide(nEdges);
				AppDatabase.getInstance().setConfig(getPageTitle() + ".AlignmentGuides", nEdges);
			}
			@Override
			public void onOptionSelected(EditableItem obj, int actionId) {
				getPhotoView().postInvalidate();
			}
		});
	}

	private void finishOverlay(boolean save) {
		// The overlay object is handled only while the top bar is visible. Saving commits a
		// createNew copy of it, and cancelling commits null.
		if (this.topBar.getVisibility() == View.VISIBLE) {
			EditableItem obj = save ? getPhotoView().getOverlayObject() : null;
			if (obj != null)
				obj = obj.createNew(getContext2());
			// The overlay object is cleared before the commit, so the photo view no longer holds
			// the object being committed.
			getPhotoView().setOverlayObject(null);
			getPhotoView().commitEdit(obj);
			this.topBar.setVisibility(View.GONE);
			this.mainPanel.setVisibility(View.VISIBLE);
			if (this.activeOverlay != null) {
				this.activeOverlay.refresh();
				this.activeOverlay = null;
			}
			getPhotoView().setMagnifying(false, false);
		}
		// Guides are cleared and the layout redrawn on every call, even when no overlay was open.
		getPhotoView().setOverlayObjectAlignGuide(null);
		getBottomLayout().postInvalidate();
	}

	// ---- color picker ----

	private void showColorPicker() {
		// Like the shape popup, the color picker sets itself as activeOverlay when it hides, and
		// event 20 then feeds it colors.
		if (this.activeOverlay != null) {
			this.activeOverlay.refresh();
			this.activeOverlay = null;
		}
		getPhotoView().setMagnifying(false, false);
		ColorPicker cp = new ColorPicker() {
			@Override
			public void hideDialog() {
				super.hideDialog();
				getPhotoView().setMagnifying(true, false);
				DrawingTool.this.activeOverlay = this;
			}
			@Override
			public void showDialog() {
				DrawingTool.this.activeOverlay = null;
				super.showDialog();
			}
			@Override
			public int getDefaultColor() {
				return getPhotoView().getDrawingColor();
			}
			@Override
			public void onDismissed(int color) {
				// The chosen color updates the drawing, the swatch and the saved
				// "Drawing.BrushColor" value together.
				getPhotoView().setDrawingColor(color);
				colorButton.setColor(color);
				AppDatabase.getInstance().setConfigInt(getPageTitle() + ".BrushColor", color);
			}
		};
		cp.setEyedropperVisible(true);
		cp.show(getContext2());
	}

	// ---- mode button refresh ----

	private void refreshModeButtons() {
		// Maps the drawing mode to a MODE_LIST index: modes 1, 2 and 3 give indices 1, 2 and 3,
		// and any other mode, such as 4, gives 0.
		int selected = 0;
		int nMode = getPhotoView().getDrawingMode();
		if (nMode == 1) selected = 1;
		else if (nMode == 2) selected = 2;
		else if (nMode == 3) selected = 3;
		this.toggleButton.setImageDrawable(LocaleManager.getTintedIcon(getContext2(), ICON_LIST[selected]));
		for (int n = 0; n < this.modeButtons.length; ++n)
			this.modeButtons[n].setSelected(n == selected);
		// The undo count enables both the undo button and the page's right button, so the page can
		// be applied only after at least one stroke.
		int nEnableUndo = getPhotoView().getDrawingUndoCount();
		this.undoButton.setEnabled(nEnableUndo > 0);
		this.redoButton.setEnabled(getPhotoView().getDrawingRedoCount() > 0);
		setRightButtonEnabled2(nEnableUndo > 0);
	}

	// ---- view-layer callbacks ----

	@Override
	public void onEditableChanged(boolean enabled) {
		super.onEditableChanged(enabled);
		// Defaults to layout state 4 when editing is disabled; otherwise the screen width decides,
		// e.g. 540dp gives state 1.
		int layoutColumns = LAYOUT_MENU_MODE;
		if (enabled) {
			int nScreenType = ScreenUtils.getScreenWidthDp(getContext2());
			if (nScreenType < 480)
				layoutColumns = LAYOUT_COLUMN_0;
			else if (nScreenType < 600)
				layoutColumns = LAYOUT_COLUMN_3;
			else if (nScreenType < 720)
				layoutColumns = LAYOUT_COLUMN_4;
			else layoutColumns = LAYOUT_COLUMN_9;
		}
		// The buttons are regrouped only when the layout state changes, but the grid is re-laid
		// out on every call.
		if (this.layoutState != layoutColumns) {
			this.layoutState = layoutColumns;
			// Emoji support decides whether the emoji button, or in narrow layouts the more
			// button, is offered.
			final boolean isPhone = AndroidCompat.supportsEmoji();
			ArrayList<View> viewList = new ArrayList<>();
			// In the narrowest layout the mode buttons and close button move into the tool row,
			// and the grid shows the toggle, color, style, more-or-shape, undo and redo buttons.
			if (this.layoutState == LAYOUT_COLUMN_0) {
				this.toolRow.removeAllViews();
				for (ImageButton ibox : this.modeButtons)
					this.toolRow.addView(WidgetUtils.detachFromParent(ibox), this.buttonParams);
				this.toolRow.addView(WidgetUtils.detachFromParent(this.closeButton), this.buttonParams);
				this.toolRow.addView(WidgetUtils.detachFromParent(this.startSpacer), this.buttonParams);
				viewList.add(this.toggleButton);
				viewList.add(this.colorButton);
				viewList.add(this.styleButton);
				if (isPhone)
					viewList.add(this.moreButton);
				else
					viewList.add(this.shapeButton);
				viewList.add(this.undoButton);
				viewList.add(this.redoButton);
			}
			else if (this.layoutState == LAYOUT_COLUMN_3
					|| (this.layoutState == LAYOUT_COLUMN_4 && isPhone)) {
				this.toolRow.removeAllViews();
				for (ImageButton ibox : this.modeButtons)
					this.toolRow.addView(WidgetUtils.detachFromParent(ibox), this.buttonParams);
				this.toolRow.addView(WidgetUtils.detachFromParent(this.closeButton), this.buttonParams);
				this.toolRow.addView(WidgetUtils.detachFromParent(this.startSpacer), this.buttonParams);
				if (isPhone)
					this.toolRow.addView(WidgetUtils.detachFromParent(this.endSpacer), this.buttonParams);
				viewList.add(this.toggleButton);
				viewList.add(this.colorButton);
				viewList.add(this.styleButton);
				viewList.add(this.shapeButton);
				if (isPhone)
					viewList.add(this.emojiButton);
				viewList.add(this.undoButton);
				viewList.add(this.redoButton);
			}
			else if (this.layoutState == LAYOUT_COLUMN_4
					|| this.layoutState == LAYOUT_COLUMN_9) {
				for (ImageButton ibox : this.modeButtons)
					viewList.add(ibox);
				viewList.add(this.colorButton);
				viewList.add(this.styleButton);
				viewList.add(this.shapeButton);
				if (isPhone)
					viewList.add(this.emojiButton);
				viewList.add(this.undoButton);
				viewList.add(this.redoButton);
			}
			else {
				for (ImageButton ibox : this.modeButtons)
					viewList.add(ibox);
				viewList.add(this.colorButton);
				viewList.add(this.styleButton);
				viewList.add(this.shapeButton);
				viewList.add(isPhone ? this.emojiButton : this.emojiPlaceholder);
				viewList.add(this.undoButton);
				viewList.add(this.redoButton);
			}
			this.toolGrid.setViews(viewList);
			// Hiding the tool row after a regroup means a new layout starts collapsed.
			setToolRowVisible(false);
		}
		this.toolGrid.layoutViews(enabled);
	}

	@Override
	public void onChanged(ChangeEvent event) {
		super.onChanged(event);
		switch (event.type) {
		case 1:
			setButtonStates(true, true);
			setTitle(LocaleManager.getString2(getContext2(), 514), getPhotoView().getImageInfo().getName());
			// Saved values are loaded with defaults: brush size 20dp, hardness 100 and color -1.
			// The eraser size and hardness default to the brush values just read.
			int brushSize = AppDatabase.getInstance().getConfigInt(getPageTitle() + ".BrushSize", LocaleManager.dpToPx(getContext2(), 20));
			int brushHardness = AppDatabase.getInstance().getConfigInt(getPageTitle() + ".BrushHardness", 100);
			int lassoHardness = AppDatabase.getInstance().getConfigInt(getPageTitle() + ".LassoHardness", 100);
			int eraserSize = AppDatabase.getInstance().getConfigInt(getPageTitle() + ".EraserSize", brushSize);
			int eraserHardness = AppDatabase.getInstance().getConfigInt(getPageTitle() + ".EraserHardness", brushHardness);
			int brushColor = AppDatabase.getInstance().getConfigInt(getPageTitle() + ".BrushColor", -1);
			getPhotoView().setDrawingBrushSize(brushSize);
			getPhotoView().setDrawingBrushHardness(brushHardness);
			getPhotoView().setDrawingLassoHardness(lassoHardness);
			getPhotoView().setDrawingEraserSize(eraserSize);
			getPhotoView().setDrawingEraserHardness(eraserHardness);
			getPhotoView().setDrawingColor(brushColor);
			// Each image opens in mode 1, the brush, with the top bar hidden and the main panel
			// shown.
			getPhotoView().setDrawingMode(1);
			this.colorButton.setColor(brushColor);
			this.topBar.setVisibility(View.GONE);
			this.mainPanel.setVisibility(View.VISIBLE);
			// falls through
		case 4:
			// Shared by events 1 and 4: updates the mode icons, undo and redo states and the right
			// button, then collapses the tool row.
			refreshModeButtons();
			setToolRowVisible(false);
			break;
		case 2:
			// Event 2 refreshes and drops any hidden picker.
			if (this.activeOverlay != null) {
				this.activeOverlay.refresh();
				this.activeOverlay = null;
			}
			break;
		case 5:
			setZoom(event.argInt);
			break;
		case 13:
			refreshModeButtons();
			break;
		case 20:
			// Event 20 forwards its argInt as a picked color to the hidden picker, if there is
			// one.
			if (this.activeOverlay != null)
				this.activeOverlay.setPickerColor(event.argInt);
			break;
		}
	}
}
