package bd.dbentities.io.iae.gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ValuedRegion;

/** One alternative allele of a position with its annotations. */
public class IAEVariant {
    private int begin;
    private int end;
    private String refAllele;
    private String altAllele;
    private String variantType;
    private Integer alleleDepth;
    private GlobalAllele globalAllele;
    private AlleleFrequencies oneKg;
    private AlleleFrequencies evs;
    private AlleleFrequencies exac;
    private AlleleFrequencies gnomad;
    private AlleleFrequencies gnomadExome;
    private List<ClinVarEntry> clinvar;
    private Map<String, Object> customFields;
    private IAETranscripts transcripts;
    private List<BDIDbNSFPRaw> dbNSFPRaw;
    private BDIInSilico inSilico;

    /** The alleles without their shared bases; begin > end for an insertion. */
    public IAEVariant(int begin, int end, String refAllele, String altAllele, String variantType) {
        this.begin = begin;
        this.end = end;
        this.refAllele = refAllele;
        this.altAllele = altAllele;
        this.variantType = variantType;
    }

    public int getBegin() { return begin; }

    public int getEnd() { return end; }

    /** The name of one of the SeqVarConstants event types. */
    public String getVariantType() { return variantType; }

    public void setAlleleDepth(Integer alleleDepth) { this.alleleDepth = alleleDepth; }

    public IAETranscripts getTranscriptsBySource() {
        if (transcripts == null) transcripts = new IAETranscripts();
        return transcripts;
    }

    /** RefSeq then Ensembl transcripts, in a new list. */
    public List<IAETranscript> getAllTranscripts() {
        List<IAETranscript> all = new ArrayList<>(getTranscriptsBySource().getRefSeq());
        all.addAll(getTranscriptsBySource().getEnsembl());
        return all;
    }

    /** The consequences of all transcripts, each once. */
    public Collection<String> getDistinctConsequences() {
        Collection<String> result = new LinkedHashSet<>();
        for (IAETranscript t : getAllTranscripts()) result.addAll(t.getConsequence());
        return result;
    }

    /** The global minor allele frequency (0..1), null when not annotated. */
    public Double getGlobalMinorAlleleFrequency() { return globalAllele == null ? null : globalAllele.globalMinorAlleleFrequency; }

    /** The allele frequency (0..1) over all populations of a source: oneKg, evs, exac, gnomad or gnomadExome; null when not annotated. */
    public Double getAlleleFrequency(String source) {
        AlleleFrequencies f = switch (source) {
            case "oneKg" -> oneKg;
            case "evs" -> evs;
            case "exac" -> exac;
            case "gnomad" -> gnomad;
            case "gnomadExome" -> gnomadExome;
            default -> throw new IllegalArgumentException(source);
        };
        return f == null ? null : f.allAf;
    }

    public void setAlleleFrequency(String source, double allAf) {
        AlleleFrequencies f = new AlleleFrequencies();
        f.allAf = allAf;
        switch (source) {
            case "oneKg" -> oneKg = f;
            case "evs" -> evs = f;
            case "exac" -> exac = f;
            case "gnomad" -> gnomad = f;
            case "gnomadExome" -> gnomadExome = f;
            default -> throw new IllegalArgumentException(source);
        }
    }

    /** Whether a ClinVar entry of the variant has that significance (e.g. "pathogenic", "drug response"). */
    public boolean hasClinVarSignificance(String significance) {
        return clinvar != null && clinvar.stream().anyMatch(c -> c.significance != null && c.significance.contains(significance));
    }

    /** Values of user-defined VCF INFO fields by the names they are stored under. */
    public Map<String, Object> getCustomFields() {
        if (customFields == null) customFields = new LinkedHashMap<>();
        return customFields;
    }

    public boolean hasDbNSFPRaw() { return dbNSFPRaw != null; }

    public List<BDIDbNSFPRaw> getDbNSFPRaw() { return dbNSFPRaw; }

    public void removeDbNSFPRaw() { dbNSFPRaw = null; }

    public void setInSilico(BDIInSilico inSilico) { this.inSilico = inSilico; }

    private static class GlobalAllele {
        private Double globalMinorAlleleFrequency;
    }

    private static class AlleleFrequencies {
        private Double allAf;
    }

    private static class ClinVarEntry {
        private List<String> significance;
    }

    /** Orders variant regions by chromosome index, then start, then end. */
    public static class ValuedRegionComparator implements Comparator<ValuedRegion<IAEVariant>> {
        @Override
        public int compare(ValuedRegion<IAEVariant> a, ValuedRegion<IAEVariant> b) {
            int c = Integer.compare(a.chromosome(), b.chromosome());
            if (c == 0) c = Integer.compare(a.start(), b.start());
            return c != 0 ? c : Integer.compare(a.end(), b.end());
        }
    }
}
