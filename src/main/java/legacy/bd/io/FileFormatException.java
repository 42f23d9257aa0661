package legacy.bd.io;

/** A file is missing or does not have the expected format. */
public class FileFormatException extends Exception {
    public FileFormatException(String message) {
        super(message);
    }
}
