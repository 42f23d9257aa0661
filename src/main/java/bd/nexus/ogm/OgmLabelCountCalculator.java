package bd.nexus.ogm;

import bd.nexus.msbam.MedianLrForEachParamVal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import legacy.bd.util.CompletionException;

/**
 * OGM Label Count correction.
 * 1. Count the number of OGM labels for each log2ratio probe
 * 2. Calculate median log2ratio for each label count
 * 3. Correct the log2ratio using calculated medians
 */
public class OgmLabelCountCalculator {

    /**
     * A label count needs at least 6 probes to get a median. Sparser counts stay uncorrected.
     */
    private static final int MIN_PROBES_PER_MEDIAN = 5;
    private static final double INV_LOG_2 = 1.0 / Math.log(2.0);
    /**
     * Normal range bounds: log2(0.75) is about -0.415 and log2(1.25) is about 0.322.
     */
    private static final double LOG_RATIO_MIN = INV_LOG_2 * Math.log(0.75);
    private static final double LOG_RATIO_MAX = INV_LOG_2 * Math.log(1.25);

    private static final Comparator<OgmLabelPos> LABEL_POS_COMPARATOR = createLabelPosComparator();
    private static final Comparator<OgmLabelCountLrProbe> LR_PROBES_COMPARATOR = createLrProbesComparator();

    /**
     * Correction is run in place, logRatios in {@code lrProbesByChromIndex} are changed
     */
    public void correct(OgmLabelPosByChromIndex labelPosByChromIndex, OgmLrProbesByChromIndex lrProbesByChromIndex) {
        // lrProbesByChromIndex is not sorted in place
        countLabelPos(labelPosByChromIndex, lrProbesByChromIndex);

        List<MedianLrForEachParamVal.Probe> probesForMedianLr = selectProbesForMedianLr(lrProbesByChromIndex);
        Map<Double, Double> medianLrForEachLabelCount = new MedianLrForEachParamVal().compute(probesForMedianLr,
                MIN_PROBES_PER_MEDIAN);

        // the correction is run in place, logRatios are changed
        applyMedianCorrection(lrProbesByChromIndex, medianLrForEachLabelCount);
    }

    /**
     * Count OGM label positions chromosome by chromosome
     */
    private void countLabelPos(OgmLabelPosByChromIndex labelPosByChromIndex,
                               OgmLrProbesByChromIndex lrProbesByChromIndex) {
        // Covers every index present in either input, so chromosomes with labels but no probes are
        // still visited.
        int maxChromIndex = Math.max(labelPosByChromIndex.getMaxChromIndex(), lrProbesByChromIndex.getMaxChromIndex());

        ArrayList<OgmLabelPos> sortedLabelPos = new ArrayList<>();
        ArrayList<OgmLabelCountLrProbe> sortedLrProbes = new ArrayList<>();

        for(int chromIndex = 0; chromIndex <= maxChromIndex; chromIndex++) {
            // Copies are sorted so the stored per-chromosome lists keep their order.
            sortedLabelPos.clear();
            sortedLrProbes.clear();

            sortedLabelPos.addAll(labelPosByChromIndex.get(chromIndex));
            sortedLrProbes.addAll(lrProbesByChromIndex.get(chromIndex));

            sortedLabelPos.sort(LABEL_POS_COMPARATOR);
            sortedLrProbes.sort(LR_PROBES_COMPARATOR);

            countLabelPos(sortedLabelPos, sortedLrProbes);
        }
    }

    private static Comparator<OgmLabelPos> createLabelPosComparator() {
        return Comparator.comparing(OgmLabelPos::getStart)
                .thenComparing(OgmLabelPos::getEnd);
    }

    private static Comparator<OgmLabelCountLrProbe> createLrProbesComparator() {
        return Comparator.comparing(OgmLabelCountLrProbe::getStart)
                .thenComparing(OgmLabelCountLrProbe::getEnd)
                .thenComparing(OgmLabelCountLrProbe::getLogRatio)
                // to have fixed order with equal start, end and logRatio
                .thenComparing(OgmLabelCountLrProbe::getParamVal);
    }

    /**
     * Count OGM label positions in one chromosome. Parameters {@code sortedLabelPos} and {@code sortedLrProbes} are sorted lists.
     * This method changes probes data by reference: incrementing param vals for appropriate log ratios.
     *
     * @param sortedLabelPos sorted list of OGM label positions, per 1 chromosome
     * @param sortedLrProbes sorted list of log ratios probes, per 1 chromosome
     */
    private void countLabelPos(ArrayList<OgmLabelPos> sortedLabelPos, ArrayList<OgmLabelCountLrProbe> sortedLrProbes) {
        //Check for overlaps
        int prevEnd = 0;
        for(OgmLabelPos labelPos : sortedLabelPos) {
            // Labels must be strictly increasing and non-touching. A start equal to the previous
            // end also fails. With prevEnd starting at 0, a label starting at or below 0 fails as
            // well.
            if (labelPos.getStart() <= prevEnd) {
                throw new CompletionException("Unexpected OGM label position overlap.");
            }
            prevEnd = labelPos.getEnd();
        }

        // Both lists must be sorted by start so the queue can sweep once.
        OgmLabelCountQueue countQueue = new OgmLabelCountQueue(sortedLrProbes);
        for(OgmLabelPos labelPos : sortedLabelPos) {
            countQueue.countLabelPos(labelPos);
        }
    }

    private List<MedianLrForEachParamVal.Probe> selectProbesForMedianLr(OgmLrProbesByChromIndex lrProbesByChromIndex) {
        Collection<List<OgmLabelCountLrProbe>> probeListForEachChrom = lrProbesByChromIndex.getAll();

        return probeListForEachChrom.stream()
                .flatMap(Collection::stream)
                .filter(this::isProbeLogRatioInNormalRange)
                .collect(Collectors.toList());
    }

    /**
     * Return true if the probe log ratio is in the normal range [log2(0.75), log2(1.25)]
     */
    private boolean isProbeLogRatioInNormalRange(OgmLabelCountLrProbe labelProbe) {
        double logRatio = labelProbe.getLogRatio();
        return LOG_RATIO_MIN <= logRatio && logRatio <= LOG_RATIO_MAX;
    }

    /**
     * Subtract logRatio median for each param val. Median data can be incomplete
     */
    private void applyMedianCorrection(OgmLrProbesByChromIndex lrProbesByChromIndex,
                                       Map<Double, Double> medianLrForEachLabelCount) {

        Collection<List<OgmLabelCountLrProbe>> probeListForEachChrom = lrProbesByChromIndex.getAll();

        for( List<OgmLabelCountLrProbe> chromLrProbes : probeListForEachChrom) {
            for(OgmLabelCountLrProbe lrProbe : chromLrProbes) {
                // Probes without a log ratio are skipped. Probes whose label count has no median
                // keep their value.
                if(lrProbe.hasLogRatio()) {
                    double labelCount = lrProbe.getParamVal();
                    Double medianLr = medianLrForEachLabelCount.get(labelCount);
                    if (medianLr != null) {
                        lrProbe.setLogRatio(lrProbe.getLogRatio() - medianLr);
                    }
                }
            }
        }
    }
}
