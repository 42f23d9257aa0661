/*
 * Gathers the finite log ratios of the chosen chromosomes, each paired with one bin-group
 * parameter, in the reference's chromosome order. It hands the flat arrays to a subclass's
 * correctLogRatios, together with the per-chromosome map that the subclass changes in place.
 * getFilteredRatiosAndParams offers subclasses a median-absolute-deviation filter over those
 * arrays. shouldCorrect decides which ratios are gathered.
 */
package bd.nexus.msbam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.util.Array;
import legacy.bd.util.Pair;

/**
 * Correction of multiscale log ratios for one parameter of their bin groups.
 */
public abstract class AbstractBinCorrection {
    /**
     * Multiplier of the median absolute deviation; ratios further than this from the median are
     * dropped.
     */
    private static final double OUTLIER_MADS = 3.0;

    protected final boolean skipOutlierRemoval;

    protected AbstractBinCorrection(boolean skipOutlierRemoval) {
        this.skipOutlierRemoval = skipOutlierRemoval;
    }

    protected abstract double getBinParam(MsBamBinGroup binGroup, String chromName);

    protected abstract boolean correctLogRatios(double[] allLogRatios, double[] allParams,
                                                HashMap<String, double[]> logRatios, MsBamBinGroups refBinGroups,
                                                double smoothing, List<String> chromsToCorrect);

    /**
     * Collects the ratios to correct and their parameters, in chromosome order, and corrects them;
     * false when nothing was changed.
     */
    public boolean correct(HashMap<String, double[]> logRatios, MsBamBinGroups refBinGroups, double smoothing,
                           List<String> chromsToCorrect) {
        ArrayList<double[]> ratiosAndParams = new ArrayList<>();
        for (Map.Entry<String, ArrayList<MsBamBinGroup>> entry : refBinGroups.byChromosome()) {
            if (!chromsToCorrect.contains(entry.getKey())) continue;
            double[] chromLogRatios = logRatios.get(entry.getKey());
            // Index r picks both the ratio and its bin group, so each chromosome's ratio array
            // must be aligned with its bin-group list and no longer than it.
            for (int r = 0; r < chromLogRatios.length; r++) {
                if (shouldCorrect(chromLogRatios[r])) {
                    // Ratio and parameter travel as a pair so the two arrays built below stay
                    // aligned index by index.
                    ratiosAndParams.add(new double[] {chromLogRatios[r], getBinParam(entry.getValue().get(r), entry.getKey())});
                }
            }
        }
        double[] allLogRatios = ratiosAndParams.stream().mapToDouble(p -> p[0]).toArray();
        double[] allParams = ratiosAndParams.stream().mapToDouble(p -> p[1]).toArray();
        return correctLogRatios(allLogRatios, allParams, logRatios, refBinGroups, smoothing, chromsToCorrect);
    }

    /** The ratios (with their parameters) within 3 median absolute deviations of the median ratio. */
    protected Pair<double[], double[]> getFilteredRatiosAndParams(double[] logRatios, double[] params,
                                                                  List<String> chromsToCorrect) {
        // Example: ratios 0.1, 0.2, 0.3, 0.4, 2.0 have median 0.3 and deviations 0.2, 0.1, 0, 0.1,
        // 1.7. The median deviation is 0.1, so the limit is 0.3 and only 2.0 is dropped.
        double median = Array.finiteMedian(logRatios);
        double[] deviations = new double[logRatios.length];
        for (int i = 0; i < logRatios.length; i++) deviations[i] = Math.abs(logRatios[i] - median);
        double limit = OUTLIER_MADS * Array.finiteMedian(deviations);
        ArrayList<double[]> kept = new ArrayList<>();
        for (int i = 0; i < logRatios.length; i++) {
            // When the median deviation is 0 the limit is 0, and only ratios equal to the median
            // are kept.
            if (deviations[i] <= limit) kept.add(new double[] {logRatios[i], params[i]});
        }
        return new Pair<>(kept.stream().mapToDouble(p -> p[0]).toArray(), kept.stream().mapToDouble(p -> p[1]).toArray());
    }

    protected boolean shouldCorrect(double logRatio) {
        // NaN and infinite ratios are left out of the gathered arrays.
        return Double.isFinite(logRatio);
    }
}
