/*
 * Holds one transcript's annotation read from JSON: ids, gene symbol, canonical flag, consequence
 * terms and predictor results. Boxed fields let null mean absent, and each getter that unboxes has
 * a has... check beside it. Setters let protein id, canonical flag and predictor values be filled
 * in after reading.
 */
package bd.dbentities.io.iae.gson;

import java.util.Collections;
import java.util.List;

/** One transcript of a variant with its consequences and predictions; absent values are null. */
public class IAETranscript {
    /** Stands for "no transcript"; compared by identity. */
    public static final IAETranscript EMPTY = new IAETranscript();

    private String transcript;
    private String proteinId;
    private String hgnc;
    private Boolean isCanonical;
    private List<String> consequence;
    private String polyPhenPrediction;
    private String siftPrediction;
    private Double fathmmScore;
    private String fathmmPrediction;
    private Double mutationAssessorScore;
    private String mutationAssessorPrediction;

    /**
     * Leaves every field null. EMPTY is built this way.
     */
    public IAETranscript() {}

    /**
     * Sets only the transcript, gene symbol and consequences; protein id, canonical flag and all
     * predictions stay null.
     */
    public IAETranscript(String transcript, String hgnc, List<String> consequence) {
        this.transcript = transcript;
        this.hgnc = hgnc;
        this.consequence = consequence;
    }

    public String getTranscript() { return transcript; }

    public void setTranscript(String transcript) { this.transcript = transcript; }

    /** The name up to its first ".", e.g. NM_000546 for NM_000546.6. */
    public String getTranscriptWithoutVer() { return transcript.split("\\.")[0]; }

    public void setProteinId(String proteinId) { this.proteinId = proteinId; }

    public boolean hasHgnc() { return hgnc != null; }

    public String getHgnc() { return hgnc; }

    public boolean hasIsCanonical() { return isCanonical != null; }

    /**
     * Unboxes isCanonical, so it throws NullPointerException when the flag is absent. Call
     * hasIsCanonical first.
     */
    public boolean getIsCanonical() { return isCanonical; }

    public void setIsCanonical(boolean isCanonical) { this.isCanonical = isCanonical; }

    /**
     * An absent consequence reads as an empty immutable list. Callers can iterate without a null
     * check but must not add to it.
     */
    public List<String> getConsequence() { return consequence == null ? Collections.emptyList() : consequence; }

    public String getPolyPhenPrediction() { return polyPhenPrediction; }

    public String getSiftPrediction() { return siftPrediction; }

    public String getFathmmPrediction() { return fathmmPrediction; }

    /**
     * Takes a primitive, so once a score is set, this setter cannot return it to absent.
     */
    public void setFathmmScore(double fathmmScore) { this.fathmmScore = fathmmScore; }

    public void setFathmmPrediction(String fathmmPrediction) { this.fathmmPrediction = fathmmPrediction; }

    public String getMutationAssessorPrediction() { return mutationAssessorPrediction; }

    public void setMutationAssessorScore(double score) { this.mutationAssessorScore = score; }

    public void setMutationAssessorPrediction(String prediction) { this.mutationAssessorPrediction = prediction; }
}
