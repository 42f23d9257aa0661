package bd.nexus.io.sv;

import htsjdk.variant.variantcontext.GenotypeType;

/**
 * The genotype of the sample at an SV (e.g. HET, HOM_VAR).
 */
public class SvGenotypeInfo {
    private final GenotypeType genotype;

    public SvGenotypeInfo(GenotypeType genotype) {
        this.genotype = genotype;
    }
}
