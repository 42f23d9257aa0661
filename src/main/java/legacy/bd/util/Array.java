package legacy.bd.util;

import java.util.Arrays;

/** Static helpers on double arrays. */
public final class Array {
    private Array() {
    }

    /** result[k] = a[idx[k]] */
    public static double[] apply(double[] a, int[] idx) {
        double[] result = new double[idx.length];
        for (int k = 0; k < idx.length; k++) result[k] = a[idx[k]];
        return result;
    }

    /** A copy of length values of a from index from; length 0 gives an empty array. */
    public static double[] subArray(double[] a, int from, int length) {
        return Arrays.copyOfRange(a, from, from + length);
    }

    /** Median of the finite values of a (NaN and infinities ignored); NaN when none is left. */
    public static double finiteMedian(double[] a) {
        return sortedMedian(Arrays.stream(a).filter(Double::isFinite).toArray());
    }

    /** Median of a; sorts a in place. An even count gives the mean of the two middle values. */
    public static double fastMedian(double[] a) {
        return sortedMedian(a);
    }

    private static double sortedMedian(double[] a) {
        if (a.length == 0) return Double.NaN;
        Arrays.sort(a);
        int mid = a.length / 2;
        return a.length % 2 == 1 ? a[mid] : (a[mid - 1] + a[mid]) / 2;
    }
}
