package com.google.android.gms.c;

/**
 * Stand-in for Play Services' task success listener: a(result).
 */
public interface b_2<T> {
	void a(T result);
}
