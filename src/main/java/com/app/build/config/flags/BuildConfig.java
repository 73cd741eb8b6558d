package com.app.build.config.flags;

/**
 * The app's build constants: a release build.
 */
public final class BuildConfig {
	public static final boolean DEBUG = false;
}
