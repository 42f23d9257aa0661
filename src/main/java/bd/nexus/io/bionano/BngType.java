/*
 * Maps the type labels of Bionano SV calls onto a fixed set of constants, each carrying the HTSJDK
 * structural variant types an event of that kind is expected to have. lookupVcfLabel resolves a
 * label through a static table built once when the class initializes, and falls back to UNDEFINED.
 * The static predicates sort constants into gene-disruption or deletion/duplication groups, either
 * from a fixed set or by handing the normalized constant name to QuerySvType.
 */
package bd.nexus.io.bionano;

import bd.dbentities.EventConstants;
import bd.dbentities.QuerySvType;

import htsjdk.variant.variantcontext.StructuralVariantType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Enumerates the bionano SV types, along with the expected corresponding HTSJDK types
 */
public enum BngType {
    /**
     * The only constant without expected types: getExpectedHtsType returns null for it, so callers
     * must check before iterating.
     */
    UNDEFINED(null),
    INTRACHR_FUSION(Collections.singletonList(StructuralVariantType.BND)),
    INTERCHR_TRANSLOCATION(Collections.singletonList(StructuralVariantType.BND)),
    /**
     * A list with two entries means either HTSJDK type is acceptable for this kind of event.
     */
    INVERTED_DUPLICATION(Arrays.asList(StructuralVariantType.BND, StructuralVariantType.DUP)),
    PAIRED_INVERSION(Arrays.asList(StructuralVariantType.BND, StructuralVariantType.INV)),
    UNPAIRED_INVERSION(Collections.singletonList(StructuralVariantType.BND)),
    DELETION(Collections.singletonList(StructuralVariantType.DEL)),
    INSERTION(Collections.singletonList(StructuralVariantType.INS)),
    TANDEM_DUPLICATION(Collections.singletonList(StructuralVariantType.DUP)),
    GAIN(Collections.singletonList(StructuralVariantType.DUP)),
    LOSS(Collections.singletonList(StructuralVariantType.DEL));

    /**
     * Enum constants are created before static fields are initialized, so the table builder can
     * already refer to them.
     */
    private static final Map<String, BngType> vcfLabelLookup = makeVcfLabelLut();

    /**
     * Keys are matched exactly and case-sensitively, and many labels collapse onto one constant;
     * for example, all four inter-chromosome translocation labels become INTERCHR_TRANSLOCATION.
     */
    private static Map<String, BngType> makeVcfLabelLut() {
        Map<String, BngType> result = new HashMap<>();
        result.put("intrachr_fusion", INTRACHR_FUSION);
        result.put("translocation_intrachr", INTRACHR_FUSION);
        result.put("intrachr_fusion_common", INTRACHR_FUSION);
        result.put("trans_intrachr_common", INTRACHR_FUSION);
        result.put("intrachr_fusion_overlap", INTRACHR_FUSION);
        result.put("trans_intrachr_overlap", INTRACHR_FUSION);
        result.put("intrachr_fusion_segdupe", INTRACHR_FUSION);
        result.put("trans_intrachr_segdupe", INTRACHR_FUSION);

        result.put("translocation_interchr", INTERCHR_TRANSLOCATION);
        result.put("trans_interchr_common", INTERCHR_TRANSLOCATION);
        result.put("trans_interchr_overlap", INTERCHR_TRANSLOCATION);
        result.put("trans_interchr_segdupe", INTERCHR_TRANSLOCATION);

        result.put("duplication_inverted", INVERTED_DUPLICATION);

        result.put("inversion_paired", PAIRED_INVERSION);

        result.put("inversion", UNPAIRED_INVERSION);
        result.put("inversion_partial", UNPAIRED_INVERSION);
        result.put("inversion_nbase", UNPAIRED_INVERSION);
        result.put("inversion_repeat", UNPAIRED_INVERSION);

        result.put("deletion", DELETION);
        result.put("deletion_nbase", DELETION);
        result.put("deletion_tiny", DELETION);

        result.put("insertion", INSERTION);
        result.put("insertion_nbase", INSERTION);
        result.put("insertion_tiny", INSERTION);

        result.put("duplication", TANDEM_DUPLICATION);
        result.put("duplication_split", TANDEM_DUPLICATION);

        result.put("gain", GAIN);

        result.put("loss", LOSS);

        return result;
    }

    /**
     * Unknown labels, differently cased labels such as "Deletion", and null all yield UNDEFINED
     * rather than null.
     */
    public static BngType lookupVcfLabel(final String bngTypeString) {
        return vcfLabelLookup.getOrDefault(bngTypeString, UNDEFINED);
    }

    /**
     * The five constants listed are exactly those whose expected HTSJDK types include BND.
     */
    public static boolean isGeneDisruptionEventType(final BngType type) {
        return (type == UNPAIRED_INVERSION || type == PAIRED_INVERSION || type == INVERTED_DUPLICATION ||
                type == INTERCHR_TRANSLOCATION || type == INTRACHR_FUSION);
    }

    /**
     * Unlike isGeneDisruptionEventType, the answer comes from QuerySvType for the normalized
     * constant name; a null type throws NullPointerException at type.name().
     */
    public static boolean isGeneDisruptionEventTypeForQuery(final BngType type) {
        return QuerySvType.indexedAsGeneDisruption(EventConstants.normalize(type.name()));
    }

    public static boolean isDelDupEventTypeForQuery(final BngType type) {
        return QuerySvType.isDelDup(EventConstants.normalize(type.name()));
    }

    public List<StructuralVariantType> getExpectedHtsType() {
        return expectedHtsType;
    }

    /**
     * Holds the list given to the constructor, which is built with singletonList or Arrays.asList,
     * so adding to the returned list throws UnsupportedOperationException.
     */
    private final List<StructuralVariantType> expectedHtsType;

    BngType(List<StructuralVariantType> expectedHtsType) {
        this.expectedHtsType = expectedHtsType;
    }
}
