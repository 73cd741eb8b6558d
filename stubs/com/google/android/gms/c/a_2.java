package com.google.android.gms.c;

/**
 * Stand-in for Play Services' task failure listener: a(exception).
 */
public interface a_2 {
	void a(Exception e);
}
