/*
 * A horizontal bar of equal-width buttons, one per string passed to setItems, with at most one
 * index selected. A selection change, from a click or from setSelectedItem, first asks the
 * OnSelectListener. Only a true answer moves selected, and after any attempt every button's
 * selected state is repainted. setItems recreates all buttons, so visibility set through
 * setItemVisible does not carry over to the new buttons.
 */
package lib.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import app.locale.LocaleManager;
import com.iuarshi.android.photo.editor.R;

public class LTabBar extends LinearLayout {

    private Context context;

    private String[] items; // 选项文字列表
    private Button[] buttons; // Tab按钮
    /**
     * -1 means nothing is selected. setItems maps any out-of-range index to -1.
     */
    private int selected = -1; // 选中项
    /**
     * Remembers the last setEnabled value so that rebuilt buttons start with it.
     */
    private boolean enabled = true;

    private OnSelectListener listener; // 事件响应

    public LTabBar(Context context) {
        super(context);
        init(context);
    }

    public LTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;

        setOrientation(LinearLayout.HORIZONTAL);
        setBackgroundResource(R.drawable.widget_tabbar_bg);
        setMinimumHeight(LocaleManager.dpToPx(context, 48));
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setPadding(0, 0, 0, 0);
    }

    public void setItems(String[] texts, int selectedIndex) {
        items = texts;
        // texts must not be null, since its length is read here.
        selected = (selectedIndex < 0 || selectedIndex >= items.length) ? -1 : selectedIndex; // 合法性校验
        rebuildButtons(); // 重新构建
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    public int getSelectedItem() {
        return selected;
    }

    // 当返回true时selected才被改变
    public void setSelectedItem(int index) {
        // Without a listener, or for index -1, result stays false, so this call cannot clear or
        // move the selection; the buttons are still repainted. When a listener is set, index must
        // be within items.
        if (selected != index) {
            boolean result = false;
            if (index != -1 && listener != null) {
                result = listener.onSelect(index, items[index]);
            }
            if (result) {
                selected = index;
            }

            // 更新按钮的selected状态
            if (buttons != null) {
                for (int i = 0; i < buttons.length; ++i) {
                    buttons[i].setSelected(i == selected);
                }
            }
        }
    }

    private void rebuildButtons() {
        // Drops the old buttons so the bar holds exactly one button per current item.
        removeAllViews();

        // 字体颜色列表
        int colorNormal = LocaleManager.getThemeColor(context, android.R.attr.textColorPrimary);
        // Keeps the same RGB but forces alpha to 0x80, which is half opacity.
        int colorDisabled = (colorNormal & 0x00ffffff) | 0x80000000;

        // ColorStateList uses the first row that matches. Enabled and selected, or enabled and
        // pressed, get the normal colour. Enabled alone gets the faded colour, and the empty last
        // row catches everything else, including all disabled states.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_enabled, android.R.attr.state_selected},
                new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed },
                new int[] { android.R.attr.state_enabled },
                new int[] {}
        };

        int[] colors = new int[] {
                colorNormal,
                colorNormal,
                colorDisabled,
                colorDisabled
        };

        ColorStateList textColors = new ColorStateList(states, colors);

        // The shared params have weight 1, so every visible button gets an equal share of the
        // width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.weight = 1.0f;

        buttons = new Button[items.length];

        for (int i = 0; i < items.length; ++i) {
            String itemText = items[i];

            Button itemButton = new Button(context);
            buttons[i] = itemButton;

            itemButton.setSingleLine(true);
            itemButton.setText(itemText);
            // Horizontal padding is removed so the text can use the whole weighted width.
            itemButton.setPadding(0, itemButton.getPaddingTop(), 0, itemButton.getPaddingBottom());
            itemButton.setTextColor(textColors);

            // 选中或点击状态使用选中背景，其它状态无背景
            StateListDrawable states2 = new StateListDrawable();
            Drawable backgroundSel = LocaleManager.getDrawable(context, R.drawable.widget_tabbar_sel_bg);
            states2.addState(new int[] {android.R.attr.state_enabled, android.R.attr.state_selected}, backgroundSel);
            states2.addState(new int[] {android.R.attr.state_enabled, android.R.attr.state_pressed}, backgroundSel);
            // The empty state set matches any state, so it has to come after the specific rows.
            states2.addState(new int[] {}, null);
            WidgetUtils.setBackgroundCompat(itemButton, states2);

            // 添加监听器
            itemButton.setOnClickListener(clickListener);

            itemButton.setSelected(i == selected);
            itemButton.setEnabled(enabled);

            addView(itemButton, params);
        }
    }

    // 覆写
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Buttons are only touched on a real change. The flag is also applied to buttons created
        // by later rebuilds.
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (buttons != null) {
                for (int i = 0; i < buttons.length; ++i) {
                    buttons[i].setEnabled(this.enabled);
                }
            }
        }
    }

    // 按点击目标更新选中状态
    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            int target = -1;
            // Finds the index of the clicked view. A view that is not in buttons leaves -1, which
            // is never passed to the listener.
            for (int i = 0; i < buttons.length; ++i) {
                if (buttons[i] == v) {
                    target = i;
                }
            }

            // Same rule as setSelectedItem: the selection only moves when the listener returns
            // true.
            if (selected != target) {
                boolean result = false;
                if (target != -1 && listener != null) {
                    result = listener.onSelect(target, items[target]);
                }
                if (result) {
                    selected = target;
                }

                // 更新按钮的selected状态
                if (buttons != null) {
                    for (int i = 0; i < buttons.length; ++i) {
                        buttons[i].setSelected(i == selected);
                    }
                }
            }
        }
    };

    // 切换指定选项的显示状态
    public void setItemVisible(int index, boolean visible) {
        // Out-of-range indices, and calls made before setItems, are ignored. GONE takes the button
        // out of weight sharing, so the other buttons widen.
        if (buttons != null && index >= 0 && index < buttons.length) {
            buttons[index].setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    //----------------------------------------------------------------------------------------------
    // 接口

    // 响应选项点击事件，返回true来切换选中状态
    public interface OnSelectListener {
        boolean onSelect(int index, String text);
    }
}
