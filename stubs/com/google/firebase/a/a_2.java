package com.google.firebase.a;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Analytics: a(context) the instance, a(key, value) sets a user property.
 * Nothing is sent anywhere; the properties stay in this process.
 */
public class a_2 {
	private static a_2 instance;
	private final Map<String, String> userProperties = new HashMap<String, String>();

	public static synchronized a_2 a(Context context) {
		if (instance == null) {
			instance = new a_2();
		}
		return instance;
	}

	public void a(String key, String value) {
		userProperties.put(key, value);
	}
}
