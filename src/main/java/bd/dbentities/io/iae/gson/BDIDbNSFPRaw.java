/*
 * Holds the dbNSFP predictor values of one variant as raw, unparsed strings. Each predictor offers
 * a has... check that looks only at its score field, plus plain getters. Nothing here parses or
 * splits the values.
 */
package bd.dbentities.io.iae.gson;

/** Raw dbNSFP predictor fields of a variant; per-transcript values are "|"-separated lists. */
public class BDIDbNSFPRaw {
    /**
     * There are no setters, so Gson fills these fields by reflection and uses the field names as
     * JSON keys; renaming a field changes the key it reads.
     */
    private String ensTranscriptId;
    private String ensProtId;
    private String mutAssessorScore_v3;
    private String mutAssessorRankscore_v3;
    private String mutAssessorUniprotId_v3;
    private String mutAssessorVariant_v3;
    private String mutAssessorPrediction_v3;
    private String metaSvmScore;
    private String metaSvmRankscore;
    private String metaSvmPrediction;
    private String metaLrScore;
    private String metaLrRankscore;
    private String metaLrPrediction;
    private String fathmmScores;
    private String fathmmPredictions;
    private String mutAssessorScores_v4;
    private String mutAssessorPredictions_v4;

    public String getEnsTranscriptId() { return ensTranscriptId; }

    public String getEnsProtId() { return ensProtId; }

    /**
     * Only the score decides presence. A record with a score but a null rankscore or prediction
     * still counts as present, so the other getters still need null checks.
     */
    public boolean hasMutationAssessor_v3() { return mutAssessorScore_v3 != null; }

    public String getMutAssessorScore_v3() { return mutAssessorScore_v3; }

    public String getMutAssessorRankscore_v3() { return mutAssessorRankscore_v3; }

    public String getMutAssessorUniprotId_v3() { return mutAssessorUniprotId_v3; }

    public String getMutAssessorVariant_v3() { return mutAssessorVariant_v3; }

    public String getMutAssessorPrediction_v3() { return mutAssessorPrediction_v3; }

    public boolean hasMetaSvm() { return metaSvmScore != null; }

    public String getMetaSvmScore() { return metaSvmScore; }

    public String getMetaSvmRankscore() { return metaSvmRankscore; }

    public String getMetaSvmPrediction() { return metaSvmPrediction; }

    public boolean hasMetaLr() { return metaLrScore != null; }

    public String getMetaLrScore() { return metaLrScore; }

    public String getMetaLrRankscore() { return metaLrRankscore; }

    public String getMetaLrPrediction() { return metaLrPrediction; }

    /**
     * As with the other has... checks, only the score string is tested, so an empty string counts
     * as present.
     */
    public boolean hasFathmm() { return fathmmScores != null; }

    public String getFathmmScores() { return fathmmScores; }

    public String getFathmmPredictions() { return fathmmPredictions; }

    public boolean hasMutationAssessor_v4() { return mutAssessorScores_v4 != null; }

    public String getMutAssessorScores_v4() { return mutAssessorScores_v4; }

    public String getMutAssessorPredictions_v4() { return mutAssessorPredictions_v4; }
}
