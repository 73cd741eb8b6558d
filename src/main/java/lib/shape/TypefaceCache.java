package lib.shape;

import android.graphics.Typeface;

import java.util.HashMap;

import lib.log.Logger;

/**
 * Cache list of Typeface
 *
 */
public class TypefaceCache {
	/**
	 * Lazy singleton. getInstance is not synchronized, though the cache methods are.
	 */
	static TypefaceCache instance = null;

	public static TypefaceCache getInstance() {
		if (instance == null) {
			instance = new TypefaceCache();
		}
		return instance;
	}

	private final HashMap<String, Typeface> cache;

	protected TypefaceCache() {
		cache = new HashMap<String, Typeface>();
	}

	/**
	 * Get Typeface object of this entry
	 * @param path  font source path
	 * @return result typeface, or null if not available
	 */
	public synchronized Typeface getTypeface(String path) {
		Typeface typeface;
		// Failed loads are cached as null, so a bad path is not retried until clear is called.
		if (cache.containsKey(path)) {
			typeface = cache.get(path);
		} else {
			try {
				typeface = Typeface.createFromFile(path);
			} catch (Throwable t) {
				Logger.error(getClass(), "Typeface.createFromFile() error: path=" + path);
				t.printStackTrace();
				typeface = null;
			}
			cache.put(path, typeface);
		}
		return typeface;
	}

	/**
	 * Clear the cache
	 */
	public synchronized void clear() {
		cache.clear();
		System.gc();
	}
}
