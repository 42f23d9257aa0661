/*
 * Holds a variant's RefSeq and Ensembl transcript lists, created lazily so the getters never
 * return null.
 */
package bd.dbentities.io.iae.gson;

import java.util.ArrayList;
import java.util.List;

/** A variant's transcripts by source; the lists are never null. */
public class IAETranscripts {
    private List<IAETranscript> refSeq;
    private List<IAETranscript> ensembl;

    public List<IAETranscript> getRefSeq() {
        if (refSeq == null) refSeq = new ArrayList<>();
        return refSeq;
    }

    public List<IAETranscript> getEnsembl() {
        if (ensembl == null) ensembl = new ArrayList<>();
        return ensembl;
    }

    /**
     * Stores the given list itself. A null argument is replaced by a new empty list on the next
     * getEnsembl call.
     */
    public void setEnsembl(List<IAETranscript> ensembl) { this.ensembl = ensembl; }
}
