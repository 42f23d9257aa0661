/*
 * Streams positions one at a time into a gzip-compressed UTF-8 JSON array. Calls must go
 * beginPositions, writePosition for each position, endPositions, then close. ensureClosed lets a
 * finally block close the file only if close has not run.
 */
package bd.dbentities.io.iae.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

/** Writes positions as one gzip-compressed JSON array, the form IAEReader reads. */
public class IAEWriter {
    private Gson gson;
    private JsonWriter out;

    /**
     * Creates or truncates the file. Calling writePosition before this fails, because gson and out
     * are still null.
     */
    public void beginPositions(Path file, IAEExclusionStrategy exclusionStrategy) throws IOException {
        gson = new GsonBuilder().setExclusionStrategies(exclusionStrategy).create();
        out = new JsonWriter(new OutputStreamWriter(new GZIPOutputStream(Files.newOutputStream(file)), StandardCharsets.UTF_8));
        out.beginArray();
    }

    public void writePosition(IAEPosition position) {
        gson.toJson(position, IAEPosition.class, out);
    }

    public void endPositions() throws IOException {
        // Only closes the JSON array; the gzip trailer is written when close runs.
        out.endArray();
    }

    public void close() throws IOException {
        out.close();
        // Setting out to null marks the writer closed, which is what ensureClosed checks.
        out = null;
    }

    /** Closes the file unless it is closed already. */
    public void ensureClosed() throws IOException {
        if (out != null) close();
    }
}
