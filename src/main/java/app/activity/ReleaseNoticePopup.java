/*
 * Shows a one-time release notice dialog built from a bundled text asset, gated by a number stored
 * under "LastVersionCode" in the "notice" preferences. showNotice returns false when the stored
 * number already reaches the constant. Otherwise it saves the constant, marks the backup as
 * changed and turns the asset's lines into HTML with version headings and bullet points. It then
 * shows the dialog with a settings button and, in some cases, a purchase view.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.analytics.RemoteConfig;
import app.backup.LBackupAgent;
import app.ads.PurchaseHelper;
import app.locale.LocaleManager;

import com.iuarshi.android.photo.editor.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ReleaseNoticePopup {
    private BaseActivity activity;
    /**
     * Compared against the stored "LastVersionCode"; raising it makes the notice show once more.
     */
    private int noticeVersionCode;

    public ReleaseNoticePopup(BaseActivity act){
        activity = act;
        noticeVersionCode = 2017011800;
    }

    public boolean showNotice(boolean purchaseButton){

        SharedPreferences preferences = activity.getSharedPreferences("notice", 0);
        final int lastNoticeVer = preferences.getInt("LastVersionCode", 0);
        // A missing key reads as 0, so the notice is shown on the first call.
        if(lastNoticeVer >= noticeVersionCode){
            return false;
        }

        // The number is saved before the asset is read, so a read failure still marks the notice
        // as shown, and the dialog shows whatever text was gathered.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("LastVersionCode", noticeVersionCode);
        editor.apply();

        // Tells the backup agent that the preferences changed.
        LBackupAgent.markChanged();

        AssetManager am = activity.getAssets();
        BufferedReader bufferedReader = null;
        InputStream is = null;
        StringBuilder sbNotice = new StringBuilder();
        try {
            is = am.open("notice.en.txt");
            bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            while (true) {
                // A read error is treated as end of input, which ends the loop instead of
                // aborting.
                try {
                    line = bufferedReader.readLine();
                } catch (IOException e) {
                    e.printStackTrace();
                    line = null;
                }
                if (line == null) {
                    break;
                }
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                // A line starting with ":" is a version heading. ":HEAD" becomes the fixed heading
                // "v2.3", and any other, for example ":2.2", becomes "v2.2" after a line break.
                // Every other non-empty line becomes a bullet item.
                if(line.startsWith(":")){ // version title
                    if(line.equals(":HEAD")) {
                        sbNotice.append("<b>v").append("2.3").append("</b><br/>\n");
                    }else{
                        sbNotice.append("<br/>\n<b>v").append(line.substring(1)).append("</b><br/>\n");
                    }
                }else{
                    sbNotice.append("\u2022 ").append(line).append("<br/>\n");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        final lib.ui.widget.PopupBuilder popup = new lib.ui.widget.PopupBuilder(activity, true);
        final Context ctx = popup.createContext();
        LayoutInflater inflater = ((LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        final View popupView = inflater.inflate(R.layout.popup_notice, null);

        LocaleManager.setViewStrings(activity, popupView,
                new int[]{R.id.notice_no_ad_text, R.id.go_settings},
                new int[]{647, 648});

        final TextView tvNotice = popupView.findViewById(R.id.notice);

        tvNotice.setText(LocaleManager.fromHtml(sbNotice.toString()));

        final Button btnGoSettings = popupView.findViewById(R.id.go_settings);
        btnGoSettings.setSelected(true);
        btnGoSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss2();
                Intent it = new Intent(activity, SettingsActivity.class);
                activity.startActivity(it);
            }
        });

        // lastNoticeVer above 0 means a notice was recorded before, so the purchase view appears
        // only on later notices, and only when remote config, the caller and PurchaseHelper all
        // allow it.
        if(RemoteConfig.getBoolean("notice_show_purchase_button") && lastNoticeVer > 0
                && purchaseButton && PurchaseHelper.canShowPurchase(activity)) {
            View purchaseView = popupView.findViewById(R.id.notice_purchase_view);
            // If the inflated layout has no such view, no purchase view is shown.
            if (purchaseView != null) {
                purchaseView.setVisibility(View.VISIBLE);
            }
        }

        popup.setTitleAndMessage(LocaleManager.getString2(activity, 646), null);
        popup.setButtonText(0, LocaleManager.getString2(activity, 43));
        popup.setButtonListener(new lib.ui.widget.PopupBuilder.ButtonListener() {
            @Override
            public void onButtonClick(lib.ui.widget.PopupBuilder dialog, int which) {
                dialog.dismiss2();
            }
        });

        popup.setCustomView(popupView);
        popup.setMaxSize(420, 0);
        popup.show();
        // Returns true to tell the caller that the notice dialog was shown.
        return true;
    }
}
