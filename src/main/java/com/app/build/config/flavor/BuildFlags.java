package com.app.build.config.flavor;

/**
 * The app's build flavour: a release for the store.
 */
public final class BuildFlags {
	/**
	 * Exactly one of the three flags is true.
	 */
	public static final boolean isPlayStoreBuild = true;
	public static final boolean isSideloadBuild = false;
	public static final boolean isOtherBuild = false;
}
