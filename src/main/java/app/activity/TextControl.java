/*
 * Shows a StringParameter's value as a single-line text that is cut off with an ellipsis. Tapping
 * the text or the control's button opens a popup with an edit field seeded with the current value.
 * Confirming passes the typed text to applyText, which stores it and notifies the tab bar only if
 * it differs from the stored value.
 */
package app.activity;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import lib.image.filter.StringParameter;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.WidgetUtils;
import app.locale.LocaleManager;

class TextControl extends ParameterItemView {

    private TextView textView;

    public TextControl(Context context, FilterTabBar parent) {
        super(context, parent);

        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditDialog();
            }
        };

        getButton().setOnClickListener(clickListener);

        textView = new TextView(getContext());
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        // Same listener as the button, so tapping the text itself also opens the editor.
        textView.setOnClickListener(clickListener);
        setControlView(textView);
    }

    @Override
    protected void refresh() {
        StringParameter sp = (StringParameter) getFilterParameter();
        // Assumes a bound parameter; there is no null check here, unlike in applyText.
        textView.setText(sp.getValue());
    }

    private void applyText(String value) {
        StringParameter sp = (StringParameter) getFilterParameter();
        if (sp != null && !value.equals(sp.getValue())) {
            sp.setValue(value);
            // Shows the value read back from the parameter after setting it, not the raw typed
            // text.
            textView.setText(sp.getValue());
            getParameterView().notifyChanged();
        }
    }

    private void showEditDialog() {
        final Context context = getContext();
        final StringParameter sp = (StringParameter) getFilterParameter();
        PopupBuilder builder = new PopupBuilder(context);
        LinearLayout group = new LinearLayout(context);
        group.setOrientation(LinearLayout.HORIZONTAL);

        final EditText editText = WidgetUtils.newEditText(context);
        editText.setText(sp.getValue());
        // Puts the cursor after the existing text so typing appends rather than inserts at the
        // start.
        WidgetUtils.moveCursorToEndLater(editText);
        // An editable parameter gets a single-line field; otherwise the field accepts multiple
        // lines.
        if (sp.isEditable()) {
            editText.setSingleLine(true);
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            editText.setSingleLine(false);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        editText.setMinWidth(LocaleManager.dpToPx(context, 260));
        group.addView(editText);

        builder.setTitleAndMessage(getFilterParameter().getDescription(), null);
        // button 0 applies the text, button 2 only closes the dialog
        builder.setButtonText(2, LocaleManager.getString(context, 46));
        builder.setButtonText(0, LocaleManager.getString(context, 43));
        builder.setButtonListener(new PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(PopupBuilder dialog, int which) {
                // The popup is dismissed for every button; only button 0 goes on to store the
                // typed text.
                dialog.dismiss();
                if (which == 0) {
                    applyText(editText.getText().toString());
                }
            }
        });

        builder.setCustomView(group);
        builder.show();
    }

}
