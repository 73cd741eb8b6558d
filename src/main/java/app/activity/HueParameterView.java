/*
 * Edits an angle parameter with a hue slider, writing the slider's hue back into the parameter
 * whenever the slider reports a change.
 */
package app.activity;

import android.content.Context;
import android.view.View;

import lib.image.filter.AngleParameter;
import lib.ui.widget.HueSlider;

class HueParameterView extends ParameterItemView {

    private final HueSlider hueSlider;

    public HueParameterView(Context context, FilterTabBar pv) {
        super(context, pv);

        getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getFilterParameter() == null) {
                    return;
                }
            }
        });

        hueSlider = new HueSlider(getContext());
        hueSlider.setTracking(false);
        hueSlider.setOnSliderChangeListener(new HueSlider.OnHueChangeListener() {
            @Override
            public void onHueChanged(HueSlider slider, int hueDegrees, boolean user) {
                applyHue();
            }
        });

        setControlView(hueSlider);
    }

    @Override
    protected void refresh() {
        // Reads the parameter without a null check; bind calls this right after storing it.
        AngleParameter edit = (AngleParameter) getFilterParameter();
        hueSlider.setHue(edit.getValue());
    }

    private void applyHue() {
        AngleParameter p = (AngleParameter) getFilterParameter();
        int h = hueSlider.getHue();

        // The parameter is updated and the tab bar notified only when the hue differs, so writing
        // back the value that refresh just set sends no extra notification.
        if ((p != null) && (p.getValue() != h)) {
            p.setValue(h);
            getParameterView().notifyChanged();
        }
    }
}
