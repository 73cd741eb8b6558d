/*
 * Edits a GradientFill in one of two modes: as separate start and end colors, or as a multi-stop
 * gradient. A mode button flips the model type between 0 and 1 and swaps which child of a shared
 * frame is visible. One child is a row of start and end swatches plus a copy button; the other is
 * a preview of the gradient stops. Each edit writes into the one colorModel instance, updates the
 * matching views, and passes that same instance to the listener. activePicker tracks the open
 * picker, so opening a new one first refreshes and drops the previous one, and setPickerColor and
 * refresh are forwarded to it.
 */
package lib.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.locale.LocaleManager;

import com.iuarshi.android.photo.editor.R;

import lib.shape.GradientFill;

public class LGraphicColorView extends LinearLayout implements PickerTarget {

    private String startLabel;
    private String endLabel;
    private ImageButton modeButton;
    private FrameLayout pickerContainer;
    private LinearLayout colorRow;
    private LColorCodeView startColorView;
    private LColorCodeView endColorView;
    private ImageButton sameButton;
    private ColorCodeView pickerView;

    private OnEventListener listener;
    private GradientFill colorModel;
    private PickerTarget activePicker;
    private boolean pickerEnabled = false;
    private boolean opacityEnabled = true;

    public LGraphicColorView(Context context) {
        super(context);
        colorModel = new GradientFill();
        init(context);
    }

    public LGraphicColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        colorModel = new GradientFill();
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);

        int minw = LocaleManager.dpToPx(context, 42);

        modeButton = new ImageButton(context);
        modeButton.setImageDrawable(LocaleManager.getTintedIcon(context, R.drawable.ic_gradient_mode));
        modeButton.setMinimumWidth(minw);
        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // type 1 is gradient, type 0 is start/end colors
                if (colorModel.getType() == 1) {
                    colorModel.setType(0);
                    updateMode(false);
                } else {
                    colorModel.setType(1);
                    updateMode(true);
                }
                if (listener != null)
                    listener.onColorChanged(LGraphicColorView.this, colorModel);
            }
        });
        addView(modeButton);

        // A single params object with zero width and weight 1 is shared by the frame and both
        // swatches. The swatches split the row's width evenly, while the copy button keeps its own
        // wrapped width.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        pickerContainer = new FrameLayout(context);
        addView(pickerContainer, lp);

        colorRow = new LinearLayout(context);
        colorRow.setOrientation(HORIZONTAL);
        pickerContainer.addView(colorRow);

        startColorView = new LColorCodeView(context);
        startColorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startColorPicker(true);
            }
        });
        colorRow.addView(startColorView, lp);

        endColorView = new LColorCodeView(context);
        endColorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startColorPicker(false);
            }
        });
        colorRow.addView(endColorView, lp);

        // Copies the start color shown on screen into both the end swatch and the model.
        sameButton = new ImageButton(context);
        sameButton.setImageDrawable(LocaleManager.getTintedIcon(context, R.drawable.ic_same));
        sameButton.setMinimumWidth(minw);
        sameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int color = startColorView.getColor();
                endColorView.setColor(color);
                colorModel.setEndColor(color);
                if (listener != null)
                    listener.onColorChanged(LGraphicColorView.this, colorModel);
            }
        });
        colorRow.addView(sameButton);

        pickerView = new ColorCodeView(context);
        pickerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGradientPicker();
            }
        });
        pickerContainer.addView(pickerView);

        // With a null label each swatch shows only its resource string. Because the label is then
        // non-null, the swatches show labels rather than hex codes.
        setText(null);
        updateMode(false);
    }

    /**
     * Uses INVISIBLE rather than GONE, so the frame still measures both children and its size does
     * not jump when the mode changes.
     */
    private void updateMode(boolean gradientMode) {
        if (gradientMode) {
            modeButton.setSelected(true);
            colorRow.setVisibility(INVISIBLE);
            pickerView.setVisibility(VISIBLE);
        } else {
            modeButton.setSelected(false);
            colorRow.setVisibility(VISIBLE);
            pickerView.setVisibility(INVISIBLE);
        }
    }

    /**
     * Copies from the given model instead of keeping a reference to it, and notifies the listener
     * even though the caller made the change.
     */
    public void setColor(GradientFill model) {
        colorModel.copyFrom(model);

        startColorView.setColor(colorModel.getStartColor());
        endColorView.setColor(colorModel.getEndColor());
        pickerView.setColors(colorModel.getStopColors(), colorModel.getStopPositions());

        updateMode(colorModel.getType() == 1);

        if (listener != null)
            listener.onColorChanged(this, colorModel);
    }

    /**
     * With text "Fill" the labels become "Fill - " followed by each resource string. The same
     * labels also become the picker dialog titles.
     */
    public void setText(String text) {
        Context context = getContext();

        if (text != null) {
            startLabel = text + " - ";
            endLabel = text + " - ";
        } else {
            startLabel = "";
            endLabel = "";
        }

        startLabel = startLabel + LocaleManager.getString(context, 95);
        endLabel = endLabel + LocaleManager.getString(context, 97);

        startColorView.setText(startLabel);
        endColorView.setText(endLabel);
    }

    public void setPickerEnabled(boolean enable) {
        this.pickerEnabled = enable;
    }

    public void setOpacityEnabled(boolean enable) {
        this.opacityEnabled = enable;
    }

    public void setOnEventListener(OnEventListener listener) {
        this.listener = listener;
    }

    /**
     * The final flag picks which swatch and model field the dialog reads from and writes to. The
     * previous picker is refreshed and cleared first so that only one is tracked at a time.
     */
    private void startColorPicker(final boolean start) {
        if (activePicker != null) {
            activePicker.refresh();
            activePicker = null;
        }

        ColorPicker picker = new ColorPicker() {
            @Override
            public void hideDialog() {
                super.hideDialog();
                dispatchPickStart();
            }

            @Override
            public void showDialog() {
                dispatchPickEnd();
                super.showDialog();
            }

            @Override
            public int getDefaultColor() {
                return start ? startColorView.getColor() : endColorView.getColor();
            }

            @Override
            public void onDismissed(int finalColor) {
                if (start) {
                    colorModel.setStartColor(finalColor);
                    startColorView.setColor(finalColor);
                } else {
                    colorModel.setEndColor(finalColor);
                    endColorView.setColor(finalColor);
                }
                // Refreshes the gradient preview from the model's stop colors after a start or end
                // color is set.
                pickerView.setColors(colorModel.getStopColors(), colorModel.getStopPositions());
                if (listener != null)
                    listener.onColorChanged(LGraphicColorView.this, colorModel);
            }
        };
        picker.setTitle(start ? startLabel : endLabel);
        picker.setEyedropperVisible(pickerEnabled);
        picker.setAlphaChannel(opacityEnabled);
        picker.show(getContext());
        // Set only after show returns, so setPickerColor calls made during showing are not
        // forwarded to this dialog.
        activePicker = picker;
    }

    private void startGradientPicker() {
        if (activePicker != null) {
            activePicker.refresh();
            activePicker = null;
        }

        // Unlike the color picker, this dialog becomes activePicker only between lockDialog and
        // unlockDialog, so picker colors reach it only while it is locked.
        GradientPicker picker = new GradientPicker(getContext()) {
            @Override
            public void onColorsChanged(int[] stops, float[] positions) {
                colorModel.setStops(stops, positions);
                pickerView.setColors(stops, positions);
                if (listener != null)
                    listener.onColorChanged(LGraphicColorView.this, colorModel);
            }

            @Override
            public void lockDialog() {
                super.lockDialog();
                dispatchPickStart();
                activePicker = this;
            }

            @Override
            public void unlockDialog() {
                activePicker = null;
                dispatchPickEnd();
                super.unlockDialog();
            }
        };
        // Picker alpha follows opacityEnabled and hue follows pickerEnabled, exactly as written
        // here.
        picker.setAlphaEnabled(opacityEnabled);
        picker.setHueEnabled(pickerEnabled);
        // The stop colors and flags are applied before buildView, which constructs the picker's
        // view from them.
        picker.setColors(colorModel.getStopColors(), colorModel.getStopPositions());
        picker.buildView(getContext());
    }

    public void dispatchPickStart() {
        if (listener != null)
            listener.onPickStart(this);
    }

    public void dispatchPickEnd() {
        if (listener != null)
            listener.onPickEnd(this);
    }

    public int getInitialColor() {
        return 0;
    }

    public void setFinalColor(int color) {
    }

    /**
     * Does nothing when no picker is active.
     */
    @Override
    public void setPickerColor(int color) {
        if (activePicker != null)
            activePicker.setPickerColor(color);
    }

    @Override
    public void refresh() {
        if (activePicker != null) {
            activePicker.refresh();
            activePicker = null;
        }
    }

    public interface OnEventListener {
        void onColorChanged(LGraphicColorView view, GradientFill model);
        void onPickStart(LGraphicColorView view);
        void onPickEnd(LGraphicColorView view);
    }

}
