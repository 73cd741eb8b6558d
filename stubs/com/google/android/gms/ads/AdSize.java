package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' ad size: a (320x50 banner) and b (468x60 banner).
 */
public class AdSize {
	public static final AdSize a = new AdSize(320, 50);
	public static final AdSize b = new AdSize(468, 60);

	/**
	 * Width and height are dropped here, whereas the real AdSize keeps them for getWidth and
	 * getHeight.
	 */
	public AdSize(int width, int height) {
	}
}
