/*
 * Wraps a SeekBar so callers work in their own value range instead of raw progress. The mapping is
 * either linear, or split at a middle value into two halves that each fill half the bar. Seek
 * events are turned into values and passed to an optional SliderChangeListener, which can also
 * format the text of a floating label. While the user drags, that label is added to the
 * WindowManager as its own window and moved to follow the thumb. It is removed again when tracking
 * stops or when it detaches.
 */
package lib.ui.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.locale.LocaleManager;
import com.iuarshi.android.photo.editor.R;

public class LSlider extends LinearLayout {

    private SeekBar seekBar; // 进度条
    private SliderLabel label; // 数值标签

    private SliderChangeListener listener = null;
    private boolean showLabel = true;

    // 滑块进度(progress)与目标数值(value)直接转换，以满足某些特定需要。
    // 前两者（progress与value）的取值范围就是实际需要处理的范围，而seekbar的进度则分为两种模式。

    // 线性模式：progress = value - min
    // 非线性模式：参见progressToValue
    // 注意：所有范围都满足 min <= value <= max
    private int min = 0, mid = 0, max = 100; // 值域 [min, max]
    /**
     * Zero or negative makes computeStep return 1.
     */
    private int stepBase = 0; // 步长基数，实际步长一般为(max-min)/base
    private boolean piecewise = false; // 非线性模式，将progress按两个线性函数换算为value
    /**
     * Zero in linear mode. In piecewise mode it is the longer of the two halves, so the bar max is
     * twice this value.
     */
    private int halfRange = 0; // seekbar最大值的二分之一，用于非线性模式

    public LSlider(Context context) {
        super(context);
        init(context);
    }

    public LSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(WidgetUtils.getMinButtonHeight(context));

        // seekListener is a field initializer, so it is already set when it is attached here.
        seekBar = new android.support.v7.widget.AppCompatSeekBar(context);
        seekBar.setOnSeekBarChangeListener(seekListener);
        addView(seekBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        popupParams = new WindowManager.LayoutParams();
        popupParams.gravity = Gravity.TOP | Gravity.LEFT;
        popupParams.horizontalWeight = 0.0f;
        popupParams.x = 0;
        popupParams.y = 0;
        popupParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        popupParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // The label window is neither focusable nor touchable, so it never takes input from the
        // slider under it. Layout in screen lets x and y be raw screen coordinates, as returned by
        // getLocationOnScreen.
        popupParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        popupParams.format = PixelFormat.TRANSLUCENT;
        popupParams.windowAnimations = 0;

        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        label = new SliderLabel(context);
    }

    // seekbar进度转为目标数值
    private int progressToValue(int progress) {
        if (!piecewise) return min + progress; // 线性模式

        if (progress < halfRange) { // 前半段
            // Example: min 0, mid 10, max 100 gives halfRange 90. Progress 45 maps to 10 -
            // 45*10/90 = 5, and progress 135 maps to 10 + 45*90/90 = 55. The shorter half is
            // stretched over the same bar length, so several progress steps can give one value.
            return mid - (halfRange - progress) * (mid - min) / halfRange;
        }
        // 后半段
        return mid + (progress - halfRange) * (max - mid) / halfRange;
    }

    // 目标数值转为seekbar进度
    private int valueToProgress(int value) {
        if (!piecewise) return value - min; // 线性模式

        if (value < mid) { // 前半段
            // This is the inverse of progressToValue, using integer division. In the example
            // above, value 5 gives 90 - 5*90/10 = 45.
            return halfRange - (mid - value) * halfRange / (mid - min);
        }
        // 后半段
        return halfRange + (value - mid) * halfRange / (max - mid);
    }

    public int getProgress() {
        return progressToValue(seekBar.getProgress());
    }

    public void setProgress(int value) {
        seekBar.setProgress(valueToProgress(value));
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    // 设置线性范围，seekbar最大值 = max - min
    public void setRange(int min, int max) {
        this.min = min;
        this.mid = 0;
        this.max = max;
        this.piecewise = false;
        this.halfRange = 0;
        // Bar progress runs from 0 to max - min, which matches progress = value - min.
        seekBar.setMax(this.max - this.min);
    }

    // 将数值范围以idx分为两个部分，各自线性映射到seekbar
    // 两部分等长或其一为空时退回线性范围
    public void setPiecewiseRange(int min, int idx, int max) {
        int a = idx - min;
        int b = max - idx;
        // Equal halves need no split, and an empty half would make a divisor in the mapping zero.
        // Both cases use the linear range instead.
        if (a == b || a == 0 || b == 0) {
            setRange(min, max);
            return;
        }

        this.min = min;
        this.mid = idx;
        this.max = max;
        this.piecewise = true;
        // The longer half sets the bar length, so that half keeps one progress step per value.
        this.halfRange = Math.max(a, b);
        seekBar.setMax(halfRange * 2);
    }

    public void setStepBase(int stepBase) {
        this.stepBase = stepBase;
    }

    // 计算seekbar的步长（按左右两侧考虑，取绝对值）
    public int computeStep(boolean seekRight) {
        if (stepBase <= 0) return 1;
        if (!piecewise) {
            return Math.max((max - min) / stepBase, 1);
        }

        int progress = getProgress();

        int step1 = Math.max((mid - min) * 2 / stepBase, 1);
        int step2 = Math.max((max - mid) * 2 / stepBase, 1);

        int step;

        if (progress <= mid - step1) { // 远左
            step = step1;
        }
        else if (progress >= mid + step2) { // 远右
            step = step2;
        }
        else if (progress < mid) { // 左靠
            step = seekRight ? mid - progress : step1;
        }
        else if (progress > mid) { // 右靠
            step = seekRight ? step2 : progress - mid;
        }
        else { // mid
            step = seekRight ? step2 : step1;
        }

        return step;
    }

    public void setShowLabel(boolean showLabel) {
        this.showLabel = showLabel;
    }

    public void setOnSliderChangeListener(SliderChangeListener listener) {
        this.listener = listener;
    }

    //----------------------------------------------------------------------------------------------
    // 覆写

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        seekBar.setEnabled(enabled);
    }

    // 调节Listener
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // This runs both for drags and for setProgress calls. The label text is refreshed
            // either way, and fromUser tells the listener which case it was.
            int value = progressToValue(progress);
            updateLabel(value);
            if (listener != null) {
                listener.onProgressChanged2(LSlider.this, value, fromUser);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // The label window appears before the listener hears that tracking has started.
            showPopup();
            if (listener != null) {
                listener.onStartTracking(LSlider.this);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            hidePopup();
            if (listener != null) {
                listener.onStopTracking(LSlider.this);
            }
        }
    };

    //----------------------------------------------------------------------------------------------
    // 弹出式标签

    private WindowManager windowManager;
    private View popup;
    private WindowManager.LayoutParams popupParams;

    private void updateLabelPosition(int width, int height, int offset) {
        int[] location = new int[2];
        seekBar.getLocationOnScreen(location);
        // The max of 1 stops a zero bar max from making the fraction infinite.
        float percent = (float)seekBar.getProgress() / Math.max(seekBar.getMax(), 1);

        int pl = seekBar.getPaddingLeft();
        int pr = seekBar.getPaddingRight();
        int sliderWidth = seekBar.getWidth() - pl - pr;

        // Centres the label over the thumb position along the padded track and lifts it offset
        // pixels above the top of the bar.
        int x = pl + location[0] + (int)(sliderWidth * percent) - (width / 2);
        int y = location[1] - height - offset;

        // 显示位置纠正
        if (y < LocaleManager.dpToPx(getContext(), 32)) {
            y = location[1] + (seekBar.getHeight() - height) / 2;
            if (percent < 0.5f) {
                x = location[0] + seekBar.getWidth() - width;
            }
            else {
                x = location[0];
            }
        }

        // 更新
        if (x != popupParams.x || y != popupParams.y) {
            popupParams.x = x;
            popupParams.y = y;
            if (popup != null) {
                windowManager.updateViewLayout(popup, popupParams);
            }
        }
    }

    private void updateLabel(int value) {
        String text = null;
        if (listener != null) {
            text = listener.formatValue(value);
        }
        if (text == null) {
            // Used when there is no listener, or when formatValue returns null.
            text = "" + value;
        }
        label.setLabelText(text);
    }

    public void showPopup() {
        if (showLabel) {
            updateLabel(getProgress());
            // The window is only added if the label has no parent, so repeated start events do not
            // add it twice.
            if (label.getParent() == null) {
                windowManager.addView(label, popupParams);
            }
            popup = label;
        }
    }

    public void hidePopup() {
        // popup is cleared after removal, so a second call does nothing.
        if (popup != null) {
            windowManager.removeView(popup);
            popup = null;
        }
    }

    // 弹出标签
    private class SliderLabel extends LinearLayout {

        private TextView text;

        private int offset;

        public SliderLabel(Context context) {
            super(context);
            init(context);
        }

        private void init(Context context) {
            TextView text = new TextView(context);
            addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            text.setMinWidth(LocaleManager.dpToPx(context, 48));
            text.setBackgroundResource(R.drawable.widget_slider_label_bg);
            text.setTextColor(0xffffffff);
            text.setGravity(Gravity.CENTER);
            this.text = text;
            this.offset = LocaleManager.dpToPx(context, 25);
        }

        public void setLabelText(String labelText) {
            text.setText(labelText);
            // Repositions using the label's current size. Before the first layout that size is
            // zero, and onSizeChanged repositions again once the real size is known.
            updateLabelPosition(getWidth(), getHeight(), offset);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
        }

        @Override
        protected void onDetachedFromWindow() {
            hidePopup();
            super.onDetachedFromWindow();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // The measured size of the label window replaces whatever size was used when the text
            // was last set.
            updateLabelPosition(w, h, offset);
        }
    }

    //----------------------------------------------------------------------------------------------
    // 接口

    public interface SliderChangeListener {
        void onProgressChanged2(LSlider slider, int progress, boolean fromUser);
        void onStartTracking(LSlider slider);
        void onStopTracking(LSlider slider);
        String formatValue(int value);
    }
}
