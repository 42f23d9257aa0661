package legacy.bd.math.clustering;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import legacy.bd.framework.Progress;
import legacy.bd.ui.CancelledException;

/** k-means (Lloyd's algorithm) with deterministic seeding. */
public final class KMeans {
    private KMeans() {
    }

    /**
     * Clusters the rows of points into at most k groups by Euclidean distance and returns the row
     * indexes of each non-empty cluster. Seeds: the point nearest the overall mean, then
     * repeatedly the point farthest from the seeds chosen so far; when fewer than k distinct
     * points exist, fewer clusters are returned. Stops when no point changes cluster or after
     * maxIterations center updates.
     *
     * @throws CancelledException when p reports cancellation
     */
    public static Set<Set<Integer>> euclideanCluster(double[][] points, int k, int maxIterations, Progress p) {
        int n = points.length;
        Set<Set<Integer>> result = new LinkedHashSet<>();
        if (n == 0) return result;
        int dim = points[0].length;

        double[] mean = new double[dim];
        for (double[] pt : points)
            for (int d = 0; d < dim; d++) mean[d] += pt[d] / n;
        double[][] centers = new double[k][];
        centers[0] = points[nearest(points, n, mean)].clone();
        int m = 1; // seeds chosen
        double[] minDist = new double[n];
        java.util.Arrays.fill(minDist, Double.POSITIVE_INFINITY);
        while (m < k) {
            int far = -1;
            for (int i = 0; i < n; i++) {
                minDist[i] = Math.min(minDist[i], dist2(points[i], centers[m - 1]));
                if (minDist[i] > 0 && (far < 0 || minDist[i] > minDist[far])) far = i;
            }
            if (far < 0) break;
            centers[m++] = points[far].clone();
        }

        int[] assign = new int[n];
        java.util.Arrays.fill(assign, -1);
        for (int iter = 0; ; iter++) {
            if (p.isCancelled()) throw new CancelledException("its progress was cancelled");
            boolean changed = false;
            for (int i = 0; i < n; i++) {
                int c = nearest(centers, m, points[i]);
                if (c != assign[i]) {
                    assign[i] = c;
                    changed = true;
                }
            }
            if (!changed || iter >= maxIterations) break;
            for (int c = 0; c < m; c++) {
                double[] sum = new double[dim];
                int count = 0;
                for (int i = 0; i < n; i++) {
                    if (assign[i] != c) continue;
                    count++;
                    for (int d = 0; d < dim; d++) sum[d] += points[i][d];
                }
                if (count == 0) continue; // an empty cluster keeps its center
                for (int d = 0; d < dim; d++) sum[d] /= count;
                centers[c] = sum;
            }
        }

        List<Set<Integer>> clusters = new ArrayList<>();
        for (int c = 0; c < m; c++) clusters.add(new HashSet<>());
        for (int i = 0; i < n; i++) clusters.get(assign[i]).add(i);
        for (Set<Integer> cluster : clusters) if (!cluster.isEmpty()) result.add(cluster);
        return result;
    }

    /** Index of the first of the first count rows nearest to x. */
    private static int nearest(double[][] rows, int count, double[] x) {
        int best = 0;
        double bestDist = dist2(rows[0], x);
        for (int i = 1; i < count; i++) {
            double dist = dist2(rows[i], x);
            if (dist < bestDist) {
                best = i;
                bestDist = dist;
            }
        }
        return best;
    }

    private static double dist2(double[] a, double[] b) {
        double s = 0;
        for (int d = 0; d < a.length; d++) s += (a[d] - b[d]) * (a[d] - b[d]);
        return s;
    }
}
