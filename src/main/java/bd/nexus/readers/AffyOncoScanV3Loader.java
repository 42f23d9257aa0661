package bd.nexus.readers;

import bd.common.io.Streamable;
import bd.common.util.StringUtil;
import bd.domainentities.core.Sample;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.io.TabbedKeyValueStream;
import legacy.bd.util.DataCheckException;
import legacy.bd.util.Triple;

/**
 * Holds at most one open stream at a time in the stream field, so closeInputStream can release it
 * from finally blocks.
 */
public class AffyOncoScanV3Loader {

    /**
     * Column specifying the log ratio values.
     */
    private String logRatioColumn;
    private Sample sample;
    private String problem;
    private TabbedKeyValueStream stream;

    public AffyOncoScanV3Loader(Sample sample, String lrColumn) {
        this.sample = sample;
        logRatioColumn = lrColumn;
    }

    /**
     * The returned stream is not stored here; callers assign it to the field so it gets closed.
     */
    private TabbedKeyValueStream getStream(String fn, String[] columns) throws DataCheckException {
        // open the file from the sample's DNA data
        Streamable streamable = sample.dnaData().streamFile(fn).toStreamable();

        // setup stream
        BufferedReader reader = new BufferedReader(new InputStreamReader(streamable.inputStream()));
        TabbedKeyValueStream stream = new TabbedKeyValueStream(streamable.dataLength(), reader, null, true);

        // verify that the required columns are present; the stream is closed when one is missing
        for(String col : columns) if(!stream.keys().contains(col)) {
            stream.close();
            throw new DataCheckException(fn+" of "+sample.name()+" doesn't contain column "+col);
        }

        return stream;
    }

    /**
     * Nulling the field makes a second call a no-op.
     */
    private void closeInputStream() {
        if(stream != null) {
            stream.close();
            stream = null;
        }
    }

    /**
     * Loads probes from the sample's files. Returned triple contains: log ratio genome, B-allele
     * frequency genome, allelic difference genome.
     *
     * @throws DataCheckException if a file lacks a required column
     */
    public Triple<ValuedGenome<Double>, ValuedGenome<Double>, ValuedGenome<Double>> loadProbes(OrganismInfo org)
            throws DataCheckException {
        // first read in raw and map names to positions
        ValuedRegionListBuilder<Double> cns = ValuedRegionLists.create(10000); // log ratios
        ValuedRegionListBuilder<Double> snps = ValuedRegionLists.create(10000); // B-allele frequencies
        ValuedRegionListBuilder<Double> allelePeaks = ValuedRegionLists.create(10000); // allelic differences
        Map<String, ValuedRegion<Double>> probesets = new HashMap<>();

        // Records with equal ProbeSetName overwrite earlier entries in probesets, so the SNP pass
        // picks up the last one.
        try {
            stream = getStream("raw.txt", new String[]{"Chromosome", "Position", logRatioColumn});
            stream.keys();

            for(Map<String, String> entry : stream) {
                int chr = StringUtil.toInt(entry.get("Chromosome"));
                // convert to 0-based chromosome index; numbers from 24 on are shifted down by two
                chr = chr < 24 ? chr - 1 : chr - 2;

                int position = StringUtil.toInt(entry.get("Position"));
                double value = StringUtil.toDouble(entry.get(logRatioColumn));
                ValuedRegion<Double> r = ValuedRegions.create(chr, position, position, value);
                cns.add(r);
                // raw.txt is not checked for ProbeSetName, so a missing column stores every probe
                // under a null key.
                probesets.put(entry.get("ProbeSetName"), r);
            }
        } finally {
            closeInputStream();
        }

        // read snps
        try {
            // The SNP pass depends on probesets from the first pass; names absent there are
            // skipped.
            stream = getStream("raw_snps.txt", new String[]{"ProbeSetName", "BAF", "AllelicDifference"});
            for(Map<String, String> entry : stream) {
                String probeSetName = entry.get("ProbeSetName");
                double value = StringUtil.toDouble(entry.get("BAF"));
                double altValue = StringUtil.toDouble(entry.get("AllelicDifference"));
                ValuedRegion<Double> r = probesets.get(probeSetName);
                // Only a NaN BAF skips a probe; a NaN AllelicDifference is still added.
                if(r == null || Double.isNaN(value)) continue;

                snps.add(ValuedRegions.create(r.chromosome(), r.start(), r.end(), value));
                allelePeaks.add(ValuedRegions.create(r.chromosome(), r.start(), r.end(), altValue));
            }
        } finally {
            closeInputStream();
        }

        // done
        return new Triple(new ValuedGenome(cns.extract()), new ValuedGenome(snps.extract()),
                new ValuedGenome(allelePeaks.extract()));
    }
}
