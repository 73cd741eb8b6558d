/*
 * Declares the Java entry points of a native image-processing library that is loaded once when the
 * class initialises. Every method is static and implemented in native code, so callers pass
 * Android Bitmaps plus numbers or arrays and the work happens outside Java. The seven merge, store
 * and restore methods are synchronized on the class and never run at the same time as each other,
 * while the remaining methods carry no lock.
 */
package lib.image.filter.jni;

import android.graphics.Bitmap;

public class LNativeFilter {
	static {
		// A failed load is only printed, so class initialisation still completes; any native
		// method called afterwards then fails with UnsatisfiedLinkError at call time.
		try {
			System.loadLibrary("iuarshiimage10");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
	}
	/**
	 * Being static synchronized, this and the following store and restore methods all take the
	 * lock on LNativeFilter.class, so a call blocks until any other of them running on another
	 * thread returns.
	 */
	public static synchronized native void mergeBitmap(Bitmap src, Bitmap mask, String strParam, boolean bColoring);
	public static synchronized native boolean restoreBitmap(Bitmap srcbmp, String strParam);
	public static synchronized native boolean restoreScaledBitmap(Bitmap dstbmp, String strParam);
	public static synchronized native boolean storeBitmap(Bitmap bmp, String strParam);
	public static synchronized native boolean storeAlpha(Bitmap bmp, String strParam);
	public static synchronized native boolean storeAlpha2(Bitmap bmp, String strParam);

	/**
	 * Shares the same class lock as the store methods above, so a restore cannot overlap a store.
	 */
	public static synchronized native boolean restoreAlpha(Bitmap bmp, String strParam);

	/**
	 * Returns nothing, so any result can reach the caller only through the passed array or bitmap,
	 * and the caller must allocate the array beforehand.
	 */
	public static native void getHistogramY(Bitmap src, long histY[]);

	/**
	 * Not synchronized, unlike the methods above, so concurrent calls from several threads are not
	 * serialized on the Java side.
	 */
	public static native void applyVibrance(Bitmap src, Bitmap dst, int amount, int threshold);

	/**
	 * Takes three separate arrays, one per channel, and like the single-channel histogram returns
	 * nothing.
	 */
	public static native void getHistogramRGB(Bitmap src, long histR[], long histG[], long histB[]);

	public static native boolean applyWhiteBalance(Bitmap src, Bitmap dst, int temperature, int tint, boolean autoAdjust);

	public static native void applyWhiten(Bitmap src, Bitmap dst, float softenRadius, int whiteStrength);

	public static native void applyBlur(Bitmap src, Bitmap dst, int radius);

	public static native void applySmartBlur(Bitmap src, Bitmap dst, int radius, int rgb, int threshold);

	public static native void applyUnsharpMask(Bitmap src, Bitmap dst, int strength, int radius, int lv);

	public static native void applySobel(Bitmap src, Bitmap dst, int param, float p1);

	public static native void applySobelColor(Bitmap src, Bitmap dst, int param, float p1);

	public static native void applyZoomBlur(Bitmap src, Bitmap dst, int x, int y, int opt1, boolean opt2);

	public static native void applyColorMapY(Bitmap src, Bitmap dst, int resY[]);

	public static native void applyColorMapRGB(Bitmap src, Bitmap dst, int rR[], int rG[], int rB[]);

	public static native void applyDiffuse(Bitmap src, Bitmap dst, int param);

	public static native void applyBlendBacklight(Bitmap overimg, Bitmap baseimg, int param1, int param2);

	public static native void applyBlendColor(Bitmap overimg, Bitmap baseimg, int param1, int param2);

	public static native void applyRedEyeFull(Bitmap src, Bitmap dst, int thres);

	public static native void getPadding(Bitmap bitmap, int rc[]);

	public static native void applyFishEye(Bitmap src, Bitmap dst, int param1, int param2, float param3, boolean param4);

	public static native void applyBloom(Bitmap src, Bitmap dst, int thres, int intensity, int param1);

	public static native void applyConvolutionMatrix(Bitmap src, Bitmap dst, int cm[], int param1, int param2);

	public static native void applyLensCorrection(Bitmap src, Bitmap dst, float param1, float param2, boolean autoCrop_param);

	public static native void applyPerspective(Bitmap src, Bitmap dst, float matrix[], boolean param);

	public static native void applyFlipX(Bitmap src, Bitmap dst);

	public static native void applyFlipY(Bitmap src, Bitmap dst);

	public static native void applyOilPaint(Bitmap src, Bitmap dst, int param, int strong_param);

	public static native void resize(Bitmap src, Bitmap dst, int requestW);

	public static native void applyPixelate(Bitmap src, Bitmap dst, int param);

	public static native void applyMedian(Bitmap src, Bitmap dst, int param);

	public static native void applySketch(Bitmap src, Bitmap dst, int param);

	public static native void applyColorSplashRgb(Bitmap src, Bitmap dst, int param1, int param2, int param3);

	public static native void applyColorSplashHue(Bitmap src, Bitmap dst, int param1, int param2, int param3, int param4, boolean psaturated);

	public static native void applyVignette(Bitmap src, Bitmap dst, int param1, int param2, int param3, int param4, int color, int param5);
}
