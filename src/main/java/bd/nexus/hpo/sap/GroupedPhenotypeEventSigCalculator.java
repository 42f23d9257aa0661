/*
 * Scores an event, given as a list of regions whose values are gene names, against the sample
 * phenotypes held by the grouped superclass. The phenotype sets of all the event's genes are
 * joined, and the joined set goes into a one-tailed Fisher exact test with the same four counts
 * the gene calculator uses. The score is computed at each call rather than stored, and the
 * per-gene hook is left empty.
 */
package bd.nexus.hpo.sap;

import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.Phenotype;

import java.util.LinkedHashSet;
import java.util.Set;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.math.Probability;

public class GroupedPhenotypeEventSigCalculator extends GroupedPhenotypeSignificanceCalculator {

    public GroupedPhenotypeEventSigCalculator(HPOAccessor acc) {
        super(acc);
    }

    public Double getEventSignificance(ValuedRegionList<String> genes)
    {
        // A phenotype shared by several of the event's genes enters the union once, because it is
        // a set.
        Set<Phenotype> eventPhenotypes = getPhenotypesForEvent(genes);
        Set<Phenotype> intersection = getIntersecting(eventPhenotypes, samplePhenotypes);
        int N = getAllPhenotypeCount();
        int n = getSamplePhenotypeCount();
        // B counts the event's whole phenotype union and b only the part that is also a sample
        // phenotype.
        int B = getEffectiveCount(eventPhenotypes);
        int b = getEffectiveCount(intersection);
        return Probability.oneTailedFischerExactTest(N, n, B, b);
    }

    private Set<Phenotype> getPhenotypesForEvent(ValuedRegionList<String> genes)
    {
        Set<Phenotype> phensForEvent = new LinkedHashSet<>();
        for (ValuedRegion<String> g : genes)
        {
            phensForEvent.addAll(getGeneToPhenoMap(g.getValue()));
        }
        return phensForEvent;
    }

    @Override
    protected void geneSignificanceCalculation() {
        // we don't do anything with the genesFromSamplePhenotype, as we calculate everything
        // in getEventSignificance, above.
    }
}
