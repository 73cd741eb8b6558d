/*
 * Builds a horizontal row with a quality label button on the left and a slider limited to 10–100
 * filling the rest. Each slider change rewrites the label from a MessageBuilder template. Tapping
 * the label opens RangeDialog bound directly to the slider, with 95 as its reset value and values
 * shown as percentages. getQuality and setQuality read and write the slider, so the slider is the
 * only state.
 */
package app.activity.image;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import app.activity.BaseActivity;

import app.locale.LocaleManager;

import lib.util.text.MessageBuilder;
import lib.ui.widget.LSlider;

public class QualityRow extends LinearLayout {

	private LSlider slider;

	public QualityRow(final Context context) {
		super(context);
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);

		LayoutParams labelParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		LayoutParams sliderParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		sliderParams.weight = 1;

		// Appends a {#quality#} placeholder to the localized text; setParameter fills it, so
		// progress 80 shows the text followed by "(80)".
		final MessageBuilder builder = new MessageBuilder(LocaleManager.getString2(context, 81) + "({#quality#})");
		final Button label = new Button(context);
		slider = new LSlider(context);
		builder.setParameter("quality", "10");
		label.setText(builder.build());
		label.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The context must be a BaseActivity, or this cast throws when the label is
				// tapped.
				BaseActivity baseActivity = (BaseActivity) context;
				RangeDialog.showRangeDialog(baseActivity, null, new RangeDialog.RangeValue() {
					@Override
					public void setValue(int value) {
						// The dialog's confirmed value goes straight to the slider, whose change
						// listener then updates the label.
						slider.setProgress(value);
					}

					@Override
					public int getValue() {
						return slider.getProgress();
					}

					@Override
					public int getMin() {
						return slider.getMin();
					}

					@Override
					public int getMax() {
						return slider.getMax();
					}

					@Override
					public int getDefault() {
						// Value the dialog's reset button puts into its text field.
						return 95;
					}

					@Override
					public String formatValue(int value) {
						return value + "%";
					}
				});
			}
		});
		this.addView(label, labelParams);

		// The range is set before the starting progress of 10.
		slider.setRange(10, 100);
		slider.setProgress(10);
		slider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
			@Override
			public String formatValue(int value) {
				return null;
			}

			@Override
			public void onStartTracking(LSlider slider) {}

			@Override
			public void onStopTracking(LSlider slider) {}

			// Runs whether or not the change came from the user, so setQuality and the dialog also
			// refresh the label.
			@Override
			public void onProgressChanged2(LSlider slider, int progress, boolean fromUser) {
				builder.setParameter("quality", "" + progress);
				label.setText(builder.build());
			}
		});
		this.addView(slider, sliderParams);
	}

	public LSlider getSlider() {
		return slider;
	}

	public int getQuality() {
		return slider.getProgress();
	}

	public void setQuality(int quality) {
		slider.setProgress(quality);
	}
}
