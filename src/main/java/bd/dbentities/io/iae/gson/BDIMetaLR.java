/*
 * Immutable MetaLR result with no getters, so its values are reachable only by reflection, such as
 * Gson writing.
 */
package bd.dbentities.io.iae.gson;

public class BDIMetaLR {
    private final double score;
    private final double rankscore;
    private final String prediction;

    public BDIMetaLR(double score, double rankscore, String prediction) {
        this.score = score;
        this.rankscore = rankscore;
        this.prediction = prediction;
    }
}
