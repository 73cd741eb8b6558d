/*
 * Builds and shows a tabbed dialog that edits one shape's type, fill, stroke and shadow through a
 * live preview. Every control writes its change straight into that preview. The preview is first
 * loaded by applyShape from the key, the previous shape and the status, and each control reads its
 * starting value from it. On the confirm button the preview yields a shape object, new or
 * replacing the previous one, which goes to the callback. Whenever the dialog is dismissed, the
 * preview is saved under the key. As a PickerTarget, the class hides the dialog while a colour
 * view picks and forwards picked colours to that view, so showShapePopup must run before
 * disablePopup, enablePopup or refresh.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.locale.LocaleManager;

import com.iuarshi.android.photo.editor.R;

import java.util.ArrayList;

import lib.shape.GradientFill;
import lib.shape.SettingsStore;
import lib.shape.ShapeFactory;
import lib.storage.ScreenUtils;
import lib.ui.widget.ColorPicker;
import lib.ui.widget.DropDownPopup;
import lib.ui.widget.LColorCodeView;
import lib.ui.widget.LGraphicColorView;
import lib.ui.widget.LRangeButton;
import lib.ui.widget.LSlider;
import lib.ui.widget.LTabBar;
import lib.ui.widget.PickerTarget;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.WidgetUtils;

public class ShapePopup implements PickerTarget {
	
	/**
	 * Copied into the fill and stroke colour views only when showShapePopup builds them, so a
	 * later change affects only the next dialog shown.
	 */
	private boolean pickerEnabled = false;
	/**
	 * The colour view that is picking right now. onPickStart sets it and onPickEnd or refresh
	 * clears it; while it is null, picker colours are dropped.
	 */
	private PickerTarget pickerTarget;
	/**
	 * The most recent dialog shown. It stays null until showShapePopup runs, so disablePopup,
	 * enablePopup and refresh would throw a NullPointerException before that.
	 */
	private PopupBuilder popup;
	
	public void setPickerEnabled(boolean value) {
		pickerEnabled = value;
	}
	
	/**
	 * Shows a drop-down with a range button and a slider that edits the gradient angle, of the
	 * fill when isfill is true and of the stroke otherwise. Each slider move is written to the
	 * preview at once.
	 */
	private void showAnglePopup(Context context, final ShapeView preview, View anchor, final View view, final boolean isfill) {
		
		DropDownPopup popupMenu = new DropDownPopup(context);
		int padding = LocaleManager.dpToPx(context, 6);
		int widthMax = LocaleManager.dpToPx(context, 120);
		
		LinearLayout layout = new LinearLayout(context);
		
		layout.setPadding(padding, padding, padding, padding);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		// Callers pass the whole inflated content as anchor, so the popup is at least as wide as
		// the dialog.
		layout.setMinimumWidth(anchor.getWidth());
		
		final LSlider slider = new LSlider(context);
		
		// the slider shows the angle shifted by 180 degrees
		slider.setRange(0, 359);
		// A stored angle of 90 shows as (90+180)%360 = 270; moving to 270 stores (270+180)%360 =
		// 90 again. The round trip gives back the same value and keeps stored angles in 0..359.
		slider.setProgress(((isfill ? preview.getGradientAngle() : preview.getStrokeGradientAngle()) + 180) % 360);
		slider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
			
			@Override
			public void onStopTracking(LSlider view) {}
			
			@Override
			public void onStartTracking(LSlider view) {}
			
			@Override
			public void onProgressChanged2(LSlider view, int progress, boolean fromTouch) {
				if (isfill) {
					preview.setGradientAngle((progress + 180) % 360);
				} else {
					preview.setStrokeGradientAngle((progress + 180) % 360);
				}
			}
			
			@Override
			public String formatValue(int progress) {
				return progress + "°";
			}
		});
		
		LRangeButton btnDistance = new LRangeButton(slider, context);
		
		btnDistance.setText(LocaleManager.getString2(context, 125));
		btnDistance.setMaxWidth(widthMax);
		
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params1.rightMargin = LocaleManager.dpToPx(context, 8);
		layout.addView(btnDistance, params1);
		
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params2.weight = 1f;
		layout.addView(slider, params2);
		
		popupMenu.setContentView(layout);
		
		int[] anchorPos = new int[2];
		int[] viewPos = new int[2];
		
		anchor.getLocationOnScreen(anchorPos);
		view.getLocationOnScreen(viewPos);
		
		// The x offset is the anchor's screen x minus the button's screen x, so the popup lines up
		// with the anchor's left edge. For example, anchor at 0 and button at 300 gives -300.
		popupMenu.showAligned(view, anchorPos[0] - viewPos[0], 0);
	}
	
	/**
	 * Same layout as the angle popup, but the slider runs over 0..255 and edits the shape alpha.
	 * Each change also rewrites the opacity button's label.
	 */
	private void showOpacityPopup(Context context, final ShapeView preview, View anchor, final Button view) {
		
		DropDownPopup popupMenu = new DropDownPopup(context);
		int padding = LocaleManager.dpToPx(context, 6);
		int widthMax = LocaleManager.dpToPx(context, 120);
		
		LinearLayout layout = new LinearLayout(context);
		
		layout.setPadding(padding, padding, padding, padding);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setMinimumWidth(anchor.getWidth());
		
		final LSlider slider = new LSlider(context);
		
		slider.setRange(0, 0xFF);
		slider.setProgress(preview.getShapeAlpha());
		
		final String opacity = LocaleManager.getString2(context, 86);
		slider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
			
			@Override
			public void onStopTracking(LSlider view) {}
			
			@Override
			public void onStartTracking(LSlider view) {}
			
			@Override
			public void onProgressChanged2(LSlider source, int progress, boolean fromTouch) {
				preview.setShapeAlpha(progress);
				
				// The label reads the alpha back from the preview rather than using progress, so
				// it shows the value the preview actually kept.
				view.setText(opacity + " - " + preview.getShapeAlpha());
			}
			
			@Override
			public String formatValue(int progress) {
				return null;
			}
		});
		
		LRangeButton btnDistance = new LRangeButton(slider, context);
		
		btnDistance.setText(LocaleManager.getString2(context, 86));
		btnDistance.setMaxWidth(widthMax);
		
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params1.rightMargin = LocaleManager.dpToPx(context, 8);
		layout.addView(btnDistance, params1);
		
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params2.weight = 1f;
		layout.addView(slider, params2);
		
		popupMenu.setContentView(layout);
		
		int[] anchorPos = new int[2];
		int[] viewPos = new int[2];
		
		anchor.getLocationOnScreen(anchorPos);
		view.getLocationOnScreen(viewPos);
		
		popupMenu.showAligned(view, anchorPos[0] - viewPos[0], 0);
	}
	
	/**
	 * Recursively enables or disables every descendant of view except current; the skipped child's
	 * own subtree is not visited either. view itself keeps its state and must be a ViewGroup, or
	 * the cast throws.
	 */
	private void setChildrenEnabled(View view, boolean enable, View current) {
		ViewGroup viewgroup = (ViewGroup) view;

		for (int i = 0, n = viewgroup.getChildCount(); i < n; i++) {
			View child = viewgroup.getChildAt(i);

			if (child == current) {
				continue;
			}
			
			if (child instanceof ViewGroup) {
				child.setEnabled(enable);
				setChildrenEnabled(child, enable, current);
			} else {
				child.setEnabled(enable);
			}
		}
	}
	
	
	/**
	 * Only delegates to ShapeView.saveShapeProperty with the same arguments.
	 */
	public static void applyShape(String key, lib.shape.ShapeView shape, int status) {
		ShapeView.saveShapeProperty(key, shape, status);
	}
	
	/**
	 * A null previous means create mode. size sets the preview zoom and is also passed to both
	 * brush dialogs. key is used both to load the preview and to save it on dismissal.
	 */
	public void showShapePopup(final Context context, final String key, final float size, final lib.shape.ShapeView previous, int status, final SettingsStore store, final ShapeCallback callback) {
		final boolean create = previous == null;
		final View inflate = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.shape_popup, null);
		final ColorStateList tint = LocaleManager.getIconTintColor(context);
		final LinearLayout previewLayout = (LinearLayout) inflate.findViewById(R.id.preview_container);
		
		WidgetUtils.setBackgroundCompat(previewLayout, LocaleManager.getAssetDrawable(context, null));
		
		final ShapeView preview = new ShapeView(context);
		
		preview.setListener(store);
		preview.setZoom(size);
		preview.applyShape(key, previous, status);
		
		View[] groups = {
			inflate.findViewById(R.id.layout_shape),
			inflate.findViewById(R.id.layout_fill),
			inflate.findViewById(R.id.layout_stroke),
			inflate.findViewById(R.id.layout_shadow),
		};
		
		LTabBar tabbar = (LTabBar) inflate.findViewById(R.id.tabbar);
		String[] labels = {
			LocaleManager.getString2(context, 525),
			LocaleManager.getString2(context, 534),
			LocaleManager.getString2(context, 535),
			LocaleManager.getString2(context, 541),
		};
		
		// Restores the tab from the "ShapeTabIndex" property that the confirm handler writes.
		// Unparseable text keeps 0, and an out-of-range value such as "7" (7 >= 4) falls back to
		// 0.
		int index = 0;
		if (previous != null) {
			String check = (String) previous.getProperty("ShapeTabIndex");
			
			if (check != null) {
				try {
					index = Integer.parseInt(check);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				
				if (index < 0 || index >= labels.length) {
					index = 0;
				}
			}
		}
		
		tabbar.setItems(labels, index);
		// groups and labels share the same order, so the tab index picks the page directly.
		// INVISIBLE rather than GONE keeps the hidden pages' space in the layout.
		tabbar.setOnSelectListener(new LTabBar.OnSelectListener() {
			
			@Override
			public boolean onSelect(int index, String labels) {
				for (int i = 0; i < groups.length; i++) {
					groups[i].setVisibility(i == index ? View.VISIBLE : View.INVISIBLE);
				}
				
				return true;
			}
		});
		
		// Applies the same visibility rule for the starting index directly, without relying on the
		// select listener.
		for (int i = 0; i < groups.length; i++) {
			groups[i].setVisibility(i == index ? View.VISIBLE : View.INVISIBLE);
		}
		
		final ImageButton linePatternButton = (ImageButton) inflate.findViewById(R.id.line_pattern_button);
		// The line pattern button is shown only while the preview reports its shape as ready; this
		// is checked again after every shape-type click.
		linePatternButton.setVisibility(preview.isShapeReady() ? View.VISIBLE : View.GONE);
		
		// The shape grid below holds one button per factory entry, in the order getShapes returns
		// them.
		final ArrayList<ShapeFactory.ShapeEntry> shapes = ShapeFactory.getInstance(context).getShapes(context);
		final int shapeCount = shapes.size();
		final ImageButton[] shapeButtons = new ImageButton[shapeCount];
		
		int number = 0;
		final ScrollView shapeLayout = (ScrollView) inflate.findViewById(R.id.layout_shape);
		final LinearLayout container = new LinearLayout(context);
		
		container.setOrientation(LinearLayout.VERTICAL);
		shapeLayout.addView(container);
		
		LinearLayout layout = null;
		LinearLayout.LayoutParams paramsShape = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsShape.weight = 1;
		
		for (int i = 0; i < shapeCount; i++) {
			final String shapeId = shapes.get(i).getName();
			
			// Starts a new row every four buttons, so 10 shapes give rows of 4, 4 and 2.
			if (layout == null || i % 4 == 0) {
				layout = new LinearLayout(context);
				
				layout.setOrientation(LinearLayout.HORIZONTAL);
				container.addView(layout);
			}
			
			ImageButton imageView = new ImageButton(context);
			
			imageView.setImageDrawable(LocaleManager.tintDrawable(shapes.get(i).getDrawable(context), tint));
			imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					preview.setShapeType(shapeId);
					
					// Marks as selected each button whose entry name equals the chosen id and
					// clears all others.
					for (int j = 0; j < shapeCount; j++) {
						shapeButtons[j].setSelected(shapes.get(j).getName().equals(shapeId));
					}
					
					linePatternButton.setVisibility(preview.isShapeReady() ? View.VISIBLE : View.GONE);
					EffectPanels.loadImage(linePatternButton, preview.getShapeLabel(), tint);
				}
			});
			imageView.setSelected(shapeId.equals(preview.getShapeName()));
			layout.addView(imageView, paramsShape);
			
			shapeButtons[i] = imageView;
			// After the loop, number equals shapeCount.
			number = i + 1;
		}
		
		// fill the last row with empty cells so the buttons keep the same width
		if (number % 4 != 0) {
			// With 10 shapes, number % 4 is 2, so two TextViews fill cells 2 and 3. With no
			// shapes, number is 0 and this is skipped, which matters because layout is still null
			// then.
			for (int i = number % 4; i < 4; i++) {
				layout.addView(new TextView(context), paramsShape);
			}
		}
		
		LGraphicColorView viewFill = (LGraphicColorView) inflate.findViewById(R.id.fill_color);
		
		viewFill.setPickerEnabled(pickerEnabled);
		viewFill.setColor(preview.getFillColors());
		// Starting a pick hides the dialog and makes this view the target of setPickerColor;
		// ending it clears the target and shows the dialog again.
		viewFill.setOnEventListener(new LGraphicColorView.OnEventListener() {
			
			@Override
			public void onPickStart(LGraphicColorView view) {
				disablePopup();
				pickerTarget = view;
			}
			
			@Override
			public void onPickEnd(LGraphicColorView view) {
				pickerTarget = null;
				enablePopup();
			}
			
			@Override
			public void onColorChanged(LGraphicColorView view, GradientFill fill) {
				preview.setFillColors(fill);
			}
		});
		
		final ImageButton fillGradientAngle = (ImageButton) inflate.findViewById(R.id.fill_gradient_angle);
		
		fillGradientAngle.setImageResource(R.drawable.ic_gradient);
		fillGradientAngle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showAnglePopup(context, preview, inflate, fillGradientAngle, true);
			}
		});
		
		final ImageButton fillStyle = (ImageButton) inflate.findViewById(R.id.fill_style);
		
		fillStyle.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_style, tint));
		fillStyle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The one-element array lets onApply read the settings the dialog edited. Only
				// hardness is read back, and 534 matches the fill tab label id.
				final BrushDialog.BrushSettings[] brush = new BrushDialog.BrushSettings[] {
					new BrushDialog.BrushSettings(-1, preview.getHardness(), -1, 534),
				};
				
				new BrushDialog(context, size, brush, 0, new BrushDialog.OnApplyListener() {
					
					@Override
					public void onApply() {
						preview.setHardness(brush[0].hardness);
					}
					
				});
			}
		});
		
		final View fillLayout0 = inflate.findViewById(R.id.layout_fill_row0);
		final View fillLayout1 = inflate.findViewById(R.id.layout_fill_row1);
		final Button fillButton = (Button) inflate.findViewById(R.id.fill_button);
		
		fillButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Toggles the button: selected means fill is on. The controls in both fill rows,
				// apart from this button, follow that state.
				fillButton.setSelected(!fillButton.isSelected());
				
				if (fillButton.isSelected()) {
					setChildrenEnabled(fillLayout0, true, fillButton);
					setChildrenEnabled(fillLayout1, true, fillButton);
					fillButton.setText(LocaleManager.getString2(context, 74));
				} else {
					setChildrenEnabled(fillLayout0, false, fillButton);
					setChildrenEnabled(fillLayout1, false, fillButton);
					fillButton.setText(LocaleManager.getString2(context, 75));
				}
				
				preview.setFillEnabled(fillButton.isSelected());
			}
		});
		
		// Sets the starting state from the preview and applies the same enable and label rules as
		// a click, without toggling.
		fillButton.setSelected(preview.isFillEnabled());
		
		if (fillButton.isSelected()) {
			setChildrenEnabled(fillLayout0, true, fillButton);
			setChildrenEnabled(fillLayout1, true, fillButton);
			fillButton.setText(LocaleManager.getString2(context, 74));
		} else {
			setChildrenEnabled(fillLayout0, false, fillButton);
			setChildrenEnabled(fillLayout1, false, fillButton);
			fillButton.setText(LocaleManager.getString2(context, 75));
		}
		
		// Maps the generic picker's ratio, scale and flipped onto the preview's shape label,
		// offset and lock. dismiss resets the shape, and setRatio also refreshes the button image.
		EffectPanels.PickerCallback shapeCallback = new EffectPanels.PickerCallback() {
			
			@Override
			public String getRatio() {
				return preview.getShapeLabel();
			}

			@Override
			public void setRatio(String value) {
				preview.setShapeLabel(value);
				
				EffectPanels.loadImage(linePatternButton, value, tint);
			}

			@Override
			public int getScale() {
				return preview.getShapeOffset();
			}

			@Override
			public void setScale(int value) {
				preview.setShapeOffset(value);
			}

			@Override
			public boolean isFlipped() {
				return preview.isShapeLocked();
			}

			@Override
			public void setFlipped(boolean value) {
				preview.setShapeLocked(value);
			}

			@Override
			public void dismiss() {
				preview.resetShape();
			}
		};
		
		linePatternButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				EffectPanels.showRatioPicker(context, linePatternButton, shapeCallback);
			}
		});
		
		EffectPanels.loadImage(linePatternButton, preview.getShapeLabel(), tint);
		
		final Button opacityButton = (Button) inflate.findViewById(R.id.opacity_button);
		
		opacityButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showOpacityPopup(context, preview, inflate, opacityButton);
			}
		});
		// Uses the same "<label> - <alpha>" format that the opacity popup writes on each change.
		opacityButton.setText(LocaleManager.getString2(context, 86) + " - " + preview.getShapeAlpha());
		
		final Button blendMode = (Button) inflate.findViewById(R.id.blend_mode_button);
		
		blendMode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The blend mode picker is run by the preview's transform object; the button label
				// here is set from that object's label once, below.
				preview.getTransform().showPicker(context, blendMode, null, null);
			}
		});
		blendMode.setText(preview.getTransform().getLabel(context));
		
		LGraphicColorView viewStroke = (LGraphicColorView) inflate.findViewById(R.id.stroke_color);
		
		viewStroke.setPickerEnabled(pickerEnabled);
		viewStroke.setColor(preview.getStrokeColors());
		viewStroke.setOnEventListener(new LGraphicColorView.OnEventListener() {
			
			@Override
			public void onPickStart(LGraphicColorView view) {
				disablePopup();
				pickerTarget = view;
			}
			
			@Override
			public void onPickEnd(LGraphicColorView view) {
				pickerTarget = null;
				enablePopup();
			}
			
			@Override
			public void onColorChanged(LGraphicColorView view, GradientFill fill) {
				preview.setStrokeColors(fill);
			}
		});
		
		// Same angle popup as the fill button, with isfill false so it edits the stroke gradient
		// angle.
		final ImageButton strokeGradientAngle = (ImageButton) inflate.findViewById(R.id.stroke_gradient_angle);
		
		strokeGradientAngle.setImageResource(R.drawable.ic_gradient);
		strokeGradientAngle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showAnglePopup(context, preview, inflate, strokeGradientAngle, false);
			}
		});
		
		final ImageButton strokeStyle = (ImageButton) inflate.findViewById(R.id.stroke_style);
		
		strokeStyle.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_style, tint));
		strokeStyle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// As with fill, only the hardness field is read back, here into the stroke
				// hardness; 535 matches the stroke tab label id.
				final BrushDialog.BrushSettings[] brush = new BrushDialog.BrushSettings[] {
					new BrushDialog.BrushSettings(-1, preview.getStrokeHardness(), -1, 535),
				};
				
				new BrushDialog(context, size, brush, 0, new BrushDialog.OnApplyListener() {
					
					@Override
					public void onApply() {
						preview.setStrokeHardness(brush[0].hardness);
					}
					
				});
			}
		});
		
		// The thickness slider is built in code, not inflated. It runs over 0..100, and weight 1
		// lets it take the width left after the range button.
		final LinearLayout strokeThickness = (LinearLayout) inflate.findViewById(R.id.stroke_thickness_layout);
		final LSlider strokeSlider = new LSlider(context);
		
		strokeSlider.setRange(0, 100);
		strokeSlider.setProgress(preview.getStrokeThickness());
		strokeSlider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
			
			@Override
			public void onStopTracking(LSlider view) {}
			
			@Override
			public void onStartTracking(LSlider view) {}
			
			@Override
			public void onProgressChanged2(LSlider view, int progress, boolean fromTouch) {
				preview.setStrokeThickness(progress);
			}
			
			@Override
			public String formatValue(int progress) {
				return progress + "px";
			}
		});
		
		LRangeButton btnStrokeThickness = new LRangeButton(strokeSlider, context);
		
		btnStrokeThickness.setText(LocaleManager.getString2(context, 132));
		btnStrokeThickness.setMaxWidth(LocaleManager.dpToPx(context, 120));
		
		strokeThickness.addView(btnStrokeThickness);
		
		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params3.weight = 1f;
		strokeThickness.addView(strokeSlider, params3);
		
		final ImageButton patternButton = (ImageButton) inflate.findViewById(R.id.stroke_pattern_button);
		
		// Maps the generic picker onto the stroke pattern, its interval and the round cap. dismiss
		// does nothing here, unlike the shape picker, which resets the shape.
		EffectPanels.PickerCallback strokeCallback = new EffectPanels.PickerCallback() {
			
			@Override
			public String getRatio() {
				return preview.getStrokePattern();
			}
			
			@Override
			public void setRatio(String value) {
				preview.setStrokePattern(value);
				
				EffectPanels.loadImage(patternButton, value, tint);
			}
			
			@Override
			public int getScale() {
				return preview.getStrokePatternInterval();
			}
			
			@Override
			public void setScale(int value) {
				preview.setStrokePatternInterval(value);
			}
			
			@Override
			public boolean isFlipped() {
				return preview.isRoundCap();
			}
			
			@Override
			public void setFlipped(boolean value) {
				preview.setRoundCap(value);
			}
			
			@Override
			public void dismiss() {}
		};
		
		patternButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				EffectPanels.showRatioPicker(context, patternButton, strokeCallback);
			}
		});
		
		EffectPanels.loadImage(patternButton, preview.getStrokePattern(), tint);
		
		// The shadow sliders come from the layout and are tied to their range buttons through
		// setSlider. Distance and blur run over 0..100 and are shown as percent.
		final LSlider shadowDistance = (LSlider) inflate.findViewById(R.id.shadow_distance_slider);
		
		shadowDistance.setRange(0, 100);
		shadowDistance.setProgress(preview.getShadowDistance());
		shadowDistance.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
			
			@Override
			public void onStopTracking(LSlider view) {}
			
			@Override
			public void onStartTracking(LSlider view) {}
			
			@Override
			public void onProgressChanged2(LSlider view, int progress, boolean fromTouch) {
				preview.setShadowDistance(progress);
			}
			
			@Override
			public String formatValue(int progress) {
				return progress + "%";
			}
		});
		
		final LRangeButton btnDistance = (LRangeButton) inflate.findViewById(R.id.shadow_distance_button);
		
		btnDistance.setText(LocaleManager.getString2(context, 117));
		btnDistance.setSlider(shadowDistance);
		
		final LSlider shadowAngle = (LSlider) inflate.findViewById(R.id.shadow_angle_slider);
		
		// The shadow angle runs over 0..360 and goes to the preview unshifted, unlike the gradient
		// angle slider.
		shadowAngle.setRange(0, 360);
		shadowAngle.setProgress(preview.getShadowAngle());
		shadowAngle.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
			
			@Override
			public void onStopTracking(LSlider view) {}
			
			@Override
			public void onStartTracking(LSlider view) {}
			
			@Override
			public void onProgressChanged2(LSlider view, int progress, boolean fromTouch) {
				preview.setShadowAngle(progress);
			}
			
			@Override
			public String formatValue(int progress) {
				return progress + "°";
			}
		});
		
		final LRangeButton btnAngle = (LRangeButton) inflate.findViewById(R.id.shadow_angle_button);
		
		btnAngle.setText(LocaleManager.getString2(context, 116));
		btnAngle.setSlider(shadowAngle);
		
		final LSlider shadowBlur = (LSlider) inflate.findViewById(R.id.shadow_blur_slider);
		
		shadowBlur.setRange(0, 100);
		shadowBlur.setProgress(preview.getShadowBlur());
		shadowBlur.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
			
			@Override
			public void onStopTracking(LSlider view) {}
			
			@Override
			public void onStartTracking(LSlider view) {}
			
			@Override
			public void onProgressChanged2(LSlider view, int progress, boolean fromTouch) {
				preview.setShadowBlur(progress);
			}
			
			@Override
			public String formatValue(int progress) {
				return progress + "%";
			}
		});
		
		final LRangeButton btnBlur = (LRangeButton) inflate.findViewById(R.id.shadow_blur_button);
		
		btnBlur.setText(LocaleManager.getString2(context, 540));
		btnBlur.setSlider(shadowBlur);
		
		final LColorCodeView shadowColor = (LColorCodeView) inflate.findViewById(R.id.shadow_color);
		
		shadowColor.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The picker starts from the preview's shadow colour and, when dismissed, writes
				// the result to both the preview and the swatch.
				ColorPicker picker = new ColorPicker() {
					
					@Override
					public int getDefaultColor() {
						return preview.getShadowColor();
					}
					
					@Override
					public void onDismissed(int color) {
						preview.setShadowColor(color);
						shadowColor.setColor(color);
					}
				};
				picker.setTitle(LocaleManager.getString2(context, 541));
				picker.show(context);
			}
		});
		
		shadowColor.setColor(preview.getShadowColor());
		
		final ImageButton clearButton = (ImageButton) inflate.findViewById(R.id.shadow_clear);
		
		clearButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_close, tint));
		clearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Resets only the distance and blur sliders; the angle and colour stay as they
				// are.
				shadowDistance.setProgress(0);
				shadowBlur.setProgress(0);
			}
		});
    	
		final PopupBuilder dialog = new PopupBuilder(context);
		
		// Button 0 confirms; the handler treats any other index, including 2, as cancel.
		dialog.setButtonText(2, LocaleManager.getString2(context, 46));
		dialog.setButtonText(0, LocaleManager.getString2(context, 48));
		dialog.setButtonListener(new PopupBuilder.ButtonListener() {
			
			@Override
			public void onButtonClick(PopupBuilder dialog, int which) {
				// The dialog is dismissed before the result is delivered, whichever button was
				// pressed.
				dialog.dismiss2();
				
				if (which == 0) {
					if (create) {
						if (callback != null) {
							try {
								// replaceShape(null) builds a new object. Any exception from
								// building it or from onCreate is swallowed, so that press
								// delivers nothing and does not call onCancel.
								lib.shape.ShapeView shapeObject = preview.replaceShape(null);
								
								// Stores the open tab as text so the next edit of this shape
								// reopens on the same tab.
								shapeObject.setProperty("ShapeTabIndex", "" + tabbar.getSelectedItem());
								callback.onCreate(shapeObject);
							} catch (Exception ex) {}
						}
					} else {
						// In edit mode the new object replaces previous; only onUpdate is wrapped
						// in try, so errors from replaceShape or onFinish propagate.
						lib.shape.ShapeView shapeObject = preview.replaceShape(previous);
						
						shapeObject.setProperty("ShapeTabIndex", "" + tabbar.getSelectedItem());
						
						// onFinish runs only when the shape type differs from the
						// previous one, so edits that keep the same type skip it.
						if (!preview.isSameShape(previous)) {
							shapeObject.onFinish();
						}
						
						try {
							callback.onUpdate(previous, shapeObject);
						} catch (Exception ex) {}
					}
				} else {
					try {
						callback.onCancel();
					} catch (Exception ex) {}
				}
			}
		});
		
		// Saves the preview under key however the dialog closes, including cancel.
		dialog.setDismissListener(new PopupBuilder.DismissListener() {
			
			@Override
			public void onDismiss2(PopupBuilder dialog) {
				preview.saveShape(key);
			}
		});
		
		// Sets the preview height to 100dp when the screen size class is below 2 and 160dp
		// otherwise, then redraws. It is called once here to size the preview before it is added,
		// then registered for later closes.
		PopupBuilder.CloseListener closeListener = new PopupBuilder.CloseListener() {
			
			@Override
			public void onClose() {
				int height = ScreenUtils.getSizeClass(context) < 2 ? 100 : 160;
				
				preview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LocaleManager.dpToPx(context, height)));
				preview.requestRedraw();
			}
		};
		
		closeListener.onClose();
		previewLayout.addView(preview);
		dialog.setCloseListener(closeListener);
		
		dialog.setCustomView(inflate);
		dialog.setPaddingMode(0);
		dialog.setPercentSize(100, 0);
		dialog.show();
		
		// Stored after show so the PickerTarget methods act on this dialog; each new call replaces
		// it.
		popup = dialog;
	}
	
	/**
	 * Hides the dialog without dismissing it, so the preview and control state survive while a
	 * colour is picked.
	 */
	public void disablePopup() {
		popup.setVisible(false);
	}
	
	public void enablePopup() {
		popup.setVisible(true);
	}
	
	@Override
	public void setPickerColor(int color) {
		if (pickerTarget != null) {
			pickerTarget.setPickerColor(color);
		}
	}
	
	@Override
	public void refresh() {
		if (pickerTarget != null) {
			pickerTarget.refresh();
			pickerTarget = null;
		}
		
		popup.dismiss2();
	}
	
	/**
	 * Receives the result of the dialog. The button handler calls at most one of these per press:
	 * onCreate in create mode, onUpdate with the old and new objects in edit mode, and onCancel
	 * otherwise.
	 */
	public interface ShapeCallback {
		
		public void onCreate(lib.shape.ShapeView result);
		public void onUpdate(lib.shape.ShapeView target, lib.shape.ShapeView result);
		public void onCancel();
	}
	
}
