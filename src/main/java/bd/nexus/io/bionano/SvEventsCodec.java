package bd.nexus.io.bionano;

import bd.nexus.io.bionano.sv.BnSvInfo;
import bd.nexus.io.sv.SvEvent;
import bd.nexus.io.sv.SvEvents;
import bd.nexus.io.sv.SvVendorInfoDeserializer;
import bd.nexus.io.sv.VendorSvInfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Converts between a Java SvEvents object and its gzip-compressed JSON form.
 */
public class SvEventsCodec {
    // 4MB gzip buffer
    private static final int GZIP_BUFFER_SIZE = 1024*1024*4;

    /**
     * Events are reordered before writing, so the output always follows the breakend and fusion
     * ordering rules.
     */
    public static void write(final OrganismInfo organism, final SvEvents allEvents, final OutputStream os) throws IOException {
        SvOrderGuarantees svOrderGuarantees = new SvOrderGuarantees(organism::getChromosomeIndex);
        SvEvents ensuredEvents = svOrderGuarantees.ensureOrdering(allEvents);

        // indenting serializer
        GsonBuilder gbSerialize = new GsonBuilder();
        // Special float values such as NaN are written rather than rejected, which default Gson
        // would refuse.
        Gson gsonSerialize = gbSerialize.setPrettyPrinting().serializeSpecialFloatingPointValues().create();

        // Owns os from here on: closing the writer below closes os too.
        GZIPOutputStream gzos = new GZIPOutputStream(os, GZIP_BUFFER_SIZE);
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(gzos, StandardCharsets.UTF_8);

        // closing the writer also closes the underlying streams
        try (JsonWriter writer = gsonSerialize.newJsonWriter(outputStreamWriter)) {
            gsonSerialize.toJson(ensuredEvents, SvEvents.class, writer);
        }
    }

    /**
     * Read SvEvents from their gzip-compressed JSON representation, deserializing the vendor info as
     * Bionano-specific annotations.
     * @param organism : The specs of the reference organism upon which the SVs are detected
     * @param is : The InputStream holding the compressed JSON representation
     * @return An Iterable of SvEvent objects, each of which contains Bionano-specific SV annotations
     * @throws IOException triggered by underlying IO calls
     */
    public static Iterable<SvEvent> readOgm(final OrganismInfo organism, InputStream is) throws IOException {
        // VendorSvInfo is abstract in the JSON, so the deserializer is told to build BnSvInfo for
        // every event.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(VendorSvInfo.class, new SvVendorInfoDeserializer<>(BnSvInfo.class))
                .create();

        GZIPInputStream gzis = new GZIPInputStream(is, GZIP_BUFFER_SIZE);
        SvEvents events;
        // Closing the decompressor releases its inflater and closes is as well.
        try {
            InputStreamReader isr = new InputStreamReader(gzis, StandardCharsets.UTF_8);
            events = gson.fromJson(new BufferedReader(isr), SvEvents.class);
        } finally {
            gzis.close();
        }
        SvOrderGuarantees svOrderGuarantees = new SvOrderGuarantees(organism::getChromosomeIndex);
        // Ordering is enforced again on read, so files written without it are still returned in
        // canonical order.
        events = svOrderGuarantees.ensureOrdering(events);
        return events.getSvEventList();
    }
}
