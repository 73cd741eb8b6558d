/*
 * Reorders filters together with their cached bitmaps, either through a drag-and-drop list dialog
 * or from a comma-separated string of filter names. The dialog works on a copy of the holders and
 * writes them back into the caller's array only when the first button is pressed, then runs the
 * caller's callback. buildOrderString produces the name string that sortByOrderName and
 * applyNameOrder read; matching ignores case, and unnamed filters keep their place after the
 * filter that preceded them.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.locale.LocaleManager;

import com.iuarshi.android.photo.editor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import lib.image.filter.BaseFilter;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.SortableAdapter;
import lib.ui.widget.SortableListView;

public class FilterOrderHelper {

    /**
     * The revert button needs originalOrder to have at least items.length entries and to hold the
     * same filters as items.
     */
    public static void showReorderDialog(BaseActivity context, BaseFilter[] originalOrder, EditorHolder[] items, Runnable onApply) {
        int count = items.length;
        // Dragging reorders only this copy, so the caller's holders stay untouched until the
        // changes are applied.
        final EditorHolder[] backup = new EditorHolder[count];

        for (int i = 0; i < count; i++) {
            backup[i] = new EditorHolder();
            backup[i].filter = items[i].filter;
            backup[i].bitmap = items[i].bitmap;
        }

        final FilterListAdapter adapter = new FilterListAdapter();
        adapter.setItems(backup);

        final PopupBuilder popup = new PopupBuilder(context);

        // button 0: apply, 1: revert, 2: cancel
        popup.setButtonText(2, LocaleManager.getString2(context, 46));
        popup.setButtonText(1, LocaleManager.getString2(context, 50));
        popup.setButtonText(0, LocaleManager.getString2(context, 48));
        popup.setTitleAndMessage(null, LocaleManager.getString2(context, 153));
        popup.setButtonListener(new PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(PopupBuilder pb, int button) {
                if (button == 0) {
                    // Copies the dragged order back into the caller's holders, then runs the
                    // callback; an exception from the callback is printed and the dialog still
                    // closes.
                    for (int i = 0; i < count; i++) {
                        items[i].filter = backup[i].filter;
                        items[i].bitmap = backup[i].bitmap;
                    }

                    try {
                        onApply.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    pb.dismiss2();
                } else if (button == 1) {
                    // Rebuilds the copy in the original order by looking up each original filter
                    // in the caller's holders, which keep their old order until applied, and
                    // leaves the dialog open.
                    for (int i = 0; i < count; i++) {
                        BaseFilter filter = originalOrder[i];
                        for (int j = 0; j < items.length; j++) {
                            if (items[j].filter == filter) {
                                backup[i].filter = items[j].filter;
                                backup[i].bitmap = items[j].bitmap;
                                break;
                            }
                        }
                    }

                    adapter.setItems(backup);
                } else {
                    pb.dismiss2();
                }
            }
        });
        popup.setDismissListener(new PopupBuilder.DismissListener() {
            @Override
            public void onDismiss2(PopupBuilder dialog) {
                // Whichever way the dialog closes, the copy's references are cleared before the
                // adapter is recycled.
                for (int i = 0; i < count; i++) {
                    backup[i].filter = null;
                    backup[i].bitmap = null;
                    backup[i] = null;
                }

                adapter.recycle();
            }
        });

        final SortableListView listView = new SortableListView(context);
        // An empty state list and a transparent zero-height divider keep the list from drawing its
        // own selection highlight or separators.
        listView.setSelector(new StateListDrawable());
        listView.setDivider(new ColorDrawable(LocaleManager.getColor(context, android.R.color.transparent)));
        listView.setDividerHeight(0);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listView.setAdapter(adapter);

        popup.setCustomView(listView);
        popup.show();
    }

    /**
     * Serves the holder array being reordered; each row carries a handle view whose id matches
     * getHandleId.
     */
    private static class FilterListAdapter extends SortableAdapter {
        private EditorHolder[] items = new EditorHolder[0];

        public void setItems(EditorHolder[] items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public boolean canMove(int dragPos, int dropPos) {
            // Swaps the two entries in place and always accepts the move, so the array itself
            // records the new order.
            EditorHolder tmp = items[dragPos];
            items[dragPos] = items[dropPos];
            items[dropPos] = tmp;
            return true;
        }

        @Override
        public boolean isDraggable(int pos) {
            // The first row cannot be dragged, and getView hides its handle to match.
            return (pos != 0);
        }

        @Override
        public int getHandleId() {
            return 1000;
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
        public boolean isEnabled(int pos) {
            return true;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            TextView textView;
            ImageView handleView;

            View view = convertView;
            Context context = parent.getContext();

            // A new row is built only when no view is recycled; recycled rows are read back by
            // child index, text first and handle second, so that order must be kept.
            if (view == null) {
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setGravity(Gravity.CENTER_VERTICAL);
                layout.setMinimumHeight(LocaleManager.dpToPx(context, 48));

                textView = new TextView(context);
                int padding = LocaleManager.dpToPx(context, 8);
                textView.setPadding(padding, textView.getPaddingTop(), padding, textView.getPaddingBottom());
                textView.setSingleLine(true);
                textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);

                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                textParams.weight = 1;
                layout.addView(textView, textParams);

                handleView = new ImageView(context);
                handleView.setId(1000);
                handleView.setScaleType(ImageView.ScaleType.CENTER);
                handleView.setBackgroundColor(LocaleManager.getColor(context, R.color.common_dnd_handle_bg));
                handleView.setImageDrawable(LocaleManager.getTintedIcon(context, R.drawable.ic_move_handle));

                LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(LocaleManager.dpToPx(context, 64), LinearLayout.LayoutParams.MATCH_PARENT);
                layout.addView(handleView, handleParams);

                trackView(handleView);

                view = layout;
            } else {
                LinearLayout layout = (LinearLayout) view;
                textView = (TextView) layout.getChildAt(0);
                handleView = (ImageView) layout.getChildAt(1);
            }

            EditorHolder item = (EditorHolder) getItem(pos);
            textView.setText(item.filter.getDescription());
            // The row at the current drag position gets the selected background and every other
            // row the normal one.
            view.setBackgroundColor((pos == getDragPosition() ? LocaleManager.getColor(context, R.color.widget_item_bg_sel) : LocaleManager.getColor(context, R.color.widget_item_bg_nor)));
            handleView.setVisibility((pos == 0 ? ImageView.INVISIBLE : ImageView.VISIBLE));
            return view;
        }
    }

    /**
     * Reorders items to match the name string and reports whether any holder moved; items needs at
     * least as many entries as filters. For filters A, B, C and the string "c,a", the holders end
     * up as C, A, B and the result is true.
     */
    public static boolean applyNameOrder(String requestedOrder, BaseFilter[] filters, EditorHolder[] items) {
        int count = filters.length;
        BaseFilter[] targetOrder = new BaseFilter[count];

        sortByOrderName(requestedOrder, filters, targetOrder);

        // The current contents are copied so that overwriting items in place cannot lose a filter
        // or bitmap that a later position still needs.
        EditorHolder[] cache = new EditorHolder[count];
        for (int i = 0; i < count; i++) {
            cache[i] = new EditorHolder();
            cache[i].filter = items[i].filter;
            cache[i].bitmap = items[i].bitmap;
        }

        boolean changed = false;

        for (int i = 0; i < count; i++) {
            BaseFilter f = targetOrder[i];

            for (int j = 0; j < count; j++) {
                if (cache[j].filter == f) {
                    items[i].filter = cache[j].filter;
                    items[i].bitmap = cache[j].bitmap;

                    if (i != j) {
                        changed = true;
                    }

                    break;
                }
            }
        }

        for (int i = 0; i < count; i++) {
            cache[i].filter = null;
            cache[i].bitmap = null;
            cache[i] = null;
        }

        return changed;
    }

    /**
     * Joins the filter names with commas in holder order, for example "A,B,C".
     */
    public static String buildOrderString(EditorHolder [] order) {
        String res = "";

        for (int i = 0; i < order.length; i++) {
            res += i > 0 ? "," : "";
            res += order[i].filter.getName();
        }

        return res;
    }

    /**
     * Fills targetOrder, which needs at least filters.length entries, with the named filters in
     * requested order, each unnamed filter placed right after the filter that preceded it in
     * filters. Names are compared in lowercase, unknown names and repeats are skipped, and a null
     * string is treated as empty.
     */
    public static void sortByOrderName(String requestedOrder, BaseFilter[] filters, BaseFilter[] targetOrder) {
        if (requestedOrder == null) {
            requestedOrder = "";
        }

        int count = filters.length;
        HashMap<String, Integer> catNameIdx = new HashMap<>();

        for (int i = 0; i < count; i++) {
            targetOrder[i] = filters[i];
            catNameIdx.put(filters[i].getName().toLowerCase(Locale.US), i);
        }

        ArrayList<BaseFilter> list = new ArrayList<>();;
        String[] categoryNames = requestedOrder.split(",");

        for (String s : categoryNames) {
            s = s.toLowerCase(Locale.US);

            if (!catNameIdx.containsKey(s)) {
                continue;
            }

            int idx = catNameIdx.get(s);

            // A slot that is already cleared means the name was repeated in the string, so the
            // repeat is ignored.
            if (targetOrder[idx] != null) {
                list.add(targetOrder[idx]);
                targetOrder[idx] = null;
            }
        }

        // Slots still filled belong to filters the string did not name. With filters A, B, C, D
        // and "c,a", the list starts as C, A; B goes after A, giving C, A, B, and D goes after C,
        // giving C, D, A, B. An unnamed first filter has no predecessor, so indexOf gives -1 and
        // it goes to the front.
        for (int i = 0; i < count; i++) {
            if (targetOrder[i] == null) {
                continue;
            }

            BaseFilter f = (i > 0 ? filters[i - 1] : null);
            int pos = list.indexOf(f);

            list.add(Math.min(Math.max(0, pos + 1), list.size()), targetOrder[i]);
        }

        // Each filter has been added exactly once, so the list holds exactly count entries.
        for (int i = 0; i < count; i++) {
            targetOrder[i] = list.get(i);
        }
    }
}
