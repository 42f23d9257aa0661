package legacy.bd.util;

import java.util.Arrays;

public final class Algorithms {
    private Algorithms() {
    }

    /**
     * Returns the indexes that put a in ascending order (NaN last); equal values keep their
     * index order. a itself is left unchanged.
     */
    public static int[] sort(double[] a) {
        Integer[] idx = new Integer[a.length];
        for (int i = 0; i < idx.length; i++) idx[i] = i;
        Arrays.sort(idx, (x, y) -> Double.compare(a[x], a[y]));
        int[] result = new int[idx.length];
        for (int i = 0; i < idx.length; i++) result[i] = idx[i];
        return result;
    }
}
