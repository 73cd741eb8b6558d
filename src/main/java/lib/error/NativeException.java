/*
 * Error for native failures; each constructor defers to CodedException, which parses the error
 * code from the message.
 */
package lib.error;

public class NativeException extends CodedException {

    public NativeException() {
        super("LNativeException");
    }

    public NativeException(String message) {
        super(message);
    }

    public NativeException(Throwable cause) {
        super(cause);
    }
}
