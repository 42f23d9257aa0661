/*
 * Scores each gene against each sample phenotype separately, then multiplies the per-phenotype
 * probabilities, each raised to that phenotype's expressivity. preCalculation maps each sample
 * phenotype id with non-zero expressivity to its phenotype and subtype closure.
 * geneSignificanceCalculation then, for each gene, intersects the gene's phenotype set with every
 * closure. N (all phenotypes), n (closure size), B (gene set size) and b (intersection size) go to
 * the Fisher and hypergeometric functions. With debug caching on, each gene's set and its
 * per-phenotype intersection sizes are kept.
 */
package bd.nexus.hpo.sap;

import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.Phenotype;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import legacy.bd.math.Probability;

public class IndependentPhenotypeGeneSigCalculator extends GeneSignificanceCalculator {

    private Map<Phenotype, Set<Phenotype>> samplePhenotypeMap = new HashMap<Phenotype, Set<Phenotype>>();
    // datastructures for retaining details used in the calculation
    private Map<String, Set<Phenotype>> genePhenotypeMap = new HashMap<String, Set<Phenotype>>();
    private Map<String, Map<Phenotype, Integer>> geneIntersectionMap = new HashMap<String, Map<Phenotype, Integer>>();

    public IndependentPhenotypeGeneSigCalculator(HPOAccessor acc) {
        super(acc);
    }

    @Override
    protected void preCalculation(Map<String, Integer> samplePhenotypeIdExpressivity) {
        // This reads the field rather than the argument; the base class passes the field itself,
        // so both hold the same entries.
        samplePhenotypeMap = makeSamplePhenotypeExpressivityMap(baseExpressivityMap);
    }

    /**
     * Behavior of last sample submitted is used. This could be a problem
     * if gene had different expressivities/probabilities vectors on any prior samples.
     */
    @Override
    protected void geneSignificanceCalculation() {
        fisherTestValues = new HashMap<>(genesFromSamplePhenotype.size());
        hypergeoPValues = new HashMap<>(genesFromSamplePhenotype.size());
        for (String g : genesFromSamplePhenotype) {
            Set<Phenotype> geneToPhen = getGeneToPhenoMap(g);           
            // Both products start at 1.0, so a sample with no phenotypes leaves 1.0 for every
            // gene.
            double effectiveFisher = 1.0;
            double effectiveHyperGeo = 1.0;
            // Debug entries are overwritten per gene but never cleared, so entries for genes
            // scored only in earlier runs stay.
            if (isCacheDebugValues()) {  // initialize maps for debugging
                genePhenotypeMap.put(g, geneToPhen);
                geneIntersectionMap.put(g, new HashMap<Phenotype, Integer>());
            }
            for (Map.Entry<Phenotype, Set<Phenotype>> phenotypeEntry : samplePhenotypeMap.entrySet()) {
                Set<Phenotype> intersection = getIntersecting(geneToPhen, phenotypeEntry.getValue());
                if (isCacheDebugValues()) {
                    geneIntersectionMap.get(g).put(phenotypeEntry.getKey(), intersection.size());
                }
                int N = getAllPhenotypeCount();
                int n = phenotypeEntry.getValue().size();
                int B = geneToPhen.size(); // count of all phenotypes for g
                int b = intersection.size();
                // Example: factors 0.1 at expressivity 2 and 0.5 at expressivity 1 give 0.1^2 ×
                // 0.5 = 0.005; for factors at most 1, a higher expressivity makes the product
                // smaller.
                effectiveFisher *=  Math.pow(Probability.oneTailedFischerExactTest(N,n,B,b), getExpressivity(phenotypeEntry.getKey()));
                effectiveHyperGeo *= Math.pow(Probability.hypergeometricPdf(N,n,B,b), getExpressivity(phenotypeEntry.getKey()));
            }
            fisherTestValues.put(g, effectiveFisher);
            hypergeoPValues.put(g, effectiveHyperGeo);
        }
    }

    // getters and such
    Map<Phenotype, Set<Phenotype>> getSamplePhenotypeMap() {
        return samplePhenotypeMap;
    }

    Map<String, Map<Phenotype, Integer>> getGeneIntersectionMap() {
        return geneIntersectionMap;
    }

    private Map<Phenotype, Set<Phenotype>> makeSamplePhenotypeExpressivityMap(Map<String, Integer> baseExpressivity) {
        Map<Phenotype, Set<Phenotype>> result = new HashMap<>();
        for (String pid : baseExpressivity.keySet()) {
            // The downward closure includes the phenotype itself, so n is at least 1 for any id
            // the accessor resolves.
            Set<Phenotype> singlePheno = traverse(pid, true);
            result.put(hpoAcc.get(pid), singlePheno);
        }
        return result;
    }

    /**
     * Returns 0 unless debug caching was on when the gene was scored.
     */
    int getGenePhenotypeCount(String g) {
        Set<Phenotype> set = genePhenotypeMap.get(g);
        if (set != null) {
            return set.size();
        }
        return 0;
    }

    Map<String, Set<Phenotype>> getGenePhenotypeMap() {
        return genePhenotypeMap;
    }
}
