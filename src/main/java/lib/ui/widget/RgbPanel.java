/*
 * Edits a color with three 0..255 sliders for red, green and blue, each paired with a step button
 * that also shows or hides the slider's popup. A user change on any slider, or a step from its
 * button, packs all three channels into an opaque ARGB int and dispatches it. reset and setLevel
 * unpack the stored color into the sliders instead, so the panel can follow a color chosen
 * elsewhere.
 */
package lib.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.locale.LocaleManager;

class RgbPanel extends ActionItem {

	private LSlider redSlider;
	private LSlider greenSlider;
	private LSlider blueSlider;
	/**
	 * Last color packed from the sliders or set through setLevel; its alpha byte is set to 0xff
	 * each time it is assigned.
	 */
	private int color;

	public RgbPanel(Context context) {
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);

		// create the layout params
		LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lpRow.bottomMargin = LocaleManager.dpToPx(context, 8);
		LinearLayout.LayoutParams lpLabel = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		LinearLayout.LayoutParams lpSlider = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// Weight 1 lets each slider fill the row after its label button.
		lpSlider.weight = 1;

		// create the red row
		LinearLayout redRow = new LinearLayout(context);
		redRow.setOrientation(LinearLayout.HORIZONTAL);
		this.addView(redRow, lpRow);
		// create the red button
		LRangeButton redButton = new LRangeButton(context);
		redButton.setText("R");
		redButton.setOnEventListener(new LRangeButton.StepListener() {

			@Override
			public void onControlsToggled(boolean visible) {
				if (visible) {
					redSlider.showPopup();
				} else {
					redSlider.hidePopup();
				}
			}

			@Override
			public void onStep(int amount) {
				// Steps the red value, then rebuilds and dispatches the color from all three
				// sliders.
				redSlider.setProgress(redSlider.getProgress() + amount);
				updateColorFromSliders();
			}
		});
		redRow.addView(redButton, lpLabel);
		// create the red slider
		redSlider = new LSlider(getContext());
		// A 0..255 range is one byte per channel, so each value shifts straight into the packed
		// color.
		redSlider.setRange(0, 255);
		redSlider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {

			@Override
			public void onProgressChanged2(LSlider slider, int progress, boolean fromUser) {
				// Changes not marked as coming from the user are ignored, so values set from code
				// do not dispatch through this listener.
				if (fromUser) {
					updateColorFromSliders();
				}
			}

			@Override
			public void onStartTracking(LSlider slider) {
			}

			@Override
			public void onStopTracking(LSlider slider) {
			}

			@Override
			public String formatValue(int value) {
				return value + "";
			}
		});
		redRow.addView(redSlider, lpSlider);

		// create the green row
		LinearLayout greenRow = new LinearLayout(context);
		greenRow.setOrientation(LinearLayout.HORIZONTAL);
		this.addView(greenRow, lpRow);
		// create the green button
		LRangeButton greenButton = new LRangeButton(context);
		greenButton.setText("G");
		greenButton.setOnEventListener(new LRangeButton.StepListener() {

			@Override
			public void onControlsToggled(boolean visible) {
				if (visible) {
					greenSlider.showPopup();
				} else {
					greenSlider.hidePopup();
				}
			}

			@Override
			public void onStep(int amount) {
				greenSlider.setProgress(greenSlider.getProgress() + amount);
				updateColorFromSliders();
			}
		});
		greenRow.addView(greenButton, lpLabel);
		// create green slider
		greenSlider = new LSlider(getContext());
		greenSlider.setRange(0, 255);
		greenSlider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {

			@Override
			public void onProgressChanged2(LSlider slider, int progress, boolean fromUser) {
				if (fromUser) {
					updateColorFromSliders();
				}
			}

			@Override
			public void onStartTracking(LSlider slider) {
			}

			@Override
			public void onStopTracking(LSlider slider) {
			}

			@Override
			public String formatValue(int value) {
				return value + "";
			}
		});
		greenRow.addView(greenSlider, lpSlider);

		// create the blue row
		LinearLayout blueRow = new LinearLayout(context);
		blueRow.setOrientation(LinearLayout.HORIZONTAL);
		this.addView(blueRow, lpRow);
		// create the blue button
		LRangeButton blueButton = new LRangeButton(context);
		blueButton.setText("B");
		blueButton.setOnEventListener(new LRangeButton.StepListener() {

			@Override
			public void onControlsToggled(boolean visible) {
				if (visible) {
					blueSlider.showPopup();
				} else {
					blueSlider.hidePopup();
				}
			}

			@Override
			public void onStep(int amount) {
				blueSlider.setProgress(blueSlider.getProgress() + amount);
				updateColorFromSliders();
			}
		});
		blueRow.addView(blueButton, lpLabel);
		// create blue slider
		blueSlider = new LSlider(getContext());
		blueSlider.setRange(0, 255);
		blueSlider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {

			@Override
			public void onProgressChanged2(LSlider slider, int progress, boolean fromUser) {
				if (fromUser) {
					updateColorFromSliders();
				}
			}

			@Override
			public void onStartTracking(LSlider slider) {
			}

			@Override
			public void onStopTracking(LSlider slider) {
			}

			@Override
			public String formatValue(int value) {
				return value + "";
			}
		});
		blueRow.addView(blueSlider, lpSlider);

		// reset the panel
		reset();
	}

	private void updateColorFromSliders() {
		// Shifts bind tighter than OR, so each channel lands in its own byte; e.g. red 255, green
		// 128 and blue 0 give 0xffff8000.
		color = 0xff000000 | redSlider.getProgress() << 16 | greenSlider.getProgress() << 8 | blueSlider.getProgress();
		dispatch(color);
	}

	@Override
	public void reset() {
		// Each channel is shifted down and masked to one byte, e.g. 0xffff8000 gives red 255,
		// green 128 and blue 0; alpha has no slider.
		redSlider.setProgress((color >> 16) & 0xff);
		greenSlider.setProgress((color >> 8) & 0xff);
		blueSlider.setProgress(color & 0xff);
	}

	@Override
	public void setLevel(int level) {
		// Forces full alpha, so a level passed without an alpha byte still yields an opaque color.
		color = 0xff000000 | level;
		reset();
	}

	@Override
	public Drawable getIcon() {
		// No icon; the panel is identified by its title and subtitle.
		return null;
	}

	@Override
	public String getTitle() {
		return "RGB";
	}

	@Override
	public String getSubtitle() {
		return "RGB";
	}
}
