/*
 * Static helpers that gate ads. They check the ad-removal purchase, time interstitials through a
 * stamp stored in the "ad" SharedPreferences, cache Play Store availability for the process, and
 * read the app theme.
 */
package app.ads;

import android.content.Context;
import android.content.SharedPreferences;

import app.activity.AppSettings;
import app.analytics.RemoteConfig;
import app.billing.PurchaseManager;
import lib.storage.ConnectivityUtils;
import lib.storage.ScreenUtils;

public class PurchaseHelper {
    /**
     * -1 means not yet checked. The first call to hasPlayStore stores 1 or 0 for the rest of the
     * process, so a device that was offline at that first check stays at 0.
     */
    private static int playStoreState = -1;

    public static void recordInterstitialShown(Context context) {
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = context.getSharedPreferences("ad", Context.MODE_PRIVATE).edit();
        editor.putLong("InterstitialTime", now);
        editor.apply();
    }

    /**
     * The interval comes from remote config in seconds and is raised to at least 600. Example: a
     * stored time T and a remote value of 300 gives true once the current time reaches T + 600000
     * ms.
     */
    public static boolean shouldShowInterstitial(Context context) {
        boolean should;
        SharedPreferences pref = context.getSharedPreferences("ad", Context.MODE_PRIVATE);
        long ft = pref.getLong("InterstitialTime", 0);
        // With no stored time, the current time is stored and false is returned, so the first
        // interstitial waits a full interval.
        if (ft <= 0) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong("InterstitialTime", System.currentTimeMillis());
            editor.apply();
            should = false;
        } else {
            long d = RemoteConfig.getLong("ads_interstitial_interval");
            if (d < 600) {
                d = 600;
            }
            should = System.currentTimeMillis() >= ft + (d * 1000L);
        }
        return should;
    }

    public static boolean hasPlayStore(Context context) {
        if (playStoreState < 0) {
            playStoreState = ConnectivityUtils.isOnline(context) && ScreenUtils.isPackageInstalled(context, "com.android.vending") ? 1 : 0;
        }
        return !(playStoreState <= 0);
    }

    public static boolean adsAllowed(Context context) {
        // Ads are allowed unless the "no.advertisement" item is purchased.
        return !PurchaseManager.isPurchased(context, "no.advertisement");
    }

    /**
     * The purchase offer shows only where billing works and ads were not already removed.
     */
    public static boolean canShowPurchase(Context context) {
        return PurchaseManager.isBillingAvailable(context) && adsAllowed(context);
    }

    public static boolean isLightTheme() {
        return AppSettings.getTheme().equals("light");
    }
}
