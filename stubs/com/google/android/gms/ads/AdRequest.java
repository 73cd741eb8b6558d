package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' ad request; Builder.a() builds it.
 */
public class AdRequest {
	public static class Builder {
		public AdRequest a() {
			return new AdRequest();
		}
	}
}
