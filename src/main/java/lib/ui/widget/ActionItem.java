/*
 * A LinearLayout base for items that report sub-actions. setListener stores one optional listener,
 * and dispatch forwards each action id to it together with this item. Subclasses supply reset, a
 * level, and a title, subtitle and icon.
 */
package lib.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;

abstract class ActionItem extends LinearLayout {

    private OnActionListener listener;

    public ActionItem(Context context) {
        super(context);
    }

    public void setListener(OnActionListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing when no listener is set. Any Throwable from the listener is printed and
     * swallowed, so callers of dispatch never see it.
     */
    public void dispatch(int action) {
        if (listener != null) {
            try {
                listener.onAction(action, this);
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // 抽象方法

    public abstract void reset();
    public abstract void setLevel(int level);
    public abstract String getTitle();
    public abstract String getSubtitle();
    public abstract Drawable getIcon();

    //----------------------------------------------------------------------------------------------
    // 接口

    public interface OnActionListener {

        // 响应子Action[action]的行为
        // 参数：
        //  action - 子Action的id
        //  item - 子Action的宿主实例
        void onAction(int action, ActionItem item);
    }
}
