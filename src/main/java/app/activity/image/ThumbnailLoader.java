/*
 * Loads a thumbnail for an image path, caching it in a file at path + "-t". A cached file is
 * decoded directly. Otherwise the source at path + "-b" is scaled to 128×128 and saved as JPEG
 * quality 80 to the cache path, and any save failure is ignored.
 */
package app.activity.image;

import android.graphics.Bitmap;

import java.io.File;

import lib.error.CodedException;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;

public class ThumbnailLoader extends ImageLoader {

	@Override
	public Bitmap loadBitmap(String path) {
		String tPath = path + "-t";
		Bitmap bitmap;
		if (new File(tPath).exists()) {
			bitmap = decodeSampled(tPath, -1, -1);
		} else {
			String bPath = path + "-b";
			// When this load succeeds, the scaled bitmap is written, recycled and read back from
			// the cache file, so the result matches what later calls decode.
			bitmap = BitmapHolder.loadScaledBitmap(bPath, 128, 128);
			if (bitmap != null) {
				try {
					LBitmapCodec.saveBitmap(bitmap, tPath, LBitmapCodec.ImageFormat.JPEG, 80, false, null);
				} catch (CodedException e) {}
				BitmapUtils.recycleBitmap(bitmap);
				bitmap = decodeSampled(tPath, -1, -1);
			} else {
				// Fallback when the holder returns null: decode the source sampled to 128×128 and
				// return it directly, caching it if the save succeeds.
				bitmap = decodeSampled(bPath, 128, 128);
				if (bitmap != null) {
					try {
						LBitmapCodec.saveBitmap(bitmap, tPath, LBitmapCodec.ImageFormat.JPEG, 80, false, null);
					} catch (CodedException e) {}
				}
			}
		}
		return bitmap;
	}

	@Override
	public void clearCache() {
		super.clearCache();
	}
}
