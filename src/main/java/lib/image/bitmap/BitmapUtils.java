package lib.image.bitmap;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import lib.error.CodedException;
import lib.error.FileDecodeException;
import lib.error.FileMissingException;
import lib.error.OutOfMemoryException;
import lib.log.Logger;
import lib.storage.FileUtils;

/**
 * Static methods to help create, scale and modify Bitmap images.
 */
public class BitmapUtils {

    /** For receiving callback from {@link #decodeUri(Context, Uri, BitmapFactory.Options, boolean, boolean, BitmapUtils.OptionsCallback)}. */
    public interface OptionsCallback {
        void onOptionsDecoded(BitmapFactory.Options decodeOptions);
    }

    /**
     * Return new {@link android.graphics.BitmapFactory.Options} with specified values.
     *
     * @param inPreferredConfig {@link Bitmap.Config#RGB_565} | {@link Bitmap.Config#ARGB_8888}
     * @param inJustDecodeBounds {@code true} to load only the sizes and other meta data.
     */
    public static BitmapFactory.Options newDecodeOptions(final Bitmap.Config inPreferredConfig,
                                                         final boolean inJustDecodeBounds) {
        final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

        // These flags only have effect on older platforms and are ignored from level 21 on.
        if (Build.VERSION.SDK_INT < 21) {

            // allow the system to reclaim memory used by temporary Bitmaps
            decodeOptions.inPurgeable = true;
            decodeOptions.inInputShareable = true;
        }

        // Ignored from level 24 on, so decode quality and dithering are only set on older
        // platforms.
        if (Build.VERSION.SDK_INT < 24) {
            decodeOptions.inPreferQualityOverSpeed = true;

            // do not decode with the BitmapFactory dithering enabled
            decodeOptions.inDither = false;
        }

        // set the desired color format
        // IMPORTANT: set to supported Bitmap.Config
        decodeOptions.inPreferredConfig = inPreferredConfig;

        // prevent BitmapFactory from scaling the decoded Bitmap
        decodeOptions.inScaled = false;

        // disable sub-sampling while decoding
        decodeOptions.inSampleSize = 1;

        // only load sizes and other meta data from header
        decodeOptions.inJustDecodeBounds = inJustDecodeBounds;

        return decodeOptions;
    }

    /**
     * Returns new Bitmap created with passed parameters.
     *
     * @param width value of width
     * @param height value of height
     * @param config {@code Bitmap.Config.ARGB_8888} or {@code Bitmap.Config.RGB_565}
     * @return A valid Bitmap.
     */
    public static Bitmap createBitmap(final int width,
                                      final int height,
                                      final Bitmap.Config config) throws CodedException {

        try {
            final Bitmap bitmap = Bitmap.createBitmap(width, height, config);

            if (bitmap == null) {
                throw new OutOfMemoryException("bitmap=null,width=" + width + ",height=" + height);
            }

            // do not scale this bitmap
            bitmap.setDensity(Bitmap.DENSITY_NONE);

            return bitmap;

        } catch (OutOfMemoryError e) {
            e.printStackTrace();

            throw new OutOfMemoryException(e, "width=" + width + ",height=" + height);

        } catch (Exception e) {
            // This also catches the OutOfMemoryException thrown for a null result above and wraps
            // it in a plain CodedException, so that case reaches callers as the generic type.
            throw new CodedException(e);
        }
    }

    /**
     * Crops and returns new bitmap of the passed bitmap.
     *
     * @param bitmap This value must never be null.
     * @param x Starting X coordinate.
     * @param y Starting Y coordinate.
     * @param width New width.
     * @param height New height.
     * @param config Bitmap.Config.ARGB_8888 | Bitmap.Config.RGB_565
     */
    public static Bitmap cropBitmap(final Bitmap bitmap,
                                    final int x,
                                    final int y,
                                    final int width,
                                    final int height,
                                    final Bitmap.Config config)
                         throws CodedException {

        try {

            // first create the bitmap

            final Bitmap croppedBitmap = Bitmap.createBitmap(width, height, config);

            if (croppedBitmap == null) {
                throw new OutOfMemoryException("bitmap=null,width=" + width + ",height=" + height);
            }

            // do not scale this bitmap
            croppedBitmap.setDensity(Bitmap.DENSITY_NONE);


            // now draw the bitmap on the canvas

            final Canvas canvas = new Canvas(croppedBitmap);

            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(false);
            paint.setFilterBitmap(true);

            drawBitmapAt(canvas, bitmap, -x, -y, paint, false); // anti-aliasing disabled

            // Detaches the canvas so it does not keep a reference to the returned bitmap.
            releaseCanvas(canvas);

            return croppedBitmap;

        } catch (OutOfMemoryError e) {
            e.printStackTrace();

            // Returned bitmaps are always width by height; regions of the source outside the crop
            // come out transparent or black depending on the config.
            throw new OutOfMemoryException(e, "width=" + width + ",height=" + height);

        } catch (Exception e) {
            throw new CodedException(e);
        }
    }

    /**
     * Returns new Bitmap which is copy of the passed bitmap.
     *
     * @param sourceBitmap This value must never be null.
     * @param config {@code Config.ARGB_8888 | Bitmap.Config.RGB_565}
     * @param isMutable {@code true} to return a mutable bitmap.
     * @return A copy of the specified source bitmap.
     */
    public static Bitmap copyBitmap(final Bitmap sourceBitmap,
                                    final Bitmap.Config config,
                                    final boolean isMutable)
                         throws CodedException {

        try {
            // A null config or an unsupported conversion leads to a null result, reported below as
            // out of memory.
            final Bitmap destinationBitmap = sourceBitmap.copy(config, isMutable);

            if (destinationBitmap == null) {
                throw new OutOfMemoryException("bitmap=null,width=" + sourceBitmap.getWidth() + ",height=" + sourceBitmap.getHeight());
            }

            // do not scale this bitmap
            destinationBitmap.setDensity(Bitmap.DENSITY_NONE);

            return destinationBitmap;

        } catch (OutOfMemoryError e) {
            e.printStackTrace();

            throw new OutOfMemoryException(e, "width=" + sourceBitmap.getWidth() + ",height=" + sourceBitmap.getHeight());

        } catch (Exception e) {
            throw new CodedException(e);
        }
    }

    /**
     * Recycles the passed Bitmap.
     *
     * @param bitmap A valid Bitmap to be recycled.
     * @return Always {@code null}.
     */
    public static Bitmap recycleBitmap(final Bitmap bitmap) {

        // recycle the Bitmap
        if (bitmap != null) {
            bitmap.recycle();
        }

        // Returning null lets callers clear a field in one statement, as in b = recycleBitmap(b).
        return null;
    }

    /**
     * Does nothing.
     */
    public static void clearCache() {
    }

    /**
     * Release the passed Canvas.
     *
     * @param canvas A valid Canvas to be released.
     */
    public static void releaseCanvas(final Canvas canvas) {
        try {
            // detach the bitmap from the canvas
            canvas.setBitmap(null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws bitmap at specified offset onto the specified canvas.
     */
    public static void drawBitmapAt(final Canvas canvas,
                                    final Bitmap bitmap,
                                    final float left,
                                    final float top,
                                    final Paint paint,
                                    final boolean antiAlias) {

        // keeps track of the previous flag
        int aa = -1;

        if (paint != null) {
            final boolean isSet = paint.isAntiAlias();

            if (antiAlias != isSet) {
                // Stores the original flag as 1 or 0 so it can be restored after drawing; -1 means
                // nothing was changed.
                aa = isSet ? 1 : 0;

                // enable/disable anti-aliasing
                paint.setAntiAlias(antiAlias);
            }
        }

        canvas.drawBitmap(bitmap, left, top, paint);

        // Restoring the flag lets callers reuse the same Paint without this call changing it.
        if (aa >= 0) {
            // set the flag to its previous state
            paint.setAntiAlias(aa > 0);
        }
    }

    /**
     * Draws bitmap at specified source and destination rect onto the specified canvas.
     */
    public static void drawBitmapRect(final Canvas canvas,
                                      final Bitmap bitmap,
                                      final Rect sRect,
                                      final Rect dRect,
                                      final Paint paint,
                                      final boolean antiAlias) {

        // keeps track of the previous flag
        int aa = -1;

        if (paint != null) {
            final boolean isSet = paint.isAntiAlias();

            if (antiAlias != isSet) {
                aa = isSet ? 1 : 0;

                // enable/disable anti-aliasing
                paint.setAntiAlias(antiAlias);
            }
        }

        canvas.drawBitmap(bitmap, sRect, dRect, paint);

        if (aa >= 0) {
            // set the flag to its previous state
            paint.setAntiAlias(aa > 0);
        }
    }

    /**
     * Draws bitmap at specified source and destinationF rect onto the specified canvas.
     */
    public static void drawBitmapRectF(final Canvas canvas,
                                       final Bitmap bitmap,
                                       final Rect sRect,
                                       final RectF dRect,
                                       final Paint paint,
                                       final boolean antiAlias) {

        // keeps track of the previous flag
        int aa = -1;

        if (paint != null) {
            final boolean isSet = paint.isAntiAlias();

            if (antiAlias != isSet) {
                aa = isSet ? 1 : 0;

                // enable/disable anti-aliasing
                paint.setAntiAlias(antiAlias);
            }
        }

        canvas.drawBitmap(bitmap, sRect, dRect, paint);

        if (aa >= 0) {
            // set the flag to its previous state
            paint.setAntiAlias(aa > 0);
        }
    }

    /**
     * Draws bitmap at specified matrix onto the specified canvas.
     */
    public static void drawBitmapMatrix(final Canvas canvas,
                                        final Bitmap bitmap,
                                        final Matrix matrix,
                                        final Paint paint,
                                        final boolean antiAlias) {

        // keeps track of the previous flag
        int aa = -1;

        if (paint != null) {
            final boolean isSet = paint.isAntiAlias();

            if (antiAlias != isSet) {
                aa = isSet ? 1 : 0;

                // enable/disable anti-aliasing
                paint.setAntiAlias(antiAlias);
            }
        }

        canvas.drawBitmap(bitmap, matrix, paint);

        if (aa >= 0) {
            // set the flag to its previous state
            paint.setAntiAlias(aa > 0);
        }
    }

    /**
     * Calculate an inSampleSize for use in a
     * {@link BitmapFactory.Options} object when decoding
     * bitmaps using the decode* methods from {@link BitmapFactory}.
     * <p>
     * e.g. a sample size of 2 on a 400 x 200 bitmap returns a 200 x 100 bitmap.
     *
     * @param width Raw width of the image.
     * @param height Raw height of the image.
     * @param maxPixels Desired max pixels of the resized bitmap; or specify 0 to ignore.
     * @return sample size that is a power of 2 and for use with {@link BitmapFactory.Options#inSampleSize}.
     */
    public static int calculateInSampleSize(final int width,
                                            final int height,
                                            final long maxPixels) {

        int inSampleSize = 1;

        // The product is computed in int before the comparison, so it can overflow for very large
        // dimensions; maxPixels of 0 or less skips sampling and returns 1.
        if ((maxPixels > 0) && ((width * height) >= maxPixels)) {

            // calculate the linear ratio of the image to the desired size
            final double thumbnailRatio = Math.sqrt(((float) width * height) / maxPixels);

            // calculate sample size as a power of 2
            // e.g. pow(2,1) is 2, pow(2,2) is 4, pow(2,3) is 8

            inSampleSize = (int) Math.pow(2, (int) (Math.log10(thumbnailRatio) / Math.log10(2)));

            // thumbnail ratio can give a fraction result
            if (inSampleSize < thumbnailRatio) {
                // Doubling to the next power of two keeps the decoded pixel count at or below
                // maxPixels; in the example 2 becomes 4, giving 1000x750.
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Calculate an inSampleSize for use in a
     * {@link BitmapFactory.Options} object when decoding
     * bitmaps using the decode* methods from {@link BitmapFactory}.
     * <p>
     * e.g. a sample size of 2 on a 400 x 200 bitmap returns a 200 x 100 bitmap.
     *
     * @param inWidth Raw width of the image.
     * @param inHeight Raw height of the image.
     * @param outWidth Desired width of the image.
     * @param outHeight Desired height of the image.
     * @param crop {@code true} to not round the sample size up.
     */
    public static int computeSampleSize(final int inWidth,
                                        final int inHeight,
                                        final int outWidth,
                                        final int outHeight,
                                        final boolean crop) {

        // ratio of input to output size
        final double widthRatio = Math.max(((float) inWidth) / ((float) outWidth), ((float) inHeight) / ((float) outHeight));

        // An outWidth or outHeight of 0 makes the float division infinite, so the ratio exceeds 1
        // and the cast of the huge power yields Integer.MAX_VALUE.
        int inSampleSize = 1; // do not scale bitmap

        if (widthRatio > 1) {

            // calculate sample size as a power of 2
            // e.g. pow(2,1) is 2, pow(2,2) is 4, pow(2,3) is 8
            inSampleSize = (int) Math.pow(2, (int) (Math.log10(widthRatio) / Math.log10(2)));

            // width ratio can give a fraction result, round up unless cropping
            if (!crop && (inSampleSize < widthRatio)) {
                // With crop the sample is rounded down, so the decoded image stays at least as
                // large as the output and can be cropped; e.g. 3000x2000 to 1000x1000 gives ratio
                // 3, so 2 with crop and 4 without.
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Returns indication whether passed {@link Bitmap.Config} is any of the supported configs.
     * <p>
     * <ul>
     * <li>{@link Bitmap.Config#ARGB_8888} - each pixel is stored on 4 bytes.
     * <li>{@link Bitmap.Config#RGB_565} - each pixel is stored on 2 bytes and only the
     *                                     RGB channels are encoded.
     * </ul>
     *
     * @param config value to be checked.
     * @return {@code true} if supported.
     */
    public static boolean isSupportedConfig(final Bitmap.Config config) {

        Logger.log(BitmapUtils.class, "Bitmap.Config = " + config);

        // RGB_565 does not have an alpha channel
        return (config != null) && ((config == Bitmap.Config.ARGB_8888) || (config == Bitmap.Config.RGB_565));
    }

    /**
     * Returns a bitmap decoded from the specified uri.
     * <p>
     * If {@code decodeOptions.inJustDecodeBounds} is set, the header is decoded first
     * and the options are passed to the callback; without a callback the bitmap is not decoded.
     *
     * @param context Valid application context.
     * @param uri Uri of the bitmap to be decoded.
     * @param decodeOptions Options that control the decoders.
     * @param decodeBitmap {@code false} to only decode the header and return {@code null}.
     * @param checkConfig Check the bitmap config and convert it to a supported format.
     * @param optionsCallback Callback interface for receiving the decode options.
     * @return The decoded Bitmap, or {@code null} if it was not decoded.
     */
    public static Bitmap decodeUri(final Context context,
                                   final Uri uri,
                                   final BitmapFactory.Options decodeOptions,
                                   boolean decodeBitmap,
                                   final boolean checkConfig,
                                   final OptionsCallback optionsCallback)
                         throws CodedException {

        if (uri == null) {
            // A null uri is reported as missing rather than as a decode failure.
            throw new FileMissingException(null, null);
        }

        Bitmap bitmap = null;

        AssetFileDescriptor assetFileDescriptor = null;

        try {
            // A header-only pass needs its own descriptor because the stream position is consumed
            // by the first decode; the descriptor is closed and reopened before the full decode.
            if (decodeOptions.inJustDecodeBounds) {
                assetFileDescriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");

                if (assetFileDescriptor == null) {
                    // Some content providers return null instead of throwing when the uri cannot
                    // be opened.
                    throw new FileDecodeException(uri.toString(), FileUtils.getPathSafely(context, uri));
                }

                // decode only the header using BitmapFactory - bounds is null
                BitmapFactory.decodeFileDescriptor(assetFileDescriptor.getFileDescriptor(), null, decodeOptions);

                if (optionsCallback != null) {
                    // The callback may change decodeOptions, such as inSampleSize or
                    // inPreferredConfig, before the full decode reuses the same object.
                    optionsCallback.onOptionsDecoded(decodeOptions);

                } else {
                    // cannot send the options back to the caller, do not go further
                    decodeBitmap = false;
                }

                try {
                    assetFileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Cleared so the finally block does not close the same descriptor a second time.
                assetFileDescriptor = null;
            }

            if (!decodeBitmap) {
                // caller wanted us to load header only then we are done
                return bitmap;
            }

            assetFileDescriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");

            if (assetFileDescriptor == null) {
                throw new FileDecodeException(uri.toString(), FileUtils.getPathSafely(context, uri));
            }

            // now we are ready to return the bitmap
            decodeOptions.inJustDecodeBounds = false;

            final Bitmap decodedBitmap = BitmapFactory.decodeFileDescriptor(assetFileDescriptor.getFileDescriptor(), null, decodeOptions);

            if (decodedBitmap == null) {
                throw new FileDecodeException(uri.toString(), FileUtils.getPathSafely(context, uri));
            }

            // check the config format
            if (!checkConfig || isSupportedConfig(decodedBitmap.getConfig())) {
                bitmap = decodedBitmap;

            } else {
                Logger.log(BitmapUtils.class, "converting Bitmap.Config");

                try {
                    // Converts to the caller's preferred config, so inPreferredConfig must itself
                    // be a supported config for the check to mean anything.
                    bitmap = copyBitmap(decodedBitmap, decodeOptions.inPreferredConfig, true);

                } finally {
                    // The decoded bitmap is recycled even if the copy fails, so no
                    // unsupported-format bitmap outlives this call.
                    recycleBitmap(decodedBitmap);

                    clearCache();
                }
            }

            // do not scale this bitmap ever
            bitmap.setDensity(Bitmap.DENSITY_NONE);

        } catch (OutOfMemoryError e) {
            throw new OutOfMemoryException(e);

        } catch (FileNotFoundException e) {
            // Opening a content uri that does not exist surfaces as FileNotFoundException and is
            // mapped to the missing-file error.
            throw new FileMissingException(uri.toString(), FileUtils.getPathSafely(context, uri));

        } catch (CodedException e) {
            // Rethrown as is so the specific coded types raised above are not wrapped by the
            // generic catch below.
            throw e;

        } catch (Exception e) {
            throw new CodedException(e);

        } finally {
            if (assetFileDescriptor != null) {
                try {
                    assetFileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    /**
     * Returns a bitmap decoded from the specified file.
     * <p>
     * If {@code decodeOptions.inJustDecodeBounds} is set, the header is decoded first
     * and the options are passed to the callback; without a callback the bitmap is not decoded.
     *
     * @param filename Absolute path to the bitmap.
     * @param decodeOptions Options that control the decoders.
     * @param decodeBitmap {@code false} to only decode the header and return {@code null}.
     * @param checkConfig Check the bitmap config and convert it to a supported format.
     * @param optionsCallback Callback interface for receiving the decode options.
     * @return The decoded Bitmap, or {@code null} if it was not decoded.
     */
    public static Bitmap decodeFile(final String filename,
                                    final BitmapFactory.Options decodeOptions,
                                    boolean decodeBitmap,
                                    final boolean checkConfig,
                                    final OptionsCallback optionsCallback)
                         throws CodedException {

        // Only null is checked here; an empty or nonexistent path fails when it is opened and
        // becomes FileMissingException.
        if (filename == null) {
            throw new FileMissingException(null, null);
        }

        ParcelFileDescriptor parcelFileDescriptor = null;

        Bitmap bitmap = null;

        try {
            // prepare to open
            parcelFileDescriptor = ParcelFileDescriptor.open(new File(filename), ParcelFileDescriptor.MODE_READ_ONLY);

            // Unlike decodeUri, the same descriptor serves both passes, so the full decode depends
            // on BitmapFactory reading from the descriptor's current state.
            if (decodeOptions.inJustDecodeBounds) {

                // decode only the header using BitmapFactory
                BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(), null, decodeOptions);

                if (optionsCallback != null) {
                    optionsCallback.onOptionsDecoded(decodeOptions);

                } else {
                    // cannot send the options back to the caller, do not go further
                    decodeBitmap = false;
                }
            }

            if (!decodeBitmap) {
                // caller wanted us to load header only then we are done
                return bitmap;
            }

            // now we are ready to return the bitmap
            decodeOptions.inJustDecodeBounds = false;

            final Bitmap decodedBitmap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(), null, decodeOptions);

            if (decodedBitmap == null) {
                throw new FileDecodeException(filename, filename);
            }

            // check the config format
            if (!checkConfig || isSupportedConfig(decodedBitmap.getConfig())) {
                bitmap = decodedBitmap;

            } else {
                Logger.log(BitmapUtils.class, "converting Bitmap.Config");

                try {
                    bitmap = copyBitmap(decodedBitmap, decodeOptions.inPreferredConfig, true);

                } finally {
                    recycleBitmap(decodedBitmap);

                    clearCache();
                }
            }

            // do not scale this bitmap ever
            bitmap.setDensity(Bitmap.DENSITY_NONE);

        } catch (OutOfMemoryError e) {
            throw new OutOfMemoryException(e);

        } catch (FileNotFoundException e) {
            throw new FileMissingException(filename, filename);

        } catch (CodedException e) {
            throw e;

        } catch (Exception e) {
            throw new CodedException(e);

        } finally {
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    /**
     * Returns a bitmap scaled and re-sampled to fit in received width and height.
     *
     * @param inputBitmap Valid Bitmap.
     * @param outWidth Desired width of the bitmap.
     * @param outHeight Desired height of the bitmap.
     * @param keepAspect Keep the scaled bitmap's aspects.
     * @return New Bitmap scaled and re-sampled.
     */
    public static Bitmap scaleBitmapKeepAspect(final Bitmap inputBitmap,
                                               final int outWidth,
                                               final int outHeight,
                                               final boolean keepAspect)
                         throws CodedException {

        // cache input bitmap width and height
        final int inWidth = inputBitmap.getWidth();
        final int inHeight = inputBitmap.getHeight();

        // return a copy if width and height match

        if ((outWidth == inWidth) && (outHeight == inHeight)) {
            // Returns a mutable copy rather than the input, so the caller always owns and may
            // recycle the result.
            return copyBitmap(inputBitmap, inputBitmap.getConfig(), true);
        }

        final Bitmap bitmap = createBitmap(outWidth, outHeight, inputBitmap.getConfig());

        float scaleX = (float) outWidth / inWidth;
        float scaleY = (float) outHeight / inHeight;
        float x = 0f;
        float y = 0f;

        if (keepAspect) {

            // use the smaller scale for both axes
            scaleX = Math.min(scaleX, scaleY);
            scaleY = scaleX; // already calculated scaleX

            // center the input bitmap within out
            x = (outWidth / scaleX - inWidth) / 2F;
            // The offset is in pre-scale canvas units, hence division by the scale; e.g. 200x100
            // into 100x100 gives scale 0.5 and y = (200 - 100) / 2 = 50.
            y = (outHeight / scaleY - inHeight) / 2F;
        }

        // create canvas onto which we will draw the input bitmap
        final Canvas canvas = new Canvas(bitmap);

        // Scaling before drawing means the x and y offsets are multiplied by the scale as well.
        canvas.scale(scaleX, scaleY);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true); // helps to keep the bitmap integrity

        drawBitmapAt(canvas, inputBitmap, x, y, paint, false);

        releaseCanvas(canvas);

        return bitmap;
    }

    /**
     * Returns a bitmap center cropped to fit in received width and height.
     * <p>
     * The image is scaled until it covers the output, then the center is kept.
     *
     * @param inputBitmap Valid Bitmap.
     * @param outWidth Desired width of the bitmap.
     * @param outHeight Desired height of the bitmap.
     * @return New Bitmap scaled and re-sampled.
     */
    public static Bitmap scaleBitmapCenterCrop(final Bitmap inputBitmap,
                                               final int outWidth,
                                               final int outHeight)
                         throws CodedException {

        // cache input bitmap width and height
        final int inWidth = inputBitmap.getWidth();
        final int inHeight = inputBitmap.getHeight();

        // return a copy if width and height match

        if ((outWidth == inWidth) && (outHeight == inHeight)) {
            return copyBitmap(inputBitmap, inputBitmap.getConfig(), true);
        }

        final Bitmap bitmap = createBitmap(outWidth, outHeight, inputBitmap.getConfig());

        final float scaleX = (float) outWidth / inWidth;
        final float scaleY = (float) outHeight / inHeight;

        // scale so the bitmap covers the output
        final float scale = Math.max(scaleX, scaleY);

        // center the input bitmap within out
        final float x = (outWidth / scale - inWidth) / 2F;
        // With scale from max, one offset is negative so the overflow is cut off equally on both
        // sides; e.g. 200x100 into 100x100 gives scale 1 and x = -50.
        final float y = (outHeight / scale - inHeight) / 2F;

        // create canvas onto which we will draw the input bitmap
        final Canvas canvas = new Canvas(bitmap);

        canvas.scale(scale, scale);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true); // helps to keep the bitmap integrity


        drawBitmapAt(canvas, inputBitmap, x, y, paint, false);

        releaseCanvas(canvas);

        return bitmap;
    }

    /**
     * Returns new bitmap rotated by the received degrees.
     *
     * @param inputBitmap Valid Bitmap to be rotated.
     * @param degrees Degrees to rotate the bitmap.
     * @param mirror Mirror the bitmap horizontal.
     * @return New bitmap rotated.
     */
    public static Bitmap rotateBitmap(final Bitmap inputBitmap,
                                      final float degrees,
                                      final boolean mirror) throws CodedException {

        // cache current bitmap width and height
        final int w = inputBitmap.getWidth();
        final int h = inputBitmap.getHeight();

        int bitmapWidth = w;
        int bitmapHeight = h;

        if (degrees != 0F) {
            // size of the rotated bounds
            final int[] size = rotatedBounds(w, h, degrees);

            bitmapWidth = size[0];
            bitmapHeight = size[1];
        }

        // offset that centers the input bitmap
        final float x = (bitmapWidth - w) / 2f;
        final float y = (bitmapHeight - h) / 2f;

        // create bitmap with the calculated width and height
        final Bitmap bitmap = createBitmap(bitmapWidth, bitmapHeight, inputBitmap.getConfig());

        // create canvas onto which we will draw the bitmap
        final Canvas canvas = new Canvas(bitmap);

        if (mirror) {
            // mirror horizontally around the center
            canvas.scale(-1, 1, bitmapWidth / 2f, bitmapHeight / 2f);
        }

        // rotate the canvas before calling drawBitmapAt
        canvas.rotate(degrees, bitmapWidth / 2f, bitmapHeight / 2f);

        // anti-alias only when the angle is not a multiple of 90 degrees
        drawBitmapAt(canvas, inputBitmap, x, y, null, degrees % 90 != 0);

        releaseCanvas(canvas);

        return bitmap;
    }

    /**
     * Returns new Bitmap dimension rotated from passed width and height.
     *
     * @param width A non-negative integer.
     * @param height A non-negative integer.
     * @param degrees Degrees of rotation.
     * @return New Bitmap dimension from rotating passed dimension.
     */
    public static int[] rotatedBounds(final int width,
                                      final int height,
                                      final float degrees) {

        final float w2 = width / 2f;
        final float h2 = height / 2f;

        // A--B
        // |  |
        // C--D

        final PointF[] dims = {
                new PointF(-w2, +h2), // A
                new PointF(+w2, +h2), // B
                new PointF(-w2, -h2), // C
                new PointF(+w2, -h2), // D
        };

        float minX = 0;
        float minY = 0;
        float maxX = 0;
        float maxY = 0;

        // Degrees may be any value, including negative or above 360; only the sine and cosine are
        // used.
        final double radians = (degrees * Math.PI) / 180;

        final float cos = (float) Math.cos(radians);
        final float sin = (float) Math.sin(radians);



        // rotate each of the rectangle coordinates

        for (int i = 0; i < dims.length; i++) {

            final float x = dims[i].x;
            final float y = dims[i].y;

            // rotation about origin (0, 0)
            // new x = x * cos(A) + y * sin(A)
            // new y = -x * sin(A) + y * cos(A)

            final float x1 = (x * cos) + (y * sin);
            final float y1 = (-x * sin) + (y * cos);

            // this will take care of getting the min and max after rotation

            if (i == 0) {
                // Seeds the extremes from the first corner so the zero initial values do not widen
                // the box.
                maxX = minX = x1;
                maxY = minY = y1;
            }

            minX = Math.min(minX, x1);
            minY = Math.min(minY, y1);

            maxX = Math.max(maxX, x1);
            maxY = Math.max(maxY, y1);
        }

        // the new dimension is the extent of the rotated corners

        final int newWidth = (int) (maxX - minX);
        final int newHeight = (int) (maxY - minY);

        return new int[] {newWidth, newHeight};
    }

    /** Center a rectangle on a point and move it inside a bounds rectangle; the result is written to the passed out rectangle.
     *
     * @param out Rectangle to be centered; receives the result.
     * @param bounds Valid non-null bounds.
     * @param px X-position of the center point.
     * @param py Y-position of the center point.
     * @param outWidth Desired width of rectangle to be centered.
     * @param outHeight Desired height of rectangle to be centered.
     * @param crop {@code true} to scale the size down keeping its aspect; otherwise each side is clamped.
     */
    public static void centerRectWithin(final Rect out,
                                        final Rect bounds,
                                        final int px,
                                        final int py,
                                        final int outWidth,
                                        final int outHeight,
                                        final boolean crop) {

        int w = outWidth;
        int h = outHeight;

        if (crop) {

            // resize the rectangle if greater than bounds dimension

            if ((w > bounds.width()) || (h > bounds.height())) {
                final float scale = Math.min(
                        ((float) bounds.width()) / w,
                        ((float) bounds.height()) / h);

                // The multiply is done in float and truncated back to int, so each side ends no
                // larger than its bound while the aspect ratio is kept approximately.
                w *= scale;
                h *= scale;
            }

        } else {

            if (w > bounds.width()) {
                w = bounds.width();
            }

            if (h > bounds.height()) {
                h = bounds.height();
            }
        }

        // center the rectangle on (px, py)
        out.left = px - (w / 2);
        out.top = py - (h / 2);
        out.right = out.left + w;
        out.bottom = out.top + h;

        int x = 0;
        int y = 0;

        // Left takes precedence; if the rectangle is still wider than bounds it is aligned to the
        // left and top edges.
        if (out.left < bounds.left) {
            x = bounds.left - out.left;

        } else if (out.right > bounds.right) {
            x = bounds.right - out.right;
        }

        if (out.top < bounds.top) {
            y = bounds.top - out.top;

        } else if (out.bottom > bounds.bottom) {
            y = bounds.bottom - out.bottom;
        }

        // move the rectangle back inside the bounds
        out.offset(x, y);
    }
}
