/*
 * Holds one Android bitmap that this object owns, plus a lazily built clamp-edge BitmapShader, and
 * moves that bitmap between memory and files in the app storage "store" and "recent" directories.
 * Saving uses either a JPEG encode with a separate alpha file or a native LZ4 writer. Loading
 * reads a 10-byte header and then either restores LZ4 data natively into a bitmap sized from the
 * header, or decodes the file as an image and reapplies the stored alpha. Every path that replaces
 * or removes the bitmap also drops the shader and its created flag, so the next getShader call
 * builds a shader for the new pixels. Ownership leaves through takeBitmap and detachCopy, which
 * empty this holder without recycling, and resizing draws through an anti-aliased, filtering
 * paint, shrinking natively first when both axes shrink by at least two.
 */
package lib.image.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import lib.error.CodedException;
import lib.error.NativeException;
import lib.image.filter.jni.LNativeFilter;
import lib.log.Logger;
import lib.storage.FileUtils;

public  class BitmapHolder {

	/**
	 * Used only to build storage paths and to pass to load listeners; the holder made by
	 * detachCopy shares it.
	 */
	final private Context context;
	
	private Bitmap bitmap;
	private BitmapShader shader;
	/**
	 * Set once getShader has tried to build a shader for the current bitmap, so an empty holder's
	 * null result is not retried on every call; each bitmap change resets it to false.
	 */
	private boolean shaderCreated;
	
	// - - - - paint used when drawing the scaled bitmap in resizeBitmap
	private Paint paint;
	
	/* - - - - - - - - - - - - - - - - - - - - - - - - - - - */
	
	public BitmapHolder(
			final Context context) {
		this.context = context;
		this.paint = new Paint();
		this.paint.setAntiAlias(true);
		this.paint.setDither(false);
		this.paint.setFilterBitmap(true);
	}
	
	/**
	 * Moves the bitmap into a new holder with the same context and leaves this one empty. The new
	 * holder's setBitmap releases only its own, still empty, slot, and nulling this field
	 * afterwards keeps a later normalizeBitmap here from recycling pixels the copy now owns.
	 */
	public synchronized BitmapHolder detachCopy() {
		this.shader = null;
		this.shaderCreated = false;
		BitmapUtils.clearCache();
		final BitmapHolder holder = new BitmapHolder(this.context);
		holder.setBitmap(this.bitmap);
		this.bitmap = null;
		return holder;
	}
	
	/*
	 * Release the current bitmap, then assign the new bitmap and take ownership
	 */
	public synchronized void setBitmap(final Bitmap bm) {
		// Precondition: bm must not be the bitmap already held, because the old one is released
		// before the new one is stored.
		normalizeBitmap();
		this.bitmap = bm;
		this.shader = null;
		this.shaderCreated = false;
	}
	
	/*
	 * Release bitmap and clear shader
	 */
	public synchronized void normalizeBitmap() {
		this.shader = null;
		this.shaderCreated = false;
		this.bitmap = BitmapUtils.recycleBitmap(this.bitmap);
		BitmapUtils.clearCache();
	}
	
	/*
	 * Return stored bitmap and keep owner
	 */
	public synchronized Bitmap getBitmap() {
		return this.bitmap;
	}
	
	/*
	 * Clear shader and Return stored bitmap but release owner ship
	 */
	public synchronized Bitmap takeBitmap() {
		this.shader = null;
		this.shaderCreated = false;
		BitmapUtils.clearCache();
		final Bitmap bm = this.bitmap;
		// Clearing the field without recycling makes the caller the owner, so later setBitmap or
		// normalizeBitmap calls here leave the returned bitmap alone.
		this.bitmap = null;
		return bm;
	}
	
	public synchronized BitmapShader getShader() {
		// The flag limits creation to once per bitmap: with no bitmap the result is null and stays
		// null until setBitmap or a load resets the flag. CLAMP repeats the edge pixels outside
		// the bitmap bounds.
		if (this.shader == null
				&& !this.shaderCreated) {
			this.shaderCreated = true;
			this.shader = this.bitmap != null
					? new BitmapShader(
						this.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
					: null;
			Logger.debug(getClass(), "BitmapShader created");
		}
		return this.shader;
	}
	
	public synchronized boolean isAvailable() {
		// A recycled bitmap counts as absent, which is why the size and config getters fall back
		// to 0 and ARGB_8888 instead of reading it.
		return this.bitmap != null
				&& !this.bitmap.isRecycled();
	}
	
	public synchronized int getWidth() {
		return isAvailable() ? this.bitmap.getWidth() : 0;
	}
	
	public synchronized int getHeight() {
		return isAvailable() ? this.bitmap.getHeight() : 0;
	}
	
	public synchronized Bitmap.Config getConfig() {
		return isAvailable() 
				? this.bitmap.getConfig() : Bitmap.Config.ARGB_8888;
	}

	
	/* - - - - - - - - - - - - - - - - - - - - - - - - - - - */
	
	/*
	 * Storage modes: 1 = JPEG (+ separate alpha), 2 = LZ4
	 */
	public static boolean isValidMode(final int mode) {
		// Must match the branches in loadEntry, which returns false for any other mode before
		// saving anything.
		return mode == 1
				|| mode == 2;
	}
	
	/*
	 * Store the current bitmap with the given storage mode and notify the listener
	 */
	public boolean loadEntry(
			final long entryId, final boolean hasAlpha, 
			final int storageMode, final LoadListener listener) {
		
		@SuppressWarnings("unused")
		final long ms = System.currentTimeMillis();
		
		boolean done = false;
		// Saves rather than reads: mode 1 goes through the JPEG encoder and mode 2 through the
		// native LZ4 writer, both targeting store/<id>.b.
		if (storageMode == 1) {
			done = saveToStore(entryId, hasAlpha);
		} else if (storageMode == 2) {
			done = saveLz4ToStore(entryId, hasAlpha);
		} else {
			return false;
		}
		
		// - - - - - - - - - - - - - - - - - - - - 
		
		if (listener != null) {
			try {
				// The listener runs whether or not the save succeeded, with the in-memory size, or
				// 0 x 0 when nothing is held. Any throwable from it is printed and ignored, so it
				// cannot change the return value.
				listener.onLoaded(this.context, entryId, getWidth(), getHeight(), hasAlpha);
			} catch (final Throwable e) {
				e.printStackTrace();
			}
		}
		
		// - - - - - - - - - - - - - - - - - - - - 
		
		try {
			final File file = new File(FileUtils.getAppStoragePath(
					this.context, "store", Long.toString(entryId) + ".b"));
			@SuppressWarnings("unused")
			final long fileSize = file.length();
		} catch (final CodedException e1) {
			e1.printStackTrace();
		}
		
		return done;
		
	}
	
	
	/*
	 * Read the 10-byte header: "S000", width (2 bytes), height (2 bytes), bit depth.
	 * A file without the signature is accepted with out[0] == 0.
	 */
	private static boolean readHeader(final String path, final int[] out) {
		
		boolean ret = false;
		FileInputStream fis = null;
		
		try {
			
			try {
				// An unopenable file returns false without touching out, so callers treat a
				// missing file as a failed load.
				fis = new FileInputStream(path);
			} catch (final Exception e) {
				e.printStackTrace();
				return false;
			}
			
			final byte[] buff = new byte[10];
			final int len = fis.read(buff);
			// A single read must deliver all 10 bytes. A shorter result, such as a file under 10
			// bytes, is treated like an unsigned file and reports {0, 0, 0, 32} with success.
			if (len != 10) {
				out[0] = 0;
				out[1] = 0;
				out[2] = 0;
				out[3] = 32;
				ret = true;
			} else {
				if ((buff[0] != 'S') ||
					(buff[1] != '0') ||
					(buff[2] != '0') ||
					(buff[3] != '0')) { 
					out[0] = 0;
					out[1] = 0;
					out[2] = 0;
					out[3] = 32;
					ret = true;
				} else {
					final int iWidth1 = buff[4] & 0xFF;
					final int iWidth2 = buff[5] & 0xFF;
					final int iHeight1 = buff[6] & 0xFF;
					final int iHeight2 = buff[7] & 0xFF;
					
					// Sizes are big-endian 16-bit values: bytes 0x01 0x90 give 256 + 144 = 400.
					final int iWidth = (iWidth1 << 8) + iWidth2;
					final int iHeight = (iHeight1 << 8) + iHeight2;
					
					final int iBit = buff[8] & 0xFF;
					// Two unsigned bytes cannot exceed 65535, so in practice this check only
					// rejects a zero width or height.
					if (iWidth <= 0 || iHeight <= 0
						|| iWidth >= 65536 || iHeight >= 65536) {
						ret = false;
					} else {
						// Only 16 and 32 bits per pixel are accepted; loadScaledBitmap later maps
						// out[3] to RGB_565 or ARGB_8888.
						if (iBit == 16 || iBit == 32) {
							out[0] = 1;
							out[1] = iWidth;
							out[2] = iHeight;
							out[3] = iBit;
							ret = true;
						} else {
							ret = false;
						}
					}
				}
			}
			
		} catch (final Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return ret;
		
	}
	
	/**
	 * Reloads entry id from store/<id>.b. A signed header routes to the native LZ4 restore sized
	 * from the header; otherwise the file is decoded as an image with config and hasAlpha. A
	 * rejected header or a path error returns false before the listener is called. Once a restore
	 * has been attempted, the listener runs even on failure, and since both restore paths empty
	 * the holder first, a failed load reports 0 x 0.
	 */
	public boolean loadStored(
			final long entryId, final Bitmap.Config config, final boolean hasAlpha, 
			final LoadListener listener) {
		
		@SuppressWarnings("unused")
		final long ms = System.currentTimeMillis();
		
		// - - - - - - - - - - - - - - - - - - - - 
		
		boolean done = false;
		
		try {
			
			final String path2 = FileUtils.getAppStoragePath(
					this.context, "store", Long.toString(entryId) + ".b");
			
			final int[] header = new int[4];
			final boolean validate = readHeader(path2, header);
			if (!validate) {
				return done;
			}
			
			final boolean stored = header[0] > 0;
			final int width = header[1];
			final int height = header[2];
			
			if (stored) {
				done = restoreLz4(entryId, config, width, height);
			} else {
				done = loadFromFile(entryId, config, hasAlpha);
			}
			
		} catch (final CodedException e) {
			e.printStackTrace();
			return done;
		}
		
		// - - - - - - - - - - - - - - - - - - - - 
		
		if (listener != null) {
			try {
				listener.onLoaded(this.context, entryId, getWidth(), getHeight(), hasAlpha);
			} catch (final Throwable e) {
				e.printStackTrace();
			}
		}
		
		return done;
		
	}
	
	/**
	 * Same routing as loadStored but for recent/<id>-r-b. The config comes from hasAlpha
	 * (ARGB_8888 with alpha, RGB_565 without) instead of from the header depth, and no listener is
	 * notified. A rejected header leaves the held bitmap untouched.
	 */
	public boolean loadRecent(final long entryId, final boolean hasAlpha) {
		
		@SuppressWarnings("unused")
		final long ms = System.currentTimeMillis();
		
		boolean done = false;
		
		try {
			
			final String pathRecent = FileUtils.getAppStoragePath(
					this.context, "recent", Long.toString(entryId) + "-r-b");
			
			final int[] header = new int[4];
			final boolean validate = readHeader(pathRecent, header);
			if (!validate) {
				return done;
			}
			
			final boolean stored = header[0] > 0;
			final int width = header[1];
			final int height = header[2];
			
			if (stored) {
				
				final Bitmap.Config config = 
						hasAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
				done = restoreRecentLz4(entryId, config, width, height);
				
			} else {
				
				done = loadRecentFile(entryId, hasAlpha);
				
			}
			
		} catch (final CodedException e) {
			e.printStackTrace();
		}
		
		return done;
		
	}
	
	/*
	 * @desc store image-data to store
	 * path : store/[id].b
	 * 		  store/[id].a
	 * 
	 */
	public synchronized boolean saveToStore(final long id, final boolean hasAlpha) {
		
		// An empty holder counts as a successful save: nothing is written, and any older file for
		// this id stays as it was.
		if (!isAvailable()) {
			return true;
		}
		
		final Bitmap bm;
		// The lock is held for the whole encode so the bitmap cannot be replaced or recycled
		// meanwhile.
		synchronized (this) {
			bm = this.bitmap;
		}
		
		try {
			
			// JPEG at quality 96 carries no alpha channel, which is why alpha is written to
			// store/<id>.a below when hasAlpha is set.
			LBitmapCodec.saveBitmap(
					bm, 
					FileUtils.getAppStoragePath(this.context, "store", Long.toString(id) + ".b"), 
					LBitmapCodec.ImageFormat.JPEG, 
					96, 
					false, 
					null);
			
		} catch (final CodedException e1) {
			return false;
		}
		
		if (hasAlpha) {
			
			try {
				
				// Alpha write failures, including a missing native library, are printed, and the
				// save still reports success.
				LNativeFilter.storeAlpha(
						bm, 
						FileUtils.getAppStoragePath(this.context, "store", Long.toString(id) + ".a"));
				
			} catch (final java.lang.UnsatisfiedLinkError e) {
				e.printStackTrace();
			} catch (final CodedException e) {
				e.printStackTrace();
			}
		}
		
		return true;
		
	}
	
	/*
	 * @desc restore image-data from store 
	 */
	public boolean loadFromFile(
			final long id, final Bitmap.Config config, final boolean hasAlpha) {
		
		// The old bitmap is detached under the lock but recycled outside it, so other synchronized
		// calls see an empty holder instead of a bitmap that is being recycled.
		final Bitmap kept;
		synchronized (this) {
			this.shader = null;
			this.shaderCreated = false;
			BitmapUtils.clearCache();
			kept = this.bitmap;
			this.bitmap = null;
		}
		BitmapUtils.recycleBitmap(kept);
		BitmapUtils.clearCache();
		
		// - - - - - - - - - - - - - - - - - - - - 
		
		Bitmap bm2;
		try {
			
			// Decoding runs without the lock. The field stays null until the final block, so
			// isAvailable is false during decoding and after any failure here.
			bm2 = BitmapUtils.decodeFile(
					FileUtils.getAppStoragePath(this.context, "store", Long.toString(id) + ".b"), 
					BitmapUtils.newDecodeOptions(config, false), 
					true, 
					false, 
					null);
			
		} catch (final CodedException e) {
			return false;
		} catch (final Exception ex) {
			return false;
		}
		
		if (hasAlpha) {
			
			try {
				
				// The decoded image is redrawn into a fresh bitmap of the same size and config,
				// which then receives the stored alpha; the decoded bitmap is recycled once it has
				// been drawn.
				final Bitmap bm3 = BitmapUtils.createBitmap(
						bm2.getWidth(), bm2.getHeight(), bm2.getConfig());
				final Canvas c3 = new Canvas(bm3);
				BitmapUtils.drawBitmapAt(c3, bm2, 0, 0, null, false);
				BitmapUtils.releaseCanvas(c3);
				bm2 = BitmapUtils.recycleBitmap(bm2);
				BitmapUtils.clearCache();
				
				try {
					LNativeFilter.restoreAlpha(
							bm3, 
							FileUtils.getAppStoragePath(this.context, "store", Long.toString(id) + ".a"));
				} catch (final java.lang.UnsatisfiedLinkError e) {
					e.printStackTrace();
				} catch (final CodedException e) {
					e.printStackTrace();
				}
				// If restoreAlpha fails, the redrawn copy is kept anyway, without its stored
				// alpha.
				bm2 = bm3;
				
			} catch (final CodedException e) {
				// If the copy cannot be created, the decoded bitmap is kept as it is, without
				// alpha.
				e.printStackTrace();
			}
			
		}
		
		synchronized (this) {
			this.bitmap = bm2;
			this.shader = null;
			this.shaderCreated = false;
		}
		
		return true;
		
	}
	
	/**
	 * Works like loadFromFile for recent/<id>-r-b, with alpha from recent/<id>-r-a. The decode
	 * config is chosen from hasAlpha instead of being passed in.
	 */
	public boolean loadRecentFile(final long id, final boolean hasAlpha) {
		
		final Bitmap kept;
		synchronized (this) {
			this.shader = null;
			this.shaderCreated = false;
			BitmapUtils.clearCache();
			kept = this.bitmap;
			this.bitmap = null;
		}
		BitmapUtils.recycleBitmap(kept);
		BitmapUtils.clearCache();
		
		// - - - - - - - - - - - - - - - - - - - - 
		
		Bitmap bm2;
		try {
			
			final Bitmap.Config config = hasAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
			bm2 = BitmapUtils.decodeFile(
					FileUtils.getAppStoragePath(this.context, "recent", Long.toString(id) + "-r-b"), 
					BitmapUtils.newDecodeOptions(config, false), 
					true, 
					false, 
					null);
			
		} catch (final CodedException e) {
			return false;
		} catch (final Exception ex) {
			return false;
		}
		
		if (hasAlpha) {
			
			try {
				
				final Bitmap bm3 = BitmapUtils.createBitmap(
						bm2.getWidth(), bm2.getHeight(), bm2.getConfig());
				final Canvas c3 = new Canvas(bm3);
				BitmapUtils.drawBitmapAt(c3, bm2, 0, 0, null, false);
				BitmapUtils.releaseCanvas(c3);
				bm2 = BitmapUtils.recycleBitmap(bm2);
				BitmapUtils.clearCache();
				
				try {
					LNativeFilter.restoreAlpha(
							bm3, 
							FileUtils.getAppStoragePath(this.context, "recent", Long.toString(id) + "-r-a"));
				} catch (final java.lang.UnsatisfiedLinkError e) {
					e.printStackTrace();
				} catch (final CodedException e) {
					e.printStackTrace();
				}
				bm2 = bm3;
				
			} catch (final CodedException ex) {
				ex.printStackTrace();
			}
			
		}
		
		synchronized (this) {
			this.bitmap = bm2;
			this.shader = null;
			this.shaderCreated = false;
		}
		
		return true;
		
	}
	
	
	/*
	 * LZ4 compressed store
	 */
	private synchronized boolean saveLz4ToStore(final long id, final boolean hasAlpha) {
		
		// An empty holder again counts as success. hasAlpha is not consulted on this path.
		if (!isAvailable()) {
			return true;
		}
		
		final Bitmap bm;
		synchronized (this) {
			bm = this.bitmap;
		}
		
		boolean done = true;
		
		try {
			
			final String path5 = FileUtils.getAppStoragePath(
					this.context, "store", Long.toString(id) + ".b");
			// loadStored sends a file to restoreLz4 only when it starts with the S000 signature;
			// files written by the JPEG path take the decode route instead.
			LNativeFilter.storeBitmap(bm, path5);
			
		} catch (final java.lang.UnsatisfiedLinkError er) {
			er.printStackTrace();
			done = false;
		} catch (final CodedException e) {
			e.printStackTrace();
			done = false;
		}
		
		return done;
		
	}
	/**
	 * Empties the holder, allocates a width x height bitmap in config, and lets the native reader
	 * fill it from store/<id>.b. A false result is turned into a CodedException so that both
	 * failure kinds share one cleanup, which recycles the new bitmap and returns false with the
	 * holder left empty.
	 */
	private boolean restoreLz4(
			final long entryId, final Bitmap.Config config, 
			final int width, final int height) {
		
		Bitmap test;
		
		final Bitmap kept;
		synchronized (this) {
			this.shader = null;
			this.shaderCreated = false;
			BitmapUtils.clearCache();
			kept = this.bitmap;
			this.bitmap = null;
		}
		test = BitmapUtils.recycleBitmap(kept);
		BitmapUtils.clearCache();
		
		// - - - - - - - - - - - - - - - - - - - - 
		
		try {
			
			final String path3 = FileUtils.getAppStoragePath(
					this.context, "store", Long.toString(entryId) + ".b");
			test = BitmapUtils.createBitmap(width, height, config);
			
			final boolean res = LNativeFilter.restoreBitmap(test, path3);
			if (!res) {
				throw new CodedException("restoreLZ4: error");
			}
			
		} catch (final CodedException e) {
			e.printStackTrace();
			BitmapUtils.recycleBitmap(test);
			return false;
		} catch (final Exception ex) {
			ex.printStackTrace();
			BitmapUtils.recycleBitmap(test);
			return false;
		}
		
		synchronized (this) {
			this.bitmap = test;
			this.shader = null;
			this.shaderCreated = false;
		}
		
		return true;
		
	}
	/**
	 * Same steps as restoreLz4, but reads recent/<id>-r-b.
	 */
	private boolean restoreRecentLz4(
			final long entryId, final Bitmap.Config config, 
			final int width, final int height) {
		
		Bitmap test;
		
		final Bitmap kept;
		synchronized (this) {
			this.shader = null;
			this.shaderCreated = false;
			BitmapUtils.clearCache();
			kept = this.bitmap;
			this.bitmap = null;
		}
		test = BitmapUtils.recycleBitmap(kept);
		BitmapUtils.clearCache();
		
		// - - - - - - - - - - - - - - - - - - - - 
		
		try {
			
			final String pathRecent = FileUtils.getAppStoragePath(
					this.context, "recent", Long.toString(entryId) + "-r-b");
			test = BitmapUtils.createBitmap(width, height, config);
			
			final boolean res = LNativeFilter.restoreBitmap(test, pathRecent);
			if (!res) {
				throw new CodedException("restoreRecentLZ4: error");
			}
			
		} catch (final CodedException e) {
			e.printStackTrace();
			BitmapUtils.recycleBitmap(test);
			return false;
		} catch (final Exception ex) {
			ex.printStackTrace();
			BitmapUtils.recycleBitmap(test);
			return false;
		}
		
		synchronized (this) {
			this.bitmap = test;
			this.shader = null;
			this.shaderCreated = false;
		}
		
		return true;
		
	}
	
	/*
	 * Scaled LZ4 restore, fitted into rw x rh
	 */
	public static Bitmap loadScaledBitmap(
			final String path0, final int rw, final int rh) {
		
		int width;
		int height;
		final int iBit;
		
		try {
			
			final int[] header = new int[4];
			final boolean validate = readHeader(path0, header);
			if (!validate) {
				return null;
			}
			
			final boolean stored = header[0] > 0;
			width = header[1];
			height = header[2];
			iBit = header[3];
			
			// Only signed LZ4 files can be scaled; an unsigned file returns null and is not
			// decoded as an image.
			if (!stored) {
				return null;
			}
			
		} catch (final Exception ex) {
			ex.printStackTrace();
			return null;
		}
		
		// - - - - - - - - - - - - - - - - - - - - 
		
		if (width > rw || height > rh) {
			final float rate = Math.min(
					rw /(float)width, 
					rh /(float)height);
			width = (int)Math.max(width *rate, 1);
			height = (int)Math.max(height *rate, 1);
		}
		
		// - - - - - - - - - - - - - - - - - - - - 
		
		final Bitmap.Config config = iBit == 32 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
		Bitmap test = null;
		
		try {
			
			// The method is static and never touches a holder. The caller owns the returned
			// bitmap, or receives null after any failure, with the partly built bitmap recycled.
			test = BitmapUtils.createBitmap(width, height, config);
			final boolean res = LNativeFilter.restoreScaledBitmap(test, path0);
			if (!res) {
				throw new CodedException("readLZ4ScaledBitmap: error");
			}
			
		} catch (final CodedException e) {
			e.printStackTrace();
			BitmapUtils.recycleBitmap(test);
			test = null;
		} catch (final Exception ex) {
			ex.printStackTrace();
			BitmapUtils.recycleBitmap(test);
			test = null;
		}
		
		return test;
		
	}
	
	/*
	 * Native downscale of the current bitmap by an integer factor
	 */
	private Bitmap downscale(final int factor) throws CodedException {
		// Integer division truncates: a 1001 x 750 bitmap with factor 2 gives 500 x 375. The
		// caller must hold an available bitmap; resizeBitmap passes factors of at least 2.
		final Bitmap scaled = BitmapUtils.createBitmap(
				this.bitmap.getWidth() / factor, this.bitmap.getHeight() / factor, this.bitmap.getConfig());
		try {
			LNativeFilter.resize(this.bitmap, scaled, factor);
			return scaled;
		} catch (final java.lang.UnsatisfiedLinkError e) {
			// The target is recycled before a missing native library is rethrown as
			// NativeException, so no half-built bitmap escapes.
			BitmapUtils.recycleBitmap(scaled);
			BitmapUtils.clearCache();
			throw new NativeException(e);
		}
	}
	
	/*
	 * Create a new bitmap of the given size; large reductions are pre-scaled natively first
	 */
	public Bitmap resizeBitmap(final int width, final int height) throws CodedException {
		// An empty or recycled holder throws instead of returning null.
		if (!isAvailable()) {
			throw new CodedException("resizeBitmap", null, 22);
		}
		
		final float rateX = (float) getWidth() / width;
		final float rateY = (float) getHeight() / height;
		
		Bitmap temp;
		Bitmap source;
		// Example: 4000 x 3000 to 900 x 900 gives rates 4.44 and 3.33, so the native step divides
		// by floor(3.33) = 3, giving 1333 x 1000, and the canvas then scales by 900/1333 and
		// 900/1000. When either axis shrinks by less than 2, the canvas scales the original
		// directly.
		if (rateX >= 2.0F && rateY >= 2.0F) {
			source = temp = downscale((int) Math.floor(Math.min(rateX, rateY)));
		} else {
			source = this.bitmap;
			temp = null;
		}
		
		Bitmap result;
		try {
			final float scaleX = (float) width / source.getWidth();
			final float scaleY = (float) height / source.getHeight();
			// The result uses the held bitmap's config and belongs to the caller; the held bitmap
			// is left unchanged.
			result = BitmapUtils.createBitmap(width, height, getConfig());
			final Canvas canvas = new Canvas(result);
			canvas.scale(scaleX, scaleY, 0.0F, 0.0F);
			BitmapUtils.drawBitmapAt(canvas, source, 0.0F, 0.0F, this.paint, false);
			BitmapUtils.releaseCanvas(canvas);
		} finally {
			// Only the temporary downscaled copy is recycled here, whether drawing succeeds or
			// throws; temp is null when the original was drawn directly.
			BitmapUtils.recycleBitmap(temp);
			BitmapUtils.clearCache();
		}
		
		return result;
	}
	
	/**
	 * Called by loadEntry and loadStored with the holder's size at that moment; both ignore the
	 * returned boolean.
	 */
	public interface LoadListener {
		boolean onLoaded(Context context, long entryId, int width, int height, boolean hasAlpha);
	}
}
