/*
 * Error for out-of-memory cases whose constructors mirror CodedException; the cause-and-prefix
 * form appends the prefix in parentheses to the cause's message.
 */
package lib.error;

public class OutOfMemoryException extends CodedException {

    public OutOfMemoryException() {
        super("LOutOfMemoryException");
    }
    public OutOfMemoryException(String message) {
        super(message);
    }
    public OutOfMemoryException(Throwable cause) {
        super(cause);
    }
    public OutOfMemoryException(Throwable cause, String prefix) {
        super(cause, prefix);
    }
}
