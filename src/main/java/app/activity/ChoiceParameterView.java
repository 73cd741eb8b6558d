/*
 * Shows a choice parameter as a row whose value button displays the selected option and, like the
 * label button, opens a drop-up list of every option. Tapping an option hides the popup, stores
 * its index in the parameter and notifies the owning tab bar. refresh reads the selection back
 * each time the view is bound.
 */
package app.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import app.locale.LocaleManager;
import lib.image.filter.ChoiceParameter;
import lib.ui.widget.DropDownPopup;

class ChoiceParameterView extends ParameterItemView {

    private LinearLayout row;
    private Button valueButton;

    public ChoiceParameterView(Context context, FilterTabBar pv) {
        super(context, pv);

        // The label button and the value button share the same action, so either one opens the
        // option list.
        getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChoices();
            }
        });

        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);

        valueButton = new Button(context);
        valueButton.setSingleLine(true);
        valueButton.setEllipsize(TextUtils.TruncateAt.END);
        // A 160 dp minimum width keeps short option names from shrinking the button, and longer
        // ones are cut off with an ellipsis.
        valueButton.setMinimumWidth(LocaleManager.dpToPx(context, 160));
        valueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChoices();
            }
        });

        row.addView(valueButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setControlView(row);
    }

    @Override
    protected void refresh() {
        ChoiceParameter edit = (ChoiceParameter) getFilterParameter();
        valueButton.setText(edit.getSelectedOption().value);
    }

    private void showChoices() {
        Context context = getContext();
        ChoiceParameter p = (ChoiceParameter) getFilterParameter();

        // Nothing opens while no parameter is bound.
        if (p != null) {
            final DropDownPopup popup = new DropDownPopup(context);

            LinearLayout list = new LinearLayout(context);
            list.setOrientation(LinearLayout.VERTICAL);

            ChoiceParameter.ChoiceOption co[] = p.getOptions();
            int w = LocaleManager.dpToPx(context, 160);

            for (int i = 0; i < co.length; i++) {
                Button b = new Button(context);
                b.setText(co[i].value);
                b.setMinimumWidth(w);

                // The loop index is copied into a final local so each option's listener keeps its
                // own position; with three options, the second button always selects index 1.
                final int index = i;
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v1) {
                        popup.hidePopup();
                        selectIndex(index);
                    }
                });

                list.addView(b);
            }

            popup.setContentView(list);
            popup.showDropUpAt(valueButton, 2, 10);
        }
    }

    private void selectIndex(int index) {
        ChoiceParameter edit = (ChoiceParameter) getFilterParameter();

        if (edit != null) {
            edit.setIndex(index);
            getParameterView().notifyChanged();
        }
    }
}
