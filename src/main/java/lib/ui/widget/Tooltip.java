/*
 * A TextView shown as its own non-touchable window, placed relative to an anchor view and hidden
 * after a timeout. show adds the window if needed, positions it with updatePosition, and re-arms a
 * delayed message with what 0 on a DragHandler. When that message reaches handleMessage, hide
 * removes the window. Detaching from the window also calls hide.
 */
package lib.ui.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.locale.LocaleManager;
import com.iuarshi.android.photo.editor.R;
import lib.util.DragHandler;

public class Tooltip extends TextView implements DragHandler.HandlerCallback {

    private DragHandler handler; // 用于延时隐藏

    // 显示时的位置和尺寸
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    /**
     * Reused buffer that receives the anchor's screen position.
     */
    private int location[];

    public Tooltip(Context context) {
        super(context);
        location = new int[2];

        // 初始化UI
        setMinWidth(LocaleManager.dpToPx(context, 48));
        setMinimumHeight(LocaleManager.dpToPx(context, 40));
        setBackgroundResource(R.drawable.widget_tooltip_bg);
        setTextColor(0xffffffff);
        setGravity(Gravity.CENTER);

        // Popup初始化
        params = new WindowManager.LayoutParams();
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.horizontalWeight = 0.0f;
        params.x = 0;
        params.y = 0;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.format = PixelFormat.TRANSLUCENT;
        params.windowAnimations = 0;

        // 窗口依赖初始化
        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        // 辅助初始化
        handler = new DragHandler(this);
    }

    @Override
    public void handleMessage(DragHandler handler, Message msg) {
        // Ignores messages from any other handler and any message code other than 0.
        if (handler == this.handler && msg.what == 0x00) {
            hide();
        }
    }

    // 更新弹出标签的位置
    // grav: 0x02水平居中，0x04靠右；0x10垂直居中，0x20靠下
    private void updatePosition(View anchor, int grav, int dx, int dy) {
        int gw = anchor.getWidth();
        int gh = anchor.getHeight();
        anchor.getLocationOnScreen(location);

        // Passing 0 for both specs means unspecified, which gives the text's natural size even
        // before the window has laid it out.
        measure(0, 0);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        int ox = 0, oy = 0;
        // The bits are checked in order, so 0x02 wins over 0x04 and 0x10 wins over 0x20. Without
        // either bit the tooltip lines up with the anchor's left or top edge. Example: grav 0x12
        // on a 100x40 anchor with a 60x30 tooltip gives offsets 20 and 5.
        if ((grav & 0x02) != 0) ox = (gw - w) / 2;
        else if ((grav & 0x04) != 0) ox = gw - w; // 不考虑离开屏幕边缘的情况

        if ((grav & 0x10) != 0) oy = (gh - h) / 2;
        else if ((grav & 0x20) != 0) oy = gh - h;

        int x = location[0] + ox + dx;
        int y = location[1] + oy + dy;

        // 更新
        if (x != params.x || y != params.y) {
            params.x = x;
            params.y = y;
            try {
                windowManager.updateViewLayout(this, params);
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void show(String text, View anchor, int grav, int dx, int dy, int timeout) {
        setText(text);
        // The window is added only once, so another show while visible changes just the text,
        // position and timer.
        if (getParent() == null) {
            windowManager.addView(this, params);
        }
        updatePosition(anchor, grav, dx, dy);
        // Removing the pending message first restarts the timer, so each show gets its full
        // timeout.
        handler.removeMessages(0x00);
        handler.sendEmptyMessageDelayed(0x00, timeout);
    }

    public void hide() {
        // Only removes the window while attached, and prints any exception.
        if (getParent() != null) {
            try {
                windowManager.removeView(this);
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // 覆写

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        hide();
        super.onDetachedFromWindow();
    }
}
