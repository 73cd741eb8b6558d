/*
 * Shows a label button that, when tapped, is replaced by minus and plus step buttons and opens the
 * attached slider's popup. A DragHandler message with what = 0 hides the controls again 2000 ms
 * after the last tap, because each tap cancels the pending message and posts a new one. Each step
 * moves the slider by one and reports the step to the listener. Listener exceptions are caught and
 * printed so that a failing listener cannot stop the show or hide sequence. The controls are
 * hidden at once on detach or when the view stops being visible.
 */
package lib.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.locale.LocaleManager;

import com.iuarshi.android.photo.editor.R;

import lib.util.DragHandler;

public class LRangeButton extends FrameLayout implements DragHandler.HandlerCallback {

    private DragHandler handler = new DragHandler(this);
    private Button label;
    private LSlider slider;
    private LinearLayout stepControls;
    private StepListener listener;

    public LRangeButton(Context context) {
        super(context);
        init(context);
    }

    public LRangeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Calls init before setSlider; the order does not matter for init, which never reads the
     * slider.
     */
    public LRangeButton(LSlider slider, Context context) {
        super(context);
        init(context);
        setSlider(slider);
    }

    @Override
    public void handleMessage(DragHandler sender, Message msg) {
        // Ignores messages from any other DragHandler. Message 0 is the delayed hide posted by
        // showControls.
        if(sender != handler) return;
        switch (msg.what) {
            case 0:
                hideControls();
                break;
        }
    }

    public void init(Context context) {
        ColorStateList tintColor = LocaleManager.getIconTintColor(context);

        label = new Button(context);
        label.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showControls();
            }
        });
        addView(label);

        stepControls = new LinearLayout(context);

        stepControls.setOrientation(LinearLayout.HORIZONTAL);
        stepControls.setGravity(Gravity.CENTER_HORIZONTAL);
        // Both children are stacked in the frame. The step row starts INVISIBLE rather than GONE,
        // so it still counts toward the frame's measured size.
        stepControls.setVisibility(INVISIBLE);
        addView(stepControls);

        ImageButton button = new ImageButton(context);
        button.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_minus, tintColor));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarts the 2000 ms hide timer before stepping, so repeated taps keep the
                // controls open.
                showControls();
                if (slider != null)
                    slider.setProgress(slider.getProgress() - 1);
                if (listener != null) {
                    try {
                        listener.onStep(-1);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        stepControls.addView(button);

        button = new ImageButton(context);
        button.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_plus, tintColor));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showControls();
                if (slider != null)
                    slider.setProgress(slider.getProgress() + 1);
                if (listener != null) {
                    try {
                        listener.onStep(1);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        stepControls.addView(button);
    }

    public void setSlider(LSlider slider) {
        this.slider = slider;
    }

    public void setOnEventListener(StepListener listener) {
        this.listener = listener;
    }

    private void showControls() {
        // Removing the pending message first keeps at most one hide queued, so the hide fires 2000
        // ms after the latest call.
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, 2000);

        label.setVisibility(INVISIBLE);
        stepControls.setVisibility(VISIBLE);

        if (slider != null)
            slider.showPopup();

        if (listener != null) {
            try {
                listener.onControlsToggled(true);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Notifies the listener with false each time it runs, even when the controls were already
     * hidden.
     */
    private void hideControls() {
        label.setVisibility(VISIBLE);
        stepControls.setVisibility(INVISIBLE);

        if (slider != null)
            slider.hidePopup();

        if (listener != null) {
            try {
                listener.onControlsToggled(false);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void setText(String text) {
        label.setText(text);
    }

    public void setMaxLines(int lines) {
        label.setMaxLines(lines);
    }

    public void setSingleLine(boolean oneline) {
        label.setSingleLine(oneline);
    }

    public void setMaxWidth(int maxpx) {
        label.setMaxWidth(maxpx);
    }

    /**
     * Cancels the pending delayed hide so it cannot fire again after this immediate hide.
     */
    private void hideImmediately() {
        handler.removeMessages(0);
        hideControls();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        hideImmediately();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Any change to INVISIBLE or GONE, of this view or of an ancestor, collapses the controls
        // and closes the slider popup.
        if (visibility != View.VISIBLE)
            hideImmediately();
    }

    public interface StepListener {
        void onStep(int step);
        void onControlsToggled(boolean visible);
    }
}
