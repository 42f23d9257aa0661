package legacy.bd.cgh;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;

/**
 * Regions grouped by chromosome index, chromosomes in index order and regions of a chromosome in
 * start order (regions with equal starts keep their given order). Only chromosomes with regions
 * are held.
 */
public class ValuedGenome<T> {
    private final OrganismInfo organism;
    private final TreeMap<Integer, ValuedRegionList<T>> chromosomes = new TreeMap<>();

    /**
     * The organism is the list's.
     */
    public ValuedGenome(ValuedRegionList<T> regions) {
        this(regions.getOrganism(), regions);
    }

    /**
     * Splits the list, in any order and over any chromosomes, by each region's chromosome.
     */
    public ValuedGenome(OrganismInfo organism, ValuedRegionList<T> regions) {
        this.organism = ChromosomeRegion.orGlobal(organism);
        Map<Integer, List<ValuedRegion<T>>> byChromosome = new TreeMap<>();
        for (ValuedRegion<T> r : regions) {
            byChromosome.computeIfAbsent(r.chromosome(), c -> new ArrayList<>()).add(r);
        }
        byChromosome.forEach(this::put);
    }

    /**
     * Takes each list as the regions of the chromosome it is keyed by.
     */
    public ValuedGenome(OrganismInfo organism, SortedMap<Integer, ValuedRegionList<T>> regions) {
        this.organism = ChromosomeRegion.orGlobal(organism);
        regions.forEach(this::put);
    }

    private void put(Integer chromosome, Iterable<ValuedRegion<T>> regions) {
        List<ValuedRegion<T>> sorted = new ArrayList<>();
        regions.forEach(sorted::add);
        if (sorted.isEmpty()) {
            return;
        }
        sorted.sort(Comparator.comparingInt(ValuedRegion::start));
        ValuedRegionListBuilder<T> builder = ValuedRegionLists.create(organism, sorted.size());
        sorted.forEach(builder::add);
        chromosomes.put(chromosome, builder.extract());
    }

    public OrganismInfo getOrganism() {
        return organism;
    }

    /**
     * The number of regions over all chromosomes.
     */
    public int size() {
        int size = 0;
        for (ValuedRegionList<T> l : chromosomes.values()) {
            size += l.size();
        }
        return size;
    }

    /**
     * Indices of the chromosomes with regions, ascending.
     */
    public Set<Integer> availableChromosomes() {
        return Collections.unmodifiableSet(chromosomes.keySet());
    }

    /**
     * Names of the chromosomes with regions, in index order.
     */
    public String[] orderedChromosomes() {
        return chromosomes.keySet().stream().map(organism::getChromosomeByNumber).toArray(String[]::new);
    }

    /**
     * The regions of one chromosome; empty for a chromosome without regions.
     */
    public ValuedRegionList<T> get(int chromosome) {
        ValuedRegionList<T> regions = chromosomes.get(chromosome);
        return regions != null ? regions : ValuedRegionLists.createEmpty(organism);
    }

    public ValuedRegionList<T> get(String chromName) {
        return get(organism.getChromosomeIndex(chromName));
    }

    /**
     * All regions, chromosome after chromosome in index order.
     */
    public ValuedRegionList<T> allRegions() {
        ValuedRegionListBuilder<T> builder = ValuedRegionLists.create(organism, size());
        chromosomes.values().forEach(builder::addAll);
        return builder.extract();
    }

    public ValuedRegionList<T> getOverlapping(ChromosomeRegion region) {
        return get(region.chromosome()).getOverlapping(region.start(), region.end());
    }
}
