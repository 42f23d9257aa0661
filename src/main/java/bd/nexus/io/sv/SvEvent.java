/*
 * Immutable record of one structural variant call: type, length, quality, filters, genotype data,
 * allele frequency, alternate allele, fusions, vendor info and a random id. Lombok @Value
 * generates the getters, equals and hashCode. The second constructor copies another event but
 * swaps in new fusions, and it keeps the uid so the derived event shares the original's id.
 */
package bd.nexus.io.sv;

import htsjdk.variant.variantcontext.GenotypeType;
import htsjdk.variant.variantcontext.StructuralVariantType;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.Value;

@Value
public class SvEvent {
    /**
     * Sentinel for a missing quality; hasQuality compares quality to this exact value.
     */
    private static final double UNDEFINED_QUALITY = -10.0;
    StructuralVariantType svType;
    int svLen;
    double quality;
    Set<String> filters;

    GenotypeType genotypeType;
    SvGenotypeInfo svGenotypeInfo;
    double vaf;
    String altAllele;
    List<SvFusion> svFusions;
    VendorSvInfo vendorSvInfo;
    UUID uid;

    public SvEvent(
            final StructuralVariantType svType,
            final int svLen,
            final double quality,
            final Set<String> filters,
            final SvGenotypeInfo genotypeInfo,
            final double vaf,
            final String altAllele,
            final List<SvFusion> svFusions,
            final VendorSvInfo vendorSvInfo)
    {
        this.svType = svType;
        this.svLen = svLen;
        this.quality = quality;
        this.filters = filters;
        // This constructor always leaves genotypeType null, and the genotype details travel in
        // svGenotypeInfo.
        genotypeType = null;
        svGenotypeInfo = genotypeInfo;
        this.vaf = vaf;
        this.altAllele = altAllele;
        this.svFusions = svFusions;
        this.vendorSvInfo = vendorSvInfo;
        // Each event built here gets a fresh random id.
        uid = UUID.randomUUID();
    }

    public SvEvent(SvEvent origEvent, List<SvFusion> svFusions)
    {
        this.svType = origEvent.svType;
        this.svLen = origEvent.svLen;
        this.quality = origEvent.quality;
        // The filter set is assigned by reference, so both events hold the same set object.
        this.filters = origEvent.filters;
        this.genotypeType = origEvent.genotypeType;
        this.svGenotypeInfo = origEvent.svGenotypeInfo;
        this.vaf = origEvent.vaf;
        this.altAllele = origEvent.altAllele;
        this.svFusions = svFusions;
        this.vendorSvInfo = origEvent.vendorSvInfo;
        this.uid = origEvent.uid;
    }

    /**
     * Some {@link SvEvent}s have no quality associated with them, and this should be checked for when using the
     * quality value.
     *
     * @return true if this {@link SvEvent} has a quality value associated with it, otherwise false.
     */
    public boolean hasQuality()
    {
        // Exact double comparison: only a value of exactly -10.0 counts as missing.
        return quality != UNDEFINED_QUALITY;
    }
}
