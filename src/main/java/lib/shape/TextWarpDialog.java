/*
 * Builds a full-screen popup that edits how a text item is warped. A WarpView preview is bound to
 * the item, and two control panels share that preview's warp. Each control writes one setting into
 * the warp and requests a redraw, and each panel's refresh() reads the settings back into its
 * labels and icons. A tab bar makes one panel visible and sets the warp type; its third tab opens
 * a preset dialog instead. Only the apply button copies the preview's warp into the item and calls
 * the callback.
 */
package lib.shape;

import static app.locale.LocaleManager.dpToPx;
import static app.locale.LocaleManager.getIconTintColor;
import static app.locale.LocaleManager.getString;
import static app.locale.LocaleManager.getTintedDrawable;
import static app.locale.LocaleManager.getTintedIcon;
import static app.locale.LocaleManager.tintDrawable;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.widget.Space;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.iuarshi.android.photo.editor.R;

import java.util.List;

import app.activity.BaseActivity;
import app.activity.image.PresetDialog;
import app.database.AppDatabase;
import lib.storage.ScreenUtils;
import lib.ui.widget.DropDownPopup;
import lib.ui.widget.LRangeButton;
import lib.ui.widget.LSlider;
import lib.ui.widget.LTabBar;
import lib.ui.widget.PopupBuilder;

/**
 * Has only static members; the nested panels and show() share nothing except the WarpView handed
 * to each panel.
 */
class TextWarpDialog {

	/**
	 * Controls shown on the "shape" tab: number of points, alignment and mirroring.
	 */
	private static class WarpShapeView extends LinearLayout {
		/**
		 * Its label shows the current tilt value and is rewritten by refresh(), not by the click
		 * handler.
		 */
		private final Button	modeButton;
		private final ImageButton flipButton;
		private final WarpView warpView;

		public WarpShapeView(Context context, final WarpView warpView) {
			super(context);
			setOrientation(VERTICAL);
			this.warpView = warpView;

			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(HORIZONTAL);
			addView(layout);
			// -1 and -2 are MATCH_PARENT and WRAP_CONTENT; with weight 1, every child gets an
			// equal share of the row, and this one params object is reused for both rows.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
			params.weight	 = 1;

			// Runs for i = 3, 5 and 7, so there are three point-count buttons.
			for (int i = 3; i <= 7; i += 2) {
				Button button = new Button(context);
				button.setText("" + i);
				// Copied into a final local because the anonymous listener can only capture
				// effectively final variables, and i keeps changing.
				final int points = i;
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						warpView.setNumberOfPoints(points);
					}
				});
				layout.addView(button, params);
			}

			layout = new LinearLayout(context);
			layout.setOrientation(HORIZONTAL);
			addView(layout);

			modeButton = new Button(context);
			modeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					// cycles the alignment 1 -> 2 -> 0 -> 1
					int mode = warpView.getWarp().getTilt();
					if (mode == 1) {
						mode  = 2;

					} else if (mode == 2) {
						mode  = 0;

					} else {
						mode  = 1;
					}

					warpView.getWarp().setTilt(mode);
					warpView.postInvalidate();
					// refresh() runs after setTilt so the label names the value just stored.
					refresh();
				}
			});
			layout.addView(modeButton, params);

			flipButton = new ImageButton(context);
			flipButton.setOnClickListener(new OnClickListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View v) {

					// Inverts the stored flag and updates the icon directly, without going through
					// refresh().
					boolean flag = !warpView.getWarp().isLtrText();
					flipButton.setImageDrawable(getTintedIcon(context, flag ?
						R.drawable.ic_ltr : R.drawable.ic_rtl));

					warpView.getWarp().setLtrText(flag);
					warpView.postInvalidate();
				}
			});
			layout.addView(flipButton, params);

			// The empty Space fills a third weighted cell, so this row's two buttons line up with
			// the three point-count buttons above.
			Space space = new Space(context);
			layout.addView(space, params);
			// Must run after modeButton and flipButton are assigned, because refresh()
			// dereferences both.
			refresh();
		}

		/**
		 * Updates the button labels and icons from the current warp settings.
		 */
		@SuppressWarnings("deprecation")
		public void refresh() {
			Context context = getContext();

			int mode = warpView.getWarp().getTilt();
			if (mode == 1) {
				modeButton.setText(getString(context, 545));

			} else if (mode == 2) {
				modeButton.setText(getString(context, 542));

			} else {
				modeButton.setText(getString(context, 544));
			}

			flipButton.setImageDrawable(getTintedIcon(context, warpView.getWarp().isLtrText() ?
				R.drawable.ic_ltr : R.drawable.ic_rtl));
		}
	}

	/**
	 * Controls shown on the "options" tab: presets, bend/spacing/size sliders, direction and flips.
	 */
	private static class WarpOptionsView extends LinearLayout {
		/**
		 * Holds exactly four buttons, one for each of the first four presets; later presets appear
		 * only in the popup.
		 */
		private final ImageButton[]		 presetButtons;
		private final List<ShapeFactory.WarpPreset> presetList;
		private final Button 			 modeButton;
		private final Button 			 bendButton;
		private final Button 	 		 spacingButton;
		private final Button 		 	 sizeButton;
		private final ImageButton directionButton;
		private final ImageButton rotationButton;
		private final ImageButton moreButton;
		private final WarpView	  warpView;

		public WarpOptionsView(Context context, WarpView warpView) {
			super(context);
			setOrientation(VERTICAL);
			this.warpView = warpView;

			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(HORIZONTAL);
			addView(layout);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
			params.weight = 1f;

			ColorStateList tint = getIconTintColor(context);
			// The loop below calls get(i) for i from 0 to 3, so the preset list must hold at least
			// four entries or construction throws.
			presetList 		 = ShapeFactory.getInstance(context).getWarpPresets(context);
			presetButtons    = new ImageButton[4];

			for (int i = 0; i < 4; i++) {
				final ShapeFactory.WarpPreset preset = presetList.get(i);
				// The preset name is the key used both for marking selection and for setShape.
				final String presetKey  = preset.name;

				ImageButton button = new ImageButton(context);
				button.setImageDrawable(tintDrawable(preset.createDrawable(context), tint));
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						selectPreset(presetKey);
						WarpOptionsView.this.warpView.getWarp().setShape(presetKey);
						WarpOptionsView.this.warpView.postInvalidate();
					}
				});
				layout.addView(button, params);
				presetButtons[i] = button;
			}

			moreButton = new ImageButton(context);
			moreButton.setImageDrawable(getTintedDrawable(context, R.drawable.ic_more, tint));
			moreButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					showPresetList();
				}
			});
			layout.addView(moreButton, params);

			layout = new LinearLayout(context);
			layout.setOrientation(HORIZONTAL);
			addView(layout);

			// Bend, spacing and size pass modes 0, 1 and 2 to showSliderPopup, which picks the
			// slider's range and target setting from that number.
			bendButton = new Button(context);
			bendButton.setText(getString(context, 142));
			bendButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					// The whole panel is passed as popupView, so the popup takes the panel's width
					// and aligns with its left edge rather than with the button.
					showSliderPopup(context, WarpOptionsView.this, v, 0);
				}
			});
			layout.addView(bendButton, params);

			spacingButton = new Button(context);
			spacingButton.setText(getString(context, 143));
			spacingButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					showSliderPopup(context, WarpOptionsView.this, v, 1);
				}
			});
			layout.addView(spacingButton, params);

			sizeButton = new Button(context);
			sizeButton.setText(getString(context, 144));
			sizeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					showSliderPopup(context, WarpOptionsView.this, v, 2);
				}
			});
			layout.addView(sizeButton, params);

			layout = new LinearLayout(context);
			layout.setOrientation(HORIZONTAL);
			addView(layout);

			modeButton = new Button(context);
			modeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					// cycles the direction mode 1 -> 2 -> 0 -> 1
					int mode = WarpOptionsView.this.warpView.getWarp().getShapeTilt();
					if (mode   == 1) {
						mode   = 2;

					} else if (mode == 2) {
						mode   = 0;

					} else {
						mode   = 1;
					}

					// Same cycle as the tilt button, but on the shape tilt; refresh() then also
					// enables or disables the bend and size buttons for the new mode.
					WarpOptionsView.this.warpView.getWarp().setShapeTilt(mode);
					WarpOptionsView.this.warpView.postInvalidate();
					refresh();
				}
			});
			layout.addView(modeButton, params);

			directionButton = new ImageButton(context);
			directionButton.setOnClickListener(new OnClickListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View v) {

					boolean flag = !WarpOptionsView.this.warpView.getWarp().isShapeLtr();
					directionButton.setImageDrawable(getTintedDrawable(context, flag ?
						R.drawable.ic_ltr : R.drawable.ic_rtl, tint));

					WarpOptionsView.this.warpView.getWarp().setShapeLtr(flag);
					WarpOptionsView.this.warpView.postInvalidate();
				}
			});
			layout.addView(directionButton, params);

			rotationButton = new ImageButton(context);
			rotationButton.setOnClickListener(new OnClickListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View v) {

					boolean flag = !WarpOptionsView.this.warpView.getWarp().isPathClockwise();
					rotationButton.setImageDrawable(getTintedDrawable(context, flag ?
						R.drawable.ic_cw : R.drawable.ic_ccw, tint));

					WarpOptionsView.this.warpView.getWarp().setPathClockwise(flag);
					WarpOptionsView.this.warpView.postInvalidate();
				}
			});
			layout.addView(rotationButton, params);

			refresh();
		}

		/*
		 * Marks the button of the given preset as selected; presets beyond the
		 * first four are represented by the "more" button.
		 */
		private void selectPreset(String key) {

			// Stays -1 when no preset has this name; then no inline button and not the more button
			// is selected.
			int index = -1;
			int count = presetList.size();
			for (int i = 0; i < count; i++) {
				if (presetList.get(i).name.equals(key)) {
					index = i;
					break;
				}
			}

			// Index 0 to 3 highlights one inline button; for example, index 6 clears all four and
			// selects the more button instead.
			for (int i = 0; i < 4; i++) {
				presetButtons[i].setSelected(i == index);
			}

			moreButton.setSelected((index >= 4));
		}

		/**
		 * Shows the remaining presets in a popup, four per row.
		 */
		private void showPresetList() {
			Context context = getContext();

			final DropDownPopup popup = new DropDownPopup(context);
			LinearLayout layout 	  = new LinearLayout(context);
			layout.setOrientation(VERTICAL);

			int sizeClass = ScreenUtils.getSizeClass(context);
			// Size classes below 2 get 70dp buttons, and larger ones get 80dp.
			int minWidth  = dpToPx(context, sizeClass < 2 ? 70 : 80);

			ColorStateList tint = getIconTintColor(context);
			String 	presetKey   = warpView.getWarp().getShape();
			LinearLayout rowView = null;

			// Starts at 4 because the first four presets are already shown inline.
			for (int i = 4, count = presetList.size(); i < count; i++) {

				// Starts a new row at i = 4, 8, 12 and so on, giving rows of four: presets 4 to 7,
				// then 8 to 11.
				if ((rowView == null)
						|| ((i % 4) == 0)) {
					rowView	  = new LinearLayout(context);
					rowView.setOrientation(HORIZONTAL);
					layout.addView(rowView);
				}

				final ShapeFactory.WarpPreset preset = presetList.get(i);
				final String key = preset.name;
				// Captured once, when the popup opens; tapping the preset that was already current
				// only closes the popup.
				final boolean selected = preset.name.equals(presetKey);

				ImageButton button = new ImageButton(context);
				button.setImageDrawable(tintDrawable(preset.createDrawable(context), tint));
				button.setMinimumWidth(minWidth);
				button.setSelected(selected);
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						popup.hidePopup();
						if (!selected) {
							selectPreset(key);
							warpView.getWarp().setShape(key);
							warpView.postInvalidate();
						}
					}
				});
				rowView.addView(button);
			}

			ScrollView scrollView = new ScrollView(context);
			// Keeps the scrollbar from fading, so it stays visible while the list scrolls.
			scrollView.setScrollbarFadingEnabled(false);
			scrollView.addView(layout);

			popup.setContentView(scrollView);
			popup.showCentered(moreButton);
		}

		/**
		 * Shows a slider popup for bend (0), spacing (1) or size (2).
		 */
		private void showSliderPopup(final Context context, final View popupView, View anchorView, final int mode) {

			DropDownPopup popup = new DropDownPopup(context);
			int padding  = dpToPx(context, 8);
			int maxWidth = dpToPx(context, 120);

			LinearLayout layout = new LinearLayout(context);
			layout.setPadding(padding, padding, padding, padding);
			layout.setOrientation(HORIZONTAL);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			// Minimum width equals the panel's width, so the popup spans the whole panel.
			layout.setMinimumWidth(popupView.getWidth());

			// Each mode sets a label, a slider range and the starting value: bend 0 to 100,
			// spacing 25 to 100, size 100 to 300.
			String text; int min, max, value;
			if (mode == 0) {
				text = getString(context, 142);
				min  = 0; max = 100;
				value = warpView.getWarp().getOffset();

			} else if (mode == 1) {
				text = getString(context, 143);
				min  = 25; max = 100;
				value = warpView.getWarp().getSpacing();

			} else {
				text = getString(context, 144);
				min  = 100; max = 300;
				value = warpView.getWarp().getLength();
			}

			LSlider slider = new LSlider(context);
			slider.setRange(min, max);
			slider.setProgress(value);
			// Every progress change is written into the warp at once and redrawn; closing the
			// popup does not revert it.
			slider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
				@Override
				public void onStartTracking(LSlider picker) {}

				@Override
				public void onStopTracking(LSlider picker) {}

				@Override
				public void onProgressChanged2(LSlider picker, int progress, boolean isFromUser) {

					if (mode == 0 ) {
						warpView.getWarp().setOffset(progress);

					} else if (mode == 1) {
						warpView.getWarp().setSpacing(progress);

					} else {
						warpView.getWarp().setLength(progress);
					}
					warpView.postInvalidate();
				}

				@Override
				public String formatValue(int value) {
					// Shows the raw slider value with a percent sign, for example 150 as "150%".
					return value + "%";
				}
			});

			LRangeButton valueView = new LRangeButton(slider, context);
			valueView.setText(text);
			valueView.setMaxWidth(maxWidth);
			layout.addView(valueView, new LinearLayout.LayoutParams(-2, -2) {
				{ rightMargin = dpToPx(context, 8); }
			});

			layout.addView(slider, new LinearLayout.LayoutParams(-1, -2) {
				{ weight = 1f; }
			});

			popup.setContentView(layout);

			// Both screen positions are read so the popup can be shifted from the button to the
			// panel's left edge.
			int[] popupLocation 	= new int[2];
			int[] anchorLocation	= new int[2];
			popupView.getLocationOnScreen(popupLocation);
			anchorView.getLocationOnScreen(anchorLocation);

			// The x offset is the panel's left minus the button's left; for example, a panel at 16
			// and a size button at 240 give -224, moving the popup back to the panel's edge.
			popup.showAligned(anchorView, popupLocation[0] - anchorLocation[0], 0);
		}

		/**
		 * Updates the button labels, states and icons from the current warp settings.
		 */
		@SuppressWarnings("deprecation")
		public void refresh() {
			Context context = getContext();

			// Selection is recomputed from the warp's shape name, so presets picked from the popup
			// also highlight the more button.
			selectPreset(warpView.getWarp().getShape());
			int mode = warpView.getWarp().getShapeTilt();

			// Mode 2 disables bend and size, and the other modes enable them; spacing stays
			// enabled in every mode.
			if (mode == 1) {
				modeButton.setText(getString(context, 545));
				bendButton.setEnabled(true);
				sizeButton.setEnabled(true);

			} else if (mode == 2) {
				modeButton.setText(getString(context, 542));
				bendButton.setEnabled(false);
				sizeButton.setEnabled(false);

			} else {
				modeButton.setText(getString(context, 544));
				bendButton.setEnabled(true);
				sizeButton.setEnabled(true);
			}

			ColorStateList tint = getIconTintColor(context);
			// Both icons are derived from the warp, so after a reset or a preset load they match
			// the stored flags.
			directionButton.setImageDrawable(getTintedDrawable(context, warpView.getWarp().isShapeLtr() ?
				R.drawable.ic_ltr : R.drawable.ic_rtl, tint));

			rotationButton.setImageDrawable(getTintedDrawable(context, warpView.getWarp().isPathClockwise() ?
				R.drawable.ic_cw : R.drawable.ic_ccw, tint));
		}
	}

	/**
	 * Shows the warp editor for a text item; vertical text only gets an alert.
	 */
	public static void show(final Context context, final TextItem textItem, final TextObjectCallback callback) {
		// Orientation 1 only shows an alert and returns before any popup is built.
		if (textItem.getOrientation() == 1) {
			((BaseActivity) context).showAlert(getString(context, 546), null, null);
			return;
		}

		final PopupBuilder popup = new PopupBuilder(context);
		LinearLayout layout  	 = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		final WarpView warpView  = new WarpView(context);
		warpView.setTextObject(textItem);
		// Weight 1 lets the preview take all the height that the tab bar and the options panel
		// leave free.
		layout.addView(warpView, new LinearLayout.LayoutParams(-1, -1) {
			{ weight = 1f;	}
		});

		final LTabBar tabBar = new LTabBar(context);
		tabBar.setItems(new String[] {
			getString(context, 543),
			getString(context, 525),
			getString(context, 579),
		}, -1);
		layout.addView(tabBar);

		FrameLayout optionsLayout = new FrameLayout(context);
		layout.addView(optionsLayout, new LinearLayout.LayoutParams(-1, -2) {
			{ topMargin = leftMargin = rightMargin = dpToPx(context, 8); }
		});

		FrameLayout.LayoutParams flParams = new FrameLayout
			.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		// Both panels sit full-size in the same FrameLayout; only their visibility decides which
		// one shows.
		final WarpShapeView  shapeView 	 = new WarpShapeView(context, warpView);
		optionsLayout.addView(shapeView, flParams);

		final WarpOptionsView optionsView = new WarpOptionsView(context, warpView);
		optionsLayout.addView(optionsView, flParams);

		tabBar.setOnSelectListener(new LTabBar.OnSelectListener() {
			@Override
			public boolean onSelect(int index, String item) {

				// Tab 0 sets warp type 0 and tab 1 sets type 1, so switching tabs also changes how
				// the text is warped.
				if (index == 0) {
					optionsView.setVisibility(View.INVISIBLE);
					shapeView.setVisibility(View.VISIBLE);
					warpView.getWarp().setType(0);
					warpView.postInvalidate();

				} else if (index == 1) {
					shapeView.setVisibility(View.INVISIBLE);
					optionsView.setVisibility(View.VISIBLE);
					warpView.getWarp().setType(1);
					warpView.postInvalidate();

				} else {
					// the presets tab opens a dialog and is never selected itself
					AppDatabase.Preset preset = new AppDatabase.Preset();
					// The current warp is serialized under "data" so the preset dialog can store
					// it as a new preset.
					preset.putString("data", warpView.getWarp().serialize());

					new PresetDialog((BaseActivity) context, "Object.Text.Warp")
						.showPresets(new PresetDialog.PresetListener() {
						@Override
						public void onSelect(AppDatabase.Preset preset) {
							// A preset with no "data" entry is parsed from an empty string.
							warpView.getWarp().parse(preset.getString("data", ""));
							// Type 1 selects the options tab and any other type selects the shape
							// tab; the spline and both panels are then rebuilt, because parsing
							// can change every setting.
							tabBar.setSelectedItem(warpView.getWarp().getType() != 1 ? 0 : 1);

							warpView.updateSpline();
							shapeView.refresh();
							optionsView.refresh();
						}
					}, preset);
					// Returning false leaves the previously selected tab selected.
					return false;
				}
				return true;
			}
		});

		// The first tab comes from the item's warp type: 0 opens the shape tab, and any other
		// value opens the options tab.
		tabBar.setSelectedItem(textItem.getWarp().getType() == 0 ?
			0 : 1
		);

		// Button ids 2, 1 and 0 are handled below as cancel, reset and apply.
		popup.setButtonText(2, getString(context, 46));
		popup.setButtonText(1, getString(context, 51));
		popup.setButtonText(0, getString(context, 48));

		popup.setButtonListener(new PopupBuilder.ButtonListener() {
			@Override
			public void onButtonClick(PopupBuilder popup, int id) {

				if (id == 2) {
					popup.dismiss2();

				} else if (id == 1) {
					// Reset works on the preview only; both panels are refreshed so their controls
					// match the reset warp.
					warpView.resetWarp();
					shapeView.refresh();
					optionsView.refresh();

				} else if (id == 0) {
					// The item's warp changes only here, after the popup is dismissed; cancel
					// discards every edit.
					popup.dismiss2();
					textItem.getWarp().copyFrom(warpView.getWarp());

					// A failure in the callback is printed and not rethrown, so it does not escape
					// the click handler once the warp is copied.
					try { callback.onObjectChanged(textItem);
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
		});

		popup.setCustomView(layout);
		// Padding mode 0 and a 100 by 100 percent size make the popup fill the screen around the
		// preview.
		popup.setPaddingMode(0);
		popup.setPercentSize(100, 100);
		popup.show();
	}

}
