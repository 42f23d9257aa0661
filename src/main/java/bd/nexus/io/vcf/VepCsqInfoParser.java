package bd.nexus.io.vcf;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import bd.dbentities.io.iae.gson.IAEPosition;
import bd.dbentities.io.iae.gson.IAETranscript;
import bd.dbentities.io.iae.gson.IAEVariant;
import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFHeader;

/**
 * Reads Ensembl VEP's CSQ INFO field (its columns named in the header after "Format: "): per entry a
 * transcript (Feature) with its gene (SYMBOL) and consequences, and the population allele frequencies.
 */
class VepCsqInfoParser implements VcfInfoParser {
    /** VEP frequency columns by the source they fill. */
    private static final Map<String, String> FREQUENCIES = Map.of("AF", "oneKg", "ExAC_AF", "exac",
            "gnomAD_AF", "gnomadExome", "gnomADe_AF", "gnomadExome", "gnomADg_AF", "gnomad");

    private List<String> columns = List.of();

    @Override
    public void setHeader(VCFHeader header) {
        String description = header.getInfoHeaderLine("CSQ").getDescription();
        columns = Arrays.asList(description.substring(description.indexOf("Format: ") + 8).trim().split("\\|"));
    }

    @Override
    public void parse(VariantContext vc, IAEPosition position) {
        List<IAEVariant> variants = position.getVariants();
        for (String entry : vc.getAttributeAsStringList("CSQ", "")) {
            String[] values = entry.split("\\|", -1);
            int alt = vepAlleles(vc).indexOf(value(values, "Allele"));
            if (alt < 0 || alt >= variants.size()) continue;
            IAEVariant variant = variants.get(alt);
            String feature = value(values, "Feature");
            if (!feature.isEmpty()) {
                IAETranscript transcript = new IAETranscript(feature, value(values, "SYMBOL"),
                        Arrays.asList(value(values, "Consequence").split("&")));
                (feature.startsWith("ENS") ? variant.getTranscriptsBySource().getEnsembl()
                        : variant.getTranscriptsBySource().getRefSeq()).add(transcript);
            }
            FREQUENCIES.forEach((column, source) -> {
                String af = value(values, column).split("&")[0];
                if (!af.isEmpty()) variant.setAlleleFrequency(source, Double.parseDouble(af));
            });
        }
    }

    private String value(String[] values, String column) {
        int i = columns.indexOf(column);
        return i >= 0 && i < values.length ? values[i] : "";
    }

    /** The alternate alleles as VEP writes them: without their first base when all alleles share it, "-" when empty. */
    private static List<String> vepAlleles(VariantContext vc) {
        String ref = vc.getReference().getBaseString();
        boolean strip = vc.getAlternateAlleles().stream()
                .allMatch(a -> !ref.isEmpty() && a.getBaseString().startsWith(ref.substring(0, 1)));
        return vc.getAlternateAlleles().stream().map(Allele::getBaseString)
                .map(a -> strip ? a.substring(1) : a).map(a -> a.isEmpty() ? "-" : a).toList();
    }
}
