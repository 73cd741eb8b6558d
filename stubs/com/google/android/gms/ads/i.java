package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads' initializer: a(context, appId) initialises, a(volume) sets the
 * ads' volume. Nothing is loaded, so there is nothing to set up.
 */
public class i {
	public static void a(Context context, String applicationId) {
	}

	public static void a(float volume) {
	}
}
