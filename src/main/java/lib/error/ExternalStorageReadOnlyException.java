/*
 * Error for read-only external storage; describe returns a localized text from LocaleManager
 * rather than the fixed message.
 */
package lib.error;

import android.content.Context;

import app.locale.LocaleManager;

public class ExternalStorageReadOnlyException extends CodedException {

    public ExternalStorageReadOnlyException() {
        super("LExternalStorageReadOnlyException");
    }

    @Override
    public String describe(Context context) {
        return(LocaleManager.getString(context, 35));
    }
}
