package com.google.firebase.b;

import com.google.android.gms.c.Task;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Remote Config: a() the instance, a(settings), a(defaults), a(key) the long
 * value, b(key) the boolean value, a(cacheSeconds) fetch, b() activate. There is no config server
 * here, so a fetch fails and the values read are the defaults the app set.
 */
public class a_2 {
	private static a_2 instance;
	private final Map<String, Object> defaults = new HashMap<String, Object>();

	public static synchronized a_2 a() {
		if (instance == null) {
			instance = new a_2();
		}
		return instance;
	}

	public void a(e settings) {
	}

	public void a(Map<String, Object> values) {
		defaults.putAll(values);
	}

	public long a(String key) {
		Object value = defaults.get(key);
		// A String default such as "5" gives 0 here, unlike Remote Config, which parses it.
		return value instanceof Number ? ((Number) value).longValue() : 0;
	}

	public boolean b(String key) {
		Object value = defaults.get(key);
		return value instanceof Boolean ? (Boolean) value : "true".equals(String.valueOf(value));
	}

	public Task<Void> a(long cacheSeconds) {
		return new Task<Void>(null, new IOException("no config server"));
	}

	public boolean b() {
		return false;
	}
}
