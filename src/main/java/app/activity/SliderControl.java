/*
 * Binds an IntRangeParameter to an LSlider. refresh copies the parameter's bounds and value into
 * the slider. Both a slider release and a value set from the range dialog go through pushProgress.
 * pushProgress writes the slider position back to the parameter and notifies the tab bar only when
 * the value actually differs.
 */
package app.activity;

import android.content.Context;
import android.view.View;

import app.activity.image.RangeDialog;
import lib.image.filter.IntRangeParameter;
import lib.ui.widget.LSlider;

/**
 * Shows an IntRangeParameter as a slider.
 * <p/>
 * Pressing the button opens a dialog to set the value.
 * <p/>
 * The parameter is updated when the slider is released.
 */
class SliderControl extends ParameterItemView {

    private final LSlider slider;

    public SliderControl(final Context context, FilterTabBar parent) {
        super(context, parent);

        getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The range dialog is only opened while a parameter is bound, which is what lets
                // getDefault below cast without a null check.
                if (getFilterParameter() != null) {
                    RangeDialog.showRangeDialog((BaseActivity) context, getFilterParameter().getDescription(), new RangeDialog.RangeValue() {
                        @Override
                        public void setValue(int value) {
                            // The dialog moves the slider first, so pushProgress reads the new
                            // position from it.
                            slider.setProgress(value);
                            pushProgress();
                        }

                        @Override
                        public int getValue() {
                            return slider.getProgress();
                        }

                        @Override
                        public int getMin() {
                            return slider.getMin();
                        }

                        @Override
                        public int getMax() {
                            return slider.getMax();
                        }

                        @Override
                        public int getDefault() {
                            IntRangeParameter ip = (IntRangeParameter) getFilterParameter();
                            return ip.getDefaultValue();
                        }

                        @Override
                        public String formatValue(int value) {
                            IntRangeParameter ip = (IntRangeParameter) getFilterParameter();
                            // Returns null when no parameter is bound, as can happen between
                            // unbind and the next bind.
                            return ip != null ? ip.format(value) : null;
                        }
                    });
                }
            }
        });

        slider = new LSlider(getContext());
        // These bounds last only until refresh applies the bound parameter's own minimum and
        // maximum.
        slider.setRange(0, 100);
        slider.setProgress(0);
        slider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {
            @Override
            public void onProgressChanged2(LSlider slider, int progress, boolean fromUser) {
            }

            @Override
            public String formatValue(int value) {
                IntRangeParameter ip = (IntRangeParameter) getFilterParameter();
                return ip != null ? ip.format(value) : null;
            }

            @Override
            public void onStopTracking(LSlider slider) {
                pushProgress();
            }

            @Override
            public void onStartTracking(LSlider slider) {
            }
        });
        setControlView(slider);
    }

    @Override
    protected void refresh() {
        // Called with a bound parameter; when the parameter has a second value it is passed to the
        // slider together with the minimum and maximum.
        IntRangeParameter ip = (IntRangeParameter) getFilterParameter();
        if (ip.hasSecondValue()) {
            slider.setPiecewiseRange(ip.getMinimum(), ip.getSecondValue(), ip.getMaximum());
        } else {
            slider.setRange(ip.getMinimum(), ip.getMaximum());
        }
        slider.setProgress(ip.getValue());
    }

    private void pushProgress() {
        IntRangeParameter ip = (IntRangeParameter) getFilterParameter();
        int progress = slider.getProgress();
        // Skipping equal values means releasing the slider where it started triggers no change
        // notification.
        if (ip != null && ip.getValue() != progress) {
            ip.setValue(progress);
            getParameterView().notifyChanged();
        }
    }

}
