/*
 * Reads a whole gzip-compressed UTF-8 JSON array of positions into memory in one call.
 */
package bd.dbentities.io.iae.gson;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPInputStream;

/** Reads the positions that IAEWriter wrote. */
public class IAEReader {
    /**
     * Closing the reader also closes the GZIP stream and the caller's stream, even when parsing
     * fails. Fields the strategy skips keep their defaults.
     */
    public static List<IAEPosition> readPositions(InputStream gzipJson, IAEExclusionStrategy exclusionStrategy) throws IOException {
        try (Reader in = new InputStreamReader(new GZIPInputStream(gzipJson), StandardCharsets.UTF_8)) {
            // The anonymous TypeToken keeps the List<IAEPosition> element type, so Gson builds
            // IAEPosition objects rather than maps.
            return new GsonBuilder().setExclusionStrategies(exclusionStrategy).create()
                    .fromJson(in, new TypeToken<List<IAEPosition>>() {}.getType());
        }
    }
}
