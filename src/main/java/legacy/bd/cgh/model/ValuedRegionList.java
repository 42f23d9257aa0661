package legacy.bd.cgh.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import legacy.bd.cgh.ValuedRegion;

/**
 * An immutable list of regions, possibly of several chromosomes, in the order they were added.
 */
public class ValuedRegionList<T> implements Iterable<ValuedRegion<T>> {
    private final OrganismInfo organism;
    private final List<ValuedRegion<T>> regions;

    ValuedRegionList(OrganismInfo organism, List<ValuedRegion<T>> regions) {
        this.organism = organism;
        this.regions = Collections.unmodifiableList(regions);
    }

    public OrganismInfo getOrganism() {
        return organism;
    }

    public int size() {
        return regions.size();
    }

    public boolean isEmpty() {
        return regions.isEmpty();
    }

    @Override
    public Iterator<ValuedRegion<T>> iterator() {
        return regions.iterator();
    }

    /**
     * The regions sharing a position with start..end (inclusive), whatever their chromosome.
     */
    public ValuedRegionList<T> getOverlapping(double start, double end) {
        List<ValuedRegion<T>> result = new ArrayList<>();
        for (ValuedRegion<T> r : regions) {
            if (r.start() <= end && start <= r.end()) {
                result.add(r);
            }
        }
        return new ValuedRegionList<>(organism, result);
    }
}
