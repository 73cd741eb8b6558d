/*
 * Drives the "Fit" resize page. The photo view holds the fit settings (target size, background
 * color, scale-up flag and X/Y offsets), and this panel edits them through toolbar controls and
 * popups. It also persists the color and scale-up flag in AppDatabase config. A row of preset
 * buttons is rebuilt by applyZoom from the "Resize.Fit.Size" history plus standard sizes that lie
 * between the image size and the view's pixel limit. Events from the photo view set the source
 * size (1, 4), the chosen fit size (19) and the eyedropper color (20). The apply action records
 * the last fit size back into that history.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.widget.Space;
import android.support.v7.widget.GridLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.activity.image.AdvancedSizeDialog;
import app.activity.image.CellGridLayout;
import app.activity.image.PresetDialog2;
import app.database.AppDatabase;
import app.editor.ChangeEvent;
import com.iuarshi.android.photo.editor.R;
import lib.storage.ScreenUtils;
import lib.util.text.MessageBuilder;
import lib.ui.widget.ColorPicker;
import lib.ui.widget.ColorSwatchButton;
import lib.ui.widget.DropDownPopup;
import lib.ui.widget.LRangeButton;
import lib.ui.widget.LSlider;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.WidgetUtils;
import app.locale.LocaleManager;

import java.util.ArrayList;
import java.util.List;

//--------------------------
// Handles Resize operations
//--------------------------
public class ResizePanel extends EditorModule {
	/**
	 * Source image size and pixel limit, captured in applySize and read by applyZoom and
	 * updateLimitLabel.
	 */
	private int imageWidth;
	private int imageHeight;
	private long maxPixels;

	/**
	 * Current target size: set to the source size in applySize, replaced by event 19, and written
	 * to history when the action is applied.
	 */
	private int[] fitSize = new int[2];

	private final Button[] presetButtons = new Button[7];
	/**
	 * Ordered by ascending pixel count (25,600 up to 5,184,000), which the first-match index
	 * search in applyZoom relies on.
	 */
	private final int[][] standardSizes = { {160, 160}, {320, 200}, {480, 320},
			{640, 480}, {1024, 768}, {1280, 1024}, {1600, 1200}, {1920, 1200},
			{2048, 1536}, {2880, 1800} };

	/**
	 * Starts at -1, a value onEditableChanged never computes, so its first call always rebuilds
	 * the presets.
	 */
	private int presetLimit = -1;
	/**
	 * Number of preset slots kept visible in the toolbar, which is 3, 5 or 7 once
	 * onEditableChanged has run.
	 */
	private int maxPresets = 3;
	/**
	 * presetSizes is what the button click handlers read; computedSizes is scratch space that
	 * applyZoom fills and then copies over.
	 */
	private final int[][] presetSizes = new int[7][];
	private final int[][] computedSizes = new int[7][];

	private LinearLayout toolbar;
	private CellGridLayout gridLayout;
	private ImageButton moreButton;

	private CheckBox scaleUpCheck;
	private Button offsetButton;
	private ColorSwatchButton colorView;
	private ImageButton presetButton;

	private ColorPicker activePicker;

	public ResizePanel(EditorLayout owner) {
		super(owner);

		// Each slot gets its own two-element array up front, so applyZoom and the click handlers
		// can index them without null checks.
		for (int i = 0; i < 7; i++) {
			presetSizes[i] = new int[2];
			computedSizes[i] = new int[2];
		}

		Context context = this.getContext2();
		buildUi(context);
	}

	@Override
	public String getPageTitle() {
		return "Fit";
	}

	@Override
	public int getPageMode() {
		return 512;
	}

	@Override
	public boolean isRootPage() {
		return !isCompareActive();
	}

	//-------------------------
	// Make User Interface
	//-------------------------
	private void buildUi(final Context context) {
		// Applying runs the edit first, then prepends the current fitSize as "width,height" to the
		// size history that feeds the presets.
		this.setAction(R.drawable.ic_menu_apply, LocaleManager.getString(context, 48), new Runnable() {
			public void run() {
		        ResizePanel.this.runEditAction(null);

		        List<AppDatabase.HistoryEntry> history = AppDatabase.getInstance().getHistory("Resize.Fit.Size");
		        AppDatabase.getInstance().addHistoryEntry("Resize.Fit.Size", history,
						ResizePanel.this.fitSize[0] + "," + ResizePanel.this.fitSize[1], 10);
			}
		});

		LinearLayout.LayoutParams mp2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		int padBottom = LocaleManager.getDimensionPx(context, R.dimen.tab_bottom_row_padding_bottom);
		ColorStateList csl = LocaleManager.getIconTintColor(context);

		toolbar = new LinearLayout(context);
		toolbar.setOrientation(LinearLayout.HORIZONTAL);
		toolbar.setGravity(Gravity.CENTER_VERTICAL);
		toolbar.setPadding(0, 0, 0, padBottom);
		this.getBottomLayout().addView(toolbar, mp2);
		
		LinearLayout subToolbar = new LinearLayout(context);
		subToolbar.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp1.weight = 1;
		
		toolbar.addView(subToolbar, lp1);

		scaleUpCheck = WidgetUtils.newCheckBox(context);
		scaleUpCheck.setText(LocaleManager.getString(context, 600));
		scaleUpCheck.setSingleLine(true);

		// The scale-up choice is applied to the view and saved under "Fit.ScaleUp", the key read
		// back when event 1 arrives.
		scaleUpCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean state = scaleUpCheck.isChecked();
				getPhotoView().setResizeFitScaleUpEnabled(state);
				AppDatabase.getInstance().setConfigBoolean(getPageTitle() + ".Fit.ScaleUp", state);
				getPhotoView().postInvalidate();
			}
		});

		subToolbar.addView(scaleUpCheck);

		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp2.leftMargin = LocaleManager.dpToPx(context, 8);

		offsetButton = new Button(context);
		offsetButton.setText(LocaleManager.getString(context, 142));

		offsetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOffsetPopup();
			}
		});

		toolbar.addView(offsetButton, lp2);

		colorView = new ColorSwatchButton(context);
		colorView.setMinimumWidth(LocaleManager.dpToPx(context, 48));

		colorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showColorPicker(getPhotoView().getResizeFitBackgroundColor());
			}
		});

		toolbar.addView(colorView, lp2);

		presetButton = new ImageButton(context);
		presetButton.setMinimumWidth(LocaleManager.dpToPx(context, 48));
		presetButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_edit, csl));
		presetButton.setPadding(0, presetButton.getPaddingTop(), 0, presetButton.getPaddingBottom());

		presetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyTitle();
			}
		});

		toolbar.addView(presetButton, lp2);

		// Preset buttons + more button

		ArrayList<View> items = new ArrayList<View>();

		for (int i = 0; i < presetButtons.length; i++) {
			Button button = new Button(context);
			button.setText("");
			button.setSingleLine(true);
			button.setEllipsize(TextUtils.TruncateAt.END);
			button.setPadding(0, button.getPaddingTop(),
					0, button.getPaddingBottom());

			final int index = i;

			// Each button reads presetSizes at click time, so it follows whatever the latest
			// applyZoom call stored in its slot.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getPhotoView().setResizeSize(presetSizes[index][0], presetSizes[index][1]);
				}
			});

			items.add(button);
			presetButtons[index] = button;
		}

		moreButton = new ImageButton(context);
		moreButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_more, csl));
		moreButton.setPadding(0, moreButton.getPaddingTop(), 0, moreButton.getPaddingBottom());

		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPresetPopup();
			}
		});

		items.add(moreButton);

		// The grid holds the seven preset buttons followed by the more button; onEditableChanged
		// later re-lays it out.
		gridLayout = new CellGridLayout(context, items, 1, 2);
		this.getBottomLayout().addView(gridLayout, mp2);

		// Register for event messages

		getPhotoView().addListener(this.getPageTitle(), this.getPageMode(), 1, this);
		getPhotoView().addListener(this.getPageTitle(), this.getPageMode(), 2, this);
		getPhotoView().addListener(this.getPageTitle(), this.getPageMode(), 4, this);
		getPhotoView().addListener(this.getPageTitle(), this.getPageMode(), 19, this);
		getPhotoView().addListener(this.getPageTitle(), this.getPageMode(), 20, this);
	}
	
	/**
	 * Resets the fit target to the source size, so applying without a type-19 event records the
	 * unchanged size, and syncs the swatch and checkbox with the view.
	 */
	private void applySize(int sourceWidth, int sourceHeight) {
		this.imageWidth = sourceWidth;
		this.imageHeight = sourceHeight;
		this.maxPixels = getPhotoView().getMaxResizePixels();

		this.fitSize[0] = sourceWidth;
		this.fitSize[1] = sourceHeight;

		colorView.setColor(getPhotoView().getResizeFitBackgroundColor());
		scaleUpCheck.setChecked(getPhotoView().getResizeFitScaleUpEnabled());
	}

	/**
	 * Fills the first maxPresets slots with valid history sizes, newest first as returned, and
	 * tops them up with standard sizes. Those standard sizes start above the image's pixel count
	 * and stop before the view's pixel limit. Example: a 2000x2000 image with a 4,000,000 limit
	 * gives minIndex 9 and maxIndex 9. The range is then widened down to 6..8, which yields
	 * 1600x1200, 1920x1200 and 2048x1536.
	 */
	private void applyZoom() {
		int index = 0;

		List<AppDatabase.HistoryEntry> history = AppDatabase.getInstance().getHistory("Resize.Fit.Size");

		for (AppDatabase.HistoryEntry entry: history) {
			String[] parts = entry.data.split(",");

			if (parts.length >= 2) {
				int value1 = 0;
				int value2 = 0;

				// If the second number fails to parse, value2 stays 0 and the entry is skipped by
				// the positive-size check below.
				try {
					value1 = Integer.parseInt(parts[0]);
					value2 = Integer.parseInt(parts[1]);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				if (value1 > 0 && value2 > 0) {
					if (index < maxPresets) {
						computedSizes[index][0] = value1;
						computedSizes[index][1] = value2;

						index++;
					}
				}
			}
		}

		if (index < maxPresets) {
			int minIndex = -1;
			int maxIndex = -1;

			long imagePixels = (int) imageWidth * imageHeight;

			for (int i = 0; i < standardSizes.length; i++) {
				long standardPixels = (int) standardSizes[i][0] * standardSizes[i][1];

				if (minIndex == -1 && (standardPixels > imagePixels)) {
					minIndex = i;
				}

				if (maxIndex == -1 && (standardPixels >= maxPixels)) {
					maxIndex = i;
				}
			}

			// When no standard size exceeds the image, only the largest one is kept as a
			// candidate; the widening step below may then add smaller ones.
			if (minIndex == -1) {
				maxIndex = standardSizes.length;
				minIndex = maxIndex - 1;
			} else if (maxIndex == -1) {
				maxIndex = standardSizes.length;
			}

			// A window narrower than the slot count is extended downward, clamped at index 0. This
			// also covers a pixel limit below the image size, where maxIndex is smaller than
			// minIndex.
			if (maxIndex - minIndex < maxPresets) {
				minIndex = Math.max(maxIndex - maxPresets, 0);
			}

			for (int i = minIndex; i < maxIndex; i++) {
				if (index < maxPresets) {
					computedSizes[index][0] = standardSizes[i][0];
					computedSizes[index][1] = standardSizes[i][1];

					index++;
				}
			}
		}

		// Unused slots are zeroed so stale sizes from an earlier call never reappear.
		for (; index < 7; index++) {
			computedSizes[index][0] = 0;
			computedSizes[index][1] = 0;
		}

		for (int i = 0; i < 7; i++) {
			this.presetSizes[i][0] = computedSizes[i][0];
			this.presetSizes[i][1] = computedSizes[i][1];

			// Empty slots inside the visible count stay INVISIBLE to keep their grid cells; slots
			// beyond it are GONE.
			if (this.presetSizes[i][0] <= 0 || this.presetSizes[i][1] <= 0) {
				this.presetButtons[i].setVisibility((i < maxPresets) ? View.INVISIBLE : View.GONE);
			} else {
				String caption = this.presetSizes[i][0] + " x " + this.presetSizes[i][1];
				this.presetButtons[i].setText(caption);
				this.presetButtons[i].setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Returns true and hides the label only when both sides are between 1 and 30000 and width
	 * times height is within maxPixels. Otherwise it fills the label with a largest allowed size
	 * and returns false. Example: maxPixels 4,000,000 and 4000x2000 (8,000,000 pixels) suggests
	 * 4000 x 1000.
	 */
	private boolean updateLimitLabel(TextView label, int width, int height) {
		MessageBuilder mb = new MessageBuilder(LocaleManager.getString(this.getContext2(), 167));

		// An empty or unparsed field suggests a square of side sqrt(maxPixels), for example 2000 x
		// 2000 for 4,000,000.
		if (width < 1 || height < 1) {
			int value = (int) Math.sqrt(maxPixels);

			height = value;
			width = value;

		} else if (width > 30000) {
			// An oversized side is clamped to 30000 and the other side becomes maxPixels divided
			// by 30000, for example 133 for 4,000,000.
			height = (int) (maxPixels / 30000);
			width = 30000;

		} else if (height > 30000) {
			width = (int) (maxPixels / 30000);
			height = 30000;

		} else {
			// Computed in long so large int sides cannot overflow before the comparison.
			long pixels = (long) width * height;

			if (pixels <= this.maxPixels) {
				label.setVisibility(View.INVISIBLE);
				
				return true;
			}

			height = (int) (maxPixels / width);
		}

		height = Math.min(height, 30000);
		width = Math.min(width, 30000);

		mb.setParam("width", width + "");
		mb.setParam("height", height + "");

		label.setText(mb.build());
		label.setVisibility(View.VISIBLE);

		return false;
	}

	/**
	 * Opens the custom size dialog with empty fields; the aspect ratio checkbox is hidden because
	 * the fit mode does not use it.
	 */
	private void applyTitle() {
		final Context c = getContext2();
		LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.resize_popup, null);

		final EditText widthField = (EditText) view.findViewById(R.id.width);
		widthField.setText("");

		final EditText heightField = (EditText) view.findViewById(R.id.height);
		heightField.setText("");

		CheckBox aspectRatio = (CheckBox) view.findViewById(R.id.keep_aspect_ratio);
		aspectRatio.setVisibility(View.GONE);

		final TextView errorView = (TextView) view.findViewById(R.id.resize_error);
		errorView.setVisibility(View.INVISIBLE);

		ImageButton sizePresetButton = (ImageButton) view.findViewById(R.id.size_preset);
		sizePresetButton.setImageDrawable(LocaleManager.getTintedIcon(c, R.drawable.ic_preset));

		// The preset dialog is seeded with the current field values (0 when a field does not
		// parse) and writes its choice back into both fields.
		sizePresetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int width = WidgetUtils.parseIntOrDefault(widthField, 0);
				int height = WidgetUtils.parseIntOrDefault(heightField, 0);

				PresetDialog2.show(c, width, height, new PresetDialog2.PresetCallback() {
					@Override
					public void onSizeSelected(int width, int height) {
						widthField.setText("" + width);
						heightField.setText("" + height);

						WidgetUtils.moveCursorToEnd(widthField);
						WidgetUtils.moveCursorToEnd(heightField);
					}
				});
			}
		});

		ImageButton advancedButton = (ImageButton) view.findViewById(R.id.size_advanced);
		advancedButton.setImageDrawable(LocaleManager.getTintedIcon(c, R.drawable.ic_plus));

		advancedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AdvancedSizeDialog.show((BaseActivity) c, widthField, heightField, null);
			}
		});

		PopupBuilder dialog = new PopupBuilder(c);
		dialog.setTitleAndMessage(LocaleManager.getString(c, 129), null);
		dialog.setButtonText(2, LocaleManager.getString(c, 46));
		dialog.setButtonText(0, LocaleManager.getString(c, 43));

		dialog.setButtonListener(new PopupBuilder.ButtonListener() {
			@Override
			public void onButtonClick(PopupBuilder dialog, int which) {
				// Only button 0 validates the fields; the other buttons just close the dialog.
				if (which == 0) {
					int width = WidgetUtils.parseIntOrDefault(widthField, 0);
					int height = WidgetUtils.parseIntOrDefault(heightField, 0);

					// An invalid size returns before dismiss2, so the dialog stays open with the
					// limit message visible.
					if (!updateLimitLabel(errorView, width, height)) {
						return;
					}

					getPhotoView().setResizeSize(width, height);
				}

				dialog.dismiss2();
			}
		});

		dialog.setCustomView(view);
		dialog.show();
	}

	/**
	 * Builds a popup with X and Y sliders, each 0 to 100 and shown as percentages, that update the
	 * view's fit offsets live while dragging.
	 */
	private void showOffsetPopup() {
		Context c = getContext2();

		final DropDownPopup popup = new DropDownPopup(c);

		int sliderPadding = LocaleManager.dpToPx(c, 6);
		int sliderMargin = LocaleManager.dpToPx(c, 8);
		int sliderWidth = LocaleManager.dpToPx(c, 120);

		View imageView = getPhotoView();

		GridLayout layout = new GridLayout(c);
		layout.setPadding(sliderPadding, sliderPadding, sliderPadding, sliderPadding);
		// The popup is at least as wide as the photo view.
		layout.setMinimumWidth(imageView.getWidth());

		LSlider slider1 = new LSlider(c);
		slider1.setRange(0, 100);
		slider1.setProgress(getPhotoView().getResizeFitOffsetX());

		slider1.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
			@Override
			public void onStartTracking(LSlider view) {
			}

			@Override
			public void onStopTracking(LSlider view) {
			}

			@Override
			public void onProgressChanged2(LSlider view, int value, boolean fromUser) {
				getPhotoView().setResizeFitOffsetX(value);
			}

			@Override
			public String formatValue(int value) {
				return value + "%";
			}
		});

		// Column 0 holds the X/Y range buttons and column 1 the sliders, which take the spare
		// width through weight 1.
		GridLayout.LayoutParams lp1 = new GridLayout.LayoutParams(
				GridLayout.spec(0),
				GridLayout.spec(1, 1.0F));
		lp1.bottomMargin = sliderPadding;

		layout.addView(slider1, lp1);

		LRangeButton rangeButton1 = new LRangeButton(slider1, c);
		rangeButton1.setText("X");
		rangeButton1.setMaxWidth(sliderWidth);

		GridLayout.LayoutParams lp2 = new GridLayout.LayoutParams(
				GridLayout.spec(0),
				GridLayout.spec(0));
		lp2.bottomMargin = sliderPadding;
		lp2.rightMargin = sliderMargin;

		layout.addView(rangeButton1, lp2);

		LSlider slider2 = new LSlider(c);
		slider2.setRange(0, 100);
		slider2.setProgress(getPhotoView().getResizeFitOffsetY());

		slider2.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
			@Override
			public void onStartTracking(LSlider view) {
			}

			@Override
			public void onStopTracking(LSlider view) {
			}

			@Override
			public void onProgressChanged2(LSlider view, int value, boolean fromUser) {
				getPhotoView().setResizeFitOffsetY(value);
			}

			@Override
			public String formatValue(int value) {
				return value + "%";
			}
		});

		GridLayout.LayoutParams lp3 = new GridLayout.LayoutParams(
				GridLayout.spec(1),
				GridLayout.spec(1, 1.0F));

		layout.addView(slider2, lp3);

		LRangeButton rangeButton2 = new LRangeButton(slider2, c);
		rangeButton2.setText("Y");
		rangeButton2.setMaxWidth(sliderWidth);

		GridLayout.LayoutParams lp4 = new GridLayout.LayoutParams(
				GridLayout.spec(1),
				GridLayout.spec(0));
		lp4.rightMargin = sliderMargin;

		layout.addView(rangeButton2, lp4);

		popup.setContentView(layout);

		int[] offset = new int[2];
		int[] base = new int[2];

		imageView.getLocationOnScreen(offset);
		offsetButton.getLocationOnScreen(base);

		// In the editable layout the popup is shifted horizontally by the gap between the image
		// and the button, lining it up with the image's left edge; otherwise it opens upward from
		// the button.
		if (canEdit()) {
			popup.showPositioned(offsetButton, 2, 33, offset[0] - base[0], 0, false);
		} else {
			popup.showDropUpAt(offsetButton, 2, 33);
		}
	}

	/**
	 * color is the view's background color at the moment of the click and becomes the picker's
	 * default.
	 */
	private void showColorPicker(final int color) {
        getPhotoView().setMagnifying(false, false);

        // Magnifying is off while the dialog is visible. It is turned back on, and the picker is
        // remembered in activePicker, whenever the dialog is hidden, so type-20 events can feed it
        // colors until it shows again.
        ColorPicker picker = new ColorPicker() {
            @Override
            public void hideDialog() {
                super.hideDialog();

                getPhotoView().setMagnifying(true, false);
                ResizePanel.this.activePicker = this;
            }

            @Override
            public void showDialog() {
                ResizePanel.this.activePicker = null;

                super.showDialog();
            }

            @Override
            public int getDefaultColor() {
                return color;
            }

            // The chosen color goes to the view, the swatch and config key "Fit.BackgroundColor",
            // the key read back when event 1 arrives.
            @Override
            public void onDismissed(int value) {
                getPhotoView().setResizeFitBackgroundColor(value);
                getPhotoView().postInvalidate();

                colorView.setColor(value);
                AppDatabase.getInstance().setConfigInt(getPageTitle() + ".Fit.BackgroundColor", value);
            }
        };

        picker.setEyedropperVisible(true);
        picker.show(getContext2());
	}

	/**
	 * Shows every standard size in rows of two, then a spacer and any valid history sizes past the
	 * first maxPresets, the ones the toolbar already shows.
	 */
	private void showPresetPopup() {
		final Context c = getContext2();

		final DropDownPopup popup = new DropDownPopup(c);

		LinearLayout bigLayout = new LinearLayout(c);
		bigLayout.setOrientation(LinearLayout.VERTICAL);

		int sliderWidth = LocaleManager.dpToPx(c, 140);
		int rowCount = 0;
		LinearLayout subLayout = null;

		View.OnClickListener plainListener = new View.OnClickListener() {
			public void onClick(View view) {
				popup.dismiss();

				Object tag = view.getTag();

				if (tag != null && (tag instanceof Long)) {
					long value = (Long)tag;
					// The tag packs width into the high 32 bits and height into the low 32 bits.
					// Example: 1920x1200 is stored as (1920 << 32) + 1200 and unpacks back to both
					// values here.
					getPhotoView().setResizeSize((int) (value >> 32), (int) (value & 0xffffffffl));
				}
			}
		};

		// A new row starts at each even index, so the ten standard sizes fill five rows.
		for (int i = 0; i < this.standardSizes.length; i++) {
			if (subLayout == null || (i % 2) == 0) {
				subLayout = new LinearLayout(c);
				subLayout.setOrientation(LinearLayout.HORIZONTAL);
				bigLayout.addView(subLayout);

				rowCount++;
			}

			int width = this.standardSizes[i][0];
			int height = this.standardSizes[i][1];

			Button button = new Button(c);
			button.setSingleLine(true);
			button.setEllipsize(TextUtils.TruncateAt.END);
			button.setMinimumWidth(sliderWidth);
			button.setText(width + " x " + height);
			button.setTag(((long) width << 32) + (long) height);

			button.setOnClickListener(plainListener);

			subLayout.addView(button);
		}

		Space space = new Space(c);

		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LocaleManager.dpToPx(c, 8));
		bigLayout.addView(space, lp1);

		// Add recent sizes that the toolbar does not show

		int entryCount = 0;
		// Counts history buttons actually added; it drives both row breaks and whether the spacer
		// stays visible.
		int subIndex = 0;
		subLayout = null;

		List<AppDatabase.HistoryEntry> history = AppDatabase.getInstance().getHistory("Resize.Fit.Size");

		for (AppDatabase.HistoryEntry entry: history) {
			String[] parts = entry.data.split(",");

			if (parts.length >= 2) {
				int width = 0;
				int height = 0;

				try {
					width = Integer.parseInt(parts[0]);
					height = Integer.parseInt(parts[1]);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				if (width > 0 && height > 0) {
					entryCount++;

					// entryCount counts every valid entry, so the first maxPresets valid ones are
					// skipped.
					if (entryCount > this.maxPresets) {
						if (subLayout == null || (subIndex % 2) == 0) {
							subLayout = new LinearLayout(c);
							subLayout.setOrientation(LinearLayout.HORIZONTAL);
							bigLayout.addView(subLayout);

							rowCount++;
						}

						Button button = new Button(c);
						button.setSingleLine(true);
						button.setEllipsize(TextUtils.TruncateAt.END);
						button.setMinimumWidth(sliderWidth);
						button.setText(width + " x " + height);
						button.setTag(((long) width << 32) + (long) height);

						button.setOnClickListener(plainListener);

						subLayout.addView(button);

						subIndex++;
					}
				}
			}
		}

		if (subIndex <= 0) {
			space.setVisibility(View.GONE);
		}

		popup.setContentView(bigLayout);

		if (canEdit()) {
			popup.showCentered(moreButton);
		} else {
			// Outside the editable layout the popup is raised by about half its estimated height.
			// Example: 6 rows lifts it by 3.5 button heights.
			int offsetY = moreButton.getHeight() * (rowCount + 1) / 2;
			popup.showAligned(moreButton, moreButton.getWidth(), -offsetY);
		}
	}

	@Override
	public void onEditableChanged(boolean isEditable) {
		super.onEditableChanged(isEditable);

		int limit;

		// Editable layouts show 3 presets on screens narrower than 600 and 5 otherwise; the other
		// layout shows all 7.
		if (isEditable) {
			if (ScreenUtils.getSmallestWidth(getContext2()) < 600) {
				limit = 3;
			} else {
				limit = 5;
			}
		} else {
			limit = 7;
		}

		// The presets are rebuilt only when the limit actually changes.
		if (this.presetLimit != limit) {
			this.presetLimit = limit;
			this.maxPresets = this.presetLimit;

			applyZoom();
		}

		gridLayout.layoutViews(isEditable);
	}

	@Override
	public void onChanged(ChangeEvent msg) {
		super.onChanged(msg);

		switch (msg.type) {
			// No break on purpose: after restoring the saved color (default black), the scale-up
			// flag (default false) and resize mode 2, loading falls through to the type-4 sizing
			// path.
			case 1:
				setButtonStates(false, false);
				setTitle(LocaleManager.getString(getContext2(), 599), getPhotoView().getImageInfo().getName());

				getPhotoView().setResizeFitBackgroundColor(AppDatabase.getInstance().getConfigInt(getPageTitle() + ".Fit.BackgroundColor", Color.BLACK));
				getPhotoView().setResizeFitScaleUpEnabled(AppDatabase.getInstance().getConfigBoolean(getPageTitle() + ".Fit.ScaleUp", false));
				getPhotoView().setResizeMode(2);
			case 4:
				applySize(msg.width, msg.height);
				applyZoom();

				// A size change refreshes any hidden color picker and drops the reference, so
				// later type-20 colors are not sent to it.
				if (this.activePicker != null) {
					this.activePicker.refresh();
					this.activePicker = null;
				}

				getPhotoView().setMagnifying(false, false);
				setRightButtonEnabled2(false);
				break;
			case 2:
				if (this.activePicker != null) {
					this.activePicker.refresh();
					this.activePicker = null;
				}
				break;
			case 19:
				// The event carries the new fit size as an int array; the right button is enabled
				// only when argInt is nonzero.
				int[] size = (int[]) msg.argObject;
				fitSize[0] = size[0];
				fitSize[1] = size[1];

				setCropMode(fitSize[0], fitSize[1], true);
				setRightButtonEnabled2(msg.argInt != 0);
				break;
			case 20:
				// Colors are forwarded only while a picker is hidden and waiting, meaning
				// activePicker was set by hideDialog.
				if (this.activePicker != null) {
					this.activePicker.setPickerColor(msg.argInt);
				}
				break;
		}
	}
}
