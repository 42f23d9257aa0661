/*
 * For each gene the accessor returns, intersects the gene's phenotype set with the sample
 * phenotypes held by the grouped superclass. It then stores a one-tailed Fisher p-value and a
 * hypergeometric probability computed from the same four counts. The intersection is kept for
 * every gene for later lookup, while the gene's own count is cached only when debug caching is on.
 */
package bd.nexus.hpo.sap;

import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.Phenotype;

import java.util.HashMap;
import java.util.Set;

import legacy.bd.math.Probability;

public class GroupedPhenotypeGeneSigCalculator extends GroupedPhenotypeSignificanceCalculator {

    public GroupedPhenotypeGeneSigCalculator(HPOAccessor acc) {
        super(acc);
    }

    @Override
    protected void geneSignificanceCalculation() {
        // Fresh maps on each run, so values from an earlier sample never mix with the current one.
        fisherTestValues = new HashMap<>(genesFromSamplePhenotype.size());
        hypergeoPValues = new HashMap<>(genesFromSamplePhenotype.size());
        for (String g : genesFromSamplePhenotype) {
            Set<Phenotype> geneToPhen = getGeneToPhenoMap(g);
            Set<Phenotype> intersection = getIntersecting(geneToPhen, samplePhenotypes);
            int N = getAllPhenotypeCount(); 
            int n = getSamplePhenotypeCount();
            int B = getEffectiveCount(geneToPhen);  
            int b = getEffectiveCount(intersection);
            fisherTestValues.put(g, Probability.oneTailedFischerExactTest(N, n, B, b));
            hypergeoPValues.put(g, Probability.hypergeometricPdf(N, n, B, b));

            intersections.put(g, intersection);
            if (isCacheDebugValues()) {
                genePhenotypeCounts.put(g, B);
            }
        }
    }

    public Set<Phenotype> getSamplePhenotypes() {
        return samplePhenotypes;
    }

    public Set<Phenotype> getIntersectionsForGene(String g) {
        return intersections.get(g);
    }

    /**
     * Returns 0 when debug caching was off during the run or the gene was not scored.
     */
    int getPhenotypeCountForGene(String g) {
        Integer result = genePhenotypeCounts.get(g);
        if (result == null) {
            result = 0;
        }
        return result;
    }

    /**
     * Returns 0 for a gene with no stored intersection, otherwise the number of shared phenotypes.
     */
    int getIntersectionCountForGene(String g) {
        Set result = intersections.get(g);
        if (result == null) {
            return 0;
        }
        return result.size();
    }
}
