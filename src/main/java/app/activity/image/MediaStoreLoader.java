/*
 * Loads small previews of image files for ImageLoader from each file's MediaStore mini thumbnail.
 * ImageLoader's loading tasks call loadBitmap with a file path; pathCache remembers which
 * thumbnail file served each path, so later calls decode it directly. Results are kept within the
 * maxWidth and maxHeight given to the constructor.
 */
package app.activity.image;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import java.io.File;
import java.util.HashMap;

import lib.error.CodedException;
import lib.image.bitmap.BitmapUtils;
import lib.storage.FileUtils;

public class MediaStoreLoader extends ImageLoader {

	private final HashMap<String, String> pathCache;
	private final Context context;
	private final int maxWidth, maxHeight;
	private final boolean enabled = true;
	public MediaStoreLoader(Context c, int w, int h) {
		super();

		context = c;
		maxWidth = w;
		maxHeight = h;
		pathCache = new HashMap<>();
	}

	/**
	 * Loads the MediaStore mini thumbnail of the image at the given file path
	 * @param url The file path of the image
	 * @return The thumbnail bitmap, or null
	 */
	@Override
	public Bitmap loadBitmap(String url) {
		Bitmap bm = null;

		// A remembered path skips both MediaStore queries.
		String path = pathCache.get(url);
		if (path != null)
			bm = decodeSampled(path, maxWidth, maxHeight);
		else {
			String file = FileUtils.normalizePath(url);
			Cursor cursor = null;
			Cursor mediaCursor = null;

			try {
				try {
					// Finds the image's row id by matching the DATA column against the normalized
					// path; a failed query returns null at once.
					cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { BaseColumns._ID }, MediaStore.Images.Media.DATA + " = ?",
							new String[] { file }, null);
				} catch (Throwable ex) {
					ex.printStackTrace();
					return null;
				}

				try {
					if (cursor != null && cursor.getCount() > 0) {
						cursor.moveToFirst();
						long mid = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(BaseColumns._ID)));
						// Closed and cleared early so the finally block does not close it a second
						// time.
						cursor.close();
						cursor = null;
						mediaCursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(context.getContentResolver(), mid, MediaStore.Images.Thumbnails.MINI_KIND, null);
						if (mediaCursor != null) {
							if (mediaCursor.getCount() > 0) {
								mediaCursor.moveToFirst();
								path = mediaCursor.getString(mediaCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
							}
						}

						if (mediaCursor != null) {
							mediaCursor.close();
							mediaCursor = null;
						}

						// Decoding keeps each side within twice the limit: a 512x384 thumbnail
						// with a 100x100 limit gets sample size 4, giving 128x96.
						if (path != null && new File(path).exists()) {
							pathCache.put(url, path);
							bm = decodeSampled(path, maxWidth, maxHeight);
						} else {
							// With no thumbnail file, the bitmap is fetched directly and scaled
							// down when larger than the limit. The unscaled one is then recycled,
							// and a scaling failure leaves bm null.
							Bitmap mediaThumbnail = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), mid, MediaStore.Images.Thumbnails.MINI_KIND, null);
							if (mediaThumbnail != null && (mediaThumbnail.getWidth() > maxWidth || mediaThumbnail.getHeight() > maxHeight)) {
								try {
									bm = BitmapUtils.scaleBitmapKeepAspect(mediaThumbnail, maxWidth, maxHeight, true);
								} catch (CodedException E) {
									// scaling failed, no bitmap is returned
								} finally {
									BitmapUtils.recycleBitmap(mediaThumbnail);
									BitmapUtils.clearCache();
								}
							} else
								bm = mediaThumbnail;
						}
					} else {
						// A path with no MediaStore row is passed to scanMediaFile and null is
						// returned, so a later call may find it.
						FileUtils.scanMediaFile(context, file, null);
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
					bm = null;
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (mediaCursor != null) {
					mediaCursor.close();
				}
			}
		}

		return bm;
	}

	@Override
	public void clearCache() {
		// Also forgets the thumbnail paths, so they are queried again after a cache clear.
		super.clearCache();
		pathCache.clear();
	}
}
