/*
 * Computes the median log ratio for each distinct parameter value. The array overload drops
 * non-finite log ratios, pairs each remaining value with its parameter and passes them to the list
 * overload with no minimum. That overload sorts the list in place by parameter, then log ratio, so
 * each parameter's probes form one contiguous run already ordered by log ratio. The median is then
 * read from the middle of each run.
 */
package bd.nexus.msbam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Value;

public class MedianLrForEachParamVal {

    /**
     * The secondary order by log ratio lets medianLogRatio pick the middle element without sorting
     * again.
     */
    private final static Comparator<Probe> PROBE_COMPARATOR = Comparator.comparing(Probe::getParamVal)
            .thenComparing(Probe::getLogRatio);

    @Value
    private static class SimpleProbe implements Probe {

        private final double logRatio;
        private final double paramVal;

        public SimpleProbe(double logRatio, double paramVal) {
            this.logRatio = logRatio;
            this.paramVal = paramVal;
        }

        @Override
        public double getLogRatio() {
            return logRatio;
        }

        @Override
        public double getParamVal() {
            return paramVal;
        }
    }

    public interface Probe {

        double getLogRatio();

        double getParamVal();
    }

    public Map<Double, Double> compute(double[] logRatios, double[] paramVals) {
        final int nProbes = logRatios.length;
        if (nProbes != paramVals.length) {
            throw new IllegalStateException("logRatios.length != params.length");
        }

        ArrayList<Probe> probes = new ArrayList<>(nProbes);
        for (int probe = 0; probe < nProbes; probe++) {
            final double logRatio = logRatios[probe];
            if (Double.isFinite(logRatio)) {
                probes.add(new SimpleProbe(logRatio, paramVals[probe]));
            }
        }

        // An empty input is answered here because the list overload reads element 0.
        return probes.isEmpty() ? Collections.emptyMap() : compute(probes, 0);
    }

    public Map<Double, Double> compute(List<Probe> probes, int minProbesPerMedian) {
        final HashMap<Double, Double> medianLogRatiosPerBin = new HashMap<>();
        // Sorts the caller's list itself, so its order changes.
        probes.sort(PROBE_COMPARATOR);

        int start = 0;
        int end = start;
        double currentParamVal = probes.get(start).getParamVal();
        while (end < probes.size()) {
            final double paramVal = probes.get(end).getParamVal();
            if (paramVal != currentParamVal) {
                // A run is kept only when its size exceeds minProbesPerMedian: with 5, a run needs
                // at least 6 probes; with 0, any run counts.
                if (end - start > minProbesPerMedian) {
                    medianLogRatiosPerBin.put(currentParamVal, medianLogRatio(probes, start, end));
                }
                start = end;
                currentParamVal = paramVal;
            }
            end++;
        }
        // Stores the last run, which the loop ends without meeting a change of value.
        if (end - start > minProbesPerMedian) {
            medianLogRatiosPerBin.put(currentParamVal, medianLogRatio(probes, start, probes.size()));
        }

        return medianLogRatiosPerBin;
    }

    /**
     * Compute the median of probes[i].getLogRatio() for probes sorted by param val and log ratio:
     * - starting from {@code start}, up to excluding {@code end}
     * - the probes have equal param values
     */
    private double medianLogRatio(List<Probe> probes, int start, int end) {
        // For start 4 and end 8 the count is 4 and middle is 6, so indices 5 and 6 are averaged;
        // for end 7 only index 5 is used.
        int middle = (start + end) / 2;
        return ((end - start) % 2 == 0)
                ? (probes.get(middle - 1).getLogRatio() + probes.get(middle).getLogRatio()) / 2
                : probes.get(middle).getLogRatio();
    }
}
