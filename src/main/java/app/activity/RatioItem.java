/*
 * Models an aspect ratio as a width and height pair whose display order can be flipped, and
 * supports a user-ordered list of ratios stored as a preference. Each item's key is "WxH" built
 * from the unflipped dimensions. serialize joins the keys with commas, and applySavedOrder
 * rebuilds an order from such a string against a default array. showOrderDialog shows a sortable
 * list where each drag swaps entries in a working copy, and the callback receives that copy when
 * the user applies.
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
import android.widget.ListView;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.SortableAdapter;
import lib.ui.widget.SortableListView;
import app.locale.LocaleManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class RatioItem {
   private final int width;
   private final int height;
   /**
    * When true, the two dimension getters return height first and width second; getSizeKey ignores
    * it.
    */
   private boolean swapped = false;

   public RatioItem(int width, int height) {
      this.width = width;
      this.height = height;
      resetOrientation();
   }

   /**
    * Uses the stored width and height rather than the swapped order, so the key stays the same
    * across orientation toggles; for example, 16 by 9 gives "16x9" either way.
    */
   public String getSizeKey() {
      return "" + width + "x" + height;
   }

   public String getLabel(Context context) {
      // A zero width selects a localized string instead of numbers; otherwise 4 by 3 after
      // toggleOrientation reads "3 : 4".
      return width == 0 ? LocaleManager.getString(context, 592) : 
         getFirstDimension() + " : " + getSecondDimension();
   }

   public void resetOrientation() {
      swapped = false;
   }

   public void toggleOrientation() {
      swapped = !swapped;
   }

   public int getFirstDimension() {
      return swapped ? height : width;
   }

   public int getSecondDimension() {
      return swapped ? width : height;
   }

   // Order dialog
   // - callback
   public interface OrderCallback {
      /**
       * Receives the dialog's working array, the same instance that the list's drags changed, not
       * a further copy.
       */
      void onOrderChanged(RatioItem[] sizes);
   }

   public static void showOrderDialog(
         final BaseActivity activity, final RatioItem[] defaultOrder, 
         final RatioItem[] initialOrder, final OrderCallback callback) {
      // The working copy leaves initialOrder untouched until the user applies; the adapter holds
      // this same array, so drags reorder it in place.
      final int size = initialOrder.length;
      final RatioItem[] working = new RatioItem[size];
      for (int i = 0; i < size; i ++) { 
         working[i] = initialOrder[i]; 
      }
      final RatioListAdapter adapter = new RatioListAdapter();
      adapter.setItems(working);

      // Custom dialog: button 0 applies, 1 restores the default order, 2 cancels
      final PopupBuilder dialog = new PopupBuilder(activity);
      dialog.setButtonText(2, LocaleManager.getString(activity, 46));
      dialog.setButtonText(1, LocaleManager.getString(activity, 50));
      dialog.setButtonText(0, LocaleManager.getString(activity, 48));

      dialog.setTitleAndMessage(null, LocaleManager.getString(activity, 153));
      dialog.setButtonListener(new PopupBuilder.ButtonListener() {
         @Override public void onButtonClick(PopupBuilder dialog, int buttonId) {
            if (buttonId == 0) {
               try {
                  // If the callback throws, the exception is logged and the dialog is still
                  // dismissed.
                  callback.onOrderChanged(working);
               } catch (Exception e) {
                  e.printStackTrace();
               }
               dialog.dismiss();
            } else if (buttonId == 1) {
               // Copies the defaults into the same working array that the adapter holds, so
               // defaultOrder needs at least size entries; setItems then forces the list to
               // redraw.
               for (int i = 0; i < size; i ++) { 
                  working[i] = defaultOrder[i]; 
               }
               adapter.setItems(working);
            } else {
               dialog.dismiss();
            }
         }
      });
      dialog.setDismissListener(new PopupBuilder.DismissListener() {
         @Override public void onDismiss2(PopupBuilder dialog) {
            // Runs after any button closes the dialog and lets the adapter release what it holds.
            adapter.recycle();
         }
      });

      SortableListView listView = new SortableListView(activity);
      // An empty selector and a transparent divider of zero height leave the row backgrounds set
      // in getView as the only visual state.
      listView.setSelector(new StateListDrawable());
      listView.setDivider(new ColorDrawable(LocaleManager.getColor(activity, android.R.color.transparent)));
      listView.setDividerHeight(0);
      listView.setCacheColorHint(0);
      listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
      listView.setAdapter(adapter);

      dialog.setCustomView(listView);
      dialog.show();
   }

   // Pref support functions
   public static void applySavedOrder(String orderString, RatioItem[] defaultOrder, RatioItem[] finalOrder) {
      // Fills finalOrder, which needs at least defaultOrder.length slots, from a comma-separated
      // key string. Known keys take their saved order, unknown keys are skipped, and items missing
      // from the string go right after their default predecessor. Null is treated as an empty
      // string, which yields the default order.
      if (orderString == null) {
         orderString = "";
      }
      int size = defaultOrder.length;

      HashMap<String, Integer> defaultIndexMap = new HashMap<>();
      for (int i = 0; i < size; i ++) {
         finalOrder[i] = defaultOrder[i];
         // Keys are matched case-insensitively by lowercasing both sides with a fixed locale.
         String id = defaultOrder[i].getSizeKey().toLowerCase(Locale.US);
         defaultIndexMap.put(id, i);
      }

      ArrayList<RatioItem> tmpFinalOrder = new ArrayList<>();
      String[] orders = orderString.split(",");
      for (String order : orders) {
         order = order.toLowerCase(Locale.US);
         if (defaultIndexMap.containsKey(order)) {
            int index = defaultIndexMap.get(order);
            // finalOrder doubles as a marker of which items are taken: nulling the slot makes a
            // repeated key in the string count only once.
            if (finalOrder[index] != null) {
               tmpFinalOrder.add(finalOrder[index]);
               finalOrder[index] = null;
            }
         }
      }

      // Example: default A,B,C,D with saved "c,a" gives C,A; B follows A to make C,A,B; then D
      // follows C to make C,D,A,B. If the first default item is missing from the string, indexOf
      // returns -1 and it goes to the front.
      for (int i = 0; i < size; i ++) {
         if (finalOrder[i] != null) {
            // Insert next to element i-1 in defaultOrder
            int index = (i > 0 ? tmpFinalOrder.indexOf(defaultOrder[i-1]) : -1) + 1;
            index = Math.max(0, index);
            index = Math.min(index, tmpFinalOrder.size());
            tmpFinalOrder.add(index, finalOrder[i]);
         }
      }

      // Each default slot was added exactly once, either from the string or by the insertion loop,
      // so tmpFinalOrder holds exactly size entries.
      for (int i = 0; i < size; i ++) {
         finalOrder[i] = tmpFinalOrder.get(i);
      }
   }

   /**
    * Produces the comma-separated key list that applySavedOrder reads back; orientation is not
    * stored. An empty array gives an empty string.
    */
   public static String serialize(RatioItem[] sizes) {
      String output = "";
      for (int i = 0; i < sizes.length; i ++) {
         output = output + (i > 0 ? "," : "") + sizes[i].getSizeKey();
      }
      return output;
   }

   // Adapter
   private static class RatioListAdapter extends SortableAdapter {
      private RatioItem[] items = new RatioItem[0];

      /**
       * Keeps the caller's array itself, so canMove's swaps write straight into it.
       */
      public void setItems(RatioItem[] value) {
         items = value;
         notifyDataSetChanged();
      }

      @Override public int getCount() {
         return items.length;
      }

      @Override public Object getItem(int index) {
         return items[index];
      }

      @Override public long getItemId(int index) {
         return (long) index;
      }

      @Override public boolean isEnabled(int position) {
         return true;
      }

      @Override public View getView(int position, View convertView, ViewGroup parentView) {
         Context context = parentView.getContext();
         LinearLayout view;
         TextView label;
         // A new row is a weighted label followed by a 64dp drag handle registered with trackView;
         // a reused row only needs its first child, the label.
         if (convertView == null) {
            view = new LinearLayout(context);
            view.setOrientation(LinearLayout.HORIZONTAL);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setMinimumHeight(LocaleManager.dpToPx(context, 48));

            label = new TextView(context);
            int paddingS = LocaleManager.dpToPx(context, 8);
            label.setPadding(paddingS, label.getPaddingTop(), paddingS, label.getPaddingBottom());
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            labelParams.weight = 1;
            view.addView(label, labelParams);

            // - move button
            ImageView moveButton = new ImageView(context);
            // This id must equal the value returned by getHandleId so that the sortable list
            // recognizes the handle.
            moveButton.setId(1000);
            moveButton.setScaleType(ImageView.ScaleType.CENTER);
            moveButton.setBackgroundColor(LocaleManager.getColor(context, R.color.common_dnd_handle_bg));
            moveButton.setImageDrawable(LocaleManager.getTintedIcon(context, R.drawable.ic_move_handle));
            view.addView(moveButton, new LinearLayout.LayoutParams(
               LocaleManager.dpToPx(context, 64), LinearLayout.LayoutParams.MATCH_PARENT));
            trackView(moveButton);
         } else {
            view = (LinearLayout) convertView;
            label = (TextView) view.getChildAt(0);
         }

         RatioItem item = (RatioItem) getItem(position);
         label.setText(item.getLabel(context));
         // The row at the current drag position gets the selected background and every other row
         // gets the normal one.
         view.setBackgroundColor(position == getDragPosition() ? LocaleManager.getColor(context, R.color.widget_item_bg_sel) : 
            LocaleManager.getColor(context, R.color.widget_item_bg_nor));

         return view;
      }

      // Id of the drag handle view
      @Override public int getHandleId() { return 1000; }

      @Override public boolean isDraggable(int position) {
         return true;
      }

      /**
       * Swaps the two entries in the backing array each time a drag crosses rows, and allows every
       * move.
       */
      @Override public boolean canMove(int fromPosition, int toPosition) {
         RatioItem size = items[fromPosition];
         items[fromPosition] = items[toPosition];
         items[toPosition] = size;
         return true;
      }
   }
}
