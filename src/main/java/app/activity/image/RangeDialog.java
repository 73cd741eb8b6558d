/*
 * Opens a popup for editing one integer described by a RangeValue, using a text field, minus and
 * plus buttons, a slider and a range label. Each control writes the text field or the slider, and
 * the text watcher pushes the parsed text to the slider and the label. The caller's value changes
 * only through setValue when button 0 is pressed, after clamping to [min, max]. Button 1 puts the
 * default into the field without committing it, and any other button dismisses.
 */
package app.activity.image;

import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.activity.BaseActivity;

import app.locale.LocaleManager;

import com.iuarshi.android.photo.editor.R;

import lib.ui.widget.LSlider;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.WidgetUtils;

public class RangeDialog {

	public interface RangeValue {

		void setValue(int value);

		int getValue();

		int getMin();

		int getMax();

		int getDefault();

		String formatValue(int value);
	}

	/**
	 * Clamps the value before display. Formatted min and max count only when they differ from the
	 * plain numbers. With min 10, max 100 and a "%" formatter, 80 shows "80 ( 80% )", a blank
	 * line, then "10 ~ 100 ( 10% ~ 100% )". With an identity formatter it shows "10 ~ 100 : 80".
	 */
	private static void updateRangeLabel(TextView label, RangeValue range, int value) {
		int rangeMin = range.getMin();
		int rangeMax = range.getMax();
		value = Math.min(Math.max(rangeMin, value), rangeMax);
		String formattedMin = range.formatValue(rangeMin);
		String formattedMax = range.formatValue(rangeMax);
		if (formattedMin != null && formattedMin.equals("" + rangeMin)) {
			formattedMin = null;
		}
		if (formattedMax != null && formattedMax.equals("" + rangeMax)) {
			formattedMax = null;
		}
		String formattedValue = range.formatValue(value);
		if (formattedMin != null && formattedMax != null) {
			label.setText(value + " ( " + formattedValue + " )\n\n" + rangeMin + " ~ " + rangeMax + " ( " + formattedMin + " ~ " + formattedMax + " )");
		} else {
			label.setText(rangeMin + " ~ " + rangeMax + " : " + value);
		}
	}

	public static void showRangeDialog(final BaseActivity activity, String title, final RangeValue range) {
		final ColorStateList csl = LocaleManager.getIconTintColor(activity);

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(BaseActivity.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.common_range_popup, null);

		final EditText valueEdit = (EditText) view.findViewById(R.id.value);
		final ImageButton decButton = (ImageButton) view.findViewById(R.id.dec);
		final ImageButton incButton = (ImageButton) view.findViewById(R.id.inc);
		final LinearLayout sliderContainer = (LinearLayout) view.findViewById(R.id.slider_container);
		final LSlider slider = new LSlider(activity);
		final TextView rangeLabel = (TextView) view.findViewById(R.id.value_range);

		valueEdit.setText("" + range.getValue());
		WidgetUtils.moveCursorToEndLater(valueEdit);
		valueEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Text that is not a number counts as 0 here; the slider listener writes back to
				// the field only when fromUser is true, so this update does not loop into the
				// text.
				int value = WidgetUtils.parseIntOrDefault(valueEdit, 0);
				slider.setProgress(value);
				updateRangeLabel(rangeLabel, range, value);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});

		decButton.setImageDrawable(LocaleManager.getTintedDrawable(activity, R.drawable.ic_minus, csl));
		decButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unparsable text falls back to the stored value; the result never goes below min,
				// so with min 10 and text "10" it stays 10. setText also fires the text watcher,
				// which moves the slider.
				int value = WidgetUtils.parseIntOrDefault(valueEdit, range.getValue());
				value = Math.max(range.getMin(), value - 1);
				valueEdit.setText("" + value);
				WidgetUtils.moveCursorToEnd(valueEdit);
				updateRangeLabel(rangeLabel, range, value);
			}
		});

		incButton.setImageDrawable(LocaleManager.getTintedDrawable(activity, R.drawable.ic_plus, csl));
		incButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int value = WidgetUtils.parseIntOrDefault(valueEdit, range.getValue());
				// Same as decrement but capped at max, so with max 100 and text "100" it stays
				// 100.
				value = Math.min(range.getMax(), value + 1);
				valueEdit.setText("" + value);
				WidgetUtils.moveCursorToEnd(valueEdit);
				updateRangeLabel(rangeLabel, range, value);
			}
		});

		sliderContainer.addView(slider);

		// The range is set before the progress so the starting value is placed within the right
		// bounds.
		slider.setRange(range.getMin(), range.getMax());
		slider.setProgress(range.getValue());
		slider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {

			@Override
			public String formatValue(int value) {
				return null;
			}

			@Override
			public void onStartTracking(LSlider slider) {}

			@Override
			public void onStopTracking(LSlider slider) {
				// After a drag, the cursor goes back to the end of the rewritten text.
				WidgetUtils.moveCursorToEnd(valueEdit);
			}

			@Override
			public void onProgressChanged2(LSlider slider, int progress, boolean fromUser) {
				if (fromUser) {
					valueEdit.setText("" + progress);
					updateRangeLabel(rangeLabel, range, progress);
				}
			}
		});

		updateRangeLabel(rangeLabel, range, range.getValue());

		PopupBuilder builder = new PopupBuilder(activity);
		builder.setTitleAndMessage(title, null);
		builder.setButtonText(2, LocaleManager.getString2(activity, 46));
		builder.setButtonText(1, LocaleManager.getString2(activity, 51));
		builder.setButtonText(0, LocaleManager.getString2(activity, 43));
		builder.setButtonListener(new PopupBuilder.ButtonListener() {
			@Override
			public void onButtonClick(PopupBuilder dialog, int buttonId) {
				switch (buttonId) {
					case 0: {
						dialog.dismiss2();
						// Unparsable text keeps the current value, and the result is clamped; with
						// max 100, typing 250 calls setValue(100).
						int value = WidgetUtils.parseIntOrDefault(valueEdit, range.getValue());
						value = Math.max(range.getMin(), Math.min(range.getMax(), value));
						range.setValue(value);
						break;
					}
					case 1: {
						// Only updates the field, and the watcher syncs slider and label; nothing
						// is committed until button 0.
						valueEdit.setText("" + range.getDefault());
						WidgetUtils.moveCursorToEnd(valueEdit);
						break;
					}
					default:
						dialog.dismiss2();
						break;
				}
			}
		});
		builder.setCustomView(view);
		// Sizes the popup to 90 percent on the first axis.
		builder.setPercentSize(90, 0);
		builder.show();
	}
}
