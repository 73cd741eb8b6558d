/*
 * Shows a message popup with a "do not show again" check box, keeping dismissed ids as a
 * comma-separated list under one config key. If the id is already listed, no popup appears and
 * onBack runs at once. Otherwise button 0 closes the popup, runs onBack and, when the box is
 * ticked, appends the id. Button 1, shown only with a url, opens it and leaves the popup open; any
 * other button only closes it. showMenu fills a message template with the menu name and delegates
 * with the id plus ".Back", without a url.
 */
package app.activity.image;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.activity.BaseActivity;
import app.database.AppDatabase;
import app.locale.LocaleManager;

import lib.util.text.MessageBuilder;
import lib.ui.widget.PopupBuilder;
import lib.ui.widget.WidgetUtils;

public class DoNotShowAgainDialog {

    /**
     * 显示一个不再显示弹窗。
     *
     * @param activity     当前活动。
     * @param mainContent  主要内容。
     * @param btnOpenText  确认按钮文本。
     * @param btnCloseText 关闭，返回。
     * @param url          链接地址。
     * @param onBack       回退监听器。
     * @param id           ID。
     */
    public static void showDoNotShowAgain(BaseActivity activity, String mainContent, String btnOpenText, String btnCloseText, final String url, final Runnable onBack, String id) {
        final String dberKey = "Config.DoNotShowAgain";
        String doNotShowAgain = AppDatabase.getInstance().getConfig(dberKey, "").trim();
        boolean found = false;
        // Entries and the id are both trimmed before comparing, so " a" matches "a". An empty
        // stored string splits into a single empty entry, which matches only an id that trims to
        // empty.
        for (String str : doNotShowAgain.split(",")) {
            if (str.trim().equals(id.trim())) {
                found = true;
                break;
            }
        }

        // onBack runs here in place of the popup; exceptions from it are printed, not rethrown.
        if (found) { // 已经存在只显示一次
            if (onBack != null) {
                try {
                    onBack.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }

        final BaseActivity activity1 = activity;

        final LinearLayout contentView = new LinearLayout(activity);
        contentView.setMinimumWidth(LocaleManager.dpToPx(activity, 280));
        contentView.setOrientation(LinearLayout.VERTICAL);

        final TextView textView = new TextView(activity);
        textView.setText(mainContent);
        textView.setPadding(0, 0, 0, LocaleManager.dpToPx(activity, 8));
        contentView.addView(textView);

        CheckBox checkBox = WidgetUtils.newCheckBox(activity);
        checkBox.setText(LocaleManager.getString(activity, 311));
        contentView.addView(checkBox);
        final CheckBox checkBox1 = checkBox;

        PopupBuilder pb = new PopupBuilder(activity);
        pb.setButtonText(2, btnCloseText);
        pb.setButtonText(1, LocaleManager.getString(activity, 54));
        pb.setButtonText(0, btnOpenText);
        pb.setButtonVisible(1, url != null);
        pb.setButtonListener(new PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(PopupBuilder dialog, int buttonId) {
                if (1 == buttonId) {
                    // This branch is reachable only when url is non-null, because the button is
                    // hidden otherwise.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    try {
                        activity1.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // When no app can handle the url, an alert is shown and the popup stays
                        // open.
                        activity1.showAlertResId(21, null, null);
                    }
                } else if (0 == buttonId) {
                    // Button 0 runs onBack before saving the choice, so an exception in onBack is
                    // printed and the id is still stored.
                    dialog.dismiss2();
                    if (onBack != null) {
                        try {
                            onBack.run();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (checkBox1.isChecked()) {
                        // The id is appended to the list as it was read when the popup opened,
                        // with a comma only if that list was non-empty, e.g. "" becomes "b" and
                        // "a" becomes "a,b".
                        AppDatabase.getInstance().setConfig(dberKey, doNotShowAgain + (0 < doNotShowAgain.length() ? "," : "") + id.trim());
                    }
                } else {
                    // The closing button neither runs onBack nor records the id, so the popup will
                    // appear again next time.
                    dialog.dismiss2();
                }
            }
        });

        pb.setCustomView(contentView);
        pb.setPaddingMode(2);
        pb.show();
    }

    /**
     * 显示一个菜单入口不再显示弹窗。
     *
     * @param activity      当前活动。
     * @param menuName      菜单名称。
     * @param onBack        回退监听器。
     * @param id            ID。
     */
    public static void showMenu(BaseActivity activity, String menuName, Runnable onBack, String id) {
        MessageBuilder mb = new MessageBuilder(LocaleManager.getString(activity, 308));
        mb.put("menu", menuName);
        String content = mb.build();
        // Passing null as url hides button 1 in the menu variant.
        showDoNotShowAgain(activity, content,
                LocaleManager.getString(activity, 309),
                LocaleManager.getString(activity, 46), null, onBack, id + ".Back");
    }

}
