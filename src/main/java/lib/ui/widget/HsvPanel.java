/*
 * Edits a color through three rows, each a step button plus a slider: hue in degrees, saturation
 * and value in percent. A user change on any row reads all three sliders back, rebuilds the color
 * and dispatches it. reset and setLevel push the stored color into the sliders instead. Of the
 * three buttons, only the saturation and value buttons also show or hide their slider's popup.
 */
package lib.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.locale.LocaleManager;

class HsvPanel extends ActionItem {

	private HueSlider hueSlider;
	private LSlider saturationSlider;
	private LSlider valueSlider;
	/**
	 * Scratch HSV buffer shared by updateColorFromSliders and reset.
	 */
	private float[] hsv = new float[3];
	/**
	 * Last color built from the sliders or set through setLevel.
	 */
	private int color;

	public HsvPanel(Context context) {
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);

		// create the layout params
		LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lpRow.bottomMargin = LocaleManager.dpToPx(context, 8);
		LinearLayout.LayoutParams lpLabel = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		LinearLayout.LayoutParams lpHue = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// Weight 1 lets the hue slider take the width left after the label button.
		lpHue.weight = 1;
		lpHue.leftMargin = LocaleManager.dpToPx(context, 4);
		LinearLayout.LayoutParams lpSlider = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		lpSlider.weight = 1;

		// create the hue row
		LinearLayout hueRow = new LinearLayout(context);
		hueRow.setOrientation(LinearLayout.HORIZONTAL);
		this.addView(hueRow, lpRow);
		// create the hue button
		LRangeButton hueButton = new LRangeButton(context);
		hueButton.setText("H");
		// The hue button only steps the hue; its popup toggle does nothing.
		hueButton.setOnEventListener(new LRangeButton.StepListener() {

			@Override
			public void onControlsToggled(boolean visible) {
			}

			@Override
			public void onStep(int amount) {
				// Changes the hue by the step, then rebuilds and dispatches the color from all
				// three sliders.
				hueSlider.setHue(hueSlider.getHue() + amount);
				updateColorFromSliders();
			}
		});
		hueRow.addView(hueButton, lpLabel);
		// create the hue slider
		hueSlider = new HueSlider(getContext());
		hueSlider.setOnSliderChangeListener(new HueSlider.OnHueChangeListener() {

			@Override
			public void onHueChanged(HueSlider slider, int progress, boolean fromUser) {
				// Changes not marked as coming from the user are ignored, so setting a slider from
				// code does not dispatch a color through this listener.
				if (fromUser) {
					updateColorFromSliders();
				}
			}
		});
		hueRow.addView(hueSlider, lpHue);

		// create the saturation row
		LinearLayout saturationRow = new LinearLayout(context);
		saturationRow.setOrientation(LinearLayout.HORIZONTAL);
		this.addView(saturationRow, lpRow);
		// create the saturation button
		LRangeButton saturationButton = new LRangeButton(context);
		saturationButton.setText("S");
		saturationButton.setOnEventListener(new LRangeButton.StepListener() {

			@Override
			public void onControlsToggled(boolean visible) {
				if (visible) {
					saturationSlider.showPopup();
				} else {
					saturationSlider.hidePopup();
				}
			}

			@Override
			public void onStep(int amount) {
				saturationSlider.setProgress(saturationSlider.getProgress() + amount);
				updateColorFromSliders();
			}
		});
		saturationRow.addView(saturationButton, lpLabel);
		// create the saturation slider
		saturationSlider = new LSlider(getContext());
		// Saturation is held as a whole percent, 0..100, and scaled to 0..1 in
		// updateColorFromSliders.
		saturationSlider.setRange(0, 100);
		saturationSlider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {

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
		saturationRow.addView(saturationSlider, lpSlider);

		// create the value row
		LinearLayout valueRow = new LinearLayout(context);
		valueRow.setOrientation(LinearLayout.HORIZONTAL);
		this.addView(valueRow, lpRow);
		// create the value button
		LRangeButton valueButton = new LRangeButton(context);
		valueButton.setText("V");
		valueButton.setOnEventListener(new LRangeButton.StepListener() {

			@Override
			public void onControlsToggled(boolean visible) {
				if (visible) {
					valueSlider.showPopup();
				} else {
					valueSlider.hidePopup();
				}
			}

			@Override
			public void onStep(int amount) {
				valueSlider.setProgress(valueSlider.getProgress() + amount);
				updateColorFromSliders();
			}
		});
		valueRow.addView(valueButton, lpLabel);
		// create the value slider
		valueSlider = new LSlider(getContext());
		valueSlider.setRange(0, 100);
		valueSlider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {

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
		valueRow.addView(valueSlider, lpSlider);

		// reset the panel
		reset();
	}

	/**
	 * Reads all three sliders, not just the one that moved; e.g. hue 120, saturation 50 and value
	 * 100 give hsv {120, 0.5, 1.0}, a light green.
	 */
	private void updateColorFromSliders() {
		hsv[0] = hueSlider.getHue();
		hsv[1] = saturationSlider.getProgress() / 100f;
		hsv[2] = valueSlider.getProgress() / 100f;
		color = Color.HSVToColor(hsv);
		dispatch(color);
	}

	@Override
	public void reset() {
		// Rounds each HSV part to the slider's whole-number scale, e.g. saturation 0.456 becomes
		// 46; the color field itself is left unchanged.
		Color.colorToHSV(color, hsv);
		hueSlider.setHue(Math.round(hsv[0]));
		saturationSlider.setProgress(Math.round(hsv[1] * 100));
		valueSlider.setProgress(Math.round(hsv[2] * 100));
	}

	@Override
	public void setLevel(int level) {
		// Forces full alpha, e.g. level 0x00ff00 becomes 0xff00ff00.
		color = 0xff000000 | level;
		reset();
	}

	@Override
	public Drawable getIcon() {
		return null;
	}

	@Override
	public String getTitle() {
		return "HSV";
	}

	@Override
	public String getSubtitle() {
		return "HSV";
	}
}
