package com.b.a.a.a;

/**
 * Stand-in for an outside build flag that HomePage and SaveDialogBuilder read: false keeps the
 * camera entry and the wallpaper saver offered, as their comments describe.
 */
public class a_2 {
	public static final boolean a = false;
}
