package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' ad listener, under the names the app calls: a() loaded,
 * b() closed, c() opened, d() left the app, onAdFailedToLoad(code).
 */
public abstract class AdListener {
	public void a() {
	}

	public void b() {
	}

	public void c() {
	}

	public void d() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
