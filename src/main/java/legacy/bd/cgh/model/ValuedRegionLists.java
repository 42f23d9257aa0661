/*
 * Creates builders and empty lists for callers outside this package, whose constructors are
 * package-private, passing each organism argument through ChromosomeRegion.orGlobal first.
 */
package legacy.bd.cgh.model;

import java.util.Collections;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * Without an organism, builders and lists take the one set by ChromosomeRegion.setOrganism.
 */
public final class ValuedRegionLists {
    private ValuedRegionLists() {
    }

    public static <T> ValuedRegionListBuilder<T> create(OrganismInfo organism) {
        // Default initial capacity of 10; the builder's ArrayList still grows past it.
        return create(organism, 10);
    }

    public static <T> ValuedRegionListBuilder<T> create(OrganismInfo organism, int capacity) {
        return new ValuedRegionListBuilder<>(ChromosomeRegion.orGlobal(organism), capacity);
    }

    public static <T> ValuedRegionListBuilder<T> create(int capacity) {
        return create(null, capacity);
    }

    public static <T> ValuedRegionList<T> createEmpty(OrganismInfo organism) {
        return new ValuedRegionList<>(ChromosomeRegion.orGlobal(organism), Collections.emptyList());
    }
}
