package legacy.bd.ui;

/** Thrown by a computation whose progress was cancelled. */
public class CancelledException extends RuntimeException {
    public CancelledException(String message) {
        super(message);
    }
}
