/*
 * Lets the user pick a storage root, either directly or from a drop-down list anchored to a view.
 * With no external volumes, the callback gets the default external path at once and no popup
 * appears. Otherwise the list shows that path first, then every volume key, and a tap hides the
 * popup and reports the tapped row's path.
 */
package app.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import java.util.ArrayList;
import java.util.Map;

import app.locale.LocaleManager;
import lib.storage.FileUtils;
import lib.ui.widget.DropDownPopup;
import lib.ui.widget.WidgetUtils;

public class FilePicker {
    public static void showListPopup(final Context context, final View v, final OnFileSelectedListener listener) {
        String a2 = FileUtils.getExternalPath(null);
        Map<String, String> b2 = StorageHelper.getExternalVolumes(context);
        if (b2.size() <= 0) {
            listener.onItemSelected(a2);
        }
        else {
            final ArrayList<String> al = new ArrayList<String>();
            al.add(a2);
            // Only the map keys are listed and reported; the map values are not used here.
            for (Map.Entry<String, String> entry : b2.entrySet()) {
                al.add(entry.getKey());
            }
            final DropDownPopup popup = new DropDownPopup(context);
            final int i2 = LocaleManager.dpToPx(context, 16);
            final LinearLayout ll = new LinearLayout(context);
            ll.setOrientation(LinearLayout.VERTICAL);
            // Makes the list at least as wide as the anchor view.
            ll.setMinimumWidth(v.getWidth());
            final View.OnClickListener cl = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.hidePopup();
                    Object tag = v.getTag();
                    // Each row carries its path as its tag, so one shared listener serves every
                    // row.
                    if (tag != null && tag instanceof String) {
                        final String path = (String) tag;
                        listener.onItemSelected(path);
                    }
                }
            };
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, WidgetUtils.getDropdownItemHeight(context));
            for (String root : al) {
                TextView tv = new TextView(context);
                tv.setTag(root);
                tv.setSingleLine(true);
                // A middle ellipsis keeps both the start and the end of a long path visible.
                tv.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                tv.setText(root);
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setBackgroundResource(R.drawable.widget_item_bg);
                tv.setPadding(i2, 0, i2, 0);
                tv.setOnClickListener(cl);
                ll.addView(tv, params);
            }
            popup.setContentView(ll);
            popup.showCentered(v);
        }
    }

    public interface OnFileSelectedListener {
        void onItemSelected(String path);
    }
}
