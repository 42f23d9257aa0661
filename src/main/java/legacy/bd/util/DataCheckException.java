package legacy.bd.util;

/** Input data failed a consistency check (for example an unknown chromosome). */
public class DataCheckException extends Exception {
    public DataCheckException(String message) {
        super(message);
    }
}
