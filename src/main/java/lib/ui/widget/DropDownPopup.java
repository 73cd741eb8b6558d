/*
 * Shows arbitrary content or a generated menu in a PopupWindow next to an anchor view. A caller
 * sets the content, either directly or through showMenu or showTableMenu, which only build it, and
 * then calls a show method. Each show rebuilds the window, measures the content plus background
 * padding, fits offsets to the anchor's visible display frame and picks an animation from rel. Any
 * way of closing runs dismissListener, which notifies the callback and unregisters from the
 * DismissManager.
 */
package lib.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.locale.LocaleManager;
import com.iuarshi.android.photo.editor.R;

public class DropDownPopup implements Dismissible {

	public static interface OnDismissCallback {
		public void onDismiss3(DropDownPopup sender);
	}

	protected Context context;
	protected View contentView;

	protected OnDismissCallback dismissCallback;
	private PopupWindow popupWindow;

	private DismissManager dismissManager;

	/**
	 * Runs however the window closes, whether by outside touch, hidePopup or the manager; callback
	 * exceptions are swallowed so the unregister step still happens.
	 */
	private PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {

		@Override
		public void onDismiss() {
			if (dismissCallback != null) {
				try {
					dismissCallback.onDismiss3(DropDownPopup.this);
				} catch (Exception ex) {
				}
			}

			if (dismissManager != null) {
				dismissManager.unregister(DropDownPopup.this);
			}
		}
	};

	public DropDownPopup(Context context) {
		this.context = context;
	}

	public void setDismissCallback(OnDismissCallback callback) {
		dismissCallback = callback;
	}

	public void setContentView(View view) {
		this.contentView = view;
	}

	/**
	 * A new PopupWindow is created on every show, so no window settings carry over between shows.
	 */
	private void buildWindow() {

		// The content may still belong to an earlier window or layout, and a view that has a
		// parent cannot become another window's content.
		WidgetUtils.detachFromParent(contentView);

		// create window
		PopupWindow window = new PopupWindow(context);

		// set background
		if (LocaleManager.isLightTheme(context)) {
			window.setBackgroundDrawable(LocaleManager.getDrawable(context,
					R.drawable.widget_popup_bg_light));
		} else {
			window.setBackgroundDrawable(LocaleManager.getDrawable(context,
					R.drawable.widget_popup_bg_dark));
		}

		// set behavior
		window.setTouchable(true);
		// Focusable together with outside-touchable makes a touch outside the popup close it,
		// which then fires dismissListener.
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		window.setOnDismissListener(dismissListener);

		// set content
		window.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		window.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		window.setContentView(this.contentView);

		popupWindow = window;

		// setAttachedInDecor exists only from API level 22, hence the version check.
		if (Build.VERSION.SDK_INT >= 22) {
			try {
				popupWindow.setAttachedInDecor(false);
			} catch (NoSuchMethodError ex) {
				ex.printStackTrace();
			}
		}

		WidgetUtils.applyToActivityHost(context, this, true);
	}

	public void showCentered(View anchor) {
		// rel 2 picks the centered animation; gravity 35 sets bits 1, 2 and 32, so the popup is
		// centered horizontally and no vertical adjustment applies.
		showPositioned(anchor, 2, 35, 0, 0, true);
	}

	public void showCenteredFlip(View anchor, boolean flip) {
		showPositioned(anchor, 2, 35, 0, 0, flip);
	}

	/**
	 * Gravity 33 sets none of the bits 2, 4, 8 or 0x10, so the given offsets apply unchanged from
	 * the anchor's left edge.
	 */
	public void showAligned(View anchor, int xOffset, int yOffset) {
		showPositioned(anchor, 2, 33, xOffset, yOffset, true);
	}

	/**
	 * Places the popup below the anchor through showAsDropDown. Gravity bits shift it horizontally
	 * (2 centers, 4 aligns right edges) and vertically (0x10, 8), and the result is then kept
	 * inside the visible frame. rel 1, 2 or 3 picks a left, center or right animation; any other
	 * value keeps the default.
	 */
	public void showPositioned(View anchor, int rel, int gravity, int xOffset,
			int yOffset, boolean flip) {

		buildWindow();

		// visible region
		Rect bgPadding = new Rect();

		Drawable d = popupWindow.getBackground();
		if (d != null) {
			d.getPadding(bgPadding);
		}

		// measure(0, 0) passes UNSPECIFIED specs, which yields the content's natural size before
		// the window is on screen.
		contentView.measure(0, 0);

		int popupWidth = contentView.getMeasuredWidth() + bgPadding.left
				+ bgPadding.right;
		int popupHeight = contentView.getMeasuredHeight() + bgPadding.top
				+ bgPadding.bottom;

		Rect displayFrame = new Rect();
		anchor.getWindowVisibleDisplayFrame(displayFrame);

		int[] anchorLocation = new int[2];
		anchor.getLocationOnScreen(anchorLocation);

		// calc position
		int anchorWidth = anchor.getWidth();
		int anchorHeight = anchor.getHeight();

		// 2: center horizontally, 4: align right
		if ((gravity & 2) != 0) {
			// Example: an anchor 200 wide and a popup 120 wide add 40, which centers the popup on
			// the anchor.
			xOffset += (anchorWidth - popupWidth) / 2;
		} else if ((gravity & 4) != 0) {
			xOffset += (anchorWidth - popupWidth);
		}

		// 0x10: center vertically, 8: align bottom
		if ((gravity & 0x10) != 0) {
			yOffset -= anchorHeight / 2;
		} else if ((gravity & 8) != 0) {
			yOffset -= anchorHeight;
		}

		boolean overflowBottom = false;

		// adjust height (prevent overflow)
		int drop = displayFrame.bottom
				- (anchorLocation[1] + anchorHeight + yOffset);

		// drop is the room from the popup's top to the frame bottom. Example: frame 0..1000,
		// anchor at y 800 and 50 high, popup 300, yOffset 0 gives drop 150. With flip, 150 is less
		// than the 800 above, so yOffset becomes -350 and the popup spans 500..800. Without flip,
		// yOffset becomes -150 and the popup spans 700..1000.
		if (popupHeight > drop) {
			if (flip && drop < anchorLocation[1] - displayFrame.top) {
				yOffset = -(anchorHeight + popupHeight);
				// When even the space above is too short, the popup slides back down so its top
				// meets the frame top.
				if (popupHeight > anchorLocation[1] - displayFrame.top) {
					yOffset += popupHeight
							- (anchorLocation[1] - displayFrame.top);
				}
				overflowBottom = true;
			} else {
				yOffset -= popupHeight - drop;
			}
		}

		// A right overflow shifts the popup left so it ends at the frame's right edge. If that
		// pushes it past the left edge, it is pinned to the left edge instead.
		if ((anchorLocation[0] + xOffset) + popupWidth > displayFrame.right) {
			xOffset = (displayFrame.right - anchorLocation[0]) - popupWidth;
			if (anchorLocation[0] + xOffset < displayFrame.left) {
				xOffset = displayFrame.left - anchorLocation[0];
			}
		}


		if (rel == 1) {
			popupWindow
					.setAnimationStyle(overflowBottom ? R.style.LOverflow_DropUpAnimation_Left
							: R.style.LOverflow_DropDownAnimation_Left);
		} else if (rel == 2) {
			popupWindow
					.setAnimationStyle(overflowBottom ? R.style.LOverflow_DropUpAnimation_Center
							: R.style.LOverflow_DropDownAnimation_Center);
		} else if (rel == 3) {
			popupWindow
					.setAnimationStyle(overflowBottom ? R.style.LOverflow_DropUpAnimation_Right
							: R.style.LOverflow_DropDownAnimation_Right);
		}

		popupWindow.showAsDropDown(anchor, xOffset, yOffset);
	}


	/**
	 * Gravity 9 sets bit 8, so the upward placement starts from the anchor's top edge instead of
	 * its bottom.
	 */
	public void showDropUpCentered(View anchor) {
		showDropUp(anchor, 2, 9, 0, 0);
	}

	public void showDropUpAt(View anchor, int rel, int gravity) {
		showDropUp(anchor, rel, gravity, 0, 0);
	}

	/**
	 * Places the popup above a reference line through showAsDropDown. After the gravity shifts,
	 * the final yOffset subtracts the popup height so the popup ends at that line. The animation
	 * is always a drop-up one.
	 */
	public void showDropUp(View anchor, int rel, int gravity, int xOffset,
			int yOffset) {

		buildWindow();

		// visible region
		Rect bgPadding = new Rect();

		Drawable d = popupWindow.getBackground();
		if (d != null) {
			d.getPadding(bgPadding);
		}

		contentView.measure(0, 0);

		int popupWidth = contentView.getMeasuredWidth() + bgPadding.left
				+ bgPadding.right;
		int popupHeight = contentView.getMeasuredHeight() + bgPadding.top
				+ bgPadding.bottom;

		Rect displayFrame = new Rect();
		anchor.getWindowVisibleDisplayFrame(displayFrame);

		int[] anchorLocation = new int[2];
		anchor.getLocationOnScreen(anchorLocation);

		// calc position
		int anchorWidth = anchor.getWidth();
		int anchorHeight = anchor.getHeight();

		// 2: center horizontally, 4: align right
		if ((gravity & 2) != 0) {
			xOffset += (anchorWidth - popupWidth) / 2;
		} else if ((gravity & 4) != 0) {
			xOffset += (anchorWidth - popupWidth);
		}

		// 0x10: center vertically, 8: align bottom
		if ((gravity & 0x10) != 0) {
			yOffset -= anchorHeight / 2;
		} else if ((gravity & 8) != 0) {
			yOffset -= anchorHeight;
		}


		// adjust height (prevent overflow)
		int drop = anchorLocation[1] + anchorHeight + yOffset
				- displayFrame.top;

		// drop is the room above the line. Example: frame top 0, anchor at y 100 and 50 high,
		// yOffset 0, popup 300 gives drop 150. yOffset then becomes 150 and after that -150, so
		// the popup's top lands at 0 instead of above the frame.
		if (popupHeight > drop) {
			yOffset += popupHeight - drop;
		}
		yOffset -= popupHeight;


		if ((anchorLocation[0] + xOffset) + popupWidth > displayFrame.right) {
			xOffset = (displayFrame.right - anchorLocation[0]) - popupWidth;
			if (anchorLocation[0] + xOffset < displayFrame.left) {
				xOffset = displayFrame.left - anchorLocation[0];
			}
		}


		if (rel == 1) {
			popupWindow
					.setAnimationStyle(R.style.LOverflow_DropUpAnimation_Left);
		} else if (rel == 2) {
			popupWindow
					.setAnimationStyle(R.style.LOverflow_DropUpAnimation_Center);
		} else if (rel == 3) {
			popupWindow
					.setAnimationStyle(R.style.LOverflow_DropUpAnimation_Right);
		}

		popupWindow.showAsDropDown(anchor, xOffset, yOffset);
	}


	/**
	 * Unlike the other show methods, this one passes gravity straight to showAtLocation and takes
	 * the offsets as window coordinates. The anchor only supplies the window and the display
	 * frame, and only the bottom is clamped. Example: frame bottom 1000, popup 300, yOffset 800
	 * becomes 700.
	 */
	public void showDropDown(View anchor, int rel, int gravity, int xOffset,
			int yOffset) {

		buildWindow();

		// visible region
		Rect bgPadding = new Rect();

		Drawable d = popupWindow.getBackground();
		if (d != null) {
			d.getPadding(bgPadding);
		}

		contentView.measure(0, 0);

		int popupWidth = contentView.getMeasuredWidth() + bgPadding.left
				+ bgPadding.right;
		int popupHeight = contentView.getMeasuredHeight() + bgPadding.top
				+ bgPadding.bottom;

		Rect displayFrame = new Rect();
		anchor.getWindowVisibleDisplayFrame(displayFrame);

		if (yOffset + popupHeight > displayFrame.bottom) {

			yOffset = displayFrame.bottom - popupHeight;
		}

		if (rel == 1) {
			popupWindow
					.setAnimationStyle(R.style.LOverflow_DropDownAnimation_Left);
		} else if (rel == 2) {
			popupWindow
					.setAnimationStyle(R.style.LOverflow_DropDownAnimation_Center);
		} else if (rel == 3) {
			popupWindow
					.setAnimationStyle(R.style.LOverflow_DropDownAnimation_Right);
		}

		popupWindow.showAtLocation(anchor, gravity, xOffset, yOffset);
	}

	/**
	 * Clearing the field makes repeated calls do nothing.
	 */
	public void hidePopup() {
		if (popupWindow != null) {
			try {
				popupWindow.dismiss();
			} catch (Throwable ex) {
				ex.printStackTrace();
			}

			popupWindow = null;
		}
	}

	@Override
	public void setDismissManager(DismissManager manager) {
		dismissManager = manager;
	}

	@Override
	public boolean isModal() {
		return false;
	}

	@Override
	public void dismiss() {
		hidePopup();
	}

	public static interface OnMenuItemClickListener {
		public void onItemClick(DropDownPopup dropDown, int id);
	}

	/**
	 * An item with a negative itemId is never shown: showMenu skips it and showTableMenu treats it
	 * as a row break. The no-argument constructor creates such an item.
	 */
	public static class MenuItem2 {
		public int itemId;
		public String title;
		public boolean enabled;

		public MenuItem2() {
			itemId = -1;
			title = "";
			enabled = false;
		}

		public MenuItem2(int itemId, String title) {
			this.itemId = itemId;
			this.title = title;
			this.enabled = true;
		}
	}

	/**
	 * This only builds the content view, so a show method must follow for the menu to appear. Each
	 * item view is tagged "menuItem_" plus its id, and that tag is the key for the click handler
	 * and the setItem methods.
	 */
	public void showMenu(MenuItem2[] items, int minimumWidth,
			final OnMenuItemClickListener listener) {

		ScrollView scrollView = new ScrollView(context);
		scrollView.setScrollbarFadingEnabled(false);

		LinearLayout linear = new LinearLayout(context);
		linear.setOrientation(LinearLayout.VERTICAL);
		if (minimumWidth > 0) {
			linear.setMinimumWidth(minimumWidth);
		}

		scrollView.addView(linear);

		View.OnClickListener menuClicked = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The popup is closed before the listener runs.
				hidePopup();

				Object o = v.getTag();
				if (o != null && o instanceof String) {
					String tag = (String) o;
					if (tag.startsWith("menuItem_")) {
						// The prefix has 9 characters, so "menuItem_12" yields "12" and id 12. If
						// parsing fails, the error is printed and the listener is not called.
						String itemId = tag.substring(9);
						try {
							int id = Integer.parseInt(itemId);
							listener.onItemClick(DropDownPopup.this, id);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		};


		// Every row shares this one params object: full width and the fixed dropdown item height.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				WidgetUtils.getDropdownItemHeight(context));

		int p = LocaleManager.dpToPx(context, 10);

		for (MenuItem2 item : items) {

			if (item.itemId >= 0) {

				TextView itemLabel = new TextView(context);
				
				itemLabel.setText(item.title);
				itemLabel.setEnabled(item.enabled);

				itemLabel.setTag("menuItem_" + item.itemId);
				itemLabel.setGravity(Gravity.CENTER_VERTICAL);

				itemLabel.setBackgroundResource(R.drawable.widget_item_bg);

				itemLabel.setPadding(p, 0, p, 0);

				itemLabel.setOnClickListener(menuClicked);

				linear.addView(itemLabel, lp);
			}
		}


		setContentView(scrollView);
	}

	/**
	 * Lays items out two per row in a table, and a negative-id item ends the current row early.
	 * Example: A, B, C, separator, D gives rows [A B], [C filler] and [D filler], and the fillers
	 * keep the two columns aligned. When minimumWidth is positive, every cell gets that width.
	 */
	public void showTableMenu(MenuItem2[] items, int minimumWidth,
			final OnMenuItemClickListener listener) {

		int p = LocaleManager.dpToPx(context, 10);

		TableLayout table = new TableLayout(context);

		TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		TableRow.LayoutParams itemLayoutParams = new TableRow.LayoutParams(
				minimumWidth <= 0 ? LinearLayout.LayoutParams.WRAP_CONTENT
						: minimumWidth,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		int minHeight = WidgetUtils.getDropdownItemHeight(context);


		View.OnClickListener menuClicked = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				hidePopup();

				Object o = v.getTag();
				if (o != null && o instanceof String) {
					String tag = (String) o;
					if (tag.startsWith("menuItem_")) {
						String itemId = tag.substring(9);
						try {
							int id = Integer.parseInt(itemId);
							listener.onItemClick(DropDownPopup.this, id);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		};


		TableRow rowLayout = null;
		int col = 0;

		for (MenuItem2 item : items) {

			if (item.itemId < 0) {

				// col is odd only when the current row holds a single item, so only then is a
				// filler cell added.
				if (rowLayout != null && col % 2 != 0) {

					// view filler
					TextView filler = new TextView(context);

					rowLayout.addView(filler, itemLayoutParams);
				}

				col = 0;
				continue;
			}

			// A new row opens for the first item, after a row break, or after two items.
			if (rowLayout == null || col % 2 == 0) {

				rowLayout = new TableRow(context);
				rowLayout.setGravity(Gravity.CENTER_VERTICAL);

				table.addView(rowLayout, tableLayoutParams);

				col = 0;
			}

			col++;


			TextView itemLabel = new TextView(context);
			
			itemLabel.setMaxLines(2);
			itemLabel.setMinimumHeight(minHeight);
			itemLabel.setText(item.title);
			itemLabel.setEnabled(item.enabled);

			itemLabel.setTag("menuItem_" + item.itemId);
			itemLabel.setGravity(Gravity.CENTER_VERTICAL);

			itemLabel.setBackgroundResource(R.drawable.widget_item_bg);

			itemLabel.setPadding(p, 0, p, 0);

			itemLabel.setOnClickListener(menuClicked);

			rowLayout.addView(itemLabel, itemLayoutParams);
		}

		// The last row may be half full. An empty items array leaves col at 0, so this is skipped.
		if (col == 1) {

			// add filler
			TextView filler = new TextView(context);

			rowLayout.addView(filler, itemLayoutParams);
		}


		ScrollView scrollView = new ScrollView(context);
		scrollView.setScrollbarFadingEnabled(false);
		scrollView.addView(table);

		setContentView(scrollView);
	}

	/**
	 * findViewWithTag matches the tags set by the menu builders. Nothing happens before content
	 * exists or when the id is unknown.
	 */
	public void setItemEnabled(int itemId, boolean enabled) {
		if (contentView != null) {
			View view = contentView.findViewWithTag("menuItem_" + itemId);
			if (view != null) {
				view.setEnabled(enabled);
			}
		}
	}


	public void setItemText(int itemId, String text) {
		if (contentView != null) {
			View view = contentView.findViewWithTag("menuItem_" + itemId);
			if (view != null && view instanceof TextView) {
				TextView textView = (TextView) view;
				textView.setText(text);
			}
		}
	}

	/**
	 * Highlighting applies the theme's accent color. Clearing it re-applies the theme's default
	 * text appearance, not a saved color.
	 */
	public void setItemHighlighted(int itemId, boolean highlighted) {
		if (contentView != null) {
			View view = contentView.findViewWithTag("menuItem_" + itemId);
			if (view != null && view instanceof TextView) {
				TextView textView = (TextView) view;

				if (highlighted) {
					textView.setTextColor(LocaleManager.getThemeColor(
							textView.getContext(), R.attr.colorAccent));
				} else {
					WidgetUtils.setTextAppearanceCompat(
							textView,
							LocaleManager.getThemeResourceId(
									textView.getContext(),
									android.R.attr.textAppearance));
				}
			}
		}
	}

}
