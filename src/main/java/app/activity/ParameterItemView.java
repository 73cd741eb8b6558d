/*
 * Base row for one filter parameter: a label button on the left and a weighted container holding a
 * single type-specific control. bind stores the parameter, labels the button with its description,
 * lets the subclass refresh its control and shows the row. unbind lets the subclass clean up while
 * the parameter is still set, then hides the row and drops the parameter.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import lib.image.filter.Parameter;

public class ParameterItemView extends LinearLayout {

    private Parameter filterParameter;
    private FilterTabBar parameterView;
    private Button button;
    private LinearLayout controlContainer;

    public ParameterItemView(Context context, FilterTabBar pv) {
        super(context);

        parameterView = pv;
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        button = new Button(getContext());
        button.setSingleLine(true);
        addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        controlContainer = new LinearLayout(getContext());
        controlContainer.setOrientation(LinearLayout.HORIZONTAL);

        // Weight 1 lets the control take all the width the label button leaves.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.weight = 1;
        addView(controlContainer, p);
    }

    public FilterTabBar getParameterView() {
        return parameterView;
    }

    public Parameter getFilterParameter() {
        return filterParameter;
    }

    public Button getButton() {
        return button;
    }

    protected void setControlView(View v) {
        // A null view leaves the current control in place; otherwise it replaces any earlier
        // control.
        if (v != null) {
            controlContainer.removeAllViews();

            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            controlContainer.addView(v, p);
        }
    }

    protected void refresh() {

    }

    public void bind(Parameter parameter) {
        filterParameter = parameter;
        button.setText(parameter.getDescription());

        // Subclass refresh methods cast and read the parameter without a null check, so it must be
        // stored before this call.
        refresh();
        setVisibility(View.VISIBLE);
    }

    protected void onUnbind() {

    }

    public void unbind() {
        onUnbind();
        setVisibility(View.GONE);
        filterParameter = null;
    }

    /* color parameters */

    public void setValue(int c) {

    }

    /* file parameters */

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
