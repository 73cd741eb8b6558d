package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads' interstitial. No ad server is reachable: a load fails at once,
 * a() (is loaded) stays false and b() (show) shows nothing.
 */
public class InterstitialAd {
	private AdListener listener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * There is no check that an ad unit id was set, whereas the real loadAd throws without one.
	 */
	public void loadAd(AdRequest request) {
		if (listener != null) {
			listener.onAdFailedToLoad(2);
		}
	}

	public boolean a() {
		return false;
	}

	public void b() {
	}
}
