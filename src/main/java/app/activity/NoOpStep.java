/*
 * Re-encodes each image without changes. process decodes it with orientation applied and capped at
 * getMaxPixels, records the decoded size in the result, and saves it to the temp path in the
 * configured format and quality. The step has no settings and no panel, and it accepts any choice;
 * process does not call transform.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;

import app.database.AppDatabase;
import lib.error.CodedException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;

/**
 * SUPPORT: NoOp
 */
public class NoOpStep extends BaseImageTask {

    public NoOpStep(Context context, String requestId, String name)
    {// just copy source to temp
        super(context, requestId, name);
    }

    @Override
    public void readSettings(AppDatabase.Preset settings){
    }

    @Override
    public void writeSettings(AppDatabase.Preset settings){
    }

    @Override
    public void buildPanel(MediaPickerBase page, Context context)
    {
    }

    @Override
    public String applyChoice(MediaPickerBase page)
    {
        return null;
    }

    @Override
    protected Bitmap transform(ImageResult result, Bitmap baseBitmap)
    {
        return null;
    }

    @Override
    protected boolean process(ImageResult result)
    {
        Bitmap maxBitmap = decodeOriented(result, getMaxPixels());
        if (maxBitmap != null)
        {
            result.width = maxBitmap.getWidth();
            result.height = maxBitmap.getHeight();

            try
            {
                // The finally releases the decoded bitmap whether or not the save succeeds; true
                // means the file was written.
                LBitmapCodec.saveBitmap(maxBitmap, result.tempPath, result.settings.format, result.settings.quality, null);
            }
            catch (CodedException e)
            {
                setErrorMessage(getString(220) + ": #1");
                return false;
            }
            finally
            {
                BitmapUtils.recycleBitmap(maxBitmap);
                BitmapUtils.clearCache();
            }
            return true;
        }
        // The step fails here when decoding gives no bitmap.
        return false;
    }
}
