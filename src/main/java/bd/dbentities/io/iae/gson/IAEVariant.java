package bd.dbentities.io.iae.gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

import legacy.bd.cgh.ValuedRegion;

/** One alternative allele of a position with its annotations. */
public class IAEVariant {
    private int begin;
    private int end;
    private String variantType;
    private Integer alleleDepth;
    private IAETranscripts transcripts;
    private List<BDIDbNSFPRaw> dbNSFPRaw;
    private BDIInSilico inSilico;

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

    public boolean hasDbNSFPRaw() { return dbNSFPRaw != null; }

    public List<BDIDbNSFPRaw> getDbNSFPRaw() { return dbNSFPRaw; }

    public void removeDbNSFPRaw() { dbNSFPRaw = null; }

    public void setInSilico(BDIInSilico inSilico) { this.inSilico = inSilico; }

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
