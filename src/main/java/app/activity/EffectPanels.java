/*
 * Builds the popup panels that edit one group of properties on an EditableItem.
 * createPropertyPanel picks rows of sliders, buttons and checkboxes by an integer type code, and
 * each control writes straight into the item and then calls AdjustListener.onChanged with that
 * item and the same type code. Each row is a TableRow tagged with its label text, and
 * addTagButtons can turn such a table into a view that shows one row at a time, switched by
 * buttons built from those tags. The position panel opens showSizeDialog, and the dash-pattern
 * rows open showRatioMenu, which draws each entry of the shared ratios array with LineDrawable.
 * showRatioPicker offers the same grid through a PickerCallback instead of a ShapeView. Every
 * AdjustListener call is wrapped so that an exception is printed and the change already applied to
 * the item stays in place.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.Space;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import app.activity.image.AdvancedSizeDialog;
import app.activity.image.PresetDialog2;
import app.locale.LocaleManager;
import lib.shape.AndroidCompat;
import lib.shape.EditableItem;
import lib.shape.GradientFill;
import lib.shape.LineDrawable;
import lib.shape.MaskedImageView;
import lib.shape.ShapeView;
import lib.shape.TextItem;
import lib.shape.TriangleShape;
import lib.ui.widget.ColorPicker;
import lib.ui.widget.DropDownPopup;
import lib.ui.widget.LColorCodeView;
import lib.ui.widget.LGraphicColorView;
import lib.ui.widget.LRangeButton;
import lib.ui.widget.LSlider;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.WidgetUtils;

/**
 * Holds only static builders, the shared pattern list and the two callback interfaces. Nothing
 * here keeps per-instance state: each panel or dialog captures its item, listener and type code in
 * its own anonymous listeners.
 */
public class EffectPanels
{
	/**
	 * Dash-pattern names offered by both ratio grids, in display order. Each string is passed
	 * unchanged to LineDrawable and to the shape or callback setters. The grids place two entries
	 * per row, so these eight entries fill four rows and need no padding Space. A stored pattern
	 * that is not in this list leaves the grid's highlight on index 0.
	 */
	static final String[] ratios = new String[]{"", "1:1", "2:1", "2:1:1:1", "4:1", "4:1:1:1", "4:1:1:1:1:1", "4:1:2:1:2:1"};
	
	/**
	 * Turns the rows already in layout into pages: only one row is visible at a time, and a strip
	 * of buttons appended below switches between them. It must be called after all property rows
	 * are added, because the range of rows it controls is fixed from the child count at entry.
	 * Rows added after this call are neither hidden nor reachable from the strip.
	 */
	private static void addTagButtons(final Context context, final TableLayout layout, TableLayout.LayoutParams table_lp)
	{
		/* first row, last row, currently visible row */
		final int[] range = new int[]{0, layout.getChildCount() - 1, 0};
		// range[1] is taken before the tag row is added below, so this loop and the click handler
		// never hide the tag row itself. At the start only child 0 stays visible.
		for (int i = range[0]; i <= range[1]; ++i)
			layout.getChildAt(i).setVisibility(i == range[2] ? View.VISIBLE : View.GONE);

		// The tag row goes at the bottom of the table, after every property row, and it shares
		// their margins through table_lp.
		final TableRow row = new TableRow(context);
		row.setGravity(Gravity.CENTER_VERTICAL);
		layout.addView(row, table_lp);
		
		TableRow.LayoutParams lp = new TableRow.LayoutParams(
				TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT
		);
		lp.column = 0;
		lp.weight = 1;
		// Span 2 stretches the button strip across both the label column and the control column
		// used by the property rows.
		lp.span = 2;
		LinearLayout tag_layout = new LinearLayout(context);
		tag_layout.setOrientation(LinearLayout.HORIZONTAL);
		tag_layout.setGravity(Gravity.CENTER_VERTICAL);
		row.addView(tag_layout, lp);
		
		View.OnClickListener click_listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each button's tag is the child index it was built for, so a click shows exactly
				// that row and hides every other row from range[0] to range[1]. A button built for
				// child 2 shows row 2 and hides rows 0, 1 and 3.
				range[2] = (Integer) v.getTag();
				for (int i = range[0]; i <= range[1]; ++i)
					layout.getChildAt(i).setVisibility(i == range[2] ? View.VISIBLE : View.GONE);
			}
		};
		LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
		);
		ll_params.weight = 1;
		int tag_count = 0;
		for (int i = range[0]; i <= range[1]; i++)
		{
			View view = layout.getChildAt(i);
			Object tag = view.getTag();
			// Rows without a String tag get no button, but their visibility is still switched by
			// index. In createPropertyPanel each row sets its tag to its label text, which becomes
			// the button caption.
			if (tag == null || !(tag instanceof String))
				continue;
			
			Button button = WidgetUtils.newButton(context);
			button.setSingleLine(true);
			button.setText((String) tag);
			// The boxed Integer is what the click handler unboxes to find the row to show.
			button.setTag(Integer.valueOf(i));
			tag_layout.addView(button, ll_params);
			button.setOnClickListener(click_listener);
			// Counts real buttons so the padding loop below knows how many slots remain.
			tag_count += 1;
		}
		// Pads the strip with Spaces up to four equal-weight slots. For example, two buttons each
		// take a quarter of the width instead of half. With four or more tagged rows nothing is
		// added, and the buttons share the width evenly.
		for (; tag_count < 4; tag_count++)
		{
			tag_layout.addView(new Space(context), ll_params);
		}
	}
	
	/**
	 * Builds a DropDownPopup but does not show it. The content depends on type, and the controls
	 * start from the item's current values. A type code not handled below, or an item whose class
	 * the chosen branch does not check for, yields a popup with an empty table. min_width is the
	 * minimum width of the root. increment is used only by the position arrows. addTagButtons has
	 * an effect only in the branches that call the helper of that name.
	 */
	public static DropDownPopup createPropertyPanel(final Context context, int min_width, final boolean addTagButtons, final EditableItem item, final float increment, final int type, final AdjustListener listener)
	{
		final DropDownPopup popup = new DropDownPopup(context);
		
		// Margins are 4 dp with tag buttons and 6 dp without. They serve as the table's top margin
		// and as each row's bottom and side margins.
		int margin = LocaleManager.dpToPx(context, addTagButtons ? 4 : 6);
		// Caps each label button at 120 dp, so long labels leave room in the slider column.
		int ll_width = LocaleManager.dpToPx(context, 120);

		LinearLayout root = new LinearLayout(context);
		root.setMinimumWidth(min_width);
		root.setOrientation(LinearLayout.HORIZONTAL);

		TableLayout table_layout = new TableLayout(context);
		LinearLayout.LayoutParams ll_layout_params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
		);
		ll_layout_params.weight = 1;
		ll_layout_params.topMargin = margin;
		// Weight 1 lets the table fill the root's width beyond min_width.
		root.addView(table_layout, ll_layout_params);
		
		TableLayout.LayoutParams table_layout_params = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT
		);
		table_layout_params.bottomMargin = margin;
		table_layout_params.leftMargin = margin;
		table_layout_params.rightMargin = margin;
		
		TableRow.LayoutParams text_lp = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT
		);
		// Labels sit in column 0 at their natural width. Sliders and other controls go in column 1
		// and take the remaining width through weight 1.
		text_lp.column = 0;
		text_lp.rightMargin = LocaleManager.dpToPx(context, 8);
		TableRow.LayoutParams slider_lp = new TableRow.LayoutParams(
				TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT
		);
		slider_lp.column = 1;
		slider_lp.weight = 1;
	
		// The position panel is a single row of four arrow buttons plus a size button, built for
		// any EditableItem.
		if (type == 4)
		{ /* Position */
			ColorStateList tint = LocaleManager.getIconTintColor(context);
			
			String tag = LocaleManager.getString(context, 106);
			TableRow row = new TableRow(context);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setTag(tag);
			table_layout.addView(row, table_layout_params);
			
			// All five buttons share these params with weight 1, so they split the row width
			// equally.
			TableRow.LayoutParams large_b_lp = new TableRow.LayoutParams(
					TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT
			);
			large_b_lp.column = 0;
			large_b_lp.weight = 1;

			// Maps the Integer tag of the pressed arrow to a move: 0 gives a negative dy, 1 a
			// positive dy, 2 a negative dx and 3 a positive dx. With increment 2, tag 2 gives dx =
			// -2 and dy = 0. Any other tag, or an increment of 0, leaves both deltas at 0, and
			// then nothing is applied or reported.
			View.OnClickListener listener2 = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Object obj = v.getTag();
					if (obj != null && obj instanceof Integer)
					{
						int action = (Integer) obj;
						float dx = 0;
						float dy = 0;
						if (action == 0)
							dy = -increment;
						else if (action == 1)
							dy = increment;
						else if (action == 2)
							dx = -increment;
						else if (action == 3)
							dx = increment;
						
						if (dy != 0 || dx != 0)
						{
							item.offsetBounds(dx, dy);
							// The item has already moved when the listener runs. If the listener
							// throws, the exception is printed and the move stays applied.
							try {
								listener.onChanged(item, type);
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					}
				}
			};
			// The arrows are wired only through this touch listener, which wraps listener2 and is
			// built with 500 and 100. One instance serves all four buttons, which are told apart
			// by their tags.
			View.OnTouchListener listener3 = new WidgetUtils.RepeatClickListener(
					500, 100, listener2);
			
			ImageButton button = new ImageButton(context);
			button.setImageDrawable(LocaleManager.getTintedDrawable(
					context, R.drawable.ic_arrow_up, tint));
			// The tag values must match the action numbers tested in listener2.
			button.setTag(Integer.valueOf(0));
			button.setOnTouchListener(listener3);
			row.addView(button, large_b_lp);
			
			button = new ImageButton(context);
			button.setImageDrawable(LocaleManager.getTintedDrawable(
					context, R.drawable.ic_arrow_down, tint));
			button.setTag(Integer.valueOf(1));
			button.setOnTouchListener(listener3);
			row.addView(button, large_b_lp);
			
			button = new ImageButton(context);
			button.setImageDrawable(LocaleManager.getTintedDrawable(
					context, R.drawable.ic_arrow_left, tint));
			button.setTag(Integer.valueOf(2));
			button.setOnTouchListener(listener3);
			row.addView(button, large_b_lp);
			
			button = new ImageButton(context);
			button.setImageDrawable(LocaleManager.getTintedDrawable(
					context, R.drawable.ic_arrow_right, tint));
			button.setTag(Integer.valueOf(3));
			button.setOnTouchListener(listener3);
			row.addView(button, large_b_lp);
			
			Button button2 = new Button(context);
			button2.setText(LocaleManager.getString(context, 127));
			row.addView(button2, large_b_lp);
			// The size button works only for interactive items. Otherwise it stays disabled and
			// has no click handler.
			if (item.isInteractive())
			{
				button2.setEnabled(true);
				button2.setOnClickListener(new View.OnClickListener()
				{
					@Override public void onClick(View v)
					{
						// Hides this panel before opening the size dialog, so the two popups are
						// not on screen together.
						popup.hidePopup();
						showSizeDialog(context, item, listener, type);
					}
				});
			}
			else
			{
				button2.setEnabled(false);
			}
		}
		else if (type == 6)
		{ /* Rotation */
			String tag = LocaleManager.getString(context, 116);
			TableRow row = new TableRow(context);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setTag(tag);
			table_layout.addView(row, table_layout_params);
			
			LSlider slider = new LSlider(context);
			// The slider covers 0 to 359 whole degrees. The item's rotation is truncated to an int
			// for display, so 45.7 shows as 45, and moving the slider writes back whole degrees.
			slider.setRange(0, 359);
			slider.setProgress((int)item.getRotation());
			slider.setOnSliderChangeListener(new LSlider.SliderChangeListener()
			{
				@Override public void onStartTracking(LSlider view) {}
				@Override public void onStopTracking(LSlider view) {}
				@Override
				public void onProgressChanged2(LSlider view, int progress, boolean view2)
				{
					item.setRotation((float) progress);
					try {
						listener.onChanged(item, type);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
				@Override
				public String formatValue(int progress)
				{
					// Shows the angle and its negative equivalent. For example, 90 becomes "90°
					// -270°", while 0 shows only "0°".
					return progress == 0
						   ? progress + "°" : progress + "°   " + (progress - 360) + "°";
				}
			});
			LRangeButton button = new LRangeButton(slider, context);
			button.setSingleLine(true);
			button.setText(tag);
			button.setMaxWidth(ll_width);
			row.addView(button, text_lp);
			row.addView(slider, slider_lp);
		}
		else if (type == 7)
		{ /* Opacity */
			String tag = LocaleManager.getString(context, 86);
			TableRow row = new TableRow(context);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setTag(tag);
			table_layout.addView(row, table_layout_params);
			
			LSlider slider = new LSlider(context);
			// Alpha uses the full 0 to 255 range and is written back as the raw slider value.
			slider.setRange(0, 255);
			slider.setProgress(item.getAlpha());
			slider.setOnSliderChangeListener(new LSlider.SliderChangeListener()
			{
				@Override public void onStartTracking(LSlider view) {}
				@Override public void onStopTracking(LSlider view) {}
				@Override
				public void onProgressChanged2(LSlider view, int progress, boolean view2)
				{
					item.setAlpha(progress);
					try {
						listener.onChanged(item, type);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
				@Override
				public String formatValue(int progress)
				{
					return null;
				}
			});
			LRangeButton button = new LRangeButton(slider, context);
			button.setSingleLine(true);
			button.setText(tag);
			button.setMaxWidth(ll_width);
			row.addView(button, text_lp);
			row.addView(slider, slider_lp);
		}
		else if (type == 8)
		{ /* Stroke (Shape) */
			// Text items get a single outline-size row with no tag buttons. Shape items get
			// thickness, dash-pattern and interval rows, followed by tag buttons when requested.
			// Any other item leaves the table empty.
			if (item instanceof TextItem)
			{
				final TextItem text_item = (TextItem) item;
				
				String tag = LocaleManager.getString(context, 535);
				TableRow row = new TableRow(context);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setTag(tag);
				table_layout.addView(row, table_layout_params);
				
				LSlider slider = new LSlider(context);
				slider.setRange(0, 100);
				// Outline size runs 0 to 100 and is labelled as a percentage.
				slider.setProgress(text_item.getOutlineSize());
				slider.setOnSliderChangeListener(new LSlider.SliderChangeListener()
				{
					@Override public void onStartTracking(LSlider view) {}
					@Override public void onStopTracking(LSlider view) {}
					@Override
					public void onProgressChanged2(LSlider view, int progress, boolean view2)
					{
						text_item.setOutlineSize(progress);
						try {
							listener.onChanged(text_item, type);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
					@Override
					public String formatValue(int progress)
					{
						return progress + "%";
					}
				});
				LRangeButton button = new LRangeButton(slider, context);
				button.setSingleLine(true);
				button.setText(tag);
				button.setMaxWidth(ll_width);
				row.addView(button, text_lp);
				row.addView(slider, slider_lp);
			}
			else if (item instanceof ShapeView)
			{
				final ShapeView shape = (ShapeView) item;
				
				{
					String tag = LocaleManager.getString(context, 535);
					TableRow row = new TableRow(context);
					row.setGravity(Gravity.CENTER_VERTICAL);
					row.setTag(tag);
					table_layout.addView(row, table_layout_params);
					
					LSlider slider = new LSlider(context);
					slider.setRange(0, 100);
					// Stroke thickness runs 0 to 100 and is labelled in px.
					slider.setProgress(shape.getStrokeThickness());
					slider.setOnSliderChangeListener(new LSlider.SliderChangeListener()
					{
						@Override public void onStartTracking(LSlider view) {}
						@Override public void onStopTracking(LSlider view) {}
						@Override
						public void onProgressChanged2(LSlider view, int progress, boolean view2)
						{
							shape.setStrokeThickness(progress);
							try {
								listener.onChanged(shape, type);
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
						@Override
						public String formatValue(int progress)
						{
							return progress + "px";
						}
					});
					LRangeButton button = new LRangeButton(slider, context);
					button.setSingleLine(true);
					button.setText(tag);
					button.setMaxWidth(ll_width);
					row.addView(button, text_lp);
					row.addView(slider, slider_lp);
					
				}

				{ /* Stroke dash pattern */
					String tag = LocaleManager.getString(context, 537);
					TableRow row = new TableRow(context);
					row.setGravity(Gravity.CENTER_VERTICAL);
					row.setTag(tag);
					table_layout.addView(row, table_layout_params);
					
					// A plain Button is used instead of an LRangeButton because this row has no
					// slider. A click opens the pattern menu, the same as tapping the preview.
					Button button = new Button(context);
					button.setSingleLine(true);
					button.setText(tag);
					button.setMaxWidth(ll_width);
					row.addView(button, text_lp);

					LinearLayout layout = new LinearLayout(context);
					layout.setOrientation(LinearLayout.HORIZONTAL);
					row.addView(layout, slider_lp);

					LinearLayout.LayoutParams item_params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
					);
					item_params.weight = 1;
					
					// Preview of the current stroke pattern. It is passed to showRatioMenu, which
					// redraws it when a new pattern is picked.
					final ImageButton preview = new ImageButton(context);
					preview.setScaleType(ImageView.ScaleType.FIT_XY);
					loadImage(preview, shape.getStrokePattern());
					layout.addView(preview, item_params);
					
					View.OnClickListener click_listener = new View.OnClickListener()
					{
						@Override public void onClick(View v)
						{
							// isLine false makes the menu read and write the stroke pattern, not
							// the line pattern.
							showRatioMenu(context, preview, shape, false, type, listener);
						}
					};
					button.setOnClickListener(click_listener);
					preview.setOnClickListener(click_listener);
					
					final CheckBox checkbox = WidgetUtils.newCheckBox(context);
					checkbox.setSingleLine(true);
					checkbox.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					checkbox.setText(LocaleManager.getString(context, 137));
					// The checkbox starts from the shape's current stroke cap state.
					checkbox.setChecked(shape.isStrokeCapRound());
					checkbox.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// A CheckBox has already toggled itself when onClick runs, so state
							// holds the new value.
							boolean state = checkbox.isChecked();
							shape.setStrokeCapRound(state);
							try {
								listener.onChanged(item, type);
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					});
					layout.addView(checkbox, item_params);
				}
				
				{ /* Stroke Interval */
					String tag = LocaleManager.getString(context, 538);
					TableRow row = new TableRow(context);
					row.setGravity(Gravity.CENTER_VERTICAL);
					row.setTag(tag);
					table_layout.addView(row, table_layout_params);
					
					LSlider slider = new LSlider(context);
					// The interval is limited to 10 to 200 and labelled as a percentage.
					slider.setRange(10, 200);
					slider.setProgress(shape.getStrokePatternInterval());
					slider.setOnSliderChangeListener(new LSlider.SliderChangeListener()
					{
						@Override public void onStartTracking(LSlider view) {}
						@Override public void onStopTracking(LSlider view) {}
						@Override
						public void onProgressChanged2(LSlider view, int progress, boolean view2)
						{
							shape.setStrokePatternInterval(progress);
							try {
								listener.onChanged(item, type);
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
						@Override
						public String formatValue(int progress)
						{
							return progress + "%";
						}
					});
					LRangeButton button = new LRangeButton(slider, context);
					button.setSingleLine(true);
					button.setText(tag);
					button.setMaxWidth(ll_width);
					row.addView(button, text_lp);
					row.addView(slider, slider_lp);
				}
				
				// With tag buttons, the three stroke rows become pages: thickness is shown first,
				// and the others are reached through the strip.
				if (addTagButtons)
					addTagButtons(context, table_layout, table_layout_params);
			}
		}
		else if (type == 9)
		{ /* Line */
			// The line panel accepts only ShapeView items, has two rows and never adds tag
			// buttons.
			if (item instanceof ShapeView)
			{
				final ShapeView shape = (ShapeView) item;
				
				{ /* Line dash pattern */
					String tag = LocaleManager.getString(context, 537);
					TableRow row = new TableRow(context);
					row.setGravity(Gravity.CENTER_VERTICAL);
					row.setTag(tag);
					table_layout.addView(row, table_layout_params);
					
					Button button = new Button(context);
					button.setSingleLine(true);
					button.setText(tag);
					button.setMaxWidth(ll_width);
					row.addView(button, text_lp);

					LinearLayout layout = new LinearLayout(context);
					layout.setOrientation(LinearLayout.HORIZONTAL);
					row.addView(layout, slider_lp);

					LinearLayout.LayoutParams item_params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
					);
					item_params.weight = 1;
					
					final ImageButton preview = new ImageButton(context);
					preview.setScaleType(ImageView.ScaleType.FIT_XY);
					// The preview starts from the line pattern, not the stroke pattern used in the
					// stroke panel.
					loadImage(preview, shape.getLinePattern());
					layout.addView(preview, item_params);
					
					View.OnClickListener click_listener = new View.OnClickListener()
					{
						@Override public void onClick(View v)
						{
							// isLine true routes the chosen pattern to setLinePattern.
							showRatioMenu(context, preview, shape, true, type, listener);
						}
					};
					button.setOnClickListener(click_listener);
					preview.setOnClickListener(click_listener);
					
					final CheckBox checkbox = WidgetUtils.newCheckBox(context);
					checkbox.setSingleLine(true);
					checkbox.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					checkbox.setText(LocaleManager.getString(context, 137));
					// The checkbox starts from the shape's line cap state.
					checkbox.setChecked(shape.isLineCapRound());
					checkbox.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							boolean state = checkbox.isChecked();
							shape.setLineCapRound(state);
							try {
								listener.onChanged(item, type);
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					});
					layout.addView(checkbox, item_params);
				}
				
				{ /* Line Interval */
					String tag = LocaleManager.getString(context, 538);
					TableRow row = new TableRow(context);
					row.setGravity(Gravity.CENTER_VERTICAL);
					row.setTag(tag);
					table_layout.addView(row, table_layout_params);
					
					LSlider slider = new LSlider(context);
					slider.setRange(10, 200);
					slider.setProgress(shape.getLinePatternInterval());
					slider.setOnSliderChangeListener(new LSlider.SliderChangeListener()
					{
						@Override public void onStartTracking(LSlider view) {}
						@Override public void onStopTracking(LSlider view) {}
						@Override
						public void onProgressChanged2(LSlider view, int progress, boolean view2)
						{
							shape.setLinePatternInterval(progress);
							try {
								listener.onChanged(item, type);
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
						@Override
						public String formatValue(int progress)
						{
							return progress + "%";
						}
					});
					LRangeButton button = new LRangeButton(slider, context);
					button.setSingleLine(true);
					button.setText(tag);
					button.setMaxWidth(ll_width);
					row.addView(button, text_lp);
					row.addView(slider, slider_lp);
				}
				
			}
		}
		else if (type == 10)
		{ /* Letter spacing */
			// The letter-spacing panel applies only to text items. Spacing runs from -25 to 25 and
			// is labelled as a percentage.
			if (item instanceof TextItem)
			{
				final TextItem text_item = (TextItem) item;
				
				String tag = LocaleManager.getString(context, 555);
				TableRow row = new TableRow(context);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setTag(tag);
				table_layout.addView(row, table_layout_params);
				
				LSlider slider = new LSlider(context);
				slider.setRange(-25, 25);
				slider.setProgress(text_item.getLetterSpacing());
				slider.setOnSliderChangeListener(new LSlider.SliderChangeListener()
				{
					@Override public void onStartTracking(LSlider view) {}
					@Override public void onStopTracking(LSlider view) {}
					@Override
					public void onProgressChanged2(LSlider view, int progress, boolean view2)
					{
						text_item.setLetterSpacing(progress);
						// onFinish runs after each spacing change and before the listener is told.
						// The line-height and padding rows below follow the same order.
						text_item.onFinish();
						try {
							listener.onChanged(text_item, type);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
					@Override
					public String formatValue(int progress)
					{
						return progress + "%";
					}
				});
				LRangeButton button = new LRangeButton(slider, context);
				button.setSingleLine(true);
				button.setText(tag);
				button.setMaxWidth(ll_width);
				row.addView(button, text_lp);
				row.addView(slider, slider_lp);
			}
		}
		else if (type == 11)
		{ /* Line height */
			if (item instanceof TextItem)
			{
				final TextItem text_item = (TextItem) item;
				
				{ /* Letter spacing */
					// In this panel the letter-spacing row appears only when AndroidCompat reports
					// no letter-spacing support and the text is vertical. Otherwise the panel
					// holds the line-height row alone.
					if (!AndroidCompat.supportsLetterSpacing())
					{
						if (text_item.isVerticalText())
						{
							String tag = LocaleManager.getString(context, 555);
							TableRow row = new TableRow(context);
							row.setGravity(Gravity.CENTER_VERTICAL);
							row.setTag(tag);
							table_layout.addView(row, table_layout_params);
							
							LSlider slider = new LSlider(context);
							slider.setRange(-25, 25);
							slider.setProgress(text_item.getLetterSpacing());
							slider.setOnSliderChangeListener(new LSlider.SliderChangeListener()
							{
								@Override public void onStartTracking(LSlider view) {}
								@Override public void onStopTracking(LSlider view) {}
								@Override
								public void onProgressChanged2(LSlider view, int progress, boolean view2)
								{
									text_item.setLetterSpacing(progress);
									text_item.onFinish();
									try {
										listener.onChanged(text_item, type);
									} catch (Throwable e) {
										e.printStackTrace();
									}
								}
								@Override
								public String formatValue(int progress)
								{
									return progress + "%";
								}
							});
							LRangeButton button = new LRangeButton(slider, context);
							button.setSingleLine(true);
							button.setText(tag);
							button.setMaxWidth(ll_width);
							row.addView(button, text_lp);
							row.addView(slider, slider_lp);
						}
					}
				}
				
				{
					String tag = LocaleManager.getString(context, 556);
					TableRow row = new TableRow(context);
					row.setGravity(Gravity.CENTER_VERTICAL);
					row.setTag(tag);
					table_layout.addView(row, table_layout_params);
					
					LSlider slider = new LSlider(context);
					slider.setRange(50, 150);
					// Line height runs 50 to 150 and is labelled as a percentage.
					slider.setProgress(text_item.getLineHeight());
					slider.setOnSliderChangeListener(new LSlider.SliderChangeListener()
					{
						@Override public void onStartTracking(LSlider view) {}
						@Override public void onStopTracking(LSlider view) {}
						@Override
						public void onProgressChanged2(LSlider view, int progress, boolean view2)
						{
							text_item.setLineHeight(progress);
							text_item.onFinish();
							try {
								listener.onChanged(text_item, type);
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
						@Override
						public String formatValue(int progress)
						{
							return progress + "%";
						}
					});
					LRangeButton button = new LRangeButton(slider, context);
					button.setSingleLine(true);
					button.setText(tag);
					button.setMaxWidth(ll_width);
					row.addView(button, text_lp);
					row.addView(slider, slider_lp);
				}
			}
		}
		else if (type == 12)
		{ /* Padding */
			if (item instanceof TextItem)
			{
				// The padding panel applies only to text items: one slider for each axis, 0 to
				// 100.
				final TextItem text_item = (TextItem) item;
				
				{
					// Both padding rows share the same label text and differ only by the appended
					// axis suffix.
					String tag = LocaleManager.getString(context, 101) + " (X)";
					TableRow row = new TableRow(context);
					row.setGravity(Gravity.CENTER_VERTICAL);
					row.setTag(tag);
					table_layout.addView(row, table_layout_params);
					
					LSlider slider = new LSlider(context);
					slider.setRange(0, 100);
					slider.setProgress(text_item.getPaddingX());
					slider.setOnSliderChangeListener(new LSlider.SliderChangeListener()
					{
						@Override public void onStartTracking(LSlider view) {}
						@Override public void onStopTracking(LSlider view) {}
						@Override
						public void onProgressChanged2(LSlider view, int progress, boolean view2)
						{
							text_item.setPaddingX(progress);
							text_item.onFinish();
							try {
								listener.onChanged(text_item, type);
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
						@Override
						public String formatValue(int progress)
						{
							return progress + "%";
						}
					});
					LRangeButton button = new LRangeButton(slider, context);
					button.setSingleLine(true);
					button.setText(tag);
					button.setMaxWidth(ll_width);
					row.addView(button, text_lp);
					row.addView(slider, slider_lp);
				}
				
				{
					String tag = LocaleManager.getString(context, 101) + " (Y)";
					TableRow row = new TableRow(context);
					row.setGravity(Gravity.CENTER_VERTICAL);
					row.setTag(tag);
					table_layout.addView(row, table_layout_params);
					
					LSlider slider = new LSlider(context);
					slider.setRange(0, 100);
					slider.setProgress(text_item.getPaddingY());
					slider.setOnSliderChangeListener(new LSlider.SliderChangeListener()
					{
						@Override public void onStartTracking(LSlider view) {}
						@Override public void onStopTracking(LSlider view) {}
						@Override
						public void onProgressChanged2(LSlider view, int progress, boolean view2)
						{
							text_item.setPaddingY(progress);
							text_item.onFinish();
							try {
								listener.onChanged(text_item, type);
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
						@Override
						public String formatValue(int progress)
						{
							return progress + "%";
						}
					});
					LRangeButton button = new LRangeButton(slider, context);
					button.setSingleLine(true);
					button.setText(tag);
					button.setMaxWidth(ll_width);
					row.addView(button, text_lp);
					row.addView(slider, slider_lp);
				}
			}
		}
		else if (type == 13)
		{ /* Angle (of Text / Stroke Text / Background) */
			// Text items get three gradient-angle rows (text, outline, background) and optional
			// tag buttons. Shape items get fill and stroke rows without tag buttons.
			if (item instanceof TextItem)
			{
				final TextItem text_item = (TextItem) item;
				
				{
					String tag = LocaleManager.getString(context, 523);
					TableRow row = new TableRow(context);
					row.setGravity(Gravity.CENTER_VERTICAL);
					row.setTag(tag);
					table_layout.addView(row, table_layout_params);
					
					LSlider slider = new LSlider(context);
					slider.setRange(0, 359);
					/* the slider shows the angle shifted by 180 degrees */
					slider.setProgress((text_item.getGradientAngle() + 180) % 360);
					slider.setOnSliderChangeListener(new LSlider.SliderChangeListener()
					{
						@Override public void onStartTracking(LSlider view) {}
						@Override public void onStopTracking(LSlider view) {}
						@Override
						public void onProgressChanged2(LSlider view, int progress, boolean view2)
						{
							// Adding 180 modulo 360 is its own inverse, so the same formula maps
							// the slider value back. For example, a stored 270 shows as 90, and
							// dragging to 100 stores 280. The label shows the slider value, not
							// the stored angle.
							progress = (progress + 180) % 360;
							text_item.setGradientAngle(progress);
							try {
								listener.onChanged(text_item, type);
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
						@Override
						public String formatValue(int progress)
						{
							return progress + "°";
						}
					});
					LRangeButton button = new LRangeButton(slider, context);
					button.setSingleLine(true);
					button.setText(tag);
					button.setMaxWidth(ll_width);
					row.addView(button, text_lp);
					row.addView(slider, slider_lp);
				}
				
				{
					String tag = LocaleManager.getString(context, 535);
					TableRow row = new TableRow(context);
					row.setGravity(Gravity.CENTER_VERTICAL);
					row.setTag(tag);
					table_layout.addView(row, table_layout_params);
					
					LSlider slider = new LSlider(context);
					slider.setRange(0, 359);
					// The outline gradient angle uses the same 180-degree shift as the text
					// gradient row.
					slider.setProgress((text_item.getOutlineGradientAngle() + 180) % 360);
					slider.setOnSliderChangeListener(new LSlider.SliderChangeListener()
					{
						@Override public void onStartTracking(LSlider view) {}
						@Override public void onStopTracking(LSlider view) {}
						@Override
						public void onProgressChanged2(LSlider view, int progress, boolean view2)
						{
							progress = (progress + 180) % 360;
							text_item.setOutlineGradientAngle(progress);
							try {
								listener.onChanged(text_item, type);
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
						@Override
						public String formatValue(int progress)
						{
							return progress + "°";
						}
					});
					LRangeButton button = new LRangeButton(slider, context);
					button.setSingleLine(true);
					button.setText(tag);
					button.setMaxWidth(ll_width);
					row.addView(button, text_lp);
					row.addView(slider, slider_lp);
				}
				
				{
					String tag = LocaleManager.getString(context, 539);
					TableRow row = new TableRow(context);
					row.setGravity(Gravity.CENTER_VERTICAL);
					row.setTag(tag);
					table_layout.addView(row, table_layout_params);
					
					LSlider slider = new LSlider(context);
					slider.setRange(0, 359);
					// The background gradient angle uses the same shift, so all three rows stay
					// consistent.
					slider.setProgress((text_item.getBackgroundGradientAngle() + 180) % 360);
					slider.setOnSliderChangeListener(new LSlider.SliderChangeListener()
					{
						@Override public void onStartTracking(LSlider view) {}
						@Override public void onStopTracking(LSlider view) {}
						@Override
						public void onProgressChanged2(LSlider view, int progress, boolean view2)
						{
							progress = (progress + 180) % 360;
							text_item.setBackgroundGradientAngle(progress);
							try {
								listener.onChanged(text_item, type);
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
						@Override
						public String formatValue(int progress)
						{
							return progress + "°";
						}
					});
					LRangeButton button = new LRangeButton(slider, context);
					button.setSingleLine(true);
					button.setText(tag);
					button.setMaxWidth(ll_width);
					row.addView(button, text_lp);
					row.addView(slider, slider_lp);
				}

				// With tag buttons, the three angle rows become pages, starting with the text
				// gradient row.
				if (addTagButtons)
					addTagButtons(context, table_layout, table_layout_params);
			}
			else if (item instanceof ShapeView)
			{
				// Shape items get fill and stroke gradient rows, with the same 180-degree shift as
				// the text rows.
				final ShapeView shape = (ShapeView) item;
				
				{
					String tag = LocaleManager.getString(context, 534);
					TableRow row = new TableRow(context);
					row.setGravity(Gravity.CENTER_VERTICAL);
					row.setTag(tag);
					table_layout.addView(row, table_layout_params);
					
					LSlider slider = new LSlider(context);
					slider.setRange(0, 359);
					slider.setProgress((shape.getFillGradientAngle() + 180) % 360);
					slider.setOnSliderChangeListener(new LSlider.SliderChangeListener()
					{
						@Override public void onStartTracking(LSlider view) {}
						@Override public void onStopTracking(LSlider view) {}
						@Override
						public void onProgressChanged2(LSlider view, int progress, boolean view2)
						{
							progress = (progress + 180) % 360;
							shape.setFillGradientAngle(progress);
							try {
								listener.onChanged(shape, type);
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
						@Override
						public String formatValue(int progress)
						{
							return progress + "°";
						}
					});
					LRangeButton button = new LRangeButton(slider, context);
					button.setSingleLine(true);
					button.setText(tag);
					button.setMaxWidth(ll_width);
					row.addView(button, text_lp);
					row.addView(slider, slider_lp);
				}
				
				{
					String tag = LocaleManager.getString(context, 535);
					TableRow row = new TableRow(context);
					row.setGravity(Gravity.CENTER_VERTICAL);
					row.setTag(tag);
					table_layout.addView(row, table_layout_params);
					
					LSlider slider = new LSlider(context);
					slider.setRange(0, 359);
					slider.setProgress((shape.getStrokeGradientAngle() + 180) % 360);
					slider.setOnSliderChangeListener(new LSlider.SliderChangeListener()
					{
						@Override public void onStartTracking(LSlider view) {}
						@Override public void onStopTracking(LSlider view) {}
						@Override
						public void onProgressChanged2(LSlider view, int progress, boolean view2)
						{
							progress = (progress + 180) % 360;
							shape.setStrokeGradientAngle(progress);
							try {
								listener.onChanged(shape, type);
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
						@Override
						public String formatValue(int progress)
						{
							return progress + "°";
						}
					});
					LRangeButton button = new LRangeButton(slider, context);
					button.setSingleLine(true);
					button.setText(tag);
					button.setMaxWidth(ll_width);
					row.addView(button, text_lp);
					row.addView(slider, slider_lp);
				}
				
			}
		}
		else if (type == 14)
		{ /* Blur (Text / Stroke Text / Background) */
			// Blur rows apply only to text items. Text and outline blur run 0 to 50, background
			// blur 0 to 100, and all are labelled as bare numbers.
			if (item instanceof TextItem)
			{
				final TextItem text_item = (TextItem) item;

				{
					String tag = LocaleManager.getString(context, 523);
					TableRow row = new TableRow(context);
					row.setGravity(Gravity.CENTER_VERTICAL);
					row.setTag(tag);
					table_layout.addView(row, table_layout_params);
					
					LSlider slider = new LSlider(context);
					slider.setRange(0, 50);
					slider.setProgress(text_item.getTextBlur());
					slider.setOnSliderChangeListener(new LSlider.SliderChangeListener()
					{
						@Override public void onStartTracking(LSlider view) {}
						@Override public void onStopTracking(LSlider view) {}
						@Override
						public void onProgressChanged2(LSlider view, int progress, boolean view2)
						{
							text_item.setTextBlur(progress);
							try {
								listener.onChanged(text_item, type);
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
						@Override
						public String formatValue(int progress)
						{
							return progress + "";
						}
					});
					LRangeButton button = new LRangeButton(slider, context);
					button.setSingleLine(true);
					button.setText(tag);
					button.setMaxWidth(ll_width);
					row.addView(button, text_lp);
					row.addView(slider, slider_lp);
				}
				
				{
					String tag = LocaleManager.getString(context, 535);
					TableRow row = new TableRow(context);
					row.setGravity(Gravity.CENTER_VERTICAL);
					row.setTag(tag);
					table_layout.addView(row, table_layout_params);
					
					LSlider slider = new LSlider(context);
					slider.setRange(0, 50);
					slider.setProgress(text_item.getOutlineBlur());
					slider.setOnSliderChangeListener(new LSlider.SliderChangeListener()
					{
						@Override public void onStartTracking(LSlider view) {}
						@Override public void onStopTracking(LSlider view) {}
						@Override
						public void onProgressChanged2(LSlider view, int progress, boolean view2)
						{
							text_item.setOutlineBlur(progress);
							try {
								listener.onChanged(text_item, type);
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
						@Override
						public String formatValue(int progress)
						{
							return progress + "";
						}
					});
					LRangeButton button = new LRangeButton(slider, context);
					button.setSingleLine(true);
					button.setText(tag);
					button.setMaxWidth(ll_width);
					row.addView(button, text_lp);
					row.addView(slider, slider_lp);
				}
				
				{
					String tag = LocaleManager.getString(context, 539);
					TableRow row = new TableRow(context);
					row.setGravity(Gravity.CENTER_VERTICAL);
					row.setTag(tag);
					table_layout.addView(row, table_layout_params);
					
					LSlider slider = new LSlider(context);
					// Background blur has twice the range of the other two blur sliders.
					slider.setRange(0, 100);
					slider.setProgress(text_item.getBackgroundBlur());
					slider.setOnSliderChangeListener(new LSlider.SliderChangeListener()
					{
						@Override public void onStartTracking(LSlider view) {}
						@Override public void onStopTracking(LSlider view) {}
						@Override
						public void onProgressChanged2(LSlider view, int progress, boolean view2)
						{
							text_item.setBackgroundBlur(progress);
							try {
								listener.onChanged(text_item, type);
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
						@Override
						public String formatValue(int progress)
						{
							return progress + "";
						}
					});
					LRangeButton button = new LRangeButton(slider, context);
					button.setSingleLine(true);
					button.setText(tag);
					button.setMaxWidth(ll_width);
					row.addView(button, text_lp);
					row.addView(slider, slider_lp);
				}

				if (addTagButtons)
					addTagButtons(context, table_layout, table_layout_params);
			}
		}
		else if (type == 15)
		{ /* Shadow */
			{
				String tag = LocaleManager.getString(context, 117);
				TableRow row = new TableRow(context);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setTag(tag);
				table_layout.addView(row, table_layout_params);
				
				LSlider slider = new LSlider(context);
				slider.setRange(0, 100);
				// Shadow distance runs 0 to 100 and is labelled as a percentage.
				slider.setProgress(item.getShadowDistance());
				slider.setOnSliderChangeListener(new LSlider.SliderChangeListener()
				{
					@Override public void onStartTracking(LSlider view) {}
					@Override public void onStopTracking(LSlider view) {}
					@Override
					public void onProgressChanged2(LSlider view, int progress, boolean view2)
					{
						item.setShadowDistance(progress);
						try {
							listener.onChanged(item, type);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
					@Override
					public String formatValue(int progress)
					{
						return progress + "%";
					}
				});
				LRangeButton button = new LRangeButton(slider, context);
				button.setSingleLine(true);
				button.setText(tag);
				button.setMaxWidth(ll_width);
				row.addView(button, text_lp);
				row.addView(slider, slider_lp);
			}
			
			{
				String tag = LocaleManager.getString(context, 116);
				TableRow row = new TableRow(context);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setTag(tag);
				table_layout.addView(row, table_layout_params);
				
				LSlider slider = new LSlider(context);
				// Shadow angle runs 0 to 360 inclusive, unlike the 0 to 359 rotation slider, and
				// is stored without any offset.
				slider.setRange(0, 360);
				slider.setProgress(item.getShadowAngle());
				slider.setOnSliderChangeListener(new LSlider.SliderChangeListener()
				{
					@Override public void onStartTracking(LSlider view) {}
					@Override public void onStopTracking(LSlider view) {}
					@Override
					public void onProgressChanged2(LSlider view, int progress, boolean view2)
					{
						item.setShadowAngle(progress);
						try {
							listener.onChanged(item, type);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
					@Override
					public String formatValue(int progress)
					{
						return progress + "°";
					}
				});
				LRangeButton button = new LRangeButton(slider, context);
				button.setSingleLine(true);
				button.setText(tag);
				button.setMaxWidth(ll_width);
				row.addView(button, text_lp);
				row.addView(slider, slider_lp);
			}
			
			{
				String tag = LocaleManager.getString(context, 540);
				TableRow row = new TableRow(context);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setTag(tag);
				table_layout.addView(row, table_layout_params);
				
				LSlider slider = new LSlider(context);
				slider.setRange(0, 100);
				// Shadow blur runs 0 to 100 and is labelled as a percentage.
				slider.setProgress(item.getShadowBlur());
				slider.setOnSliderChangeListener(new LSlider.SliderChangeListener()
				{
					@Override public void onStartTracking(LSlider view) {}
					@Override public void onStopTracking(LSlider view) {}
					@Override
					public void onProgressChanged2(LSlider view, int progress, boolean view2)
					{
						item.setShadowBlur(progress);
						try {
							listener.onChanged(item, type);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
					@Override
					public String formatValue(int progress)
					{
						return progress + "%";
					}
				});
				LRangeButton button = new LRangeButton(slider, context);
				button.setSingleLine(true);
				button.setText(tag);
				button.setMaxWidth(ll_width);
				row.addView(button, text_lp);
				row.addView(slider, slider_lp);
			}
			{
				String tag = LocaleManager.getString(context, 119);
				TableRow row = new TableRow(context);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setTag(tag);
				table_layout.addView(row, table_layout_params);

				Button button = new Button(context);
				button.setSingleLine(true);
				button.setText(tag);
				button.setMaxWidth(ll_width);
				row.addView(button, text_lp);
				
				final LColorCodeView colorView = new LColorCodeView(context);
				// The swatch starts from the item's current shadow color and is refreshed only by
				// the picker's dismiss callback.
				colorView.setColor(item.getShadowColor());
				row.addView(colorView);
				
				View.OnClickListener click_listener = new View.OnClickListener()
				{
					@Override public void onClick(View v)
					{
						// Each click builds a new picker that starts from the item's current
						// shadow color. On dismiss it writes the color, notifies the listener and
						// then refreshes the swatch, so the swatch updates even when the listener
						// throws.
						ColorPicker picker = new ColorPicker()
						{
							@Override
							public int getDefaultColor()
							{
								return item.getShadowColor();
							}
							@Override
							public void onDismissed(int color)
							{
								item.setShadowColor(color);
								try {
									listener.onChanged(item, type);
								} catch (Throwable e) {
									e.printStackTrace();
								}
								colorView.setColor(color);
							}
						};
						picker.setTitle(LocaleManager.getString(context, 541));
						picker.show(context);
					}
				};
				colorView.setOnClickListener(click_listener);
				button.setOnClickListener(click_listener);
				
				// With tag buttons, the four shadow rows become pages, starting with distance.
				if (addTagButtons)
					addTagButtons(context, table_layout, table_layout_params);
			}
		}
		else if (type == 17)
		{ /* Padding */
			// This padding panel serves only MaskedImageView items: X and Y padding, background
			// color and background gradient angle.
			if (item instanceof MaskedImageView)
			{
				final MaskedImageView maskedImageView = (MaskedImageView) item;
				
				{
					String tag = LocaleManager.getString(context, 101) + " (X)";
					TableRow row = new TableRow(context);
					row.setGravity(Gravity.CENTER_VERTICAL);
					row.setTag(tag);
					table_layout.addView(row, table_layout_params);
					
					LSlider slider = new LSlider(context);
					slider.setRange(0, 100);
					slider.setProgress(maskedImageView.getPaddingX());
					slider.setOnSliderChangeListener(new LSlider.SliderChangeListener()
					{
						@Override public void onStartTracking(LSlider view) {}
						@Override public void onStopTracking(LSlider view) {}
						@Override
						public void onProgressChanged2(LSlider view, int progress, boolean view2)
						{
							// As with text padding, onFinish runs before the listener is notified.
							maskedImageView.setPaddingX(progress);
							maskedImageView.onFinish();
							try {
								listener.onChanged(maskedImageView, type);
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
						@Override
						public String formatValue(int progress)
						{
							return progress + "%";
						}
					});
					LRangeButton button = new LRangeButton(slider, context);
					button.setSingleLine(true);
					button.setText(tag);
					button.setMaxWidth(ll_width);
					row.addView(button, text_lp);
					row.addView(slider, slider_lp);
				}
				
				{
					String tag = LocaleManager.getString(context, 101) + " (Y)";
					TableRow row = new TableRow(context);
					row.setGravity(Gravity.CENTER_VERTICAL);
					row.setTag(tag);
					table_layout.addView(row, table_layout_params);
					
					LSlider slider = new LSlider(context);
					slider.setRange(0, 100);
					slider.setProgress(maskedImageView.getPaddingY());
					slider.setOnSliderChangeListener(new LSlider.SliderChangeListener()
					{
						@Override public void onStartTracking(LSlider view) {}
						@Override public void onStopTracking(LSlider view) {}
						@Override
						public void onProgressChanged2(LSlider view, int progress, boolean view2)
						{
							maskedImageView.setPaddingY(progress);
							maskedImageView.onFinish();
							try {
								listener.onChanged(maskedImageView, type);
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
						@Override
						public String formatValue(int progress)
						{
							return progress + "%";
						}
					});
					LRangeButton button = new LRangeButton(slider, context);
					button.setSingleLine(true);
					button.setText(tag);
					button.setMaxWidth(ll_width);
					row.addView(button, text_lp);
					row.addView(slider, slider_lp);
				}

				{
					String tag = LocaleManager.getString(context, 119);
					TableRow row = new TableRow(context);
					row.setGravity(Gravity.CENTER_VERTICAL);
					row.setTag(tag);
					table_layout.addView(row, table_layout_params);

					Button button = new Button(context);
					button.setSingleLine(true);
					button.setText(tag);
					button.setMaxWidth(ll_width);
					row.addView(button, text_lp);

					// The view reports a GradientFill instead of a single color, and the fill is
					// passed to setBackgroundColor as given. The view is seeded from
					// getBackgroundColor.
					LGraphicColorView view = new LGraphicColorView(context);
					view.setColor(maskedImageView.getBackgroundColor());
					row.addView(view, slider_lp);
					view.setOnEventListener(new LGraphicColorView.OnEventListener()
					{
						@Override public void onPickStart(LGraphicColorView source) {}
						@Override public void onPickEnd(LGraphicColorView source) {}
						@Override public void onColorChanged(LGraphicColorView source, GradientFill colors)
						{
							maskedImageView.setBackgroundColor(colors);
							try {
								listener.onChanged(maskedImageView, type);
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					});
				}
				
				{
					String tag = LocaleManager.getString(context, 125);
					TableRow row = new TableRow(context);
					row.setGravity(Gravity.CENTER_VERTICAL);
					row.setTag(tag);
					table_layout.addView(row, table_layout_params);
					
					LSlider slider = new LSlider(context);
					slider.setRange(0, 359);
					// Uses the same 180-degree display shift as the other gradient-angle sliders.
					slider.setProgress((maskedImageView.getBackgroundGradientAngle() + 180) % 360);
					slider.setOnSliderChangeListener(new LSlider.SliderChangeListener()
					{
						@Override public void onStartTracking(LSlider view) {}
						@Override public void onStopTracking(LSlider view) {}
						@Override
						public void onProgressChanged2(LSlider view, int progress, boolean view2)
						{
							progress = (progress + 180) % 360;
							maskedImageView.setBackgroundGradientAngle(progress);
							try {
								listener.onChanged(maskedImageView, type);
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
						@Override
						public String formatValue(int progress)
						{
							return progress + "°";
						}
					});
					LRangeButton button = new LRangeButton(slider, context);
					button.setSingleLine(true);
					button.setText(tag);
					button.setMaxWidth(ll_width);
					row.addView(button, text_lp);
					row.addView(slider, slider_lp);
				}				

				// With tag buttons, the four rows become pages, starting with X padding.
				if (addTagButtons)
					addTagButtons(context, table_layout, table_layout_params);
			}
		}

		// Every branch ends here. The caller decides where and when to show the popup.
		popup.setContentView(root);
		return popup;
	}
	
	/**
	 * Dialog for typing the item's width and height as whole numbers. Both fields share the values
	 * array. When the aspect ratio is fixed or locked, an edit to one field recomputes the other
	 * through item.applyLockRatio. The preset, advanced and triangle buttons only fill the fields.
	 * The item is resized only from the button with state 0, and only when the size actually
	 * changed.
	 */
	private static void showSizeDialog(
			final Context context, final EditableItem item,
			final AdjustListener listener, final int type)
	{
		PopupBuilder popup = new PopupBuilder(context);
		int edit_width = LocaleManager.dpToPx(context, 90);

		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout layout2 = new LinearLayout(context);
		layout2.setOrientation(LinearLayout.HORIZONTAL);
		layout.addView(layout2);
		
		final EditText xText = WidgetUtils.newEditText(context);
		xText.setMinimumWidth(edit_width);
		// Number input with no sign or decimal flags, so the fields accept only non-negative whole
		// numbers.
		xText.setInputType(InputType.TYPE_CLASS_NUMBER);
		// NEXT on the width field moves focus to the height field, and DONE on the height field
		// ends input.
		xText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI  | EditorInfo.IME_ACTION_NEXT);
		layout2.addView(xText);
		
		TextView sgn = new TextView(context);
		sgn.setText(" X ");
		layout2.addView(sgn);
		
		final EditText yText = WidgetUtils.newEditText(context);
		yText.setMinimumWidth(edit_width);
		yText.setInputType(InputType.TYPE_CLASS_NUMBER);
		yText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI  | EditorInfo.IME_ACTION_DONE);
		layout2.addView(yText);
		
		ImageButton more_button = new ImageButton(context);
		more_button.setImageDrawable(LocaleManager.getTintedIcon(context, R.drawable.ic_preset));
		layout2.addView(more_button);

		ImageButton add_button = new ImageButton(context);
		add_button.setImageDrawable(LocaleManager.getTintedIcon(context, R.drawable.ic_plus));
		layout2.addView(add_button);

		/* width, height, keep aspect ratio (0 or 1) */
		final int[] values = new int[3];
		// Width and height are rounded, so 120.6 becomes 121. These rounded values are what
		// current_w and current_h later compare against.
		values[0] = Math.round(item.getWidth());
		values[1] = Math.round(item.getHeight());
		// Either a fixed aspect or a lock ratio turns on linked editing for the whole life of the
		// dialog.
		values[2] = (item.isAspectFixed() || item.hasLockRatio()) ? 1 : 0;

		xText.setText("" + values[0]);
		WidgetUtils.moveCursorToEndLater(xText);
		yText.setText("" + values[1]);
		WidgetUtils.moveCursorToEndLater(yText);
		// The watchers are attached after the initial setText calls, so filling the fields does
		// not run the lock-ratio logic.
		xText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Empty or unparsable text counts as 0, which the OK handler later refuses.
				int width = WidgetUtils.parseIntOrDefault(xText, 0);
				// This comparison stops the two watchers from triggering each other. The linked
				// setText on yText fires its watcher, which finds values[1] already equal and does
				// nothing.
				if (width != values[0])
				{
					values[0] = width;
					if (values[2] != 0)
					{
						// The result of applyLockRatio for a given width becomes the height,
						// rounded to a whole number.
						width = Math.round(item.applyLockRatio(values[0], true));
						// values[1] must be updated before setText so that the height watcher sees
						// no change.
						values[1] = width;
						yText.setText("" + width);
					}
				}
			}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		yText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Same rules as the width watcher, in the other direction: applyLockRatio with
				// false turns a height into a width.
				int height = WidgetUtils.parseIntOrDefault(yText, 0);
				if (height != values[1])
				{
					values[1] = height;
					if (values[2] != 0)
					{
						height = Math.round(item.applyLockRatio(values[1], false));
						values[0] = height;
						xText.setText("" + height);
					}
				}
			}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		more_button.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				// The preset dialog starts from whatever is typed now, not from the item's size.
				int width = WidgetUtils.parseIntOrDefault(xText, 0);
				int height = WidgetUtils.parseIntOrDefault(yText, 0);
				PresetDialog2.show(context, width, height, new PresetDialog2.PresetCallback()
				{
					@Override public void onSizeSelected(int width, int height)
					{
						// Setting both fields runs both watchers in turn. With linked editing, the
						// height derived from the new width is then replaced by the preset height,
						// and that watcher recomputes the width, so the preset height wins.
						xText.setText("" + width);
						yText.setText("" + height);
						WidgetUtils.moveCursorToEnd(xText);
						WidgetUtils.moveCursorToEnd(yText);
					}
				});
			}
		});
		add_button.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				// Requires context to be a BaseActivity; any other Context makes this cast throw
				// when the button is pressed. The dialog receives the two fields themselves, so
				// any text it sets passes through the same watchers.
				AdvancedSizeDialog.show((BaseActivity) context, xText, yText, null);
			}
		});
		
		// Only triangles get an extra full-width button below the fields that sets the height from
		// the width.
		if (item instanceof TriangleShape)
		{
			Button button = WidgetUtils.newButton(context);
			button.setText(LocaleManager.getString(context, 566));
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The height is the width field's last parsed value divided by
					// TriangleShape.equilateralRatio(), then rounded. values[1] is set first, so
					// the height watcher finds no change and leaves the width alone.
					int height = Math.round(values[0] / TriangleShape.equilateralRatio());
					values[1] = height;
					yText.setText("" + height);
					WidgetUtils.moveCursorToEnd(yText);
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
			);
			params.topMargin = LocaleManager.dpToPx(context, 8);
			layout.addView(button, params);
			// Enabled only when linked editing is off. The state is fixed when the dialog opens
			// because values[2] never changes afterwards.
			button.setEnabled(values[2] == 0);
		}
	
		// Button 2 carries one label and button 0 the other. State 0 is the only path that can
		// resize the item.
		popup.setButtonText(2, LocaleManager.getString(context, 46));
		popup.setButtonText(0, LocaleManager.getString(context, 48));

		// Snapshot of the starting size, taken after the fields were filled and before any edit.
		final int current_w = values[0];
		final int current_h = values[1];
		popup.setButtonListener(new PopupBuilder.ButtonListener()
		{
			@Override
			public void onButtonClick(PopupBuilder builder, int state)
			{
				if (state == 0)
				{
					int w = values[0];
					int h = values[1];
					// A zero or empty side returns without dismissing, which leaves the dialog
					// open for correction.
					if (w <= 0 || h <= 0) return;
					
					// An unchanged size skips setSize and the listener, so confirming without
					// edits only closes the dialog.
					if (current_w != w || current_h != h)
					{
						item.setSize(w, h);
						try {
							listener.onChanged(item, type);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}
				// Every other button state just closes the dialog without touching the item.
				builder.dismiss2();
			}
		});
		popup.setCustomView(layout);
		popup.show();
	}
	
	/**
	 * Shows the pattern grid anchored to the given view and drives a PickerCallback instead of a
	 * shape. A tap sets the ratio and moves the highlight but keeps the popup open. The checkbox
	 * sets the flip flag, and the slider sets the scale from 10 to 200. The getters are read once
	 * while building. callback.dismiss runs from the popup's dismiss callback.
	 */
	public static void showRatioPicker(Context context, View anchor, final PickerCallback callback)
	{
		final DropDownPopup popup = new DropDownPopup(context);
		ColorStateList tint = LocaleManager.getIconTintColor(context);

		LinearLayout root = new LinearLayout(context);
		root.setGravity(Gravity.CENTER_VERTICAL);
		root.setOrientation(LinearLayout.VERTICAL);

		int size = ratios.length;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LocaleManager.dpToPx(context, 140), LinearLayout.LayoutParams.WRAP_CONTENT
		);
		
		final String curname = callback.getRatio();
		final ImageButton[] buttons = new ImageButton[size];
		// A one-element array, so the click handlers can share and update the selected index. It
		// starts at 0.
		final int[] pos = new int[1];
		
		LinearLayout tag_layout = null;
		
		for (int i = 0; i < size; ++i)
		{
			// Starts a new horizontal row at each even index, giving two buttons per row: indices
			// 0 and 1 share the first row, 2 and 3 the second.
			if ((tag_layout == null) || ((i % 2) == 0))
			{
				tag_layout = new LinearLayout(context);
				tag_layout.setOrientation(LinearLayout.HORIZONTAL);
				root.addView(tag_layout);
			}
			
			final String ratio = ratios[i];
			// If getRatio matches no entry, including when it returns null, pos stays 0 and the
			// first entry is highlighted.
			if (ratio.equals(curname)) pos[0] = i;
			
			ImageButton button = new ImageButton(context);
			// The index is copied into a final local so that each handler keeps its own position.
			final int index = i;
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					callback.setRatio(ratio);
					// Clears the previous highlight before setting the new one, so exactly one
					// button is selected after each tap.
					buttons[pos[0]].setSelected(false);
					pos[0] = index;
					buttons[pos[0]].setSelected(true);
				}
			});
			
			button.setScaleType(ImageView.ScaleType.FIT_XY);
			// Each button draws its own pattern with the shared icon tint, so the grid previews
			// every choice.
			button.setImageDrawable(LocaleManager.tintDrawable(new LineDrawable(context, ratio), tint));
			tag_layout.addView(button, lp);
			buttons[i] = button;
		}
		
		buttons[pos[0]].setSelected(true);

		// With an odd count the last row holds one button, and the Space fills its second slot.
		if ((size % 2) != 0)
			tag_layout.addView(new Space(context));
		
		final CheckBox checkbox = WidgetUtils.newCheckBox(context);
		checkbox.setSingleLine(true);
		checkbox.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		checkbox.setText(LocaleManager.getString(context, 137));
		// The checkbox is seeded once from isFlipped and reports every click through setFlipped.
		checkbox.setChecked(callback.isFlipped());
		checkbox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				boolean state = checkbox.isChecked();
				callback.setFlipped(state);
			}
		});
		root.addView(checkbox);
		
		int padding = LocaleManager.dpToPx(context, 8);
		LinearLayout slider_bar = new LinearLayout(context);
		slider_bar.setOrientation(LinearLayout.HORIZONTAL);
		slider_bar.setPadding(padding, 0, padding, padding);
		root.addView(slider_bar);
		
		LSlider slider = new LSlider(context);
		slider.setRange(10, 200);
		// The slider's 10 to 200 range matches the interval sliders in the property panel.
		slider.setProgress(callback.getScale());
		slider.setOnSliderChangeListener(new LSlider.SliderChangeListener()
		{
			@Override public void onStartTracking(LSlider view) {}
			@Override public void onStopTracking(LSlider view) {}
			@Override
			public void onProgressChanged2(LSlider view, int progress, boolean view2)
			{
				callback.setScale(progress);
			}
			@Override
			public String formatValue(int progress)
			{
				return progress + "%";
			}
		});
		LinearLayout.LayoutParams slider_lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
		);
		slider_lp.weight = 1;
		slider_bar.addView(slider, slider_lp);
		
		popup.setContentView(root);
		popup.setDismissCallback(new DropDownPopup.OnDismissCallback()
		{
			@Override
			public void onDismiss3(DropDownPopup source)
			{
				callback.dismiss();
			}
		});
		popup.showCenteredFlip(anchor, false);
	}

	/**
	 * Dialog version of the pattern grid, bound to a ShapeView. Picking an entry writes the stroke
	 * or line pattern, redraws the caller's preview button, closes the dialog and then notifies
	 * the listener. The button it receives is the preview, not a grid entry.
	 */
	private static void showRatioMenu(final Context context, final ImageButton button, final ShapeView shape, final boolean isLine, final int type, final AdjustListener listener)
	{
		final PopupBuilder popup = new PopupBuilder(context);
		final ColorStateList tint = LocaleManager.getIconTintColor(context);

		LinearLayout root = new LinearLayout(context);
		root.setGravity(Gravity.CENTER_VERTICAL);
		root.setOrientation(LinearLayout.VERTICAL);

		int size = ratios.length;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LocaleManager.dpToPx(context, 140), LinearLayout.LayoutParams.WRAP_CONTENT
		);
		
		// isLine selects which of the shape's two patterns decides the initial highlight.
		final String curname = isLine ? shape.getLinePattern() : shape.getStrokePattern();
		final ImageButton[] buttons = new ImageButton[size];
		final int[] pos = new int[1];
		
		LinearLayout tag_layout = null;
		
		for (int i = 0; i < size; ++i)
		{
			if ((tag_layout == null) || ((i % 2) == 0))
			{
				tag_layout = new LinearLayout(context);
				tag_layout.setOrientation(LinearLayout.HORIZONTAL);
				root.addView(tag_layout);
			}
			
			final String ratio = ratios[i];
			// As in showRatioPicker, a pattern not in the list leaves the highlight on index 0.
			if (ratio.equals(curname)) pos[0] = i;
			
			ImageButton newbutton = new ImageButton(context);
			newbutton.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					if (isLine)
						shape.setLinePattern(ratio);
					else
						shape.setStrokePattern(ratio);
					// The preview is redrawn with the same tint as the grid, before the dialog
					// closes and before the listener runs.
					loadImage(button, ratio, tint);
					popup.dismiss2();
					try {
						listener.onChanged(shape, type);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			});
			
			newbutton.setScaleType(ImageView.ScaleType.FIT_XY);
			newbutton.setImageDrawable(LocaleManager.tintDrawable(new LineDrawable(context, ratio), tint));
			tag_layout.addView(newbutton, lp);
			buttons[i] = newbutton;
		}
		
		// Only the initial highlight is ever set, because a pick closes the dialog right away.
		buttons[pos[0]].setSelected(true);

		if ((size % 2) != 0)
			tag_layout.addView(new Space(context));
		
		// The single dialog button closes without changing the pattern.
		popup.setButtonText(2, LocaleManager.getString(context, 46));
		popup.setButtonListener(new PopupBuilder.ButtonListener()
		{
			@Override
			public void onButtonClick(PopupBuilder builder, int state)
			{
				builder.dismiss2();
			}
		});
		popup.setCustomView(root);
		popup.show();
	}
	
	/**
	 * Uses the icon tint from the button's own context, so callers need not supply one.
	 */
	public static void loadImage(ImageButton button, String name)
	{
		Context context = button.getContext();
		ColorStateList tint = LocaleManager.getIconTintColor(context);
		loadImage(button, name, tint);
	}
	
	/**
	 * Replaces the button image with a tinted LineDrawable of the named pattern. The property
	 * panel and showRatioMenu both draw previews this way.
	 */
	public static void loadImage(ImageButton button, String name, ColorStateList tint)
	{
		Drawable drawable = LocaleManager.tintDrawable(new LineDrawable(button.getContext(), name), tint);
		button.setImageDrawable(drawable);
	}
	
	/**
	 * Link between showRatioPicker and whatever owns the pattern settings. The getters seed the
	 * controls once when the popup is built. The setters are called on each tap, checkbox click or
	 * slider change, and dismiss is called from the popup's dismiss callback.
	 */
	public interface PickerCallback
	{
		public int getScale();
		public void setScale(int value);
		public String getRatio();
		public void setRatio(String value);
		public boolean isFlipped();
		public void setFlipped(boolean value);
		public void dismiss();
	}
	
	/**
	 * Told after each change applied by these panels, with the edited item and the panel's type
	 * code. It runs after the item has changed, and any exception it throws is caught and printed
	 * by the calling control.
	 */
	public interface AdjustListener
	{
		public void onChanged(EditableItem item, int type);
	}	
}
