/*
 * Shows a URI parameter as single-line text. The label button passes request code 300 to
 * ImagePickerHelper.pickImage, and the matching result, delivered through onActivityResult,
 * replaces the parameter's URI when it differs and notifies the tab bar.
 */
package app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import lib.image.filter.UriParameter;

class UriParameterView extends ParameterItemView {

    private TextView uriText;

    public UriParameterView(Context context, FilterTabBar pv) {
        super(context, pv);

        getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ImagePickerHelper((BaseActivity) context).pickImage(300);
            }
        });

        uriText = new TextView(getContext());
        uriText.setGravity(Gravity.CENTER_VERTICAL);
        uriText.setSingleLine(true);
        uriText.setEllipsize(TextUtils.TruncateAt.END);

        setControlView(uriText);
    }

    @Override
    protected void refresh() {
        UriParameter edit = (UriParameter) getFilterParameter();
        uriText.setText(edit.getValue().toString());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request code 300, the code the label button uses, is taken.
        if ((resultCode != Activity.RESULT_OK) || (requestCode != 300)) {
            return;
        }

        if (data == null) {
            return;
        }

        Uri uri = data.getData();
        UriParameter edit = (UriParameter) getFilterParameter();

        // A missing URI, or the one already set, changes nothing.
        if (uri != null && !uri.equals(edit.getValue())) {
            edit.setValue(uri);
            uriText.setText(edit.getValue().toString());
            getParameterView().notifyChanged();
        }
    }
}
