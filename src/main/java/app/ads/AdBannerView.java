/*
 * A horizontal LinearLayout that hosts one banner ad through an AdController. When ads are not
 * purchased away, the constructor builds a BannerAd, sizes the layout from it, and attaches the ad
 * unless the WebView check fails, in which case the controller is dropped. updateAdState, onPause
 * and release pass lifecycle events to the controller and swallow its exceptions. A configuration
 * change that alters the ad size tears the ad views down and attaches them again. A static field
 * records the last reported ad state so an analytics property is sent only when it changes.
 */
package app.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.iuarshi.android.photo.editor.R;

import app.analytics.AnalyticsManager;
import lib.log.Logger;
import lib.util.WebViewChecker;
import app.locale.LocaleManager;

public class AdBannerView extends LinearLayout {
    private AdController adController;
    /**
     * Static, so shared by every instance; -1 means nothing has been reported yet, which makes the
     * first updateAdState always send the property.
     */
    private static int lastAdState = -1;

    public AdBannerView(Context context, int mode) {
        super(context);
        if (PurchaseHelper.adsAllowed(context)) {
            adController = new BannerAd(context, mode);
            // Sizing happens before the WebView check, so the view keeps its minimum size and
            // padding even when the controller is then dropped.
            applyLayout(context);
            if (WebViewChecker.isWebViewProbablyCorrupt(context)) {
                adController = null;
            } else {
                if (adController instanceof BannerAd) {
                    adController.setListener(new AdController.AdStateListener() {
                        @Override
                        public void onAdLoaded() {
                        }

                        @Override
                        public void onAdFailed() {
                        }
                    });
                }
                adController.attach(this);
            }
        }
    }

    /**
     * Minimum height is the ad height plus both paddings. Minimum width is set only for a positive
     * width, because BannerAd reports 0 for a full-width ad.
     */
    private void applyLayout(Context context) {
        int minW = adController.getWidth();
        int minH = adController.getHeight();
        int pt = LocaleManager.getDimensionPx(context, R.dimen.ad_padding_top);
        int pb = LocaleManager.getDimensionPx(context, R.dimen.ad_padding_bottom);
        setGravity(Gravity.CENTER_HORIZONTAL);
        if (minW > 0) {
            setMinimumWidth(minW);
        }
        setMinimumHeight(minH + pt + pb);
        setPadding(0, pt, 0, pb);
    }

    public void updateAdState() {
        int state;
        if (!PurchaseHelper.adsAllowed(getContext())) {
            // Once ads are disallowed the view empties itself, hides, and destroys the controller;
            // state 0 is then reported.
            removeAllViews();
            setVisibility(GONE);
            release();
            state = 0;
        } else {
            if (adController != null) {
                try {
                    adController.onResume();
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
            state = 1;
        }
        if (state != lastAdState) {
            lastAdState = state;
            AnalyticsManager.getInstance().setUserProperty("ads", lastAdState > 0 ? "1" : "0");
        }
    }

    public void onPause() {
        if (adController != null) {
            try {
                adController.onPause();
            } catch (Exception x) {
                x.printStackTrace();
            }
        }
    }

    public void release() {
        if (adController != null) {
            try {
                adController.destroy();
            } catch (Exception x) {
                x.printStackTrace();
            }
            adController = null;
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (adController != null && adController.refreshSize()) {
            removeAllViews();
            // onPause and onDestroy clear the old ad views but keep the controller's context,
            // unlike destroy, so applyLayout and attach can rebuild with the new size.
            adController.onPause();
            adController.onDestroy();
            applyLayout(getContext());
            adController.attach(this);
            Logger.info(getClass(), "AdSize changed");
        }
    }
}
