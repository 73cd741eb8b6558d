/*
 * Builds a vertical editing panel with three parts: a PhotoMaskView that takes all spare height, a
 * ShapeEditorBar bound to that view, and an option row with an opacity slider and horizontal and
 * vertical flip toggles. The bar and the view are wired both ways: the bar receives the view in
 * its constructor and is then registered as the view's event listener. The public methods form a
 * facade. Opacity and flips go to the view, with the matching control kept in step, while mode,
 * inversion, rectangle, shape and brush list go to the bar.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.editor.PhotoMaskView;
import app.locale.LocaleManager;
import com.iuarshi.android.photo.editor.R;
import lib.shape.Brush;
import lib.shape.ShapeView;
import lib.ui.widget.LRangeButton;
import lib.ui.widget.LSlider;

import java.util.ArrayList;

public class EditorPanel extends FrameLayout {
    private ImageButton  flipYButton, flipXButton;
    private LSlider      alphaSlider;
    private ShapeEditorBar    controlPanel;
        private PhotoMaskView magnifierView;
        private LinearLayout optionLayout;

    public EditorPanel(Context context, String prefName) {
        super(context);
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        addView(mainLayout);

                    magnifierView = new PhotoMaskView(context);
        // The magnifier is given this FrameLayout as its root and its size from AppSettings before
        // the view is added to the layout.
        magnifierView.getMagnifier().setRootFrameLayout(this);
        magnifierView.getMagnifier().setSize(AppSettings.getMagnifierSize());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                ViewGroup.LayoutParams.MATCH_PARENT);
        // MATCH_PARENT height with weight 1 makes the mask view take whatever height the bar and
        // the option row leave.
        params.weight = 1;
        mainLayout.addView(magnifierView, params);

        controlPanel = new ShapeEditorBar(context, magnifierView, prefName);
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                               ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = LocaleManager.dpToPx(context, 4);
        mainLayout.addView(controlPanel, params);

        optionLayout = new LinearLayout(context);
        optionLayout.setOrientation(LinearLayout.HORIZONTAL);
        optionLayout.setGravity(Gravity.CENTER_VERTICAL);
        mainLayout.addView(optionLayout);

        alphaSlider = new LSlider(context);
        // The slider covers 0 to 255 and starts from the view's current bitmap alpha; every change
        // is written back to the view and triggers a redraw.
        alphaSlider.setRange(0, 255);
        alphaSlider.setProgress(magnifierView.getBitmapAlpha());
        alphaSlider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
            @Override
            public void onStartTracking(LSlider slider) {

            }

            @Override
            public void onProgressChanged2(LSlider slider, int progress, boolean fromUser) {
                magnifierView.setBitmapAlpha(progress);
                magnifierView.postInvalidate();
            }

            @Override
            public void onStopTracking(LSlider slider) {

            }

            @Override
            public String formatValue(int progress) {
                return null;
            }
        });

        // The labelled range button is capped at 120dp, and the slider's weight of 1 lets it fill
        // the rest of the row.
        LRangeButton buttonAlpha = new LRangeButton(alphaSlider, context);
        buttonAlpha.setText(LocaleManager.getString(context, 86));
        buttonAlpha.setMaxWidth(LocaleManager.dpToPx(context, 120));
        optionLayout.addView(buttonAlpha);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        optionLayout.addView(alphaSlider, lp);

                    flipXButton = new ImageButton(context);
        flipXButton.setImageDrawable(LocaleManager.getTintedIcon(context, R.drawable.ic_fliph));
        flipXButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is derived from the view, not from the button, so each click
                // re-syncs the button's selected state with the view even after a programmatic
                // setFlipX.
                boolean flipX = !magnifierView.getFlipX();
                v.setSelected(flipX);
                magnifierView.setFlipX(flipX);
                magnifierView.postInvalidate();
            }
        });
        optionLayout.addView(flipXButton);

                    flipYButton = new ImageButton(context);
        flipYButton.setImageDrawable(LocaleManager.getTintedIcon(context, R.drawable.ic_flipv));
        flipYButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle scheme as the horizontal flip, applied to the vertical axis.
                boolean flipY = !magnifierView.getFlipY();
                v.setSelected(flipY);
                magnifierView.setFlipY(flipY);
                magnifierView.postInvalidate();
            }
        });
        optionLayout.addView(flipYButton);

        // Registered last, once controlPanel exists, so that events from the view reach the bar.
        magnifierView.setEventListener(controlPanel);
    }

    /**
     * Clears the mask view and detaches the bar's shape listeners; the opacity and flip settings
     * are not touched.
     */
    public void reset() {
        magnifierView.clear();
        controlPanel.clearShapeListeners();
    }

    public void setOnDrawEnabled(boolean enabled) {
        magnifierView.setOnDrawEnabled(enabled);
    }

    public void setBitmap(Bitmap source) {
        controlPanel.setBitmap(source);
    }

    /**
     * Alpha is set through the slider, and getBitmapAlpha reads the slider back, so the slider is
     * the value this panel reports.
     */
    public void setBitmapAlpha(int value) {
        alphaSlider.setProgress(value);
    }

    public int getBitmapAlpha() {
        return alphaSlider.getProgress();
    }

    /**
     * Programmatic flips update the view, redraw it and mirror the state on the button, so the
     * next click toggles from the correct state.
     */
    public void setFlipX(boolean flipX) {
        magnifierView.setFlipX(flipX);
        magnifierView.postInvalidate();
        flipXButton.setSelected(flipX);
    }

    public boolean getFlipX() {
        return magnifierView.getFlipX();
    }

    /**
     * Vertical counterpart of setFlipX, keeping flipYButton in step.
     */
    public void setFlipY(boolean flipY) {
        magnifierView.setFlipY(flipY);
        magnifierView.postInvalidate();
        flipYButton.setSelected(flipY);
    }

    public boolean getFlipY() {
        return magnifierView.getFlipY();
    }

    public int getMode() {
        return controlPanel.getMode();
    }

    public void setMode(int mode) {
        controlPanel.setMode(mode);
    }

    public void setInverted(boolean inverted) {
        controlPanel.setInverted(inverted);
    }

    public boolean getInverted() {
        return controlPanel.getInverted();
    }

    public Rect getRect() {
        return controlPanel.getRect();
    }

    public void setRect(Rect value) {
        controlPanel.setRect(value);
    }

    /**
     * The exported shape comes from the bar, with the inverse flag passed through to exportShape.
     */
    public ShapeView getShapeObject(boolean inverse) {
        return controlPanel.exportShape(inverse);
    }

    public void setShapeObject(ShapeView obj) {
        controlPanel.setShapeObject(obj);
    }

    public ArrayList<Brush> getPathItemList() {
        return controlPanel.getPathItemList();
    }

    public void setPathItemList(ArrayList<Brush> list) {
        controlPanel.setPathItemList(list);
    }

    /**
     * GONE removes the bar from the layout, so the weighted mask view takes back its height.
     */
    public void setModeViewEnabled(boolean enabled) {
        controlPanel.setVisibility(enabled? VISIBLE: GONE);
    }

    public void setInverseButtonVisible(boolean visible) {
        controlPanel.setInverseButtonVisible(visible);
    }

    /**
     * Hiding the option row with GONE likewise gives its height to the mask view.
     */
    public void setOptionViewEnabled(boolean enabled) {
        optionLayout.setVisibility(enabled ? VISIBLE : GONE);
    }
}
