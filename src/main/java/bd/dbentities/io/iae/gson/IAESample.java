package bd.dbentities.io.iae.gson;

import java.util.Arrays;
import java.util.List;

/** The genotype and depths of one sample at a position; allele 0 is the reference. */
public class IAESample {
    private String genotype;
    private Integer totalDepth;
    private List<Integer> alleleDepths;

    /** The depths may be null. */
    public IAESample(String genotype, Integer totalDepth, List<Integer> alleleDepths) {
        this.genotype = genotype;
        this.totalDepth = totalDepth;
        this.alleleDepths = alleleDepths;
    }

    public boolean hasTotalDepth() { return totalDepth != null; }

    public int getTotalDepth() { return totalDepth; }

    /** Whether the genotype ("0/1", "1|2", ...) holds the allele. */
    public boolean isInGenotype(int allele) {
        return genotype != null && Arrays.asList(genotype.split("[/|]")).contains(String.valueOf(allele));
    }

    public boolean hasAlleleDepths() { return alleleDepths != null; }

    public List<Integer> getAlleleDepths() { return alleleDepths; }

    public void setAlleleDepths(List<Integer> alleleDepths) { this.alleleDepths = alleleDepths; }
}
