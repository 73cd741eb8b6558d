package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads' custom-size banner view; like AdView, it never loads an ad.
 */
public class NativeExpressAdView extends AdView {
	public NativeExpressAdView(Context context) {
		super(context);
	}
}
