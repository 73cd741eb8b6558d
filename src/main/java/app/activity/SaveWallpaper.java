package app.activity;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.iuarshi.android.photo.editor.R;

import lib.error.CodedException;

/**
 * Sets the current bitmap as the device wallpaper. It skips any pre-save step, reports failures
 * under code 351 with the exception's message, and on success resets the source bitmap before
 * sending code 350 with no URI.
 */
public class SaveWallpaper extends ImageSaver {

    public SaveWallpaper(Context context) {
        super(context, 332, R.drawable.save_wallpaper);
    }

    @Override
    public void onBeforeSave() {
        finishSave();
    }

    @Override
    protected void onSaved() {
        final Bitmap cloned = getBitmap();
        final WallpaperManager wm = WallpaperManager.getInstance(getAppContext());
        try {
            wm.setBitmap(cloned);
        } catch (Exception cause) {
            cause.printStackTrace();
            String message = new CodedException(cause).describe(getAppContext());
            sendErrorWithCallback(351, message, null);
            return;
        }
        
        setSourceBitmap(cloned, null);
        sendUriResult(350, (Uri) null);
    }
}
