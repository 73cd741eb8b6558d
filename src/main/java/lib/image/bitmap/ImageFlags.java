/*
 * Chooses the background color value passed to image encoders, based on alpha presence.
 */
package lib.image.bitmap;

import app.activity.AppSettings;

public class ImageFlags {

	/** 带 alpha 通道时返回默认背景色, 否则返回 0 */
	public static int encodeFlags(boolean hasAlpha) {
		
		return (hasAlpha) ? AppSettings.getDefaultBackgroundColor() : 0;
	}
}
