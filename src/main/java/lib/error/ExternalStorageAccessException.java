/*
 * Error for failed external-storage access; describe returns a localized text from LocaleManager
 * instead of the fixed message.
 */
package lib.error;

import android.content.Context;

import app.locale.LocaleManager;

public class ExternalStorageAccessException extends CodedException {

    public ExternalStorageAccessException() {
        super("LExternalStorageAccessException");
    }

    @Override
    public String describe(Context context) {
        return(LocaleManager.getString(context, 36));
    }
}
