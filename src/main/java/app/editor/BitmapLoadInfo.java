/*
 * Works out how to decode one image within a pixel budget, offering two choices: index 0 decodes
 * as ARGB_8888 with an eighth of the budget, and index 1 decodes as RGB_565 with a quarter. The
 * constructor computes a sample size for each choice from the bounds already in the given options.
 * It keeps index 1 only if its sample size differs from index 0's. setSampleIndex then writes the
 * chosen sample size and config into that same options object, which getOptions returns for the
 * decode.
 */
package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import lib.log.Logger;
import lib.image.bitmap.BitmapUtils;
import app.locale.LocaleManager;

//
// constructor's argument
//   uri: image uri
//   opts: loaded bitmap's bounds
//   totalPixels: pixel budget, divided into per-config limits
//
public class BitmapLoadInfo {

    private final Uri uri;
    private final BitmapFactory.Options options;

    private final int[] sampleSizes = new int[2];
    private final long[] maxPixels = new long[2];
    private final Bitmap.Config[] configs = new Bitmap.Config[2];
    private final int[] messageIds = new int[2];

    private final int[] usableSampleIndices;
    private final long[] pixelLimits;
    private int sampleIndex = 0;

    public BitmapLoadInfo(Uri uri, BitmapFactory.Options opts, long totalPixels) {

        int[] sampleIndices = new int[2];
        this.pixelLimits = new long[2];

        // An RGB_565 pixel takes half the bytes of an ARGB_8888 pixel, so index 1 gets twice the
        // pixels. For example, a budget of 32,000,000 gives limits of 4,000,000 and 8,000,000,
        // logged below as 2000x2000/2828x2828.
        this.pixelLimits[0] = totalPixels / 8L;
        this.pixelLimits[1] = totalPixels / 4L;

        int maxSize0 = (int)Math.sqrt(this.pixelLimits[0]);
        int maxSize1 = (int)Math.sqrt(this.pixelLimits[1]);
        Logger.log(getClass(), "PhotoViewLoadBitmapInfo: max image size=" + maxSize0 + "x" + maxSize0 + "/" + maxSize1 + "x"+ maxSize1);

        // for loading bitmap
        this.uri = uri;
        // The caller's options object is kept as is and changed later by setSampleIndex. Its
        // outWidth and outHeight must already hold the image bounds.
        this.options = opts;
        // The options are reused for the real decode, so bounds-only mode is switched off here.
        this.options.inJustDecodeBounds = false;

        // index 0 -> ARGB_8888, index 1 -> RGB_565
        sampleSizes[0] = BitmapUtils.calculateInSampleSize(
                opts.outWidth, opts.outHeight, pixelLimits[0]);
        maxPixels[0] = pixelLimits[0];
        configs[0] = Bitmap.Config.ARGB_8888;

        sampleSizes[1] = BitmapUtils.calculateInSampleSize(
                opts.outWidth, opts.outHeight, pixelLimits[1]);
        maxPixels[1] = pixelLimits[1];
        configs[1] = Bitmap.Config.RGB_565;

        // create sample selection list
        sampleIndices[0] = 0;
        int count = 1;
        // If both budgets give the same sample size, RGB_565 would only lose color at the same
        // resolution, so only index 0 is offered.
        if(sampleSizes[0] != sampleSizes[1]) {
            sampleIndices[1] = 1;
            count++;
        }

        usableSampleIndices = new int[count];
        for(int i = 0; i < count; i++) {
            usableSampleIndices[i] = sampleIndices[i];
        }

        // set parameters
        messageIds[0] = 181;
        messageIds[1] = 182;
        // Puts index 0's sample size and config into the options, so they are ready to decode
        // before any other choice is made.
        setSampleIndex(0);

        Logger.log(getClass(), "mSampleSize=" + sampleSizes[0] + "/" + sampleSizes[1]
                + ",mMaxPixels=" + maxPixels[0] + "/" +  maxPixels[1]
                + ",mBitmapConfig=" + configs[0]  + "/" + configs[1]);
    }

    public Uri getUri() {
        return uri;
    }

    public int getWidth() {
        return options.outWidth;
    }

    public int getHeight() {
        return options.outHeight;
    }

    /**
     * Integer division, so a 4000-pixel width with sample size 3 gives 1333.
     */
    public int getSampledWidth(int index) {
        return options.outWidth / sampleSizes[index];
    }

    public int getSampledHeight(int index) {
        return  options.outHeight / sampleSizes[index];
    }

    /**
     * Follows the index last passed to setSampleIndex, unlike the getters that take an explicit
     * index.
     */
    public long getMaxPixels() {
        return maxPixels[sampleIndex];
    }

    public int[] getUsableSampleIndices() {
        return usableSampleIndices;
    }

    public int getSampleSize(int index) {
        return sampleSizes[index];
    }

    public String getMessage(Context context, int index) {
        return LocaleManager.getString2(context, messageIds[index]);
    }

    /**
     * Index must be 0 or 1. Writes into the shared options, so any later decode with getOptions
     * uses this choice.
     */
    public void setSampleIndex(int index) {
        this.sampleIndex = index;
        options.inSampleSize = sampleSizes[sampleIndex];
        options.inPreferredConfig = configs[sampleIndex];
    }

    public BitmapFactory.Options getOptions() {
        return options;
    }

    public Bitmap.Config getPreferredConfig() {
        return options.inPreferredConfig;
    }
}
