/*
 * Opens multiscale reference text as UTF-8, gunzipping it when the stream starts with the gzip
 * magic bytes. It reads the leading "##" header lines and leaves the reader positioned at the
 * first line after them.
 */
package bd.nexus.msbam;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

public class MsBamFileUtil {

    /** The "##" lines at the top of a multiscale reference file, the magic line first. */
    public static ArrayList<String> headerLinesFromFile(Path file) {
        // Closing the reader also closes the file stream.
        try (BufferedReader reader = reader(Files.newInputStream(file))) {
            return headerLines(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static ArrayList<String> headerLines(BufferedReader reader) throws IOException {
        ArrayList<String> lines = new ArrayList<>();
        // The mark is renewed after each header line, so reset returns to the start of the first
        // non-header line; each mark holds for 64 KiB of reading.
        reader.mark(1 << 16);
        String line;
        while ((line = reader.readLine()) != null && line.startsWith("##")) {
            lines.add(line);
            reader.mark(1 << 16);
        }
        reader.reset();
        return lines;
    }

    /** A UTF-8 reader of a text stream, gunzipped when it starts with the gzip magic bytes. */
    public static BufferedReader reader(InputStream in) throws IOException {
        BufferedInputStream buffered = new BufferedInputStream(in);
        buffered.mark(2);
        // The second byte is read only when the first matches, and reset undoes both reads.
        boolean gzip = buffered.read() == 0x1f && buffered.read() == 0x8b;
        buffered.reset();
        InputStream text = gzip ? new GZIPInputStream(buffered) : buffered;
        return new BufferedReader(new InputStreamReader(text, StandardCharsets.UTF_8));
    }
}
