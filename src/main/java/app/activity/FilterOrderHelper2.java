/*
 * Orders the enabled entries of a filter-item array, either in a drag-to-sort popup or from a
 * saved comma-separated key string, and turns the enabled order back into such a string. Both
 * ordering paths place the enabled items first in their new order, followed by the disabled items
 * in their original order. showOrderDialog writes that result back into the array it was given,
 * and reorderItems writes it into a caller-supplied array. The popup's adapter works on the same
 * array the buttons read, so drags, the sort button and the write-back all see one shared order.
 */
package app.activity;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import app.locale.LocaleManager;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.SortableAdapter;
import lib.ui.widget.SortableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class FilterOrderHelper2 {

   /**
    * Changes the caller's items array only when button 0 is pressed, then runs onDone.
    */
   public static void showOrderDialog(BaseActivity activity, ColorPanel.FilterItem[] items,
         final Runnable onDone) {
      // Split enabled items (for ordering) from disabled items (hidden only)
      int total = items.length;
      int enabledCount = 0;
      for (int i = 0; i < total; i++) {
         if (items[i].enabled) {
            enabledCount++;
         }
      }

      // Build enabled array for drag-to-sort
      final ColorPanel.FilterItem[] enabledItems = new ColorPanel.FilterItem[enabledCount];
      final ColorPanel.FilterItem[] disabledItems = new ColorPanel.FilterItem[total - enabledCount];
      int ei = 0;
      int di = 0;
      for (int i = 0; i < total; i++) {
         if (items[i].enabled) {
            enabledItems[ei++] = items[i];
         } else {
            disabledItems[di++] = items[i];
         }
      }

      final OrderListAdapter adapter = new OrderListAdapter();
      // The adapter keeps a reference to enabledItems itself, so its canMove swaps reorder the
      // array that the button handler reads.
      adapter.setItems(enabledItems);

      PopupBuilder builder = new PopupBuilder(activity);
      builder.setButtonText(2, LocaleManager.getString2(activity, 46));
      builder.setButtonText(1, LocaleManager.getString2(activity, 50));
      builder.setButtonText(0, LocaleManager.getString2(activity, 48));
      builder.setTitleAndMessage(null, LocaleManager.getString2(activity, 153));
      builder.setButtonListener(new PopupBuilder.ButtonListener() {
         @Override
         public void onButtonClick(PopupBuilder builder, int buttonId) {
            // Button 0 copies the enabled order and then the disabled items back into items; an
            // exception from onDone is printed and the popup is dismissed anyway. Button 1 sorts,
            // and any other button only dismisses.
            if (buttonId == 0) {
               // Write back combined order, notify and dismiss
               int k = 0;
               for (int i = 0; i < enabledItems.length; i++) {
                  items[k++] = enabledItems[i];
               }
               for (int i = 0; i < disabledItems.length; i++) {
                  items[k++] = disabledItems[i];
               }
               try {
                  onDone.run();
               } catch (Exception ignore) {
                  ignore.printStackTrace();
               }
               builder.dismiss2();
            } else if (buttonId == 1) {
               // Sort by index (only enabled items)
               for (int i = 0; i < enabledItems.length; i++) {
                  ColorPanel.FilterItem min = enabledItems[i];
                  for (int j = i + 1; j < enabledItems.length; j++) {
                     ColorPanel.FilterItem other = enabledItems[j];
                     if (other.index < min.index) {
                        enabledItems[i] = other;
                        enabledItems[j] = min;
                        min = other;
                     }
                  }
               }
               // Passing the same array again triggers notifyDataSetChanged, so the list shows the
               // sorted order.
               adapter.setItems(enabledItems);
            } else {
               builder.dismiss2();
            }
         }
      });
      builder.setDismissListener(new PopupBuilder.DismissListener() {
         @Override
         public void onDismiss2(PopupBuilder pb) {
            // Adapter cleanup runs whenever the popup is dismissed.
            adapter.recycle();
         }
      });

      SortableListView view = new SortableListView(activity);
      // An empty selector and a transparent zero-height divider leave row colours to getView.
      view.setSelector(new StateListDrawable());
      view.setDivider(new ColorDrawable(LocaleManager.getColor(activity, android.R.color.transparent)));
      view.setDividerHeight(0);
      view.setCacheColorHint(0);
      view.setChoiceMode(SortableListView.CHOICE_MODE_NONE);
      view.setAdapter(adapter);
      builder.setCustomView(view);
      builder.show();
   }

   /**
    * Reorder items according to a comma-separated order string.
    * Matches by key (case-insensitive). Enabled items not in the string are
    * inserted after their original predecessor. Disabled items are always
    * moved to the end.
    */
   public static void reorderItems(String order, ColorPanel.FilterItem[] allItems,
         ColorPanel.FilterItem[] output) {
      // A null order is handled as an empty string so that split below always has input.
      if (order == null) {
         order = "";
      }

      int total = allItems.length;
      int enabledCount = 0;
      for (int i = 0; i < total; i++) {
         if (allItems[i].enabled) enabledCount++;
      }

      ColorPanel.FilterItem[] enabledItems = new ColorPanel.FilterItem[enabledCount];
      // originalOrder keeps every enabled item even after slots in enabledItems are nulled, so
      // predecessors can still be looked up.
      ColorPanel.FilterItem[] originalOrder = new ColorPanel.FilterItem[enabledCount];
      ColorPanel.FilterItem[] disabledItems = new ColorPanel.FilterItem[total - enabledCount];

      // Build lookup map and arrays
      HashMap<String, Integer> keyToIndex = new HashMap<String, Integer>();
      int ei = 0;
      int di = 0;
      for (int i = 0; i < total; i++) {
         if (allItems[i].enabled) {
            enabledItems[ei] = allItems[i];
            originalOrder[ei] = allItems[i];
            // Keys are lower-cased with Locale.US on both sides, so matching does not depend on
            // the device locale; a repeated key maps to its last item.
            keyToIndex.put(enabledItems[ei].key.toLowerCase(Locale.US), ei);
            ei++;
         } else {
            disabledItems[di++] = allItems[i];
         }
      }

      // Parse preference order string and arrange enabled items
      ArrayList<ColorPanel.FilterItem> orderedEnabled = new ArrayList<ColorPanel.FilterItem>();
      // Parts are not trimmed, so a part with spaces around a key matches nothing. A key listed
      // twice is taken only once because its slot is nulled after use.
      String[] names = order.split(",");
      for (String raw : names) {
         String key = raw.toLowerCase(Locale.US);
         if (keyToIndex.containsKey(key)) {
            int idx = keyToIndex.get(key).intValue();
            if (enabledItems[idx] != null) {
               orderedEnabled.add(enabledItems[idx]);
               enabledItems[idx] = null;
            }
         }
      }

      // Insert remaining enabled items after their original predecessor
      for (int i = 0; i < enabledCount; i++) {
         if (enabledItems[i] != null) {
            int pos;
            if (i > 0) {
               pos = orderedEnabled.indexOf(originalOrder[i - 1]);
            } else {
               pos = -1;
            }
            pos++;
            pos = Math.min(Math.max(0, pos), orderedEnabled.size());
            orderedEnabled.add(pos, enabledItems[i]);
         }
      }

      // Write to output: ordered enabled items first, then disabled items
      int k = 0;
      for (int i = 0; i < orderedEnabled.size(); i++) {
         output[k++] = orderedEnabled.get(i);
      }
      for (int i = 0; i < disabledItems.length; i++) {
         output[k++] = disabledItems[i];
      }
   }

   /**
    * Build a comma-separated string of keys from enabled items only.
    */
   public static String joinEnabledNames(ColorPanel.FilterItem[] items) {
      String result = "";
      for (int i = 0; i < items.length; i++) {
         if (items[i].enabled) {
            // Keys are joined in array order, and disabled items are skipped.
            result += (i > 0 ? "," : "") + items[i].key;
         }
      }
      return result;
   }

   // ── Inner adapter ──

   private static class OrderListAdapter extends SortableAdapter {

      /**
       * Starts empty so getCount is 0 before setItems; setItems stores the given array reference.
       */
      private ColorPanel.FilterItem[] items = new ColorPanel.FilterItem[0];

      public OrderListAdapter() {
         super();
      }

      public void setItems(ColorPanel.FilterItem[] newItems) {
         items = newItems;
         notifyDataSetChanged();
      }

      @Override
      public int getCount() {
         return items.length;
      }

      @Override
      public Object getItem(int position) {
         return items[position];
      }

      @Override
      public long getItemId(int position) {
         return position;
      }

      @Override
      public boolean isEnabled(int position) {
         return true;
      }

      @Override
      public int getHandleId() {
         // Drag handles are found by this id, and getView gives each row's handle the same id.
         return 1000;
      }

      @Override
      public boolean isDraggable(int position) {
         return true;
      }

      @Override
      public boolean canMove(int from, int to) {
         // Each call swaps the two entries in the shared array and returns true, so the array
         // follows the list as rows are dragged.
         ColorPanel.FilterItem temp = items[from];
         items[from] = items[to];
         items[to] = temp;
         return true;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         Context context = parent.getContext();
         LinearLayout row;
         TextView label;
         ImageView handle;

         // New rows get a label and then a handle; recycled rows are read back by that child
         // order, with index 0 as the label and 1 as the handle.
         if (convertView == null) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(LocaleManager.dpToPx(context, 48));

            label = new TextView(context);
            int p = LocaleManager.dpToPx(context, 8);
            label.setPadding(p, label.getPaddingTop(), p, label.getPaddingBottom());
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            row.addView(label, new LinearLayout.LayoutParams(
                  ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            handle = new ImageView(context);
            // Same id as returned by getHandleId()
            handle.setId(1000);
            handle.setScaleType(ImageView.ScaleType.CENTER);
            handle.setBackgroundColor(LocaleManager.getColor(context, R.color.common_dnd_handle_bg));
            handle.setImageDrawable(LocaleManager.getTintedIcon(context, R.drawable.ic_move_handle));
            row.addView(handle, new LinearLayout.LayoutParams(
                  LocaleManager.dpToPx(context, 64), ViewGroup.LayoutParams.MATCH_PARENT));
            // Handles are passed to trackView only when a row is created.
            trackView(handle);
         } else {
            row = (LinearLayout)convertView;
            label = (TextView)row.getChildAt(0);
            handle = (ImageView)row.getChildAt(1);
         }

         // The label text comes from the item's labelResId, and the row at the drag position gets
         // the selected background colour.
         label.setText(LocaleManager.getString2(context, ((ColorPanel.FilterItem)getItem(position)).labelResId));
         row.setBackgroundColor(position == getDragPosition()
               ? LocaleManager.getColor(context, R.color.widget_item_bg_sel)
               : LocaleManager.getColor(context, R.color.widget_item_bg_nor));
         return row;
      }
   }
}
