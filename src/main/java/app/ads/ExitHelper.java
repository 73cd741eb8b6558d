/*
 * Preloads one interstitial ad in the constructor, but only when ads are allowed and the interval
 * since the last shown interstitial has passed. show displays it only if both checks still pass
 * and the ad reports ready, then records the show time. The close listener passed to show runs at
 * most once, from the ad listener's b() callback. After a show, or when show finds the interval
 * not yet passed, the ad is dropped, so a helper shows at most one ad and another needs a new
 * helper.
 */
package app.ads;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import com.app.build.config.flavor.BuildFlags;

public class ExitHelper {
    private InterstitialAd interstitial;
    /**
     * Set by show; cleared after its first invocation.
     */
    private InterstitialCloseListener closeListener;

    public ExitHelper(Context context) {
        if (PurchaseHelper.adsAllowed(context)) {
            // shouldShowInterstitial stores the current time when none is stored yet, so the first
            // helper after a fresh install loads nothing.
            if (PurchaseHelper.shouldShowInterstitial(context)) {
                String unit;
                if (BuildFlags.isPlayStoreBuild) {
                    if (PurchaseHelper.hasPlayStore(context)) {
                        unit = "YOUR_AD_UNIT_ID_1";
                    } else {
                        unit = "YOUR_AD_UNIT_ID_1";
                    }
                } else if (BuildFlags.isSideloadBuild) {
                    unit = "YOUR_AD_UNIT_ID_1";
                } else if (BuildFlags.isOtherBuild) {
                    unit = "YOUR_AD_UNIT_ID_1";
                } else {
                    unit = "YOUR_AD_UNIT_ID_3";
                }
                interstitial = new InterstitialAd(context);
                interstitial.setAdUnitId(unit);
                interstitial.setAdListener(new AdListener() {
                    @Override
                    public void c() {
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Every error code falls into default, so load failures are ignored.
                        switch (errorCode) {
                            default:
                                return;
                        }
                    }

                    @Override
                    public void a() {
                    }

                    @Override
                    public void b() {
                        if (closeListener != null) {
                            try {
                                closeListener.onAdClosed();
                            } catch (Throwable x) {
                                x.printStackTrace();
                            }
                            closeListener = null;
                        }
                    }

                    @Override
                    public void d() {
                    }
                });

                // If loading throws, the ad is dropped, so show returns false.
                try {
                    interstitial.loadAd(BannerAd.createAdRequest());
                } catch (NoClassDefFoundError x) {
                    interstitial = null;
                    x.printStackTrace();
                } catch (NullPointerException x) {
                    interstitial = null;
                    x.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true only when the ad was actually shown.
     */
    public boolean show(Context context, InterstitialCloseListener cl) {
        boolean ok;
        if (PurchaseHelper.adsAllowed(context)) {
            if (PurchaseHelper.shouldShowInterstitial(context)) {
                // b() is called only when the ad exists and its a() returns true; the reference is
                // then dropped so the same ad is not shown twice.
                if (interstitial != null && interstitial.a()) {
                    interstitial.b();
                    interstitial = null;
                    closeListener = cl;
                    ok = true;
                    PurchaseHelper.recordInterstitialShown(context);
                } else {
                    ok = false;
                }
            } else {
                ok = false;
                // When the interval has not passed yet, the preloaded ad is discarded.
                interstitial = null;
            }
        } else {
            ok = false;
        }
        return ok;
    }

    public interface InterstitialCloseListener {
        void onAdClosed();
    }
}
