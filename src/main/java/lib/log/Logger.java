/*
 * Static wrappers over android.util.Log that tag each message with the given class's simple name
 * and return Log's result. debug, d and log all go to Log.d, and e and logError go to Log.e.
 */
package lib.log;

import android.util.Log;

public final class Logger {

    public static int info(Class<?> cls, String msg) {
        return Log.i(cls.getSimpleName(), msg);
    }

    public static int error(Class<?> cls, String msg) {
        return Log.e(cls.getSimpleName(), msg);
    }

    public static int log(Class<?> cls, String msg) {
        return Log.d(cls.getSimpleName(), msg);
    }

    public static int debug(Class<?> cls, String msg) {
        return log(cls, msg);
    }

    public static int d(Class<?> cls, String msg) {
        return log(cls, msg);
    }

    public static int e(Class<?> cls, String msg) {
        return error(cls, msg);
    }

    public static int logError(Class<?> cls, String msg) {
        return error(cls, msg);
    }
}
