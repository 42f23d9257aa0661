package legacy.bd.io;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;

import legacy.bd.framework.ProgressDone;

/**
 * Reads a tab-separated text line by line, giving the fields of each line. I/O errors are thrown
 * as UncheckedIOException.
 */
public class TabbedStringArrayInputStream implements Closeable {
    private final BufferedReader in;
    private final boolean skipComments;
    private String[] pending;

    /**
     * @param progress     not reported to; the callers pass null
     * @param skipComments skip blank lines and lines starting with '#'
     */
    public TabbedStringArrayInputStream(Reader in, ProgressDone progress, boolean skipComments) {
        this.in = in instanceof BufferedReader ? (BufferedReader) in : new BufferedReader(in);
        this.skipComments = skipComments;
        pending = readNext();
    }

    public boolean hasNext() {
        return pending != null;
    }

    /** The fields of the next line, or null at the end. */
    public String[] next() {
        String[] result = pending;
        if (result != null) pending = readNext();
        return result;
    }

    public void close() {
        try {
            in.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String[] readNext() {
        try {
            String line = in.readLine();
            while (skipComments && line != null && (line.trim().isEmpty() || line.startsWith("#"))) {
                line = in.readLine();
            }
            return line == null ? null : TabbedIO.split(line);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
