/*
 * Scores every gene the accessor knows against one sample's phenotypes.
 * updateSamplePhenotypeExpressivity drops zero-expressivity ids, then lets the subclass prepare,
 * then fetches all genes, then has the subclass fill fisherTestValues and hypergeoPValues, which
 * the getters then read. Phenotype sets come from traverseNodes, a depth-first walk down subtypes
 * or up supertypes. A gene's set is the union of the upward closures of its annotated phenotypes,
 * keeping only closures that reach the root. The total phenotype count is fixed at construction.
 */
package bd.nexus.hpo.sap;

import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.Phenotype;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class GeneSignificanceCalculator {

    protected HPOAccessor hpoAcc;
    protected Map<String, Integer> baseExpressivityMap;
    protected int allPhenotypeCount;
    protected final int baselinePhenotypeCount;
    //this is the set of genes that the significances are calculated for
    protected Set<String> genesFromSamplePhenotype;
    //these are the main values
    protected Map<String, Double> fisherTestValues;
    protected Map<String, Double> hypergeoPValues;

    private boolean cacheDebugValues = false;

    GeneSignificanceCalculator(HPOAccessor acc) {
        hpoAcc = acc;
        // The total is the root plus every distinct descendant; for example, a root with two
        // children that share one grandchild gives 4.
        baselinePhenotypeCount = traverse(hpoAcc.getRoot().getId(), true).size();
        allPhenotypeCount = baselinePhenotypeCount;
        baseExpressivityMap = new HashMap<>();
        genesFromSamplePhenotype = new HashSet<>();
        fisherTestValues = new HashMap<>();
        hypergeoPValues = new HashMap<>();
    }

    /**
     * Update the Subject Phenotype values (and subsequently the gene-significances)
     *
     * @param samplePhenotypeIdExpressivity map of phenotype ids and integers
     */
    public void updateSamplePhenotypeExpressivity(Map<String, Integer> samplePhenotypeIdExpressivity) {
        // The order matters: preCalculation may read baseExpressivityMap, and
        // geneSignificanceCalculation iterates genesFromSamplePhenotype, so both are set before
        // the calls that use them.
        baseExpressivityMap = new HashMap<>(removeExpressivityZero(samplePhenotypeIdExpressivity));
        preCalculation(baseExpressivityMap);
        genesFromSamplePhenotype = getCandidateGenes();
        geneSignificanceCalculation();
    }

    /**
     * For example, {A=2, B=0} becomes {A=2}; negative values are kept.
     */
    private Map<String, Integer> removeExpressivityZero(Map<String, Integer> samplePhenotypeIdExpressivity) {
        return samplePhenotypeIdExpressivity.entrySet()
                .stream()
                .filter(e -> 0 != e.getValue())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    protected abstract void preCalculation(Map<String, Integer> samplePhenotypeIdExpressivity);

    protected abstract void geneSignificanceCalculation();

    void setCacheDebugValues(boolean tf) {
        cacheDebugValues = tf;
    }

    boolean isCacheDebugValues() {
        return cacheDebugValues;
    }

    // --- utility / protected methods consumed by subclasses ---

    protected Set<Phenotype> getIntersecting(Set<Phenotype> a, Set<Phenotype> b) {
        Set<Phenotype> result = new HashSet<>(a);
        result.retainAll(b);
        return result;
    }

    Set<Phenotype> getGeneToPhenoMap(String g) {
        Collection<Phenotype> phenotypes = hpoAcc.forGene(g);
        Set<Phenotype> result = new HashSet<>();
        for (Phenotype p : phenotypes) {
            // The upward walk includes p itself; the contains check compares by equals, which for
            // PhenotypeImpl means the id number.
            Set<Phenotype> upTree = traverse(p.getId(), false);
            if (upTree.contains(hpoAcc.getRoot())) {
                result.addAll(upTree);
            }
        }
        return result;
    }

    public static Set<Phenotype> traverseNodes(HPOAccessor hpoAcc, String startID, boolean down) {
        Set<Phenotype> result = new HashSet<>();
        // If the start lookup yields null, the helper returns at once and the result is empty.
        Phenotype start = hpoAcc.get(startID);
        staticTraverseHelper(start, down, result);
        return result;
    }

    private static void staticTraverseHelper(Phenotype current, boolean down, Set<Phenotype> accumulator) {
        // The accumulator also serves as the visited set, so shared descendants are added once and
        // the walk does not revisit them.
        if (current != null && !accumulator.contains(current)) {
            accumulator.add(current);
            Collection<Phenotype> nextSet = down ? current.getSubtypes() : current.getSupertypes();
            for (Phenotype child : nextSet) {
                staticTraverseHelper(child, down, accumulator);
            }
        }
    }


    Set<Phenotype> traverse(String startID, boolean down) {
        return traverseNodes(hpoAcc, startID, down);
    }

    /**
     * A phenotype absent from the map, such as one filtered out for zero expressivity, gets weight
     * 1.
     */
    int getExpressivity(Phenotype p) {
        Integer result = baseExpressivityMap.get(p.getId());
        if (result == null) {
            result = 1;
        }
        return result;
    }

    public Map<String, Integer> getBaseExpressivityMap() {
        return baseExpressivityMap;
    }

    private Set<String> getCandidateGenes() {
        return hpoAcc.getAllGenes();
    }

    // ---getters and such ---
    int getAllPhenotypeCount() {
        return allPhenotypeCount;
    }

    public Set<String> getGenes() {
        return genesFromSamplePhenotype;
    }

    public double getFisherValue(String gene) {
        Double rv = fisherTestValues.get(gene);
        if (rv == null)
            rv = Double.NaN;  // return NaN if not available
        return rv;
    }

    public double getHyperGeoValue(String gene) {
        Double rv = hypergeoPValues.get(gene);
        if (rv == null)
            rv = Double.NaN;  // return NaN if not available
        return rv;
    }

    public Map<String, Double> getFisherValues() {
        // Using Double.MAX_VALUE keeps every finite value; NaN and positive infinity fail the <=
        // test and are left out.
        return getFisherValues(Double.MAX_VALUE);
    }

    public Map<String, Double> getFisherValues(double threshold) {
        Map<String, Double> result = new HashMap<>();
        for (Map.Entry<String, Double> entry : fisherTestValues.entrySet()) {
            if (entry.getValue() <= threshold) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }
}
