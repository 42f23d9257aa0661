/*
 * Streams a stored reference file and checks its magic header line. It then builds bin groups per
 * organism chromosome and wraps them with the parsed header settings. The stored resource is
 * released in finally, whether reading succeeds or throws.
 */
package bd.nexus.msbam;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import bd.common.io.Outputable;
import bd.domainentities.core.BamReference;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.CompletionException;

/**
 * Reads a multiscale reference file (plain or gzipped text): the "##Key=value" header, the first
 * line naming the format, then tab-separated rows chromosome, start, end, reference depth; lines
 * starting with "#" are skipped and rows on chromosomes the organism lacks are ignored.
 */
public class MsBamRefReader {

    public MsBamReferenceInfo read(BamReference ref, OrganismInfo organism) {
        scala.Option<Outputable> stored = ref.streamRefFile();
        if (stored.isEmpty()) throw new CompletionException("The file of MSR reference " + ref.name() + " is missing");
        // The reader is gunzipped when needed, and headerLines leaves it at the first data line.
        try (BufferedReader reader = MsBamFileUtil.reader(stored.get().toStreamable().inputStream())) {
            ArrayList<String> header = MsBamFileUtil.headerLines(reader);
            if (header.isEmpty() || MsBamBinGroups.FileFormat.fromMagicHeaderLine(header.get(0)) == null) {
                throw new CompletionException("Not an MSR reference file: " + ref.name());
            }
            LinkedHashMap<String, ArrayList<MsBamBinGroup>> groups = new LinkedHashMap<>();
            // Every organism chromosome gets a list up front, so map order and the membership test
            // below follow the organism, not the file.
            for (ChromosomeInfo chromosome : organism.chromosomes()) {
                groups.put(chromosome.name, new ArrayList<>());
            }
            String line;
            while ((line = reader.readLine()) != null) {
                String[] cols = line.split("\t");
                // Comments, rows with fewer than four tab columns and unknown chromosomes are
                // skipped; a malformed number throws NumberFormatException.
                if (line.startsWith("#") || cols.length < 4 || !groups.containsKey(cols[0])) continue;
                // Rows are appended in file order, so group indexes per chromosome follow the
                // rows' order.
                groups.get(cols[0]).add(new MsBamBinGroup(Integer.parseInt(cols[1]), Integer.parseInt(cols[2]),
                        Double.parseDouble(cols[3])));
            }
            return new MsBamReferenceInfo(MsBamConfig.fromLines(header), new MsBamBinGroups(groups));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            // Also runs when the checks above throw CompletionException.
            stored.get().release();
        }
    }
}
