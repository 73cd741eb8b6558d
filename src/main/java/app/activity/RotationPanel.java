/*
 * Builds the rotation page of the editor: fine-step buttons in the middle area, and in the bottom
 * area a whole-degree slider, preset-angle buttons, flip toggles and an options popup. Every
 * control only asks the photo view to change its rotation. The panel learns the resulting angle,
 * crop rectangle and flip state through the change events it registers for at the end of
 * buildLayout. onChanged stores those values in currentAngle and cropBounds and calls
 * refreshRotation to resync the slider, crop mode and right button. onEditableChanged picks how
 * many preset buttons fit the screen and refills the button grid when that choice changes.
 * Auto-crop and background color are saved in the app database and read back on event type 1.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.iuarshi.android.photo.editor.R;

import java.util.ArrayList;
import java.util.List;

import app.activity.image.CellGridLayout;
import app.database.AppDatabase;
import app.editor.ChangeEvent;
import app.editor.CropView;
import app.locale.LocaleManager;
import lib.storage.ScreenUtils;
import lib.ui.widget.ColorPicker;
import lib.ui.widget.LColorCodeView;
import lib.ui.widget.LSlider;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.WidgetUtils;

public class RotationPanel extends EditorModule implements CropView.Listener {
	private LinearLayout panelLayout;
	private LSlider angleSlider;

	private LinearLayout sliderRow;
	private Button zeroButton;
	private CellGridLayout buttonPanel;
	private Button[] presetButtons;
	private ImageButton optionsButton;
	private ImageButton flipHorizontalButton;
	private ImageButton flipVerticalButton;
	private RelativeLayout rotateLayout;

	/**
	 * Last angle reported through an event of type 17, normalized to (-180, 180], and reset to 0
	 * on types 1 and 4. It is assigned only in onChanged, and every step or preset button computes
	 * its target from it rather than from the slider.
	 */
	private float currentAngle;

	/**
	 * Crop rectangle last reported by the photo view; refreshRotation uses only its width and
	 * height, to size the crop mode.
	 */
	private Rect cropBounds = new Rect();

	/**
	 * Width class chosen by onEditableChanged: 0 compact, 1 medium, 2 full. The starting value of
	 * -1 matches none of them, so the first call always fills the button grid.
	 */
	private int orientationState = -1;

	/**
	 * Indices into presetAngles shown for each width class: compact shows only +90, medium shows
	 * -90, +90 and +180, and full shows all five.
	 */
	private static final int[] compactButtonIndices = {
		3,
	};
	private static final int[] mediumButtonIndices = {
		2,
		3,
		4,
	};
	private static final int[] fullButtonIndices = {
		0,
		1,
		2,
		3,
		4,
	};

	/**
	 * Step in degrees that each preset button adds to currentAngle, in the order the index tables
	 * above refer to.
	 */
	private static final int[] presetAngles = {
		-45,
		+45,
		-90,
		+90,
		+180,
	};

	public RotationPanel(EditorLayout activity) {
		super(activity);
		buildLayout(getContext2());
	}

	@Override
	public String getPageTitle() {
		return "Rotation";
	}

	@Override
	public int getPageMode() {
		return 128;
	}

	@Override
	public boolean isRootPage() {
		return (isCompareActive() == false);
	}

	/**
	 * Wraps any angle into (-180, 180]. Negative input is first raised by enough whole turns to
	 * become non-negative, so the float remainder is never negative. Example: -370 gives int(-370
	 * / 360) = -1, so 2 * 360 is added for 350; the remainder keeps 350, and since it is above 180
	 * the result is -10. Both 180 and 540 come out as 180.
	 */
	private float normalizeAngle(float angle) {
		if(angle < 0)
			angle = angle + ((Math.abs((int) (angle / 360.0f)) + 1) * 360);
		angle %= 360.0f;
		return (angle > 180.0f? angle - 360.0f: angle);
	}

	/**
	 * Single-line text button with zero left and right padding, keeping the default top and bottom
	 * padding.
	 */
	private Button createTextButton(Context context, String text) {
		Button button = new Button(context);
		button.setText(text);
		button.setSingleLine(true);
		button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingBottom());
		return (button);
	}

	/**
	 * Icon button tinted through LocaleManager, with zero left and right padding like
	 * createTextButton.
	 */
	private ImageButton createIconButton(Context context, int id, ColorStateList tint) {
		ImageButton button = new ImageButton(context);
		button.setImageDrawable(LocaleManager.getTintedDrawable(context, id, tint));
		button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingBottom());
		return (button);
	}

	private void buildLayout(Context context) {
		// The apply action hands the edit to runEditAction with no argument.
		setAction(R.drawable.ic_menu_apply, LocaleManager.getString(context, 48), new Runnable() {
			@Override
			public void run() {
				runEditAction(null);
			}
		});

		LinearLayout.LayoutParams matchParentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		final int paddingBottom = LocaleManager.getDimensionPx(context, R.dimen.tab_bottom_row_padding_bottom);
		final ColorStateList tint = LocaleManager.getIconTintColor(context);

		// The four fine-step buttons are pinned to the corners of this overlay: tenth-degree steps
		// at the top, whole-degree steps at the bottom, minus on the left and plus on the right.
		rotateLayout = new RelativeLayout(context);
		getMiddleLayout().addView(rotateLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		// Minus tenth special button
		Button minusTenthButton = new Button(context);
		minusTenthButton.setText("-0.1°");
		minusTenthButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The target comes from currentAngle, which changes only when onChanged receives
				// the new angle; normalizeAngle keeps the result in range, e.g. -179.95 minus 0.1
				// becomes 179.95.
				getPhotoView().setRotationAngle(normalizeAngle(currentAngle - 0.1f));
			}
		});
		RelativeLayout.LayoutParams minusTenthParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		minusTenthParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		minusTenthParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		minusTenthParams.topMargin = paddingBottom;
		rotateLayout.addView(minusTenthButton, minusTenthParams);

		// Minus one special button
		Button minusOneButton = new Button(context);
		minusOneButton.setText("-1°");
		minusOneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getPhotoView().setRotationAngle(normalizeAngle(currentAngle - 1.0f));
			}
		});
		RelativeLayout.LayoutParams minusOneParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		minusOneParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		minusOneParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		minusOneParams.bottomMargin = paddingBottom;
		rotateLayout.addView(minusOneButton, minusOneParams);

		// Plus tenth special button
		Button plusTenthButton = new Button(context);
		plusTenthButton.setText("+0.1°");
		plusTenthButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getPhotoView().setRotationAngle(normalizeAngle(currentAngle + 0.1f));
			}
		});
		RelativeLayout.LayoutParams plusTenthParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		plusTenthParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		plusTenthParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		plusTenthParams.topMargin = paddingBottom;
		rotateLayout.addView(plusTenthButton, plusTenthParams);

		// Plus one special button
		Button plusOneButton = new Button(context);
		plusOneButton.setText("+1°");
		plusOneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getPhotoView().setRotationAngle(normalizeAngle(currentAngle + 1.0f));
			}
		});
		RelativeLayout.LayoutParams plusOneParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		plusOneParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		plusOneParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		plusOneParams.bottomMargin = paddingBottom;
		rotateLayout.addView(plusOneButton, plusOneParams);

		panelLayout = new LinearLayout(context);
		panelLayout.setOrientation(LinearLayout.VERTICAL);
		getBottomLayout().addView(panelLayout, matchParentParams);

		sliderRow = new LinearLayout(context);
		sliderRow.setOrientation(LinearLayout.HORIZONTAL);
		sliderRow.setGravity(Gravity.CENTER_VERTICAL);
		sliderRow.setPadding(0, 0, 0, paddingBottom);
		panelLayout.addView(sliderRow, matchParentParams);

		// Opens applyZoom's popup, where an exact angle can be typed or taken from history.
		Button manualZoomButton = new Button(context);
		manualZoomButton.setSingleLine(true);
		manualZoomButton.setText(LocaleManager.getString(context, 116));
		manualZoomButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyZoom();
			}
		});
		sliderRow.addView(manualZoomButton);

		angleSlider = new LSlider(context);
		// Whole-degree range matching normalizeAngle's output of (-180, 180]. refreshRotation
		// moves the thumb by truncating currentAngle to an int, so 12.7 shows as 12.
		angleSlider.setRange(-179, +180);
		angleSlider.setProgress(0);
		angleSlider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
			@Override
			public void onStartTracking(LSlider slider) {
			}

			@Override
			public void onProgressChanged2(LSlider slider, int progress, boolean byUser) {
				// Only user drags change the rotation. Without this check, the setProgress call in
				// refreshRotation would feed the truncated integer back into setRotationAngle.
				if(byUser == true)
					getPhotoView().setRotationAngle(normalizeAngle((float) progress));
			}

			@Override
			public void onStopTracking(LSlider slider) {
			}

			@Override
			public String formatValue(int value) {
				return value + "°";
			}
		});
		LinearLayout.LayoutParams angleSliderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		angleSliderParams.weight = 1.0f;
		sliderRow.addView(angleSlider, angleSliderParams);

		// Resets the angle to exactly 0 and leaves both flips as they are.
		zeroButton = createTextButton(context, "0");
		zeroButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getPhotoView().setRotationAngle(0.0f);
			}
		});

		// Preset buttons are built once here, but only onEditableChanged adds them to the grid.
		// Positive steps get an explicit plus sign, e.g. +45 next to -90. A click adds the step to
		// currentAngle, so +90 from 170 gives 260, which normalizes to -100.
		presetButtons = new Button[presetAngles.length];
		for(int i = 0; i < presetAngles.length; i++) {
			final int angle = presetAngles[i];
			Button button = createTextButton(context, angle > 0? "+" + angle: "" + angle);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getPhotoView().setRotationAngle(normalizeAngle(currentAngle + angle));
				}
			});
			presetButtons[i] = button;
		}

		flipHorizontalButton = createIconButton(context, R.drawable.ic_fliph, tint);
		flipHorizontalButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the flip on the photo view and then reads it back, so the selected state
				// mirrors the view rather than a local flag.
				getPhotoView().setRotationFlipX(getPhotoView().getRotationFlipX() == false);
				v.setSelected(getPhotoView().getRotationFlipX());
			}
		});

		flipVerticalButton = createIconButton(context, R.drawable.ic_flipv, tint);
		flipVerticalButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getPhotoView().setRotationFlipY(getPhotoView().getRotationFlipY() == false);
				v.setSelected(getPhotoView().getRotationFlipY());
			}
		});

		// Opens applyTitle's popup holding the auto-crop and background color options.
		optionsButton = createIconButton(context, R.drawable.ic_option, tint);
		optionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyTitle();
			}
		});

		// Starts empty; onEditableChanged supplies the buttons on its first call because
		// orientationState begins at -1.
		buttonPanel = new CellGridLayout(context, new View[] { }, 1, 2);
		panelLayout.addView(buttonPanel, matchParentParams);

		// Registers for the four event types that onChanged handles.
		getPhotoView().addListener(getPageTitle(), getPageMode(), 1, this);
		getPhotoView().addListener(getPageTitle(), getPageMode(), 4, this);
		getPhotoView().addListener(getPageTitle(), getPageMode(), 17, this);
		getPhotoView().addListener(getPageTitle(), getPageMode(), 18, this);
	}

	/**
	 * Shows a popup with an empty angle field and one button per history entry stored under
	 * Rotation.ManualAngle. Tapping an entry button copies its text into the field.
	 */
	private void applyZoom() {
		final Context context = getContext2();

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rootView = inflater.inflate(R.layout.rotation_popup, null);
		final EditText inputZoomLevel = (EditText) rootView.findViewById(R.id.angle);
		inputZoomLevel.setText("");

		LinearLayout historyLayout = (LinearLayout) rootView.findViewById(R.id.history);
		LinearLayout.LayoutParams historyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		historyParams.weight = 1.0f;

		final List<AppDatabase.HistoryEntry> history = AppDatabase.getInstance().getHistory("Rotation.ManualAngle");
		for(final AppDatabase.HistoryEntry entry: history) {
			Button button = new Button(context);
			button.setText(entry.data);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					inputZoomLevel.setText(entry.data);
				}
			});
			historyLayout.addView(button, historyParams);
		}

		PopupBuilder popupBuilder = new PopupBuilder(context);
		popupBuilder.setTitleAndMessage(LocaleManager.getString(context, 116), null);
		popupBuilder.setButtonText(2, LocaleManager.getString(context, 46));
		popupBuilder.setButtonText(0, LocaleManager.getString(context, 43));
		popupBuilder.setButtonListener(new PopupBuilder.ButtonListener() {
			@Override
			public void onButtonClick(PopupBuilder popup, int index) {
				if(index == 0) {
					// Text that does not parse falls back to 0. The normalized angle is applied,
					// but the raw parsed value goes into history, so typing 400 rotates to 40
					// while storing 400.0.
					float angle = WidgetUtils.parseFloatOrDefault(inputZoomLevel, 0.0f);
					getPhotoView().setRotationAngle(normalizeAngle(angle));
					AppDatabase.getInstance().addHistoryEntry("Rotation.ManualAngle", history, "" + angle, 5);
				}
				// Every button closes the popup, and only index 0 applies the angle.
				popup.dismiss();
			}
		});
		popupBuilder.setCustomView(rootView);
		popupBuilder.show();
	}

	/**
	 * Shows the options popup, prefilled from the photo view's current auto-crop flag and
	 * background color. Only button index 0 applies: it pushes both values to the photo view,
	 * requests a redraw and saves them under the page-title keys that onChanged reads on event
	 * type 1. The popup is dismissed first, and the values are then read from the still-referenced
	 * views.
	 */
	private void applyTitle() {
		final Context context = getContext2();

		PopupBuilder popupBuilder = new PopupBuilder(context);
		popupBuilder.setButtonText(2, LocaleManager.getString(context, 46));
		popupBuilder.setButtonText(0, LocaleManager.getString(context, 48));

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rootView = inflater.inflate(R.layout.rotation_option, null);
		LocaleManager.setViewStrings(context, rootView, new int[] {
			R.id.autocrop_checkbox,
			R.id.background_color_text,
		}, new int[] {
			149,
			120,
		});

		final CheckBox autocropCheckBox = (CheckBox) rootView.findViewById(R.id.autocrop_checkbox);
		autocropCheckBox.setChecked(getPhotoView().getRotationAutoCropEnabled());
		final LColorCodeView backgroundColorCodeView = (LColorCodeView) rootView.findViewById(R.id.background_color);
		backgroundColorCodeView.setColor(getPhotoView().getRotationBackgroundColor());
		backgroundColorCodeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickBackgroundColor(backgroundColorCodeView);
			}
		});
		popupBuilder.setButtonListener(new PopupBuilder.ButtonListener() {
			@Override
			public void onButtonClick(PopupBuilder popup, int index) {
				popup.dismiss();
				if(index == 0) {
					boolean autoCrop = autocropCheckBox.isChecked();
					int backgroundColor = backgroundColorCodeView.getColor();

					getPhotoView().setRotationAutoCropEnabled(autoCrop);
					getPhotoView().setRotationBackgroundColor(backgroundColor);
					getPhotoView().postInvalidate();

					AppDatabase.getInstance().setConfigBoolean(getPageTitle() + ".AutoCrop", autoCrop);
					AppDatabase.getInstance().setConfigInt(getPageTitle() + ".BackgroundColor", backgroundColor);
				}
			}
		});
		popupBuilder.setCustomView(rootView);
		popupBuilder.show();
	}

	/**
	 * Opens a color picker that starts from the color shown in the popup. The chosen color only
	 * updates the code view; it reaches the photo view when the options popup is confirmed.
	 */
	private void pickBackgroundColor(final LColorCodeView colorCodeView) {
		new ColorPicker() {
			@Override
			public int getDefaultColor() {
				return (colorCodeView.getColor());
			}

			@Override
			public void onDismissed(int color) {
				colorCodeView.setColor(color);
			}
		}.show(getContext2());
	}

	/**
	 * Brings the slider, crop mode and right button in line with currentAngle and cropBounds.
	 * onChanged passes false after a reset; otherwise it passes true when the angle, either flip,
	 * or the event's argInt is nonzero.
	 */
	private void refreshRotation(boolean hasChanges) {
		int width = cropBounds.width();
		int height = cropBounds.height();

		this.angleSlider.setProgress((int) this.currentAngle);

		setCropMode(width, height, true);
		setRightButtonEnabled2(hasChanges);
	}

	@Override
	public void onEditableChanged(boolean landscape) {
		super.onEditableChanged(landscape);

		// Portrait always uses the full set. Landscape picks by screen width in dp, so 520 dp
		// gives class 1 with three presets.
		int orientationState = 2;
		if(landscape == true) {
			int width = ScreenUtils.getWidthDp(getContext2());
			if(width < 480)
				orientationState = 0;
			else if(width < 600)
				orientationState = 1;
			else
				orientationState = 2;
		}

		// The grid is rebuilt only when the width class changes. The zero, flip and options
		// buttons always follow the presets, so the grid holds 5, 7 or 9 buttons.
		if(this.orientationState != orientationState) {
			this.orientationState = orientationState;

			ArrayList<View> buttons = new ArrayList<>();
			int[] buttonIndices;

			if(this.orientationState == 0)
				buttonIndices = compactButtonIndices;
			else if(this.orientationState == 1)
				buttonIndices = mediumButtonIndices;
			else
				buttonIndices = fullButtonIndices;

			for(int index: buttonIndices) {
				Button button = presetButtons[index];
				buttons.add(button);
			}

			buttons.add(zeroButton);
			buttons.add(flipHorizontalButton);
			buttons.add(flipVerticalButton);
			buttons.add(optionsButton);
			buttonPanel.setViews(buttons);
		}

		// Landscape keeps the manual-angle button and slider side by side; portrait stacks them
		// and pads the slider above and below.
		sliderRow.setOrientation(landscape == true? LinearLayout.HORIZONTAL: LinearLayout.VERTICAL);

		int paddingVertical = LocaleManager.getDimensionPx(getContext2(), R.dimen.tab_bottom_row_spacing_landscape);
		angleSlider.setPadding(0, (landscape == true? 0: paddingVertical), 0, (landscape == true? 0: paddingVertical));

		buttonPanel.layoutViews(landscape);
	}

	@Override
	public void onChanged(ChangeEvent ev) {
		super.onChanged(ev);
		switch(ev.type) {
			// Type 1 loads the saved auto-crop flag (default true) and background color (default
			// 0) and sets rotation mode 1. It has no break, so it falls through to type 4, and
			// both types reset the angle to 0 and the crop bounds to the event's size.
			case 1:
				setButtonStates(false, false);
				setTitle(LocaleManager.getString(getContext2(), 596), getPhotoView().getImageInfo().getName());
				getPhotoView().setRotationAutoCropEnabled(AppDatabase.getInstance().getConfigBoolean(getPageTitle() + ".AutoCrop", true));
				getPhotoView().setRotationBackgroundColor(AppDatabase.getInstance().getConfigInt(getPageTitle() + ".BackgroundColor", 0));
				getPhotoView().setRotationMode(1);
			case 4:
				this.currentAngle = 0.0f;
				this.cropBounds.set(0, 0, ev.width, ev.height);
				refreshRotation(false);

				flipHorizontalButton.setSelected(getPhotoView().getRotationFlipX());
				flipVerticalButton.setSelected(getPhotoView().getRotationFlipY());
				break;
			// Type 17 carries the new angle in argFloat, which is normalized before it is stored.
			case 17:
				this.currentAngle = normalizeAngle(ev.argFloat);
				refreshRotation(this.currentAngle != 0.0f || getPhotoView().getRotationFlipX() == true || getPhotoView().getRotationFlipY() == true || ev.argInt != 0);
				break;
			// Type 18 carries the new crop rectangle in argObject; the angle is kept, and the
			// right-button state is recomputed the same way.
			case 18:
				this.cropBounds.set((Rect) ev.argObject);
				refreshRotation(this.currentAngle != 0.0f || getPhotoView().getRotationFlipX() == true || getPhotoView().getRotationFlipY() == true || ev.argInt != 0);
				break;
		}
	}
}
