/*
 * Immutable MetaSVM result with no getters, so its values are reachable only by reflection, such
 * as Gson writing.
 */
package bd.dbentities.io.iae.gson;

public class BDIMetaSVM {
    private final double score;
    private final double rankscore;
    private final String prediction;

    public BDIMetaSVM(double score, double rankscore, String prediction) {
        this.score = score;
        this.rankscore = rankscore;
        this.prediction = prediction;
    }
}
