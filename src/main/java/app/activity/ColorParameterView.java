/*
 * Edits an integer color parameter through a color swatch, in one of two modes chosen in refresh
 * from the parameter's flags. In direct mode a tap only puts the tab bar into edit mode, and
 * colors later passed to setValue are written straight into the parameter. Otherwise a tap opens a
 * ColorPicker dialog, and while that dialog is shown setValue forwards colors to it. The picker
 * commits its color when dismissed, and onUnbind refreshes any open picker and clears the tab
 * bar's edit flags.
 */
package app.activity;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import lib.image.filter.IntParameter;
import lib.ui.widget.ColorPicker;
import lib.ui.widget.LColorCodeView;
import lib.ui.widget.PickerTarget;

class ColorParameterView extends ParameterItemView {

    private LColorCodeView colorCode;
    /**
     * Both flags are copied from the parameter in refresh, so they follow the most recently bound
     * parameter.
     */
    private boolean directSet, showAlpha;
    /**
     * Set only while the picker dialog is shown, and cleared when it hides or when the view is
     * unbound; setValue uses it to forward colors.
     */
    private PickerTarget picker;

    public ColorParameterView(Context context, FilterTabBar pv) {
        super(context, pv);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (directSet) {
                    getParameterView().setEditFlags(true, showAlpha);
                } else {
                    ColorPicker p = new ColorPicker() {
                        @Override
                        public void showDialog() {
                            ColorParameterView pv = ColorParameterView.this;

                            super.showDialog();
                            pv.getParameterView().setEditFlags(true, showAlpha);
                            pv.picker = this;
                        }

                        @Override
                        public void hideDialog() {
                            ColorParameterView pv = ColorParameterView.this;

                            pv.picker = null;
                            super.hideDialog();
                        }

                        @Override
                        public int getDefaultColor() {
                            return ((IntParameter) getFilterParameter()).getValue();
                        }

                        @Override
                        public void onDismissed(int c) {
                            ColorParameterView pv = ColorParameterView.this;
                            IntParameter p = (IntParameter) pv.getFilterParameter();

                            if (p != null) {
                                // The parameter, swatch and tab bar are touched only when the
                                // chosen color differs, so dismissing with the starting color
                                // changes nothing.
                                if (c != p.getValue()) {
                                    p.setValue(c);
                                    pv.colorCode.setColor(c);
                                    pv.getParameterView().notifyChanged();
                                }
                            }
                        }
                    };

                    IntParameter edit = (IntParameter) getFilterParameter();

                    // The dialog is set up from the bound parameter: its description becomes the
                    // title, its first flag shows the eyedropper and its second enables the alpha
                    // channel.
                    if (edit != null) {
                        p.setTitle(edit.getDescription());
                        p.setEyedropperVisible(edit.hasFlag1());
                        p.setAlphaChannel(edit.hasFlag2());
                        p.show(context);
                    }
                }
            }
        };

        getButton().setOnClickListener(listener);

        LinearLayout ll = new LinearLayout(getContext());
        ll.setGravity(Gravity.CENTER_VERTICAL);

        colorCode = new LColorCodeView(getContext());
        colorCode.setOnClickListener(listener);

        ll.addView(colorCode, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setControlView(ll);
    }

    @Override
    protected void refresh() {
        IntParameter edit = (IntParameter) getFilterParameter();
        colorCode.setColor(edit.getValue());
        // The fourth flag selects direct mode, and the eighth becomes the second argument passed
        // to setEditFlags.
        directSet = edit.hasFlag4();
        showAlpha = edit.hasFlag8();
    }

    @Override
    protected void onUnbind() {
        if (picker != null) {
            picker.refresh();
            picker = null;
        }

        getParameterView().setEditFlags(false, false);
    }

    @Override
    public void setValue(int c) {
        if (directSet) {
            IntParameter p = (IntParameter) getFilterParameter();

            if (p != null) {
                p.setValue(c);
                getParameterView().notifyChanged();
            }
        } else if (picker != null) {
            picker.setPickerColor(c);
        }
    }
}
