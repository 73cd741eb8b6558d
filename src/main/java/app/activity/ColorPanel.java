/*
 * Drives the photo view's colour tuner from six sliders, one per ColorTask preset key, and
 * re-applies every slider change to the tuner at once so the view previews it. The slider, row and
 * FilterItem arrays share the KEYS index, while the items array alone is reordered and filtered by
 * the saved "Color.Order" setting, which decides which rows show and in what order. Presets read
 * and write all six values together, and each showing of the page resets the tuner and sliders to
 * neutral. The page listens to photo-view events 1 and 5 to update its title, buttons and zoom.
 */
package app.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import app.activity.image.PresetDialog;
import app.database.AppDatabase;
import app.editor.ChangeEvent;
import app.editor.CropView;
import app.locale.LocaleManager;
import lib.shape.ImageAdjuster;
import lib.ui.widget.LSlider;

/**
 * The "Color" page: the photo view's colour tuner (mode 2), previewed while its six sliders move
 * and baked in at commit. Its presets ("Color.Values") are the ones the batch ColorTask applies.
 */
public class ColorPanel extends EditorModule implements CropView.Listener {
	/**
	 * One adjustment of the page: its preset key, label and place in the default order. The
	 * order dialog of FilterOrderHelper2 arranges them.
	 */
	public static class FilterItem {
		/**
		 * The preset key from KEYS that this item stands for.
		 */
		public String key;
		public int labelResId;
		/**
		 * Position in KEYS, and so in sliders and rows; it stays fixed while the items array
		 * itself is reordered.
		 */
		public int index;
		/**
		 * Rows of disabled items are left out by placeRows.
		 */
		public boolean enabled = true;

		FilterItem(String key, int labelResId, int index) {
			this.key = key;
			this.labelResId = labelResId;
			this.index = index;
		}
	}

	// ColorTask's preset keys, each with its label id, minimum, maximum and neutral value
	private static final String[] KEYS = {"hue", "saturation", "temperature", "exposure", "brightness", "contrast"};
	/**
	 * Temperature, for example, runs from 3000 to 17000 and starts at 6500.
	 */
	private static final int[][] RANGES = {
			{404, -180, 180, 0}, {405, 0, 200, 100}, {406, 3000, 17000, 6500},
			{407, -127, 127, 0}, {408, -127, 127, 0}, {409, -127, 127, 0}};

	private final LSlider[] sliders = new LSlider[KEYS.length];
	private final LinearLayout[] rows = new LinearLayout[KEYS.length];
	/**
	 * Reordered in place by FilterOrderHelper2, unlike sliders and rows, which always keep the
	 * KEYS order.
	 */
	private final FilterItem[] items = new FilterItem[KEYS.length];
	private LinearLayout rowPanel;

	public ColorPanel(EditorLayout layout) {
		super(layout);
		buildLayout(getContext2());
		// Registers for event types 1 and 5, the two cases onChanged handles.
		getPhotoView().addListener(getPageTitle(), getPageMode(), 1, this);
		getPhotoView().addListener(getPageTitle(), getPageMode(), 5, this);
	}

	@Override
	public String getPageTitle() {
		return "Color";
	}

	@Override
	public int getPageMode() {
		return 2;
	}

	@Override
	public boolean isRootPage() {
		// While a comparison is shown, the page does not count as a root page.
		return isCompareActive() == false;
	}

	private void buildLayout(final Context context) {
		setAction(R.drawable.ic_menu_apply, LocaleManager.getString2(context, 48), new Runnable() {
			@Override
			public void run() {
				runEditAction(null);
			}
		});
		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		rowPanel = new LinearLayout(context);
		rowPanel.setOrientation(LinearLayout.VERTICAL);
		panel.addView(rowPanel);
		for (int i = 0; i < KEYS.length; i++) {
			final int index = i;
			items[i] = new FilterItem(KEYS[i], RANGES[i][0], i);
			LinearLayout row = rows[i] = new LinearLayout(context);
			TextView label = new TextView(context);
			label.setText(LocaleManager.getString2(context, RANGES[i][0]));
			row.addView(label, new LinearLayout.LayoutParams(LocaleManager.dpToPx(context, 96), ViewGroup.LayoutParams.WRAP_CONTENT));
			sliders[i] = new LSlider(context);
			sliders[i].setRange(RANGES[i][1], RANGES[i][2]);
			sliders[i].setProgress(RANGES[i][3]);
			sliders[i].setOnSliderChangeListener(new LSlider.SliderChangeListener() {
				@Override
				public void onProgressChanged2(LSlider slider, int progress, boolean fromUser) {
					// Runs for programmatic setProgress calls too, so the tuner follows the slider
					// whatever moved it, but only a user's move enables the right button.
					applyValue(index, progress);
					if (fromUser) {
						setRightButtonEnabled2(true);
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
					return "" + value;
				}
			});
			row.addView(sliders[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
		}
		// The items array is both source and target, so the saved order is applied in place; an
		// empty setting is the default.
		FilterOrderHelper2.reorderItems(AppDatabase.getInstance().getConfig("Color.Order", ""), items, items);
		placeRows();
		LinearLayout buttons = new LinearLayout(context);
		ImageButton presetButton = new ImageButton(context);
		presetButton.setImageDrawable(LocaleManager.getTintedIcon(context, R.drawable.ic_preset));
		presetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppDatabase.Preset values = new AppDatabase.Preset();
				for (int i = 0; i < KEYS.length; i++) {
					// The current values go to the dialog along with the listener.
					values.putInt(KEYS[i], sliders[i].getProgress());
				}
				new PresetDialog((BaseActivity) context, "Color.Values").showPresets(new PresetDialog.PresetListener() {
					@Override
					public void onSelect(AppDatabase.Preset preset) {
						for (int i = 0; i < KEYS.length; i++) {
							// A key missing from the preset falls back to that slider's neutral
							// value.
							sliders[i].setProgress(preset.getInt(KEYS[i], RANGES[i][3]));
							applyValue(i, sliders[i].getProgress());
						}
						setRightButtonEnabled2(true);
					}
				}, values);
			}
		});
		buttons.addView(presetButton);
		ImageButton orderButton = new ImageButton(context);
		orderButton.setImageDrawable(LocaleManager.getTintedIcon(context, R.drawable.ic_menu));
		orderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FilterOrderHelper2.showOrderDialog((BaseActivity) context, items, new Runnable() {
					@Override
					public void run() {
						// Only enabled item names are saved, so hidden rows stay hidden on the
						// next start.
						AppDatabase.getInstance().setConfig("Color.Order", FilterOrderHelper2.joinEnabledNames(items));
						placeRows();
					}
				});
			}
		});
		buttons.addView(orderButton);
		panel.addView(buttons);
		getBottomLayout().addView(panel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Lays the slider rows out in the items' order.
	 */
	private void placeRows() {
		rowPanel.removeAllViews();
		for (FilterItem item : items) {
			if (item.enabled) {
				// rows is looked up by the item's fixed index, not by its place in items.
				rowPanel.addView(rows[item.index]);
			}
		}
	}

	private void applyValue(int index, int value) {
		ImageAdjuster tuner = getPhotoView().getColorTuner();
		switch (index) {
			// Cases follow the KEYS order; the default branch takes index 5, contrast.
			case 0: tuner.setHue(value); break;
			case 1: tuner.setSaturation(value); break;
			case 2: tuner.setTemperature(value); break;
			case 3: tuner.setExposure(value); break;
			case 4: tuner.setBrightness(value); break;
			default: tuner.setContrast(value); break;
		}
		// postInvalidate redraws the view with the new tuner value.
		getPhotoView().postInvalidate();
	}

	/**
	 * Each visit starts from the neutral values.
	 */
	@Override
	public void onShow() {
		super.onShow();
		getPhotoView().getColorTuner().reset();
		for (int i = 0; i < KEYS.length; i++) {
			sliders[i].setProgress(RANGES[i][3]);
		}
		// Disabled after the loop, because the setProgress calls above only change values and
		// leave the button as it was.
		setRightButtonEnabled2(false);
	}

	@Override
	public void onChanged(ChangeEvent event) {
		super.onChanged(event);
		switch (event.type) {
			case 1:
				setButtonStates(true, true);
				// Event 1 enables both buttons and titles the page with the loaded image's name.
				setTitle(LocaleManager.getString2(getContext2(), 403), getPhotoView().getImageInfo().getName());
				break;
			case 5:
				// Event 5 passes its integer argument on as the zoom.
				setZoom(event.argInt);
				break;
		}
	}
}
