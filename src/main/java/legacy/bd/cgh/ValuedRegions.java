/*
 * Static factories for ValuedRegion, built from an existing region or from a chromosome index and
 * positions; the private constructor prevents instances. The variant without an organism passes
 * null, so ChromosomeRegion falls back to its global organism and, if that is unset and dumps are
 * enabled, prints a stack trace.
 */
package legacy.bd.cgh;

import legacy.bd.cgh.model.OrganismInfo;

public final class ValuedRegions {
    private ValuedRegions() {
    }

    public static <T> ValuedRegion<T> create(ChromosomeRegion region, T value) {
        return new ValuedRegion<>(region, value);
    }

    public static <T> ValuedRegion<T> create(OrganismInfo organism, int chromosome, double start, double end, T value) {
        return new ValuedRegion<>(new ChromosomeRegion(organism, chromosome, start, end), value);
    }

    /**
     * The region takes the organism set by ChromosomeRegion.setOrganism.
     */
    public static <T> ValuedRegion<T> create(int chromosome, double start, double end, T value) {
        return create(null, chromosome, start, end, value);
    }
}
