package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for Google Mobile Ads' banner view. There is no ad server here: the view shows nothing,
 * and every load reports failure (error 2, network) to its listener. a() resume, b() pause,
 * c() destroy.
 */
public class AdView extends View {
	private AdListener listener;

	public AdView(Context context) {
		super(context);
		setVisibility(GONE);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * There is no check that a size and unit id were set, whereas the real loadAd throws without
	 * them.
	 */
	public void loadAd(AdRequest request) {
		if (listener != null) {
			listener.onAdFailedToLoad(2);
		}
	}

	public void a() {
	}

	public void b() {
	}

	public void c() {
		listener = null;
	}
}
