package bd.nexus.operations.bam.baf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;

import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.framework.Progress;
import legacy.bd.math.clustering.KMeans;
import legacy.bd.ui.CancelledException;
import legacy.bd.util.Array;
import legacy.bd.util.CompletionException;

@SuppressWarnings("WeakerAccess")
class OgmBafClusterCalcs {

    private static final int CLUSTER_COUNT = 3;
    private static final int MIN_BAF_VALUES_FOR_CLUSTERING = 6;
    private static final int MAX_ITERATIONS = 1000;
    private static final double LOWEST_CLUSTER_CENTER_MAX = 0.2;
    private static final double CLUSTER_SEPARATION_MIN = 0.2;
    private static final Progress ABSORBING_PROGRESS = new AbsorbingProgressDone();

    /**
     * Returns sample cluster centers minus reference medians; falls back to OgmBafClusters.ZERO
     * when the sample clusters fail validation.
     */
    OgmBafClusters calcClusterDeltas(ArrayList<TreeMap<Integer, OgmLabelCounter>> allLabelCounters) {
        // Collapse TreeMaps into a single ArrayList for N BAF calculations
        ArrayList<OgmLabelCounter> counterList = new ArrayList<>();
        for(TreeMap<Integer, OgmLabelCounter> chromCounterTree : allLabelCounters) {
            counterList.addAll(chromCounterTree.values());
        }
        // Create BAF array (N BAF values x 1 BAF)
        double[][] sampleBafArray = createSampleBafArray(counterList);
        // Only finite raw BAF values are counted, so counters with NaN or infinite BAF do not help
        // reach the minimum of six.
        if(sampleBafArray.length < MIN_BAF_VALUES_FOR_CLUSTERING) {
            String msg = "Insufficient BAF probes (coverage depth or molecule quality may be too low). "+
                    "Minimum number of BAF probes required is "+MIN_BAF_VALUES_FOR_CLUSTERING+".";
            throw new CompletionException(msg);
        }
        // Calculate reference cluster medians
        OgmBafClusters referenceClusters = calcReferenceClusterMedians(counterList);
        // Get sample-dependent clusters (if possible)
        Optional<OgmBafClusters> optSampleClusters = attemptToCalcSampleClusters(sampleBafArray);
        // Apply delta (if calculated), otherwise use zero OGM BAF deltas
        return optSampleClusters.map(sampleClusters -> sampleClusters.subtract(referenceClusters))
                .orElse(OgmBafClusters.ZERO);
    }

    /**
     * One buffer is shared by the three median calls; each call overwrites it completely before
     * computing its median.
     */
    private OgmBafClusters calcReferenceClusterMedians(ArrayList<OgmLabelCounter> counterList) {
        // Extract reused BAF buffer array
        double[] bafBuffer = new double[counterList.size()];
        // Calculate medians using reused buffer
        double refMedian = calcMedian(counterList, bafBuffer, OgmLabelCounter::getRefCen);
        double hetMedian = calcMedian(counterList, bafBuffer, OgmLabelCounter::getHetCen);
        double altMedian = calcMedian(counterList, bafBuffer, OgmLabelCounter::getAltCen);
        // Create and return object with medians
        return new OgmBafClusters(refMedian, hetMedian, altMedian);
    }

    private double calcMedian(
        ArrayList<OgmLabelCounter> counterList, double[] bafBuffer, ToDoubleFunction<OgmLabelCounter> getter
    ) {
        // The buffer must have exactly one slot per counter, otherwise stale values from a
        // previous getter could enter the median.
        if(counterList.size() != bafBuffer.length) {
            String msg = "Size of reused BAF value buffer must match OGM label counters "+
                    "(counters="+counterList.size()+", buffer="+bafBuffer.length+")";
            throw new IllegalArgumentException(msg);
        }
        int nBaf = 0;
        for(OgmLabelCounter counter : counterList) {
            bafBuffer[nBaf++] = getter.applyAsDouble(counter);
        }
        return Array.fastMedian(bafBuffer);
    }

    /**
     * Cancellation is turned into a CompletionException so callers see a single failure type.
     */
    private Optional<OgmBafClusters> attemptToCalcSampleClusters(double[][] bafArray) {
        // Cluster calculations
        final Set<Set<Integer>> clusteredBafIndexes;
        try {
            // The absorbing progress gives KMeans a progress sink that nothing else reads.
            clusteredBafIndexes = KMeans.euclideanCluster(bafArray, CLUSTER_COUNT, MAX_ITERATIONS, ABSORBING_PROGRESS);
        } catch(CancelledException e) {
            String reason = e.getMessage();
            String msg = "Calculation of sample-dependent clusters for OGM BAF calculations was cancelled"+
                    ((reason != null && !reason.isEmpty()) ? " because "+reason : ".");
            throw new CompletionException(msg);
        }
        return calcSampleClusterCenters(bafArray, clusteredBafIndexes);
    }

    /**
     * Each value becomes a one-element row, because KMeans clusters points in a one-dimensional
     * space.
     */
    private double[][] createSampleBafArray(List<OgmLabelCounter> counterList) {
        return counterList.stream()
            .mapToDouble(OgmLabelCounter::calcRawBaf)
            .filter(Double::isFinite) // Exclude NaN and +/- infinity
            .mapToObj(baf -> new double[] { baf })
            .collect(Collectors.toList()).toArray(new double[0][0]);
    }

    private Optional<OgmBafClusters> calcSampleClusterCenters(
        double[][] bafArray, Set<Set<Integer>> clusteredBafIndexes
    ) {
        // Convert clusters to a list of means that can be easily sorted
        ArrayList<Double> means = new ArrayList<>(CLUSTER_COUNT);
        // Indexes refer to rows of bafArray, so it must be the same array that was clustered.
        for(Set<Integer> clusterIndexes : clusteredBafIndexes) {
            double total = clusterIndexes.stream().mapToDouble(bafIndex -> bafArray[bafIndex][0]).sum();
            means.add(total / clusterIndexes.size());
        }
        // Fewer clusters than three, for example when KMeans returns fewer sets, is treated as a
        // hard failure, not as invalid clustering.
        if(means.size() != CLUSTER_COUNT) {
            String msg = "Expected "+CLUSTER_COUNT+" clusters but, found "+means.size()+
                    " clusters during BAF cluster calculations";
            throw new CompletionException(msg);
        }
        // Sorting the means assigns ref, het and alt by value, whatever order the set iterates in.
        Collections.sort(means);
        // Assign cluster values based on ordered positions in list (lowest, LOH, highest)
        double refCen = means.get(0);
        double hetCen = means.get(1);
        double altCen = means.get(2);
        // Finish as an Optional<OgmBafClusters>
        final Optional<OgmBafClusters> optClusters;
        if(isClusteringValid(refCen, hetCen, altCen)) {
            OgmBafClusters clusters = new OgmBafClusters(refCen, hetCen, altCen);
            optClusters = Optional.of(clusters);
        } else {
            optClusters = Optional.empty();
        }
        return optClusters;
    }

    /**
     * Example: centers 0.1, 0.5, 0.9 pass; 0.25, 0.5, 0.9 fail because the lowest is above 0.2;
     * 0.1, 0.25, 0.9 fail because the gap is only 0.15.
     */
    private boolean isClusteringValid(double refCen, double hetCen, double altCen) {
        // Check to see if cluster values are finite (neither NaN or +/- infinity)
        boolean isFinite = Double.isFinite(refCen) && Double.isFinite(hetCen) && Double.isFinite(altCen);
        // Check that lowest cluster center value is below the max and there is sufficient separation between clusters
        boolean isInRange = ((refCen <= LOWEST_CLUSTER_CENTER_MAX)
                // Hetero should be at least CLUSTER_SEPARATION_MIN above reference cluster center
                && (hetCen - refCen >= CLUSTER_SEPARATION_MIN)
                // Alt should be at least CLUSTER_SEPARATION_MIN above hetero/LOH cluster center
                && (altCen - hetCen >= CLUSTER_SEPARATION_MIN));
        // Clustering is valid if values are finite and in range
        return isFinite && isInRange;
    }
}
