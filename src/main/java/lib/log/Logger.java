package lib.log;

import android.util.Log;

public final class Logger {

    /**
     * Tags each entry with the caller class's simple name.
     */
    public static int info(Class<?> cls, String msg) {
        return Log.i(cls.getSimpleName(), msg);
    }

    public static int error(Class<?> cls, String msg) {
        return Log.e(cls.getSimpleName(), msg);
    }
}
