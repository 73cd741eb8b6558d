/*
 * Error for a missing file, holding the path and an optional detail. The message carries a fixed
 * prefix, while describe shows only the path plus the detail in parentheses when it is non-null.
 */
package lib.error;

import android.content.Context;

public class FileMissingException extends CodedException {

    private final String path;
    private final String detail;

    public FileMissingException(String path, String detail) {
        super("LFileNotFoundException: " + path + (detail != null ? " (" + detail + ")" : ""));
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
