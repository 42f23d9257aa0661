package bd.nexus.io.vcf;

import bd.dbentities.io.iae.gson.IAEPosition;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFHeader;

/** Reads annotations from the INFO column of a VCF record onto its position. */
public interface VcfInfoParser {

    /** Called with the VCF header before the first record. */
    default void setHeader(VCFHeader header) {}

    void parse(VariantContext vc, IAEPosition position);

    enum Type {
        NONE,
        /** Ensembl VEP's CSQ field. */
        VEP_CSQ;

        public static Type bestParserFor(VCFHeader header) {
            return header.hasInfoLine("CSQ") ? VEP_CSQ : NONE;
        }

        public VcfInfoParser newParser() {
            return this == VEP_CSQ ? new VepCsqInfoParser() : (vc, position) -> {};
        }
    }
}
