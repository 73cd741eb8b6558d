/*
 * Builds and shows a dropdown popup of editing options for the item that the callback returns,
 * plus two check boxes that add or remove "edge" and "center" tokens in a comma-separated edges
 * string. Three arrays that line up by index give each option row its label, its enabled state and
 * whether it shows in the accent color. Clicking a row hides the popup. Options 5, 18 and 19
 * toggle lock ratio, horizontal flip or vertical flip directly on the item and report through
 * onOptionSelected, while any other id opens a property sub-panel. That sub-panel reports through
 * the same callback and calls onAttached on a ShapeView when it is dismissed.
 */
package app.activity;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.locale.LocaleManager;

import com.iuarshi.android.photo.editor.R;

import lib.shape.EditableItem;
import lib.shape.ShapeView;
import lib.ui.widget.DropDownPopup;
import lib.ui.widget.WidgetUtils;

public class MenuPopupBuilder {

    /**
     * Supplies the target item, the sub-panel's anchor view, the scale and the edges string, and
     * receives every change made through the popups.
     */
    public interface MenuCallback {
        float getScale();
        String getEdges();
        void onEdgesChanged(String edges);

        void onOptionSelected(EditableItem editable, int option);
        View getAnchorView();
        EditableItem getTarget();
    }

    /**
     * The main popup is centered on anchorView, but the sub-panel is anchored on
     * callback.getAnchorView() instead.
     */
    public static void showPopupMenu(final Context context, final View anchorView, final MenuCallback callback){
        final int pad = LocaleManager.dpToPx(context, 16);

        final DropDownPopup popup = new DropDownPopup(context);

        LinearLayout l = new LinearLayout(context);
        l.setOrientation(LinearLayout.VERTICAL);

        final int height = WidgetUtils.getDropdownItemHeight(context);

        // Both check boxes share these params with side margins; option rows later get fresh
        // params and inset their text with padding instead.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        layoutParams.leftMargin = pad;
        layoutParams.rightMargin = pad;

        final CheckBox cbEdge = WidgetUtils.newCheckBox(context);
        cbEdge.setText(LocaleManager.getString2(context, 531));
        cbEdge.setChecked(false);
        l.addView(cbEdge, layoutParams);

        final CheckBox cbCenter = WidgetUtils.newCheckBox(context);
        cbCenter.setText(LocaleManager.getString2(context, 532));
        cbCenter.setChecked(false);
        l.addView(cbCenter, layoutParams);

        ImageView iv = new ImageView(context);
        iv.setBackgroundColor(LocaleManager.getColor(context, R.color.common_mask_high));
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LocaleManager.dpToPx(context,1));
        params2.leftMargin = pad / 2;
        params2.rightMargin = pad / 2;
        l.addView(iv, params2);

        // target must be non-null, because its getters are called right away to build labels and
        // states.
        final EditableItem target = callback.getTarget();

        // option ids, matched by position with the texts and the enabled / checked states
        final int[] optionIds = {4, 6, 5, 9, 18, 19};

        // The third label is picked from the item's state at build time, by whether it is both
        // free-aspect and already lock-ratio.
        final String[] texts = {
                LocaleManager.getString2(context, 106) + " / " + LocaleManager.getString2(context, 127),
                LocaleManager.getString2(context, 116),
                LocaleManager.getString2(context, target.isFreeAspect() & target.hasLockRatio() ? 148 : 147),
                LocaleManager.getString2(context, 536),
                LocaleManager.getString2(context, 107) + " (" + LocaleManager.getString2(context, 108) + ")",
                LocaleManager.getString2(context, 107) + " (" + LocaleManager.getString2(context, 109) + ")"
        };

        // Index 3 starts disabled and is enabled only for a ShapeView whose applyHandleMask
        // returns true.
        boolean[] enableds = {
                true,
                target.getExtraHandles(),
                target.isFreeAspect(),
                false,
                target.supportsFlip(),
                target.supportsFlip()
        };

        if(target instanceof ShapeView){
            ShapeView shapeView = (ShapeView)target;
            enableds[3] = shapeView.applyHandleMask();
        }

        // A checked row is marked only by its accent text color; a toggle closes the popup, so the
        // color is never refreshed in place.
        final boolean[] checkeds = {
                false,
                false,
                target.hasLockRatio(),
                false,
                target.isContentFlipX(),
                target.isContentFlipY()
        };

        final View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The popup is hidden before any branch, so every row click closes it, even one
                // that ends up doing nothing.
                popup.hidePopup();
                Object tag = v.getTag();
                // Only views tagged with an Integer option id are acted on.
                if(tag == null || !(tag instanceof Integer)){
                    return;
                }

                int optionId = (Integer)tag;
                // Options 5, 18 and 19 re-check the item's capability before toggling, and call
                // the callback only when a change was made; for example, clicking 18 on an item
                // whose supportsFlip is false just closes the popup.
                if(optionId == 5){
                    if(target.isFreeAspect()) {
                        target.updateLockRatio(!target.hasLockRatio());
                        callback.onOptionSelected(target, optionId);
                    }
                }else if(optionId == 18 ){
                    if(target.supportsFlip()) {
                        target.setFlipContentX(!target.isContentFlipX());
                        callback.onOptionSelected(target, optionId);
                    }
                }else if(optionId == 19 ){
                    if(target.supportsFlip()){
                        target.setFlipContentY(!target.isContentFlipY());
                        callback.onOptionSelected(target, optionId);
                    }
                }else{
                    // With the ids listed above, 4, 6 and 9 reach this branch and open a property
                    // panel for that option.
                    showSubMenu(context, target, optionId, callback);
                }
            }
        };

        // Reassigned so option rows fill the width without the check boxes' side margins.
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);

        for(int i = 0 ; i < optionIds.length ; i++) {
            TextView tv = new TextView(context);
            tv.setTag(optionIds[i]);
            tv.setSingleLine(true);
            tv.setText(texts[i]);
            tv.setGravity(Gravity.CENTER_VERTICAL);

            tv.setBackgroundResource(R.drawable.widget_item_bg);

            tv.setPadding(pad, 0, pad, 0);
            // A disabled row ignores clicks, so the listener's capability checks matter only if
            // the item changes after the popup is built.
            tv.setEnabled(enableds[i]);

            if (checkeds[i]) {
                tv.setTextColor(LocaleManager.getThemeColor(context, R.attr.colorAccent));
            }

            tv.setOnClickListener(listener);

            l.addView(tv, layoutParams);
        }

        // Each token of the stored string checks the matching box, and unknown tokens are ignored;
        // getEdges must not return null. For example, "edge,center," splits into "edge" and
        // "center" and checks both boxes.
        String edges = callback.getEdges();
        String[] tokens = edges.split(",");
        for(int i = 0; i < tokens.length; i++){
            String tok = tokens[i];
            if(tok.equals("edge")){
                cbEdge.setChecked(true);
            }else if(tok.equals("center")){
                cbCenter.setChecked(true);
            }
        }

        View.OnClickListener listener2 = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The string is rebuilt from both boxes on every click, with each token followed
                // by a comma; with neither box checked the result is empty.
                String edges = "";
                if(cbEdge.isChecked()){
                    edges += "edge,";
                }
                if(cbCenter.isChecked()){
                    edges += "center,";
                }
                callback.onEdgesChanged(edges);
            }
        };
        cbEdge.setOnClickListener(listener2);
        cbCenter.setOnClickListener(listener2);

        popup.setContentView(l);
        popup.showCentered(anchorView);
    }

    /**
     * Opens a property panel for one option id, as wide as the anchor view, and passes a value
     * derived from the inverse of the callback's scale.
     */
    private static void showSubMenu(final Context context, final EditableItem item, final int optionId, final MenuCallback callback) {
        // For a scale of 2 the factor handed to getScaledFloat is 0.5.
        final float scaleValue = LocaleManager.getScaledFloat(context, 1f / callback.getScale());

        final View owner = callback.getAnchorView();

        DropDownPopup popup = EffectPanels.createPropertyPanel(context, owner.getWidth(), true, item,
                scaleValue, optionId, new EffectPanels.AdjustListener() {

            @Override
            public void onChanged(EditableItem edi, int action) {
                callback.onOptionSelected(edi, action);
            }
        });

        popup.setDismissCallback(new DropDownPopup.OnDismissCallback() {
            @Override
            public void onDismiss3(DropDownPopup dr2) {
                // Calls onAttached on a ShapeView once the panel closes.
                if(item instanceof ShapeView) {
                    ((ShapeView) item).onAttached();
                }
            }
        });

        popup.showCenteredFlip(owner, false);
    }
}
