/*
 * Base for gene significance calculators that treat the sample's phenotypes as one set.
 * preCalculation expands the given term ids through traverse into samplePhenotypes and resets the
 * per-gene maps. Counts are then sums of expressivity over a set of terms.
 */
package bd.nexus.hpo.sap;

import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.Phenotype;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Takes the sample phenotypes as one group: the terms given and all their subtypes, each counted
 * with its expressivity.
 */
public abstract class GroupedPhenotypeSignificanceCalculator extends GeneSignificanceCalculator {

    protected Set<Phenotype> samplePhenotypes = new HashSet<>();
    /**
     * String-keyed caches. preCalculation replaces them for each run, so values from an earlier
     * sample are not reused.
     */
    protected Map<String, Set<Phenotype>> intersections = new HashMap<>();
    protected Map<String, Integer> genePhenotypeCounts = new HashMap<>();

    protected GroupedPhenotypeSignificanceCalculator(HPOAccessor acc) {
        super(acc);
    }

    @Override
    protected void preCalculation(Map<String, Integer> samplePhenotypeIdExpressivity) {
        samplePhenotypes = new HashSet<>();
        for (String id : samplePhenotypeIdExpressivity.keySet()) {
            // Only the ids of the map are read here. The set collapses duplicates, so a term
            // reached from two ids counts once.
            samplePhenotypes.addAll(traverse(id, true));
        }
        intersections = new HashMap<>();
        genePhenotypeCounts = new HashMap<>();
    }

    int getSamplePhenotypeCount() {
        return getEffectiveCount(samplePhenotypes);
    }

    /**
     * Sums getExpressivity over the set. For example, terms with expressivity 2 and 3 give 5; an
     * empty set gives 0.
     */
    int getEffectiveCount(Set<Phenotype> phenotypes) {
        int count = 0;
        for (Phenotype p : phenotypes) {
            count += getExpressivity(p);
        }
        return count;
    }
}
