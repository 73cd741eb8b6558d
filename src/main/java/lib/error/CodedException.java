/*
 * Exception that carries an integer error code. Most constructors get the code by passing the
 * finished message to LErrno.fromString. The three-argument constructor instead stores the given
 * code and builds its message with LErrno.toString. Subclasses override describe to give their own
 * text.
 */
package lib.error;

import android.content.Context;

import lib.io.LErrno;

public class CodedException extends Exception {

    /**
     * Stays 0 unless parsing or the three-argument constructor sets it.
     */
    private int errorCode = 0;

    public CodedException() {
        super("LException");
        parseErrorCode();
    }

    public CodedException(String message) {
        super(message);
        parseErrorCode();
    }

    public CodedException(String message1, String message2, int errorCode) {
        // Null parts are dropped, so message2 "/a" with message1 "open" gives "/a: open failed: "
        // followed by LErrno.toString(errorCode).
        super((message2 != null ? message2 + ": " : "") + (message1 != null ? message1 + " failed: " : "") + LErrno.toString(errorCode));
        this.errorCode = errorCode;
    }

    public CodedException(Throwable cause) {
        // cause must be non-null, because getMessage is called on it directly.
        super(cause.getMessage(), cause);
        parseErrorCode();
    }
    public CodedException(Throwable cause, String prefix) {
        super((cause.getMessage() != null ? cause.getMessage() : "") + " (" + prefix + ")", cause);
        parseErrorCode();
    }

    public int getErrorCode() {
        return(errorCode);
    }

    public boolean matchesCode(int checkedCode) {
        return(errorCode == checkedCode);
    }

    private void parseErrorCode() {
        errorCode = LErrno.fromString(getMessage());
    }

    /**
     * Shows the cause if there is one, otherwise this exception; context is not used here.
     */
    public String describe(Context context) {
        Throwable t = getCause();
        return(t != null ? t.toString() : this.toString());
    }
}
