/*
 * Chooses between a standard AdView banner and a custom-size NativeExpressAdView from the screen
 * size class, the tablet flag and a remote-config threshold, then creates, loads and runs the
 * lifecycle of the chosen view. The constructor computes the size with force set, so the first
 * size is always committed. refreshSize recomputes without force and reports whether anything
 * changed, which makes the host rebuild by calling attach again. attach creates the view for the
 * current layoutMode, and each load method clears the reference to the other view. Exceptions from
 * loading, from lifecycle calls and from the listener are caught and printed.
 */
package app.ads;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;

import app.analytics.RemoteConfig;
import com.app.build.config.flavor.BuildFlags;
import lib.log.Logger;
import lib.storage.ScreenUtils;
import lib.ui.widget.WidgetUtils;
import app.locale.LocaleManager;

public class BannerAd extends AdController {
    /**
     * After attach only one of these two is non-null; onDestroy nulls both.
     */
    private AdView smallAdView;
    private NativeExpressAdView largeAdView;
    /**
     * Fixed at construction; when false, remote values are ignored and the fallback threshold is
     * used.
     */
    private final boolean isAdEnabled;
    // 1 = custom sized native banner, 0 = standard banner
    private int layoutMode = 0;
    /**
     * Size in dp; the width may be ViewGroup.LayoutParams.MATCH_PARENT (-1) for a full-width
     * native ad.
     */
    private int adWidth = 320;
    private int adHeight = 50;
    /**
     * Last display width seen; it starts at 0, so the first update always logs and stores a value.
     */
    private int deviceWidth = 0;

    public BannerAd(Context context, int mode) {
        super(context, mode);
        isAdEnabled = BuildFlags.isPlayStoreBuild && PurchaseHelper.hasPlayStore(context);
        updateAdSize(context, true);
    }

    /**
     * The remote value is used only when ads are enabled and it is positive. Otherwise 999999 is
     * returned, which is above the fixed thresholds 960, 800 and 640, so those branches then pick
     * the standard banner.
     */
    private long readRemoteLong(String key) {
        if (isAdEnabled) {
            long v = RemoteConfig.getLong(key);
            if (v > 0) {
                return v;
            }
        }
        return 999999;
    }

    private boolean updateAdSize(Context context, boolean force) {
        boolean changed;
        int mode;
        int aw;
        int ah;
        long v;

        // The branches below test sizeClass from high to low, so 4 and above pick the 960
        // threshold, 3 picks 800 and 2 picks 640.
        int sizeClass = ScreenUtils.getScreenSizeClass(context);
        boolean isTablet = ScreenUtils.isTablet(context);

        // Mode 0 reads the "_sh" key and offers the native layout only on tablets. Phones in this
        // mode always get 320x50 without reading remote config.
        if (getMode() == 0) {
            if (isTablet) {
                // Example: a tablet with sizeClass 3 and v = 700 passes the 800 test and gets
                // native 600x80; with v = 999999 it gets the 468x60 banner.
                v = readRemoteLong("ads_native_banner_sh");
                if (sizeClass >= 4) {
                    if (v <= 960) {
                        mode = 1;
                        aw = 600;
                        ah = 80;
                    } else {
                        mode = 0;
                        aw = 468;
                        ah = 60;
                    }
                } else if (sizeClass >= 3) {
                    if (v <= 800) {
                        mode = 1;
                        aw = 600;
                        ah = 80;
                    } else {
                        mode = 0;
                        aw = 468;
                        ah = 60;
                    }
                } else if (sizeClass >= 2) {
                    if (v <= 640) {
                        mode = 1;
                        aw = ViewGroup.LayoutParams.MATCH_PARENT;
                        ah = 80;
                    } else {
                        mode = 0;
                        aw = 468;
                        ah = 60;
                    }
                } else {
                    if (v <= ScreenUtils.getMaxBannerWidth(context)) {
                        mode = 1;
                        aw = ViewGroup.LayoutParams.MATCH_PARENT;
                        ah = 80;
                    } else {
                        mode = 0;
                        aw = 320;
                        ah = 50;
                    }
                }
            } else {
                mode = 0;
                aw = 320;
                ah = 50;
            }
        } else {
            // Other modes read the "_mh" key. For size class 3 and up the native layout does not
            // depend on the tablet flag; for size class 2 and below it also needs a tablet.
            v = readRemoteLong("ads_native_banner_mh");
            if (sizeClass >= 4) {
                if (v <= 960) {
                    mode = 1;
                    aw = 600;
                    ah = 80;
                } else {
                    mode = 0;
                    aw = 468;
                    ah = 60;
                }
            } else if (sizeClass >= 3) {
                if (v <= 800) {
                    mode = 1;
                    aw = 600;
                    ah = 80;
                } else {
                    mode = 0;
                    aw = 468;
                    ah = 60;
                }
            } else if (sizeClass >= 2) {
                if (v <= 640) {
                    if (isTablet) {
                        mode = 1;
                        aw = ViewGroup.LayoutParams.MATCH_PARENT;
                        ah = 80;
                    } else {
                        mode = 0;
                        aw = 468;
                        ah = 60;
                    }
                } else {
                    mode = 0;
                    aw = 468;
                    ah = 60;
                }
            } else {
                if (v <= ScreenUtils.getMaxBannerWidth(context)) {
                    if (isTablet) {
                        mode = 1;
                        aw = ViewGroup.LayoutParams.MATCH_PARENT;
                        ah = 80;
                    } else {
                        mode = 0;
                        aw = 320;
                        ah = 50;
                    }
                } else {
                    mode = 0;
                    aw = 320;
                    ah = 50;
                }
            }
        }

        int displayWidth = ScreenUtils.getDisplayWidth(context);
        // When the display width changes while both the new and the stored widths are
        // MATCH_PARENT, the dp values alone would look unchanged, so force is set to rebuild the
        // full-width ad at the new width.
        if (displayWidth != deviceWidth) {
            Logger.info(getClass(), "mDeviceWidth: " + deviceWidth + " -> " + displayWidth);
            deviceWidth = displayWidth;
            if (aw == ViewGroup.LayoutParams.MATCH_PARENT && adWidth == ViewGroup.LayoutParams.MATCH_PARENT) {
                Logger.info(getClass(), "AdSize.FULL_WIDTH");
                force = true;
            }
        }
        // Commits the new size and returns true when forced or when any of the mode, width or
        // height differs from the stored values.
        if (force || (mode != layoutMode || aw != adWidth || ah != adHeight)) {
            layoutMode = mode;
            adWidth = aw;
            adHeight = ah;
            changed = true;
        } else {
            changed = false;
        }

        return changed;
    }

    @Override
    public boolean refreshSize() {
        return updateAdSize(getContext(), false);
    }

    @Override
    public void attach(ViewGroup parent) {
        // Layout mode 1 builds the native view with the exact dp size. Otherwise the standard
        // banner uses AdSize.b for heights of 60 or more and AdSize.a below that.
        if (layoutMode == 1) {
            loadLargeBanner(parent, new AdSize(adWidth, adHeight));
        } else {
            loadSmallBanner(parent, adHeight >= 60 ? AdSize.b : AdSize.a);
        }
    }

    @Override
    public int getWidth() {
        // Converts dp to pixels; a non-positive width such as MATCH_PARENT yields 0.
        return adWidth <= 0 ? 0 : LocaleManager.dpToPx(getContext(), adWidth);
    }

    @Override
    public int getHeight() {
        return LocaleManager.dpToPx(getContext(), adHeight);
    }

    private void loadSmallBanner(ViewGroup parent, AdSize adSize) {
        largeAdView = null;
        String adUnit;
        // The unit is picked by build flag and, for Play Store builds, by whether the store is
        // available.
        if (BuildFlags.isPlayStoreBuild) {
            adUnit = PurchaseHelper.hasPlayStore(parent.getContext()) ? "YOUR_AD_UNIT_ID_1" : "YOUR_AD_UNIT_ID_1";
        } else if (BuildFlags.isSideloadBuild) {
            adUnit = "YOUR_AD_UNIT_ID_1";
        } else if (BuildFlags.isOtherBuild) {
            adUnit = "YOUR_AD_UNIT_ID_1";
        } else {
            adUnit = "YOUR_AD_UNIT_ID_1";
        }
        smallAdView = new AdView(getContext());
        smallAdView.setAdUnitId(adUnit);
        smallAdView.setAdSize(adSize);
        // The listener is fetched at callback time, so one set after attach still receives events.
        // The overridden a() forwards to onAdLoaded, and onAdFailedToLoad forwards to onAdFailed.
        smallAdView.setAdListener(new AdListener() {
            @Override
            public void a() {
                super.a();
                AdStateListener listener = getListener();
                if (listener != null) {
                    try {
                        listener.onAdLoaded();
                    } catch (Throwable x) {
                        x.printStackTrace();
                    }
                }
            }

            @Override
            public void onAdFailedToLoad(int ec) {
                super.onAdFailedToLoad(ec);
                AdStateListener listener = getListener();
                if (listener != null) {
                    try {
                        listener.onAdFailed();
                    } catch (Throwable x) {
                        x.printStackTrace();
                    }
                }
            }
        });

        // The view is added to the parent before loading, full width and wrapping its height.
        parent.addView(smallAdView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // If loadAd throws, the error is printed and the view stays in the parent without an ad.
        try {
            smallAdView.loadAd(createAdRequest());
        } catch (NoClassDefFoundError x) {
            x.printStackTrace();
        } catch (NullPointerException x) {
            x.printStackTrace();
        }
    }

    private void loadLargeBanner(ViewGroup parent, AdSize adSize) {
        smallAdView = null;
        // The native unit depends on whether the app theme is "light".
        String adUnit = PurchaseHelper.isLightTheme() ? "YOUR_AD_UNIT_ID_1" : "YOUR_AD_UNIT_ID_2";
        largeAdView = new NativeExpressAdView(getContext());
        largeAdView.setAdUnitId(adUnit);
        largeAdView.setAdSize(adSize);
        largeAdView.setAdListener(new AdListener() {
            @Override
            public void a() {
                super.a();
                AdStateListener listener = getListener();
                if (listener != null) {
                    try {
                        listener.onAdLoaded();
                    } catch (Throwable x) {
                        x.printStackTrace();
                    }
                }
            }

            @Override
            public void onAdFailedToLoad(int ec) {
                super.onAdFailedToLoad(ec);
                AdStateListener listener = getListener();
                if (listener != null) {
                    try {
                        listener.onAdFailed();
                    } catch (Throwable x) {
                        x.printStackTrace();
                    }
                }
            }
        });

        // Unlike the standard banner, the native view wraps both dimensions and takes its width
        // from its AdSize.
        parent.addView(largeAdView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        try {
            largeAdView.loadAd(createAdRequest());
        } catch (NoClassDefFoundError x) {
            x.printStackTrace();
        } catch (NullPointerException x) {
            x.printStackTrace();
        }
    }

    /**
     * Builds a request with no extra options; ExitHelper uses it for interstitials too.
     */
    public static AdRequest createAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        return builder.a();
    }

    @Override
    public void onResume() {
        // The base hook runs first here, and last in onPause, so the two calls mirror each other
        // around the views' own calls.
        super.onResume();
        if (smallAdView != null) {
            try {
                smallAdView.a();
            } catch (Throwable x) {
                x.printStackTrace();
            }
        }
        if (largeAdView != null) {
            try {
                largeAdView.a();
            } catch (Throwable x) {
                x.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        if (smallAdView != null) {
            try {
                smallAdView.b();
            } catch (Throwable x) {
                x.printStackTrace();
            }
        }
        if (largeAdView != null) {
            try {
                largeAdView.b();
            } catch (Throwable x) {
                x.printStackTrace();
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (smallAdView != null) {
            // Each view is removed from its parent before its c() call and then nulled, so later
            // lifecycle calls skip it.
            WidgetUtils.detachFromParent(smallAdView);
            try {
                smallAdView.c();
            } catch (Throwable x) {
                x.printStackTrace();
            }
            smallAdView = null;
        }
        if (largeAdView != null) {
            WidgetUtils.detachFromParent(largeAdView);
            try {
                largeAdView.c();
            } catch (Throwable x) {
                x.printStackTrace();
            }
            largeAdView = null;
        }
        super.onDestroy();
    }
}
