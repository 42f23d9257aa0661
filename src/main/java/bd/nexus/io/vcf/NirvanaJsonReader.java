/*
 * Iterates lazily over Nirvana's line-oriented JSON, parsing one position per line with Gson so
 * the whole output is never held in memory. The constructor reads the header line and reads ahead
 * the first position line. next parses the stored line and then reads one more, so hasNext only
 * checks the stored line.
 */
package bd.nexus.io.vcf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.NoSuchElementException;

import bd.dbentities.io.iae.gson.IAEExclusionStrategy;
import bd.dbentities.io.iae.gson.IAEPosition;
import bd.domainentities.core.NirvanaHeader;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

/**
 * Reads Nirvana's JSON output: the first line holds the header ({"header":{...},"positions":[), then
 * each line one position, up to the line that closes the array.
 */
class NirvanaJsonReader implements Iterator<IAEPosition> {
    /**
     * The header is taken by cutting the first line just before this marker and closing the object
     * with "}".
     */
    private static final String POSITIONS = ",\"positions\":[";

    private final BufferedReader in;
    private final Gson gson;
    private final NirvanaHeader header;
    private String next;

    /** An empty output gives no header and no positions. */
    NirvanaJsonReader(InputStream json, IAEExclusionStrategy exclusionStrategy) throws IOException {
        in = new BufferedReader(new InputStreamReader(json, StandardCharsets.UTF_8));
        gson = new GsonBuilder().setExclusionStrategies(exclusionStrategy).create();
        String first = in.readLine();
        // Example: {"header":{"a":1},"positions":[ is cut to {"header":{"a":1} and then gets "}".
        // A first line without the marker leaves the header null and yields no positions.
        int end = first == null ? -1 : first.indexOf(POSITIONS);
        header = end < 0 ? null : gson.fromJson(
                JsonParser.parseString(first.substring(0, end) + "}").getAsJsonObject().get("header"), NirvanaHeader.class);
        if (end >= 0) advance();
    }

    public NirvanaHeader getHeader() {
        return header;
    }

    @Override
    public boolean hasNext() {
        return next != null;
    }

    @Override
    public IAEPosition next() {
        if (next == null) throw new NoSuchElementException();
        // Parsing happens before advance, so a malformed line throws without moving past it.
        IAEPosition position = gson.fromJson(next, IAEPosition.class);
        try {
            advance();
        } catch (IOException e) {
            // Iterator.next cannot throw checked exceptions, so read errors are wrapped.
            throw new UncheckedIOException(e);
        }
        return position;
    }

    private void advance() throws IOException {
        String line = in.readLine();
        // A line starting with "]" ends the array. Each entry's trailing comma is removed so the
        // line parses on its own: "{...}," becomes "{...}".
        next = line == null || line.startsWith("]") ? null : line.endsWith(",") ? line.substring(0, line.length() - 1) : line;
    }
}
