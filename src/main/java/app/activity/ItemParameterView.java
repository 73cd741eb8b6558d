/*
 * Edits an object parameter that holds a FontEntry. The label and the value text both call
 * FontPicker.show with the current entry, and a differing entry reported back is stored, shown by
 * name and reported to the tab bar.
 */
package app.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import lib.shape.FontEntry;
import lib.image.filter.ObjectParameter;

class ItemParameterView extends ParameterItemView {

    private TextView valueText;

    public ItemParameterView(Context context, FilterTabBar pv) {
        super(context, pv);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObjectParameter p = (ObjectParameter) getFilterParameter();

                // With no parameter bound, the picker is given no current entry.
                FontPicker.show((BaseActivity) context, p != null ? p.getValue() : null, null, new FontPicker.OnFontSelectedListener() {

                    @Override
                    public void onFontSelected(FontEntry entry, String sample) {
                        ObjectParameter p = (ObjectParameter) getFilterParameter();

                        // The parameter is read again when the entry arrives, so the choice goes
                        // to whatever parameter is bound at that time; an entry equal to the
                        // current one changes nothing.
                        if ((p != null) && (!entry.equals(p.getValue()))) {
                            p.setValue(entry);
                            valueText.setText(entry.getName());
                            getParameterView().notifyChanged();
                        }
                    }
                });
            }
        };

        getButton().setOnClickListener(listener);

        valueText = new TextView(getContext());
        valueText.setGravity(Gravity.CENTER_VERTICAL);
        valueText.setSingleLine(true);
        valueText.setEllipsize(TextUtils.TruncateAt.END);
        valueText.setOnClickListener(listener);

        setControlView(valueText);
    }

    @Override
    protected void refresh() {
        ObjectParameter edit = (ObjectParameter) getFilterParameter();
        valueText.setText(edit.getValue().getName());
    }
}
