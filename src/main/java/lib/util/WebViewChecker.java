/*
 * Only on API level 15 (ICE_CREAM_SANDWICH_MR1) does it try to open or create the app database
 * named webviewCache.db. Success reports false, and a null result or any Throwable reports true.
 * Every other API level reports false without touching storage.
 */
package lib.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import lib.log.Logger;

public class WebViewChecker {
    public static boolean isWebViewProbablyCorrupt(Context context) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            Logger.info(WebViewChecker.class, "isWebViewProbablyCorrupt: ICS");
            try {
                SQLiteDatabase database = context.openOrCreateDatabase("webviewCache.db", 0, null);
                if (database != null) {
                    database.close();
                    Logger.info(WebViewChecker.class, "isWebViewProbablyCorrupt: false");
                    return false;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            Logger.info(WebViewChecker.class, "isWebViewProbablyCorrupt: true");
            return true;
        }
        return false;
    }
}
