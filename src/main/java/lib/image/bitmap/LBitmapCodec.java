package lib.image.bitmap;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import lib.log.Logger;
import lib.error.CodedException;
import lib.error.NativeException;

/** 位图编码：支持 JPEG, PNG, WEBP, GIF, PDF 保存以及动态 GIF 写入。 */
public class LBitmapCodec {
	
	//==== static ====
	
	private static boolean nativeReady;
	
	/** 内置 JPEG 库是否加载成功 */
	static boolean nativeJpegOK = false;
			
	/** 内置 GIF 库是否加载成功 */
	static boolean nativeGifOK = false;
	
	/** 当前编码成动态 GIF 的文件的路径 */
	private static String aniGifPath = null;
	
	static {
		
		try {
			// A failed load only leaves nativeJpegOK false and is logged, so the class still loads
			// and JPEG can use the system encoder instead.
			System.loadLibrary("iuarshijpeg3");
			nativeJpegOK = true;
		} catch(UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
		
		try {
			// The GIF library is loaded separately, so a missing GIF library does not disable
			// native JPEG, and the reverse.
			System.loadLibrary("iuarshigif3");
			nativeGifOK = true;
		} catch(UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
		
		// This is set once both load attempts have run, whether or not they succeeded; the
		// per-library flags show which ones are usable.
		nativeReady = true;
	}
			
	//native
			
	/**
	 * Native save Bitmap to file as JPEG.
	 * Bitmap must be TrueColor - ARGB_8888 or RGB_565,
	 * return error code.
	 */
	private static synchronized native int saveBitmapToJpeg(Bitmap bitmap, String path,  int quality, int backgroundColor);
			
	/**
	 * Native save Bitmap to file as GIF.
	 * Bitmap must be TrueColor - ARGB_8888 or RGB_565,
	 * return error code.
	 */
	private static synchronized native int saveBitmapToGif(Bitmap bitmap, String path, int backgroundColor);
	
	/**
	 * Open Animated GIF for save frames.
	 * @param path path to file for write
	 */
	private static synchronized native int aniGifOpen(String path, int width, int height);
	
	/**
	 * Write frame for Animation GIF.
	 * @param frame bitmap
	 * @param delay in 1/100 sec
	 */
	private static synchronized native int aniGifAddFrame(Bitmap frame, int delay, int backgroundColor);
	
	/**
	 * Close Animated GIF.
	 */
	private static synchronized native int aniGifClose();
			
	/**
	 * Save bitmap to file according passed format, if possible use nativeWrite for best speed.
	 * Use params: Size = int[2], Fit = {String : Fill | Fit | Stretch}.
	 */
	public static void saveBitmap(Bitmap bitmap, String path, ImageFormat format, int quality, Map<String, Object> pdfParams) throws CodedException {
		saveBitmap(bitmap, path, format, quality, true, pdfParams);
	}
			
	/**
	 * Save bitmap to file according passed format.
	 * If `hasAlpha` is true, the default background color is passed to the native encoder.
	 * Use params: Size = int[2], Fit = {String : Fill | Fit | Stretch}.
	 */
	public static void saveBitmap(Bitmap bitmap, String path, ImageFormat format, int quality, boolean hasAlpha, Map<String, Object> pdfParams) throws CodedException {
		
		// When hasAlpha is false this is 0; otherwise it is the app's default background color,
		// passed to the native encoders.
		int backgroundColor = ImageFlags.encodeFlags(hasAlpha);
		
		if (bitmap == null || bitmap.isRecycled())
			throw new CodedException("write", path, 22);
		
		boolean canUseNative = false;
		// getConfig can return null, and only ARGB_8888 and RGB_565 qualify for the native
		// encoders.
		Bitmap.Config config = bitmap.getConfig();
		if (config != null && (config == Bitmap.Config.ARGB_8888 || config == Bitmap.Config.RGB_565))
            canUseNative = true;
		
		Logger.d(LBitmapCodec.class, "saveBitmap: canUseNative: " + canUseNative);
		
		// Native JPEG is used only when every condition holds; any other JPEG falls through to the
		// system encoder branch below.
		if (canUseNative && nativeReady && nativeJpegOK && format == ImageFormat.JPEG) {
		
			Logger.d(LBitmapCodec.class, "saveBitmap: built-in JPEG");
		
			try {
				int retCode = saveBitmapToJpeg(bitmap, path, quality, backgroundColor);
		
				if (retCode != 0)
					throw new CodedException("write", path, retCode);
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
				throw new NativeException(e);
			}
		
		} else if (format == ImageFormat.GIF) {
		
			Logger.d(LBitmapCodec.class, "saveBitmap: built-in GIF");
		
			// GIF has no system fallback, so a bitmap config the native encoder cannot take is
			// rejected here.
			if (!canUseNative) {
				Logger.e(LBitmapCodec.class, "saveBitmap: native GIF Codec: !canUseNative");
				throw new NativeException("GIF bitmap format error");
			}
		
			if (!nativeGifOK) {
				Logger.e(LBitmapCodec.class, "saveBitmap: native GIF Codec: !nativeGifOK");
				throw new NativeException("GIF codec error");
			}
		
			try {
				int retCode = saveBitmapToGif(bitmap, path, backgroundColor);
		
				if (retCode != 0)
					throw new CodedException("write", path, retCode);
		
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
				throw new NativeException(e);
			}
		
		} else if (format == ImageFormat.JPEG || format == ImageFormat.PNG || format == ImageFormat.WEBP) {
		
			// System JPEG/PNG
		
			Logger.d(LBitmapCodec.class, "saveBitmap: system JPEG/PNG");
		
			// Starts as JPEG, which covers JPEG requests that failed the native conditions above.
			Bitmap.CompressFormat bmcf = Bitmap.CompressFormat.JPEG;
			if (format == ImageFormat.WEBP) {
				bmcf = Bitmap.CompressFormat.WEBP;
			} else if (format == ImageFormat.PNG) {
				bmcf = Bitmap.CompressFormat.PNG;
			}
		
			FileOutputStream oStream = null;
			try {
				oStream = new FileOutputStream(path);
				// A false result from compress becomes code -10000, the same code used for an
				// unsupported format.
				if (!bitmap.compress(bmcf, quality, oStream))
					throw new CodedException("compress", path, -10000);
			} catch (Exception e) {
				e.printStackTrace();
				throw new CodedException(e);
			} finally {
				if (oStream != null) {
					try { oStream.close(); } catch (IOException e) {}
				}
			}
		
		} else if (format == ImageFormat.PDF) {
		
			Logger.d(LBitmapCodec.class, "saveBitmap: built-in PDF");
		
			// Default page size used when pdfParams gives no valid Size.
			int pageWidth = 598;
			int pageHeight = 842;
			// 0 = Fit, 1 = Fill, 2 = Stretch
			int pageFit = 0;
			if (pdfParams != null) {
				// Size = int[2]
				int[] size = (int[])pdfParams.get("Size");
				// Size is used only when it has exactly two entries, width then height; any other
				// length keeps the defaults.
				if (size != null && size.length == 2) {
					pageWidth = size[0];
					pageHeight = size[1];
				}
				// Fit = {String : Fill | Fit | Stretch}
				String fit = (String)pdfParams.get("Fit");
				// Matching ignores case, and any value other than Fill or Stretch, including Fit,
				// leaves pageFit at 0.
				if (fit != null) {
					if (fit.equalsIgnoreCase("Fill")) {
						pageFit = 1;
					} else if (fit.equalsIgnoreCase("Stretch")) {
						pageFit = 2;
					}
				}
			}
		
			FileOutputStream oStream = null;
			try {
				oStream = new FileOutputStream(path);
				PdfWriter pdfWriter = new PdfWriter();
				pdfWriter.open(oStream, pageWidth, pageHeight);
				pdfWriter.addImagePage(bitmap, quality, pageFit, null, null);
				// finish runs before the stream is closed in finally, so the PDF data is written
				// into an open stream.
				pdfWriter.finish();
			} catch (CodedException e) {
				e.printStackTrace();
				throw e;
			} catch (Exception e) {
				e.printStackTrace();
				throw new CodedException(e);
			} finally {
				if (oStream != null) {
					try { oStream.close(); } catch (IOException e) {}
				}
			}
		
		} else
			throw new CodedException("write(format=" + format + ")", path, -10000); // Bad Format
	}

	/**
	 * Open Animated GIF for save frames.
	 * @param outFile path for save
	 * @param width output GIF width
	 * @param height output GIF height
	 */
	public static void openAniGif(String outFile, int width, int height) throws CodedException {
		
		// The path is stored before the checks, so later frame and close errors report this file.
		// There is one static state, so only one animated GIF can be open at a time.
		aniGifPath = outFile;
		
		if (!nativeGifOK) {
			Logger.e(LBitmapCodec.class, "openAniGif: native GIF Codec: !nativeGifOK");
			throw new NativeException("GIF codec error");
		}
		
		try {
			// Width and height set the GIF size; frames are added afterwards with writeAniGif.
			int retCode = aniGifOpen(outFile, width, height);
			if (retCode != 0)
				throw new CodedException("write", outFile, retCode);
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			throw new NativeException(e);
		}
	}
			
	public static void writeAniGif(Bitmap bitmap, int delay) throws CodedException {
		writeAniGif(bitmap, delay, true);
	}
			
	/**
	 * Write frame for Animation GIF.
	 * @param bitmap frame bitmap
	 * @param delay value for the delay between frames in ms.
	 */
	public static void writeAniGif(Bitmap bitmap, int delay, boolean hasAlpha) throws CodedException {
		
		int backgroundColor = ImageFlags.encodeFlags(hasAlpha);
		
		if (!nativeGifOK) {
			Logger.e(LBitmapCodec.class, "writeAniGif: native GIF Codec: !nativeGifOK");
			throw new NativeException("GIF codec error");
		}
		
		try {
			// The native side takes 1/100 s, so milliseconds are divided by 10 with integer
			// division: 250 ms becomes 25, and anything under 10 ms becomes 0.
			int retCode = aniGifAddFrame(bitmap, delay / 10, backgroundColor);
			if (retCode != 0)
				throw new CodedException("write", aniGifPath, retCode);
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			throw new NativeException(e);
		}
	}
			
	/**
	 * Close Animated GIF writer.
	 */
	public static void closeAniGif() throws CodedException {
		
		if (!nativeGifOK) {
			Logger.e(LBitmapCodec.class, "closeAniGif: native GIF Codec: !nativeGifOK");
			throw new NativeException("GIF codec error");
		}
		
		try {
			// Must follow openAniGif and the frame writes; a non-zero code is reported against the
			// stored path.
			int retCode = aniGifClose();
			if (retCode != 0) 
				throw new CodedException("write", aniGifPath, retCode);
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			throw new NativeException(e);
		}
	}
	
	//==== format ====
	
	public enum ImageFormat {
		/**
		 * Each code is the constant's declaration position, from 0 to 6.
		 */
		JPEG (0),
		PNG (1),
		GIF (2),
		BMP (3),
		WEBP (4),
		PDF (5),
		UNKNOWN (6);
		
		final int code;
		
		ImageFormat(int code) { this.code = code; }
	}
	
	public static String toMimeType(ImageFormat format) {
		
		if (format == ImageFormat.JPEG) return "image/jpeg";
		if (format == ImageFormat.PNG) return "image/png";
		if (format == ImageFormat.GIF) return "image/gif";
		if (format == ImageFormat.BMP) return "image/bmp";
		if (format == ImageFormat.WEBP) return "image/webp";
		if (format == ImageFormat.PDF) return "application/pdf";
		return "image/unknown";
	}
	
	public static ImageFormat fromMimeType(String contentType) {
		
		// A null content type gives UNKNOWN. Matching is exact and case-sensitive, and both jpg
		// and x-pdf aliases are accepted.
		if (contentType == null) return ImageFormat.UNKNOWN;
		
		if (contentType.equals("image/jpeg") || contentType.equals("image/jpg")) return ImageFormat.JPEG;
		if (contentType.equals("image/png")) return ImageFormat.PNG;
		if (contentType.equals("image/gif")) return ImageFormat.GIF;
		if (contentType.equals("image/bmp")) return ImageFormat.BMP;
		if (contentType.equals("image/webp")) return ImageFormat.WEBP;
		if (contentType.equals("application/pdf") || contentType.equals("application/x-pdf")) return ImageFormat.PDF;
		return ImageFormat.UNKNOWN;
	}
	
	public static String toExtension(ImageFormat format) {
		
		if (format == ImageFormat.JPEG) return ".jpg";
		if (format == ImageFormat.PNG) return ".png";
		if (format == ImageFormat.GIF) return ".gif";
		if (format == ImageFormat.BMP) return ".bmp";
		if (format == ImageFormat.WEBP) return ".webp";
		if (format == ImageFormat.PDF) return ".pdf";
		// Placeholder extension returned for UNKNOWN or null.
		return ".---";
	}
	
	public static String toDisplayName(ImageFormat format) {
		
		if (format == ImageFormat.JPEG) return "JPEG";
		if (format == ImageFormat.PNG) return "PNG";
		if (format == ImageFormat.GIF) return "GIF";
		if (format == ImageFormat.BMP) return "BMP";
		if (format == ImageFormat.WEBP) return "WEBP";
		if (format == ImageFormat.PDF) return "PDF";
		return "???";
	}
	
	/**
	 * Get ImageFormat value from displaying string name.
	 * @param name displaying name
	 * @return ImageFormat value
	 */
	public static ImageFormat fromDisplayName(String name) {
		
		// Matching is exact and case-sensitive against the names from toDisplayName. A null name
		// throws NullPointerException.
		if (name.equals("JPEG")) return ImageFormat.JPEG;
		if (name.equals("PNG")) return ImageFormat.PNG;
		if (name.equals("GIF")) return ImageFormat.GIF;
		if (name.equals("BMP")) return ImageFormat.BMP;
		if (name.equals("WEBP")) return ImageFormat.WEBP;
		if (name.equals("PDF")) return ImageFormat.PDF;
		return ImageFormat.UNKNOWN;
	}
	
}
