/*
 * Collects regions, in the order added, for one organism and turns them into ValuedRegionList
 * objects through extract, which can be called more than once.
 */
package legacy.bd.cgh.model;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.cgh.ValuedRegion;

public class ValuedRegionListBuilder<T> {
    private final OrganismInfo organism;
    private List<ValuedRegion<T>> regions;

    ValuedRegionListBuilder(OrganismInfo organism, int capacity) {
        this.organism = organism;
        this.regions = new ArrayList<>(capacity);
    }

    public void add(ValuedRegion<T> region) {
        regions.add(region);
    }

    public void addAll(ValuedRegionList<T> list) {
        list.forEach(regions::add);
    }

    /**
     * The regions added so far; the builder then starts empty again.
     */
    public ValuedRegionList<T> extract() {
        ValuedRegionList<T> result = new ValuedRegionList<>(organism, regions);
        // Required because the returned list is only a read-only view of the old list, so later
        // adds would show through it.
        regions = new ArrayList<>();
        return result;
    }
}
