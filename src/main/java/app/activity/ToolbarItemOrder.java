/*
 * Keeps a user-chosen order of toolbar items on top of a fixed default order, and lets the user
 * rearrange it in a drag-and-drop dialog. allItems holds the default order and shownItems the
 * current one. workingItems is scratch space shared by applyOrder and the dialog, whose adapter
 * swaps entries of that same array as rows are dragged. applyOrder rebuilds the current order from
 * a comma-separated key string, and toOrderString writes it back, returning an empty string when
 * the order equals the default.
 */
package app.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import app.locale.LocaleManager;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.PopupBuilder.ButtonListener;
import lib.ui.widget.PopupBuilder.DismissListener;
import lib.ui.widget.SortableAdapter;
import lib.ui.widget.SortableListView;

public class ToolbarItemOrder {
	/**
	 * Pairs a key, used in order strings, with a label resource and the toolbar button it
	 * controls.
	 */
	public static class ToolbarItem {

		private String key;
		private int labelResId;
		private Button button;

		public ToolbarItem(String key, int labelResId) {
			this.key = key;
			this.labelResId = labelResId;
		}

		public String getKey() {
			return key;
		}

		public int getLabelResId() {
			return labelResId;
		}

		public void setButton(Button button) {
			this.button = button;
		}

		public Button getButton() {
			return button;
		}
	}

	/**
	 * Maps each lower-cased key to its index in allItems, so order strings match keys regardless
	 * of case.
	 */
	private final HashMap<String, Integer> indexByName = new HashMap<String, Integer>();
	private ToolbarItem[] allItems;
	private ToolbarItem[] shownItems;
	private ToolbarItem[] workingItems;
	/**
	 * Last string given to applyOrder; repeating it returns false without rebuilding anything.
	 */
	private String filter = null;

	public ToolbarItemOrder(ToolbarItem[] items) {
		allItems = items;
		shownItems = new ToolbarItem[allItems.length];
		for(int i = 0; i < allItems.length; i++) {
			shownItems[i] = allItems[i];
		}
		workingItems = new ToolbarItem[allItems.length];
		for(int i = 0; i < allItems.length; i++) {
			indexByName.put(allItems[i].getKey().toLowerCase(Locale.US), i);
		}
	}

	public void showDialog(BaseActivity parent, final OrderCallback callback) {
		// Copy the current order.
		for(int i = 0; i < shownItems.length; i++) {
			// The dialog edits workingItems, so shownItems stays unchanged if the dialog is
			// cancelled.
			workingItems[i] = shownItems[i];
		}
		// Prepare adapter.
		final DragListAdapter adapter = new DragListAdapter();
		adapter.setItems(workingItems);
		// Prepare drag list.
		final PopupBuilder dlg = new PopupBuilder(parent);
		dlg.setButtonText(2, LocaleManager.getString2(parent, 46));
		dlg.setButtonText(1, LocaleManager.getString2(parent, 50));
		dlg.setButtonText(0, LocaleManager.getString2(parent, 48));
		dlg.setTitleAndMessage(null, LocaleManager.getString2(parent, 153));
		dlg.setButtonListener(new ButtonListener() {

			@Override
			public void onButtonClick(PopupBuilder dialog, int which) {
				// Button 0 copies the edited order into shownItems and calls the callback only
				// when some position changed; exceptions from the callback are ignored.
				if(which == 0) {
					dialog.dismiss2();
					// Apply the new order.
					boolean changedAny = false;
					for(int i = 0; i < shownItems.length; i++) {
						if(shownItems[i] != workingItems[i]) {
							shownItems[i] = workingItems[i];
							changedAny = true;
						}
					}
					if(changedAny) {
						try {
							callback.onOrderChanged();
						} catch(Exception e) {
						}
					}
				} else if(which == 1) {
					// Reset to the default order.
					for(int i = 0; i < allItems.length; i++) {
						// Button 1 restores the default order in the list without closing the
						// dialog.
						workingItems[i] = allItems[i];
					}
					adapter.setItems(workingItems);
				} else {
					dialog.dismiss2();
				}
			}
		});
		dlg.setDismissListener(new DismissListener() {

			@Override
			public void onDismiss2(PopupBuilder dialog) {
				// Releases the adapter however the dialog closes.
				adapter.recycle();
			}
		});
		// The list.
		final SortableListView dndList = new SortableListView(parent);
		dndList.setSelector(new StateListDrawable());
		dndList.setDivider(new ColorDrawable(LocaleManager.getColor(parent, android.R.color.transparent)));
		dndList.setDividerHeight(0);
		dndList.setCacheColorHint(Color.TRANSPARENT);
		dndList.setChoiceMode(ListView.CHOICE_MODE_NONE);
		dndList.setAdapter(adapter);
		dlg.setCustomView(dndList);
		// Show the popup dialog.
		dlg.show();
	}

	public static interface OrderCallback {

		public void onOrderChanged();

	}

	/**
	 * Returns the buttons of the items in the current order.
	 */
	public Button[] getButtons() {
		Button[] buttons = new Button[shownItems.length];
		for(int i = 0; i < shownItems.length; ++i) {
			buttons[i] = shownItems[i].getButton();
		}
		return buttons;
	}

	/**
	 * Returns the items in the current order.
	 */
	public ToolbarItem[] getItems() {
		return shownItems;
	}

	/**
	 * Updates the items to match the given order.
	 *
	 * @param  orderStr Comma separated list of names.
	 *
	 * @return          True if order has changed. False otherwise.
	 */
	public boolean applyOrder(String orderStr) {
		boolean changed = false;
		if(orderStr == null)
			orderStr = "";
		if(filter == null || !filter.equals(orderStr)) {
			filter = orderStr;
			for(int i = 0; i < allItems.length; i++) {
				workingItems[i] = allItems[i];
			}
			// Apply order from preference string.
			ArrayList<ToolbarItem> adderList = new ArrayList<ToolbarItem>();
			// An empty string splits into one empty name, which matches no key and leaves the
			// default order.
			String[] ordering = orderStr.split(",");
			for(String itemName : ordering) {
				itemName = itemName.toLowerCase(Locale.US);
				if(indexByName.containsKey(itemName)) {
					int index = indexByName.get(itemName);
					// Taking an item out of workingItems makes a repeated name count once; unknown
					// names are ignored.
					if(workingItems[index] != null) {
						adderList.add(workingItems[index]);
						workingItems[index] = null;
					}
				}
			}
			// Insert/add remaining items based on default order.
			for(int i = 0; i < workingItems.length; i++) {
				// Each item not named is inserted just after its default predecessor, or at the
				// front if it comes first by default or its predecessor is not yet in the list.
				// Example: defaults a,b,c,d with "c,a" start as c,a; b follows a, giving c,a,b; d
				// follows c, giving c,d,a,b.
				int insertIndex = -1;
				if(workingItems[i] != null) {
					if(i > 0) {
						insertIndex = adderList.indexOf(allItems[i - 1]);
					}
					insertIndex++;
					insertIndex = Math.max(0, insertIndex);
					insertIndex = Math.min(adderList.size(), insertIndex);
					adderList.add(insertIndex, workingItems[i]);
				}
			}
			// Now copy the merged result to workingItems[].
			for(int i = 0; i < workingItems.length; i++) {
				// adderList now holds every item exactly once, so it has as many entries as
				// workingItems.
				workingItems[i] = adderList.get(i);
			}
			// From workingItems[] (list in correct order) copy them over to shownItems[] here.
			for(int i = 0; i < shownItems.length; i++) {
				if(shownItems[i] != workingItems[i]) {
					changed = true;
					shownItems[i] = workingItems[i];
				}
			}
		}
		return changed;
	}

	public String toOrderString() {
		String orderStr = "";
		boolean changed = false;
		for(int i = 0; i < shownItems.length; i++) {
			// Any position that differs from the default marks the order as changed.
			if(shownItems[i] != allItems[i])
				changed = true;
			if(i > 0)
				orderStr += ",";
			orderStr += shownItems[i].getKey();
		}
		if(!changed)
			orderStr = ""; // Empty for the default order.
		return orderStr;
	}

	private static class DragListAdapter extends SortableAdapter {

		private ToolbarItem[] items = new ToolbarItem[0];

		public DragListAdapter() {
		}

		public void setItems(ToolbarItem[] items) {
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int pos) {
			return items[pos];
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = parent.getContext();
			LinearLayout rowItem;
			TextView rowText;
			ImageView rowImage;
			if(convertView == null) {
				rowItem = new LinearLayout(context);
				rowItem.setOrientation(LinearLayout.HORIZONTAL);
				rowItem.setGravity(Gravity.CENTER_VERTICAL);
				rowItem.setMinimumHeight(LocaleManager.dpToPx(context, 48));

				rowText = new TextView(context);
				int padding = LocaleManager.dpToPx(context, 8);
				rowText.setPadding(padding, rowText.getPaddingTop(), padding, rowText.getPaddingBottom());
				rowText.setSingleLine(true);
				rowText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
				LinearLayout.LayoutParams rowTextLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				rowTextLayout.weight = 1;
				rowItem.addView(rowText, rowTextLayout);

				rowImage = new ImageView(context);
				// This id marks the drag handle and must equal the value returned by getHandleId.
				rowImage.setId(1000);
				rowImage.setScaleType(ImageView.ScaleType.CENTER);
				rowImage.setBackgroundColor(LocaleManager.getColor(context, R.color.common_dnd_handle_bg));
				rowImage.setImageDrawable(LocaleManager.getTintedIcon(context, R.drawable.ic_move_handle));
				rowItem.addView(rowImage, new LinearLayout.LayoutParams(LocaleManager.dpToPx(context, 64), LinearLayout.LayoutParams.MATCH_PARENT));
				trackView(rowImage);
			} else {
				rowItem = (LinearLayout)convertView;
				rowText = (TextView)rowItem.getChildAt(0);
				rowImage = (ImageView)rowItem.getChildAt(1);
			}
			rowText.setText(LocaleManager.getString2(context, ((ToolbarItem)getItem(position)).getLabelResId()));

			// The row being dragged is drawn with the selected background.
			rowItem.setBackgroundColor(position == getDragPosition() ? LocaleManager.getColor(context, R.color.widget_item_bg_sel) : LocaleManager.getColor(context, R.color.widget_item_bg_nor));

			return rowItem;
		}

		@Override
		public int getHandleId() {
			return 1000;
		}

		@Override
		public boolean isDraggable(int position) {
			return true;
		}

		@Override
		public boolean canMove(int from, int to) {
			// Swaps the two entries in the shared array as a row is dragged, so workingItems
			// always holds the dialog's current order; every move is allowed.
			ToolbarItem temp = items[from];
			items[from] = items[to];
			items[to] = temp;
			return true;
		}
	}
}
