package legacy.bd.io;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import legacy.bd.framework.ProgressDone;

/**
 * A tab-separated table whose first line holds the column names. Iterating (once) gives each
 * further line as a map from column name to cell; cells missing from a short line are absent
 * from its map and cells beyond the header are dropped.
 */
public class TabbedKeyValueStream implements Iterable<Map<String, String>>, Closeable {
    private final TabbedStringArrayInputStream in;
    private final List<String> keys;

    public TabbedKeyValueStream(File file) throws IOException {
        this(file.length(), new BufferedReader(new FileReader(file)), null, false);
    }

    /**
     * @param dataLength   size of the input; used only for progress, which is not reported
     * @param progress     the callers pass null
     * @param skipComments skip blank lines and lines starting with '#' (before the header, too)
     */
    public TabbedKeyValueStream(long dataLength, BufferedReader reader, ProgressDone progress, boolean skipComments) {
        in = new TabbedStringArrayInputStream(reader, progress, skipComments);
        String[] header = in.next();
        keys = header == null ? Collections.emptyList() : Collections.unmodifiableList(Arrays.asList(header));
    }

    /** The column names. */
    public Collection<String> keys() {
        return keys;
    }

    public Iterator<Map<String, String>> iterator() {
        return new Iterator<Map<String, String>>() {
            public boolean hasNext() {
                return in.hasNext();
            }

            public Map<String, String> next() {
                String[] cells = in.next();
                if (cells == null) throw new NoSuchElementException();
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < Math.min(cells.length, keys.size()); i++) row.put(keys.get(i), cells[i]);
                return row;
            }
        };
    }

    public void close() {
        in.close();
    }
}
