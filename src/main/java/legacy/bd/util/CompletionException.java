package legacy.bd.util;

/**
 * Ends a job with a message meant for the user (it becomes the sample's status message).
 */
public class CompletionException extends RuntimeException {
    public CompletionException(String message) {
        super(message);
    }

    public CompletionException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    /** The message is the cause's message followed by msg, e.g. " when reading f". */
    public CompletionException(Throwable cause, String msg) {
        super(cause.getMessage() + msg, cause);
    }
}
