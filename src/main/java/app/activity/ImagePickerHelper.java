/*
 * Starts image picking for a BaseActivity from one of three sources chosen by a saved setting: a
 * built-in album popup, the app's own file browser activity, or an external app. The album popup
 * hosts an ImagePickerView and keeps its header in step with the open folder. It stores the last
 * album and sort order in the app config and hands a picked image back through the activity's
 * onActivityResult with the caller's request code. showSourceChooser lets the user switch the
 * saved setting to the album picker.
 */
package app.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iuarshi.android.photo.editor.R;

import app.database.AppDatabase;
import lib.util.text.MessageBuilder;
import lib.ui.widget.PopupBuilder;
import app.locale.LocaleManager;

public class ImagePickerHelper {

    private final BaseActivity activity;

    public ImagePickerHelper(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Builds a full-screen popup whose header holds a change button, a title and a sort button
     * above the picker list; the result arrives through the activity, not a return value.
     */
    private void showAlbumDialog(final int requestCode) {
        final PopupBuilder popupBuilder = new PopupBuilder(activity);

        PopupBuilder.ButtonListener listener = new PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(PopupBuilder popupBuilder, int button) {
                popupBuilder.dismiss();
            }
        };
        // Button 2 only closes the popup; the dismiss listener below still releases the list.
        popupBuilder.setButtonText(2, LocaleManager.getString(activity, 46));
        popupBuilder.setButtonListener(listener);

        LinearLayout mainLayout = new LinearLayout(activity);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // params2 with weight 1 lets the title fill the header space between the two buttons and
        // the list fill the height under the header.
        params2.weight = 1f;

        LinearLayout headerLayout = new LinearLayout(activity);
        headerLayout.setPadding(0, 0, 0, LocaleManager.dpToPx(activity, 8));
        Button changeButton = new Button(activity);
        changeButton.setText(LocaleManager.getString(activity, 56));
        changeButton.setMinimumWidth(LocaleManager.dpToPx(activity, 80));
        headerLayout.addView(changeButton, params1);

        final TextView titleLabel = new TextView(activity);
        titleLabel.setGravity(Gravity.CENTER);
        titleLabel.setSingleLine(true);
        titleLabel.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        headerLayout.addView(titleLabel, params2);

        ImageButton gridButton = new ImageButton(activity);
        gridButton.setImageDrawable(LocaleManager.getTintedIcon(activity, R.drawable.ic_option));
        headerLayout.addView(gridButton);
        mainLayout.addView(headerLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final ImagePickerView listView = new ImagePickerView(activity);
        listView.setOnEventListener(new ImagePickerView.PickerListener() {
            @Override
            public void onImagePicked(Uri uri, String exceptionIfAny) {
                popupBuilder.dismiss();

                Intent data = new Intent();
                data.setData(uri);
                // The pick is delivered as if another activity had returned RESULT_OK with the
                // image URI as its data, so callers handle album picks with the same code as the
                // other sources.
                activity.onActivityResult(requestCode, Activity.RESULT_OK, data);
            }

            @Override
            public void onFolderSelected(String albumName, int mediaCount) {
                // With an album open the title reads like "Camera(42)" and the change button is
                // enabled; a null name clears the title and disables the button.
                if (albumName != null) {
                    titleLabel.setText(albumName + "(" + mediaCount + ")");
                    changeButton.setEnabled(true);
                } else {
                    titleLabel.setText("");
                    changeButton.setEnabled(false);
                }
            }

            @Override
            public void onFolderOpened(String albumName) {
                // The last opened album is stored under "ImagePicker.LastAlbum" and read back by
                // getSelectedFolder, which returns null when none was saved.
                AppDatabase.getInstance().setConfig("ImagePicker.LastAlbum", albumName);
            }

            @Override
            public String getSelectedFolder() {
                return AppDatabase.getInstance().getConfig("ImagePicker.LastAlbum", null);
            }

            @Override
            public void onSortOrderChanged(String sort) {
                AppDatabase.getInstance().setConfig("ImagePicker.Sort", sort);
            }

            @Override
            public String getSortOrder() {
                // The sort order defaults to an empty string when none was saved.
                return AppDatabase.getInstance().getConfig("ImagePicker.Sort", "");
            }
        });
        mainLayout.addView(listView, params2);

        titleLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listView.goBack();
            }
        });
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listView.goBack();
            }
        });
        gridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.showSortMenu();
            }
        });
        // The back key goes to the list first, and the popup receives goBack's boolean result.
        popupBuilder.setBackListener(new PopupBuilder.BackListener() {
            @Override
            public boolean onBackRequested() {
                return listView.goBack();
            }
        });
        // The list is released whenever the popup is dismissed, including after a pick.
        popupBuilder.setDismissListener(new PopupBuilder.DismissListener() {
            @Override
            public void onDismiss2(PopupBuilder popupBuilder) {
                listView.release();
            }
        });

        popupBuilder.setCustomView(mainLayout);
        popupBuilder.setPercentSize(100, 100);
        popupBuilder.show();

        // Folders load only after the listener is set and the popup is shown, so the first
        // onFolderSelected call can update the header.
        listView.loadFolders();
    }

    // method 1: built-in album picker, 2: internal file browser, otherwise an external app
    private void launchSource(int method, int requestCode) {
        if (method == 1) {
            showAlbumDialog(requestCode);
        } else if (method == 2) {
            // The app's own FileBrowserActivity is asked for an image with the GET_CONTENT action,
            // passing "ImagePicker" as its Config extra.
            Intent intent2 = new Intent(activity, FileBrowserActivity.class);
            intent2.setAction(Intent.ACTION_GET_CONTENT);
            intent2.setType("image/*");
            intent2.putExtra("Config", "ImagePicker");
            activity.startActivityWithFallback(null, intent2, requestCode, 0);
        } else {
            // The external route uses the "EXTERNAL_IMAGE_SOURCE" key, the same type that
            // showSourceChooser reacts to.
            Intent intent3 = new Intent();
            intent3.setAction(Intent.ACTION_GET_CONTENT);
            intent3.addCategory(Intent.CATEGORY_OPENABLE);
            intent3.setType("image/*");
            activity.startActivityWithFallback("EXTERNAL_IMAGE_SOURCE", intent3, requestCode, 18);
        }
    }

    /**
     * Uses the picker chosen in AppSettings, while pickFromAlbum always opens the album popup.
     */
    public void pickImage(int requestCode) {
        launchSource(AppSettings.getImagePicker(), requestCode);
    }

    public void pickFromAlbum(int requestCode) {
        launchSource(1, requestCode);
    }

    /**
     * Acts only for the "EXTERNAL_IMAGE_SOURCE" type and ignores any other; type must not be null
     * since equals is called on it. The message fills its app_name placeholder with the app's name
     * string.
     */
    public static void showSourceChooser(BaseActivity activity, String type) {
        if (type.equals("EXTERNAL_IMAGE_SOURCE")) {
            final PopupBuilder popupBuilder = new PopupBuilder(activity);
            MessageBuilder messageBuilder = new MessageBuilder(LocaleManager.getString(activity, 628));
            messageBuilder.set("app_name", LocaleManager.getString(activity, 1));
            popupBuilder.setTitleAndMessage(
                LocaleManager.getString(activity, 17),
                messageBuilder.build()
            );
            popupBuilder.setButtonText(2, LocaleManager.getString(activity, 45));
            popupBuilder.setButtonText(0, LocaleManager.getString(activity, 44));
            popupBuilder.setButtonListener(new PopupBuilder.ButtonListener() {
                @Override
                public void onButtonClick(PopupBuilder popupBuilder, int button) {
                    popupBuilder.dismiss();
                    // Button 0 stores 1 as the picker setting, so later pickImage calls open the
                    // album popup; button 2 just closes.
                    if (button == 0)
                        AppSettings.setImagePicker(1);
                }
            });
            popupBuilder.show();
        }
    }
}
