/*
 * Extends the MSR BAM systematic correction with an OGM label step. runSequentialSysCorr first
 * runs the inherited bin-width and count correction, which rewrites the log ratio arrays in place,
 * and then corrects the same arrays by OGM label density. The label step reads label positions
 * through the resource store, so setResourceStore must be called before a run. Probes built by
 * createLrProbes hold a chromosome array and an index into it, so corrections made through them
 * land directly in the logRatios map.
 */
package bd.nexus.msbam;

import bd.dbentities.core.ResourceStore;
import bd.nexus.ogm.OgmLabelCountCalculator;
import bd.nexus.ogm.OgmLabelCountMsProbe;
import bd.nexus.ogm.OgmLabelPosByChromIndex;
import bd.nexus.ogm.OgmLabelPosReader;
import bd.nexus.ogm.OgmLrProbesByChromIndex;

import java.util.HashMap;
import java.util.List;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * Systematic correction for MSR BAM results that additionally uses OGM label positions
 */
public class MsBamSysCorrOgmCalculator extends MsBamSysCorrCalculator {

    /**
     * Name of the label position resource passed to OgmLabelPosReader.
     */
    private final String ogmLabelPosFile;
    private ResourceStore resourceStore = null;

    public MsBamSysCorrOgmCalculator(String ogmLabelPosFile) {
        this.ogmLabelPosFile = ogmLabelPosFile;
    }

    @Override
    public void setResourceStore(ResourceStore resourceStore) {
        this.resourceStore = resourceStore;
    }

    @Override
    Double runSequentialSysCorr(boolean alternateProcessing,
                                boolean controlIsMale,
                                OrganismInfo organism,
                                MsBamConfig config,
                                MsBamBinGroups refBinGroups,
                                HashMap<String, double[]> logRatios) {
        // logRatios are changed in place by this call before the label density correction
        Double captureScore = runBinWidthAndCountSysCorr(alternateProcessing, controlIsMale, organism, config,
                refBinGroups, logRatios);

        // Works on the already corrected values and leaves the returned capture score untouched.
        runLabelDensitySyCorr(organism, refBinGroups, logRatios);
        return captureScore;
    }

    /**
     * Calculate LabelDensitySyCorr - distributes labels into overlapping reference bins
     */
    private void runLabelDensitySyCorr(OrganismInfo organism, MsBamBinGroups refBinGroups, HashMap<String, double[]> logRatios) {
        if (resourceStore == null) {
            throw new IllegalStateException("resourceStore must be provided for OGM MSR BAM systematic correction");
        }

        // log ratios are changed by reference
        OgmLabelPosByChromIndex labelPosByChromIndex = new OgmLabelPosReader().readOgmLabelPos(resourceStore, organism,
                ogmLabelPosFile);
        OgmLrProbesByChromIndex lrProbesByChromIndex = createLrProbes(organism, refBinGroups, logRatios);

        // Counts labels per probe, takes a median per count from probes whose log ratio lies
        // between log2(0.75) and log2(1.25), keeping counts with more than five such probes, and
        // subtracts it.
        new OgmLabelCountCalculator().correct(labelPosByChromIndex, lrProbesByChromIndex);
    }

    /**
     * Create OgmLrProbesByChromIndex whose probes wrap the finite autosome logRatios with chrIndex and logRatioIndex
     */
    private OgmLrProbesByChromIndex createLrProbes(OrganismInfo organism, MsBamBinGroups refBinGroups,
                                                   HashMap<String, double[]> logRatios) {
        ChromosomeInfo[] chromosomes = organism.chromosomes();
        // Sized by the number of chromosomes with log ratios, while chromIndex below is a position
        // in organism.chromosomes(), so non-autosomes leave their index empty.
        OgmLrProbesByChromIndex lrProbesByChromIndex = new OgmLrProbesByChromIndex(logRatios.size());

        for(int chromIndex = 0; chromIndex < chromosomes.length; chromIndex++) {
            ChromosomeInfo chromosome = chromosomes[chromIndex];
            if (!chromosome.isAutosome()) {
                continue;
            }

            List<MsBamBinGroup> chromBinGroups = refBinGroups.ofChromosome(chromosome.name);
            // Each autosome needs an entry in logRatios and a bin group list aligned index for
            // index with it.
            double[] chromLogRatios = logRatios.get(chromosome.name);

            for(int logRatioIndex = 0; logRatioIndex < chromLogRatios.length; logRatioIndex++) {
                double logRatio = chromLogRatios[logRatioIndex];
                // Non-finite values get no probe, so the label step leaves them as they are.
                if (Double.isFinite(logRatio)) {
                    //Create new probe that wraps chromLogRatios by reference with logRatioIndex
                    MsBamBinGroup binGroup = chromBinGroups.get(logRatioIndex);
                    lrProbesByChromIndex.add(chromIndex, new OgmLabelCountMsProbe(binGroup, chromLogRatios, logRatioIndex));
                }
            }
        }

        return lrProbesByChromIndex;
    }
}
