/*
 * Counts the genes overlapping a chromosome region whose phenotypes fall under any of a sample's
 * phenotypes. The constructor resolves the sample's phenotype factor once through the accessor.
 * calculateScore finds the genes overlapping the region in the shared genome, asks the accessor
 * for each gene's phenotypes, and counts the gene when isAssignable finds a match.
 */
package bd.nexus.hpo;

import java.util.Set;
import java.util.stream.Collectors;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;

public class EvidenceScore {

    private HPOAccessor acc;
    private ValuedGenome<String> allGenes;
    private Set<Phenotype> sampleRelatedPhenotypes;

    public EvidenceScore(String phenotypesFactor, HPOAccessor acc, ValuedGenome<String> allGenes) {
        this.acc = acc;
        this.allGenes = allGenes;
        sampleRelatedPhenotypes = getSampleRelatedPhenotypes(phenotypesFactor);
    }

    private Set<Phenotype> getSampleRelatedPhenotypes(String phenotypesFactor) {
        // Only the factor's IDs are kept and expressivities are dropped; a null or empty factor
        // gives an empty set, so calculateScore returns 0 for every region.
        Set<String> phenotypeIds = phenotypesFactor == null || phenotypesFactor.isEmpty() ? Set.of() : HPO.parsePhenotypeExpressivityFactor(phenotypesFactor).keySet();
        acc.validateIdsThrowException(phenotypeIds);
        return phenotypeIds.stream().map(acc::get).collect(Collectors.toSet());
    }

    private boolean isAssignable(Set<Phenotype> geneRegionPhenotypes) {
        for (Phenotype p : geneRegionPhenotypes) {
            for (Phenotype sp : sampleRelatedPhenotypes) {
                if (sp.isAssignableFrom(p))
                    return true;
            }
        }
        return false;
    }

    public long calculateScore(ChromosomeRegion region) {
        long count = 0L;
        if (sampleRelatedPhenotypes.size() > 0) {
            ValuedRegionList<String> overlappingGenes = allGenes.getOverlapping(region);
            for (ValuedRegion<String> gene : overlappingGenes) {
                // The lookup is by the gene's region, so phenotypes of other genes overlapping it
                // also count. A gene adds at most 1, however many phenotypes match.
                Set<Phenotype> pt = acc.getPhenotypes(gene.getRegion(), allGenes);
                if (isAssignable(pt)) {
                    count++;
                }
            }
        }
        return count;
    }

}
