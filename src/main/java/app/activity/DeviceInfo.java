/*
 * Derives an in-memory cache size in bytes from the device's large memory class, which
 * ActivityManager reports in MiB, using a piecewise formula whose held-back share grows with the
 * memory class.
 */
package app.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import lib.log.Logger;

public class DeviceInfo {
	public static int getMemoryClassMb(Activity ctx) {
		ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
		int memoryClass = am.getLargeMemoryClass();
		Logger.info(DeviceInfo.class, "getMemoryClass: largeMemoryClass=" + memoryClass);
		return memoryClass;
	}

	public static long getCacheSizeBytes(Activity ctx) {
		int memoryClassMb = getMemoryClassMb(ctx);
		// Cache size in MiB grows with the memory class; 6 MiB up to a memory class of 16.
		int cacheSizeMb = 6;
		// A non-positive class is treated as 64 MiB, which gives 64 - (16 + 16 / 6) = 46 MiB.
		if(memoryClassMb <= 0)
			memoryClassMb = 64;
		if(memoryClassMb > 16) {
			if(memoryClassMb <= 24) {
				cacheSizeMb = memoryClassMb - 11;
			} else if(memoryClassMb <= 48) {
				// Example: a class of 32 gives 32 - (12 + 8 / 6) = 19 MiB, with integer division.
				cacheSizeMb = memoryClassMb - (12 + (memoryClassMb - 24) / 6);
			} else if(memoryClassMb <= 128) {
				cacheSizeMb = memoryClassMb - (16 + (memoryClassMb - 48) / 6);
			} else {
				cacheSizeMb = memoryClassMb - 30;
			}
		}
		long cacheSizeBytes = (long)cacheSizeMb * 1024 * 1024;
		return cacheSizeBytes;
	}
}
