/*
 * Error that records the external storage state; the state appears in the message and, in
 * brackets, after the localized description.
 */
package lib.error;

import android.content.Context;

import app.locale.LocaleManager;

public class ExternalStorageNoneException extends CodedException {

    private String storageState;

    public ExternalStorageNoneException(String storageState) {
        super("LExternalStorageNoneException: " + storageState);
        this.storageState = storageState;
    }

    @Override
    public String describe(Context context) {
        return(LocaleManager.getString(context, 34) + "\n\n[ExternalStorageState: " + storageState + "]");
    }
}
