/*
 * Drives the photo view's pixel editing modes from an editor page. It builds a bottom panel of
 * mode, color, size, scale and apply buttons and registers for seven photo-view event types, which
 * onChanged handles. Event 1 restores the saved settings and starts in mode 4. Event 21 carries
 * coordinates that, in mode 4, pick a pixel and switch to mode 1. enterScaleMode goes back to mode
 * 4 and saves the scale. Brush color, brush and eraser sizes, and scale are stored in AppDatabase
 * under keys prefixed with the page title. onEditableChanged places the same button instances in
 * one of two layouts, depending on screen width.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.widget.Space;
import android.support.v7.widget.GridLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.activity.image.CellGridLayout;
import app.database.AppDatabase;
import app.editor.ChangeEvent;
import app.locale.LocaleManager;
import com.iuarshi.android.photo.editor.R;
import lib.storage.ScreenUtils;
import lib.ui.widget.ColorPicker;
import lib.ui.widget.ColorSwatchButton;
import lib.ui.widget.DropDownPopup;
import lib.ui.widget.LRangeButton;
import lib.ui.widget.LSlider;
import lib.ui.widget.PickerTarget;
import lib.ui.widget.ToastHelper;
import lib.ui.widget.WidgetUtils;

import java.util.ArrayList;

/** Pixel art tool with move, brush and eraser modes */
public class PixelTool extends EditorModule {
	/**
	 * Color picker whose dialog is currently hidden with magnifying on; event 20 passes colors
	 * into it. Before a new picker opens, on event 2 and on entering mode 4, it is refreshed and
	 * cleared.
	 */
	private PickerTarget activePicker;
	
	private ColorSwatchButton colorButton;
	
	private LinearLayout panelContainer;
	/**
	 * In the narrow layout this row holds the mode, close and spacer views; toggleButton shows or
	 * hides it and closeButton hides it. buttonParams gives each child equal weight.
	 */
	private LinearLayout buttonRow;
	private ImageButton closeButton;
	private Space spacer;
	private LinearLayout.LayoutParams buttonParams;

	private ImageButton toggleButton;

	private CellGridLayout modeBar;

	/**
	 * modeValues[i] is the pixel mode set by modeButtons[i], which shows modeIcons[i]; the arrays
	 * must keep the same length and order.
	 */
	private int[] modeValues = new int[]{3, 1, 2};
    private int[] modeIcons = new int[]{R.drawable.ic_move, R.drawable.ic_brush, R.drawable.ic_eraser};
	private ImageButton[] modeButtons = new ImageButton[modeValues.length];

	private ImageButton sizeButton;
	private ImageButton scaleButton;
	private ImageButton applyButton;

	/**
	 * -1 until the first onEditableChanged, so that call always builds the layout; after that it
	 * is 0 for the narrow editable layout and 1 otherwise.
	 */
	private int layoutState = -1;
	
	public PixelTool(EditorLayout layout) {
		super(layout);
		
		buildToolbar(getContext2());
	}

    @Override
    public String getPageTitle() {
        return "Pixel";
    }

    @Override
    public int getPageMode() {
        return 16;
    }

    @Override
    public boolean isRootPage() {
        return !isCompareActive();
    }
	
	private void buildToolbar(Context context) {
		// The apply action first returns to mode 4, which saves the scale, and then runs the edit
		// action with a null argument.
		setAction(R.drawable.ic_menu_apply, LocaleManager.getString2(context, 48), new Runnable() {
            @Override public void run() {
				enterScaleMode();

				runEditAction(null);
            }
        });
		
		ColorStateList stateList = LocaleManager.getIconTintColor(context);
		
		buttonRow = new LinearLayout(context);
		buttonRow.setOrientation(LinearLayout.HORIZONTAL);
		buttonRow.setGravity(Gravity.CENTER_VERTICAL);
		buttonParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		
		closeButton = new ImageButton(context);
		closeButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_close, stateList));
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { setOptionsVisible(false); }
		});
		
		spacer = new Space(context);
		
		toggleButton = new ImageButton(context);
		toggleButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { applyZoom(); }
		});

		for(int i=0; i<modeValues.length; i++) {
			modeButtons[i] = new ImageButton(context);
			modeButtons[i].setImageDrawable(LocaleManager.getTintedDrawable(context, modeIcons[i], stateList));
			// The loop index is copied to a final local because the click listener captures it.
			final int index = i;
			modeButtons[i].setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					getPhotoView().setPixelMode(modeValues[index]);
					refreshModeButtons();
				}
			});
		}

		colorButton = new ColorSwatchButton(context);
		colorButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { applyTitle(); }
		});
		
		sizeButton = new ImageButton(context);
		sizeButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_style, stateList));
		sizeButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { showBrushSizeDialog(); }
		});
		
		scaleButton = new ImageButton(context);
		scaleButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_option, stateList));
		scaleButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { showScaleDialog(); }
		});
		
		applyButton = new ImageButton(context);
		applyButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_close, stateList));
		applyButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { enterScaleMode(); }
		});

		// Starts with no views; onEditableChanged fills it with the button list.
		modeBar = new CellGridLayout(context, new View[]{}, 1, 2);

		panelContainer = new LinearLayout(context);
		panelContainer.setOrientation(LinearLayout.VERTICAL);
		getBottomLayout().addView(panelContainer, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		panelContainer.addView(buttonRow);
		
		panelContainer.addView(modeBar);
		
		// The panel stays hidden until handlePixelTap shows it.
		panelContainer.setVisibility(View.GONE);

		setOptionsVisible(false);
		
		// Registers for events 1, 2, 4, 5, 14, 21 and 20, and each has a case in onChanged.
		getPhotoView().addListener(getPageTitle(), getPageMode(), 1, this);
		getPhotoView().addListener(getPageTitle(), getPageMode(), 2, this);
		getPhotoView().addListener(getPageTitle(), getPageMode(), 4, this);
		getPhotoView().addListener(getPageTitle(), getPageMode(), 5, this);

		getPhotoView().addListener(getPageTitle(), getPageMode(), 14, this);
		getPhotoView().addListener(getPageTitle(), getPageMode(), 21, this);
		getPhotoView().addListener(getPageTitle(), getPageMode(), 20, this);
	}
	
	private void setOptionsVisible(boolean visible) {
		if(visible) buttonRow.setVisibility(View.VISIBLE);
		else buttonRow.setVisibility(View.GONE);
	}
	
	private void applyZoom() {
		if(buttonRow.getVisibility() == View.VISIBLE) buttonRow.setVisibility(View.GONE);
		else buttonRow.setVisibility(View.VISIBLE);
	}

	private void applyTitle() {
		// Any earlier picker is refreshed and dropped first, so only one is tracked. Magnifying
		// stays off while the dialog is open.
		if(activePicker != null) { activePicker.refresh(); activePicker = null; }
		
		getPhotoView().setMagnifying(false, false);

		// Hiding the dialog turns magnifying back on and stores this picker so event 20 can reach
		// it; showing it again clears that. On dismiss the color goes to the photo view, the
		// swatch and the saved BrushColor setting.
		ColorPicker picker = new ColorPicker() {
			@Override
			public void hideDialog() {
				super.hideDialog(); 
				getPhotoView().setMagnifying(true, false);
				activePicker = this;
			}
			
			@Override
			public void showDialog() {
				activePicker = null;
				super.showDialog(); 
			}
			
			@Override
			public int getDefaultColor() {
				return getPhotoView().getPixelColor();
			}
			
			@Override
			public void onDismissed(int colour) {
				getPhotoView().setPixelColor(colour);

				colorButton.setColor(colour);
				
		        AppDatabase.getInstance().setConfigInt(getPageTitle() + ".BrushColor", colour);
			}
		};
		picker.setEyedropperVisible(true);
		picker.show(getContext2());
	}

	private void showBrushSizeDialog() {
		Context context = getContext2();
		int padding = LocaleManager.dpToPx(context, 6);
		GridLayout layout = new GridLayout(context);
		layout.setPadding(padding, padding, padding, padding);
		layout.setMinimumWidth(getPhotoView().getWidth());

		LSlider brushWidth = new LSlider(context);
		// Range 1..10 px. Each progress change applies at once, but both sizes are saved only when
		// the popup is dismissed.
		brushWidth.setRange(1, 10);
		brushWidth.setProgress(getPhotoView().getPixelBrushSize());
		brushWidth.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
		    @Override public void onStopTracking(LSlider slider) {}
			@Override public void onStartTracking(LSlider slider) {}
			@Override public void onProgressChanged2(LSlider slider, int progress, boolean byUser) {
				getPhotoView().setPixelBrushSize(progress);
			}

			@Override public String formatValue(int value) { return value + "px"; }
		});

		LRangeButton svtButton = new LRangeButton(brushWidth, context);
		svtButton.setText(LocaleManager.getString2(context, 122));

		layout.addView(svtButton, new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(0)));
		layout.addView(brushWidth, new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(1, 1.0f)));

		LSlider eraserWidth = new LSlider(context);
		eraserWidth.setRange(1, 10);
		eraserWidth.setProgress(getPhotoView().getPixelEraserSize());
		eraserWidth.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
		    @Override public void onStopTracking(LSlider slider) {}
			@Override public void onStartTracking(LSlider slider) {}
			@Override public void onProgressChanged2(LSlider slider, int progress, boolean byUser) {
				getPhotoView().setPixelEraserSize(progress);
			}
			
			@Override public String formatValue(int value) { return value + "px"; }
		});

		LRangeButton szvButton = new LRangeButton(eraserWidth, context);
		szvButton.setText(LocaleManager.getString2(context, 124));

		layout.addView(szvButton, new GridLayout.LayoutParams(GridLayout.spec(1), GridLayout.spec(0)));
		layout.addView(eraserWidth, new GridLayout.LayoutParams(GridLayout.spec(1), GridLayout.spec(1, 1.0f)));
		
		DropDownPopup popup = new DropDownPopup(context);
		popup.setContentView(layout);
		popup.setDismissCallback(new DropDownPopup.OnDismissCallback() {
			@Override public void onDismiss3(DropDownPopup popup) {

			    AppDatabase.getInstance().setConfigInt(getPageTitle() + ".BrushSize", getPhotoView().getPixelBrushSize());
                AppDatabase.getInstance().setConfigInt(getPageTitle() + ".EraserSize", getPhotoView().getPixelEraserSize());
			}
		});

		// An x offset of photoArr[0] - buttArr[0] lines the popup up with the photo view's left
		// edge: a photo at x=0 and a button at x=300 give -300. When editing is off, showCentered
		// is used instead.
		int[]photoArr = new int[2];
		int[]buttArr = new int[2];
		getPhotoView().getLocationOnScreen(photoArr);
		sizeButton.getLocationOnScreen(buttArr);

		if(canEdit()) popup.showDropUp(sizeButton, 2, 9, photoArr[0] - buttArr[0], 0);
		else popup.showCentered(sizeButton);
	}

	private void showScaleDialog() {
		Context context = getContext2();
		int padding = LocaleManager.dpToPx(context, 6);
		GridLayout layout = new GridLayout(context);
		layout.setPadding(padding, padding, padding, padding);
		layout.setMinimumWidth(getPhotoView().getWidth());

		LSlider gridSize = new LSlider(context);
		// Scale range 4..64. formatValue also rewrites the value button's label, so the label
		// follows the slider. Unlike the sizes, the scale is saved only by enterScaleMode.
		gridSize.setRange(4, 64);
		gridSize.setProgress(getPhotoView().getPixelScale());

		LRangeButton valueButton = new LRangeButton(gridSize, context);
		valueButton.setText(gridSize.getProgress() + "x");

		gridSize.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
		    @Override public void onStopTracking(LSlider slider) {}
			
			@Override public void onStartTracking(LSlider slider) {}
			
			@Override public void onProgressChanged2(LSlider slider, int progress, boolean byUser) {
				getPhotoView().setPixelScale(progress);
			}
			
			@Override public String formatValue(int value) {
				String text = value + "x";
				valueButton.setText(text);
				return text;
			}
		});

		layout.addView(valueButton, new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(0)));
		layout.addView(gridSize, new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(1, 1.0f)));

		DropDownPopup popup = new DropDownPopup(context);
		popup.setContentView(layout);

		int[]photoArr = new int[2];
		int[]buttArr = new int[2];
		getPhotoView().getLocationOnScreen(photoArr);
		scaleButton.getLocationOnScreen(buttArr);

		if(canEdit()) popup.showDropUp(scaleButton, 2, 9, photoArr[0] - buttArr[0], 0);
		else popup.showCentered(scaleButton);
	}
	
	/**
	 * A tap only counts in mode 4 and inside the bitmap. For example, with a width of 32, x must
	 * be in 0..31. A valid tap centres the pixel view on that pixel and switches to brush mode (1).
	 */
	private boolean handlePixelTap(int x, int y) {
		if(getPhotoView().getPixelMode() == 4
			&& x >= 0 && x < getPhotoView().getBitmapWidth()
			&& y >= 0 && y < getPhotoView().getBitmapHeight()) {

			getPhotoView().setPixelOffset(x, y);
			getPhotoView().setPixelMode(1);
			// Shows the mode panel and turns off scale and compare while editing; enterScaleMode
			// undoes all of these.
			panelContainer.setVisibility(View.VISIBLE);
			refreshModeButtons();
			
			setScaleEnabled2(false);
			setCompareEnabled2(false);

			return true;
		}
		return false;
	}

	private boolean enterScaleMode() {
		// Returns true only when it actually left another mode, and onBackPressed uses that to
		// decide whether the press was consumed. In mode 4 it does nothing, so the scale is not
		// saved again.
		if(getPhotoView().getPixelMode() != 4) {
			if(activePicker != null) { activePicker.refresh(); activePicker = null; }
			
			getPhotoView().setMagnifying(false, false);

			// The scale is saved before the mode changes.
			AppDatabase.getInstance().setConfigInt(getPageTitle() + ".Scale", getPhotoView().getPixelScale());

			getPhotoView().setPixelMode(4);
			panelContainer.setVisibility(View.GONE);
			refreshModeButtons();
			
			setScaleEnabled2(true);
			setCompareEnabled2(true);

			return true;
		}
		return false;
	}

	private void refreshModeButtons() {
		// Maps the mode to a button index: 1 gives 1, 2 gives 2, and any other mode, such as 3 or
		// 4, gives 0. toggleButton shows that icon, and only that mode button is selected.
		int currentMode = getPhotoView().getPixelMode();

		int index = 0;
		if(currentMode == 1) {
		    index = 1;
		} else if(currentMode == 2) {
		    index = 2;
		}
		toggleButton.setImageDrawable(LocaleManager.getTintedIcon(getContext2(), modeIcons[index]));

		for(int i=0; i<modeButtons.length; i++) {
		    modeButtons[i].setSelected(i == index);
		}
	}

	@Override
	public void onEditableChanged(boolean canEdit) {
		super.onEditableChanged(canEdit);

		// The narrow layout (0) is used only when editing is on and the screen is under 480dp
		// wide: editable at 400dp gives 0, at 600dp gives 1, and not editable gives 1.
		int state = canEdit && ScreenUtils.getWidthDp(getContext2()) < 480 ? 0 : 1;

		// Views are rebuilt only when the state changes, but layoutViews runs on every call.
		if(layoutState != state) {
			layoutState = state;

			ArrayList<View> list = new ArrayList<View>();

			if(layoutState == 0) {

				buttonRow.removeAllViews();
				for(ImageButton button : modeButtons) {
					// detachFromParent is needed because the same buttons move between buttonRow
					// and modeBar when the layout changes, and an Android view can have only one
					// parent.
					buttonRow.addView(WidgetUtils.detachFromParent(button), buttonParams);
				}
				buttonRow.addView(WidgetUtils.detachFromParent(closeButton), buttonParams);
				buttonRow.addView(WidgetUtils.detachFromParent(spacer), buttonParams);

				// In the narrow layout the mode buttons sit in buttonRow and are reached through
				// toggleButton. In the wide layout they go straight into modeBar and toggleButton
				// is left out.
				list.add(toggleButton);
                list.add(colorButton);
				list.add(sizeButton);
				list.add(scaleButton);
				list.add(applyButton);

			} else {
				for(ImageButton button : modeButtons) {
				    list.add(button);
				}
                list.add(colorButton);
				list.add(sizeButton);
				list.add(scaleButton);
				list.add(applyButton);
			}

			modeBar.setViews(list);
			setOptionsVisible(false);
		}
		modeBar.layoutViews(canEdit);
	}
	
	@Override
	public void onChanged(ChangeEvent event) {
		super.onChanged(event);

		int type = event.type;

		switch(type) {
		case 1:

			// Restores the saved settings, with defaults of brush 1, eraser 1, white and scale 16,
			// and starts in mode 4 with the panel hidden. The right button stays off until event
			// 14.
			setButtonStates(true, true);
			setTitle(LocaleManager.getString2(getContext2(), 515), getPhotoView().getImageInfo().getName());

			int brushSize = AppDatabase.getInstance().getConfigInt(getPageTitle() + ".BrushSize", 1);
			int eraserSize = AppDatabase.getInstance().getConfigInt(getPageTitle() + ".EraserSize", 1);
			int pixelColor = AppDatabase.getInstance().getConfigInt(getPageTitle() + ".BrushColor", Color.WHITE);
			int pixelScale = AppDatabase.getInstance().getConfigInt(getPageTitle() + ".Scale", 16);

			getPhotoView().setPixelBrushSize(brushSize);
			getPhotoView().setPixelEraserSize(eraserSize);
			getPhotoView().setPixelColor(pixelColor);
			getPhotoView().setPixelScale(pixelScale);
			getPhotoView().setPixelMode(4);

			colorButton.setColor(pixelColor);
			panelContainer.setVisibility(View.GONE);

			setOptionsVisible(false);
			setRightButtonEnabled2(false);
			
			Context context = getContext2();
			new ToastHelper(context).showMessage(LocaleManager.getString2(context, 516));

			break;

		case 2:

			if(activePicker != null) { activePicker.refresh(); activePicker = null; }

			break;

		case 4:

		    enterScaleMode();
	
			break;
			
		case 5:

            setZoom(event.argInt);

			break;

		case 14:
		    
		    setRightButtonEnabled2(true);
			
			break;

		case 21:
		
		    // argObject must be an int[] holding at least x then y; handlePixelTap ignores taps
		    // outside the bitmap or outside mode 4.
		    int[]coord = (int[])event.argObject;
		    handlePixelTap(coord[0], coord[1]);
		    
			break;

		case 20:

    		// Only a picker whose dialog is hidden receives these colors.
    		if(activePicker != null)
    			activePicker.setPickerColor(event.argInt);

			break;

		}
	}
	
	@Override
	public boolean onBackPressed() {
		// Leave pixel editing first, if it is active
		if(enterScaleMode()) {
			return true;
		}
		// Reached only when already in mode 4, so the default back handling applies.
		return super.onBackPressed();
	}
	
}
