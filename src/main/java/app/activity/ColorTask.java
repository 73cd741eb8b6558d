/*
 * Applies a preset's color adjustments to a bitmap by drawing the source into the destination
 * through a color filter from ImageAdjuster. Each call resets the adjuster, then sets hue,
 * saturation, temperature, exposure, brightness and contrast from the preset, with the shown
 * defaults for missing keys. With a null preset the reset values are used.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import app.database.AppDatabase.Preset;
import lib.image.bitmap.BitmapUtils;
import lib.shape.ImageAdjuster;

public class ColorTask extends BitmapAction {
	private final Paint paint;
	private final ImageAdjuster adjuster;

	public ColorTask(Context context, String requestId, String name) {
		super(context, requestId, name);

		Paint pb = new Paint();
		pb.setAntiAlias(true);
		pb.setDither(false);
		pb.setFilterBitmap(true);
		// SRC mode replaces the destination pixels, alpha included, instead of blending the source
		// over what dst already holds.
		pb.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		paint = pb;
		adjuster = new ImageAdjuster();
	}

	@Override
	protected String getFunctionName() {
		return "Color.Values";
	}

	@Override
	protected void applyEffect(Bitmap src, Bitmap dst, Preset p) {
		adjuster.reset();
		if (p != null) {
			adjuster.setHue(p.getInt("hue", 0));
			adjuster.setSaturation(p.getInt("saturation", 100));
			adjuster.setTemperature(p.getInt("temperature", 6500));
			adjuster.setExposure(p.getInt("exposure", 0));
			adjuster.setBrightness(p.getInt("brightness", 0));
			adjuster.setContrast(p.getInt("contrast", 0));
		}
		Canvas canvas = new Canvas(dst);
		paint.setColorFilter(adjuster.getFilter());
		BitmapUtils.drawBitmapAt(canvas, src, 0, 0, paint, false);
		BitmapUtils.releaseCanvas(canvas);
	}
}
