/*
 * Edits a float parameter with an integer slider by scaling each value by the parameter's step
 * count, and the label button opens a RangeDialog for the same value. The parameter is written
 * only when a drag ends or the dialog sets a value, not on every progress change. The tab bar is
 * notified only when the value actually changes.
 */
package app.activity;

import android.content.Context;
import android.view.View;

import app.activity.image.RangeDialog;
import lib.image.filter.FloatParameter;
import lib.ui.widget.LSlider;

class SliderParameterView extends ParameterItemView {

    private final LSlider slider;

    public SliderParameterView(Context context, FilterTabBar pv) {
        super(context, pv);

        getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getFilterParameter() != null) {
                    RangeDialog.showRangeDialog((BaseActivity) context, getFilterParameter().getDescription(), new RangeDialog.RangeValue() {
                        @Override
                        public void setValue(int v) {
                            slider.setProgress(v);
                            applySliderValue();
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
                            FloatParameter p = (FloatParameter) getFilterParameter();
                            // The default is scaled like the slider, so a default of 0.5 with 100
                            // steps gives 50.
                            return Math.round(p.getDefaultValue() * (float) p.getStepCount());
                        }

                        @Override
                        public String formatValue(int value) {
                            FloatParameter p = (FloatParameter) getFilterParameter();
                            // Dialog values are slider positions, so they are divided back by the
                            // step count before formatting.
                            return p.formatValue((float) value / p.getStepCount());
                        }
                    });
                }
            }
        });

        slider = new LSlider(getContext());
        slider.setRange(0, 10000);
        slider.setProgress(0);
        slider.setOnSliderChangeListener(new LSlider.SliderChangeListener() {

            @Override
            public void onStartTracking(LSlider slider) {

            }

            @Override
            public void onProgressChanged2(LSlider slider, int progress, boolean fromUser) {

            }

            @Override
            public void onStopTracking(LSlider slider) {
                // Progress changes during a drag are ignored; the value is committed here, once
                // the drag ends.
                applySliderValue();
            }

            @Override
            public String formatValue(int value) {
                FloatParameter p = (FloatParameter) getFilterParameter();
                return p != null ? p.formatValue((float) value / (float) p.getStepCount()) : null;
            }
        });

        setControlView(slider);
    }

    @Override
    protected void refresh() {
        FloatParameter edit = (FloatParameter) getFilterParameter();
        int sc = edit.getStepCount();

        // Bounds and position are scaled and rounded to slider units: with minimum 0, maximum 2
        // and 100 steps the range is 0 to 200, and a current value of 0.25 becomes position 25.
        slider.setRange(Math.round(edit.getMinimum() * (float) sc), Math.round(edit.getMaximum() * (float) sc));
        slider.setProgress(Math.round(edit.getCurrentValue() * (float) sc));
    }

    private void applySliderValue() {
        FloatParameter p = (FloatParameter) getFilterParameter();
        // The slider position is divided back by the step count, so position 25 with 100 steps
        // stores 0.25.
        float v = (p != null) ? (float) slider.getProgress() / p.getStepCount() : 0f;

        if ((p != null) && (p.getCurrentValue() != v)) {
            p.setCurrentValue(v);
            getParameterView().notifyChanged();
        }
    }
}
