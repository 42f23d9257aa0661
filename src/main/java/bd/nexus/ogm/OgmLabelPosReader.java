package bd.nexus.ogm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;

import bd.common.io.Outputable;
import bd.dbentities.core.ResourceStore;
import bd.nexus.msbam.MsBamFileUtil;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.CompletionException;

/**
 * Reads the OGM label positions of the organism from a CMAP file (plain or gzipped) in
 * Organisms/&lt;species&gt;/&lt;build&gt;/: tab-separated rows CMapId (chromosome number, 1 = first
 * chromosome of the organism), ContigLength, NumSites, SiteID, LabelChannel, Position; "#" lines
 * and LabelChannel 0 rows (contig ends) are skipped.
 */
public class OgmLabelPosReader {

    public OgmLabelPosByChromIndex readOgmLabelPos(ResourceStore resourceStore, OrganismInfo organism, String file) {
        String path = ResourceStore.ORGANISMS_DIR() + "/" + organism.species() + "/" + organism.build() + "/" + file;
        scala.Option<Outputable> stored = resourceStore.stream(path);
        if (stored.isEmpty()) throw new CompletionException("Missing OGM label position file " + path);
        int chromCount = organism.chromosomes().length;
        OgmLabelPosByChromIndex labels = new OgmLabelPosByChromIndex(chromCount);
        try (BufferedReader reader = MsBamFileUtil.reader(stored.get().toStreamable().inputStream())) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] cols = line.trim().split("\\s+");
                if (line.startsWith("#") || cols.length < 6 || cols[4].equals("0")) continue;
                int chromIndex = Integer.parseInt(cols[0]) - 1;
                int position = (int) Math.round(Double.parseDouble(cols[5]));
                if (chromIndex >= 0 && chromIndex < chromCount) labels.add(chromIndex, new OgmLabelPos(position, position));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            stored.get().release();
        }
        return labels;
    }
}
