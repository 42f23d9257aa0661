/*
 * Immutable MutationAssessor result holding score, rankscore, UniProt id, variant and prediction.
 * With no getters, the values are reachable only through reflection, such as Gson.
 */
package bd.dbentities.io.iae.gson;

public class BDIMutAssessor {
    private final double score;
    private final double rankscore;
    private final String uniprotId;
    private final String variant;
    private final String prediction;

    public BDIMutAssessor(double score, double rankscore, String uniprotId, String variant, String prediction) {
        this.score = score;
        this.rankscore = rankscore;
        this.uniprotId = uniprotId;
        this.variant = variant;
        this.prediction = prediction;
    }
}
