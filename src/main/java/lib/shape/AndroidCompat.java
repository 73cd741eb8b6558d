/*
 * Static helpers for Android version checks and memory sizing. Two methods compare the platform
 * SDK level, and getMaxPixels maps the heap class from getMemoryClass to a pixel budget.
 */
package lib.shape;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import lib.log.Logger;

public class AndroidCompat {
	/**
	 * Cached for the whole process. A first call with a non-Activity context caches the fallback
	 * 16, and later Activity calls then never query the system.
	 */
	private static long memoryClass = 0;
	
	public static boolean supportsLetterSpacing() {
		return Build.VERSION.SDK_INT >= 21;
	}

	public static boolean supportsEmoji() {
		return Build.VERSION.SDK_INT >= 19;
	}

	public static long getMemoryClass(Context context) {
		if (memoryClass <= 0) {
			if (context instanceof Activity) {
				ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				memoryClass = am.getLargeMemoryClass();
				Logger.log(AndroidCompat.class, "getMemoryClass: largeMemoryClass="
						+ memoryClass);
			}

			if (memoryClass <= 0) {
				memoryClass = 16;
			}
		}
		
		return memoryClass;
	}

	public static long getMaxPixels(Context context) {		
		long memClass = getMemoryClass(context);
		int maxPixels;
		
		// A higher heap class gives a larger budget; for example, 200 lands in the 192 branch and
		// yields 4194304 pixels.
		if(memClass >= 256) {
			maxPixels = 6 * 1024 * 1024;
		}
		else if(memClass >= 192) {
			maxPixels = 4 * 1024 * 1024;
		}
		else if(memClass >= 128) {
			maxPixels = 2 * 1024 * 1024;
		}
		else {
			maxPixels = 1 * 1024 * 1024;
		}
		
		Logger.log(AndroidCompat.class, "getMaxPixels: " + maxPixels);
		return maxPixels;
	}
}
