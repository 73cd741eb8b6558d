/*
 * Error for a file that could not be decoded, holding the path and an optional detail. The message
 * adds a fixed prefix, while describe shows only the path plus the detail in parentheses when it
 * is non-null.
 */
package lib.error;

import android.content.Context;

public class FileDecodeException extends CodedException {

    private final String path;
    private final String detail;

    public FileDecodeException(String path, String detail) {
        super("LFileDecodeException: " + path + (detail != null ? " (" + detail + ")" : ""));
        this.path = path;
        this.detail = detail;
    }

    public String getDetail() {
        return(detail);
    }

    @Override
    public String describe(Context context) {
        return("" + path + (detail != null ? " (" + detail + ")" : ""));
    }
}
