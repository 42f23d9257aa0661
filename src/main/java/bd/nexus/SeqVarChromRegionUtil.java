package bd.nexus;

import bd.dbentities.io.iae.gson.IAEVariant;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;

public class SeqVarChromRegionUtil {

    /**
     * Creates a chromosome region from the given SNV call.
     * If the begin lies after the end, the region starts at the end.
     *
     * @param organism   organism this SNV call belongs to
     * @param chromIndex genome-wide chromosome index
     * @param variant    the SNV call to create the region from
     * @return chromosome region representing the SNV call
     */
    public static ChromosomeRegion createRegion(OrganismInfo organism, int chromIndex, IAEVariant variant) {
        int begin = variant.getBegin();
        int end = variant.getEnd();
        // A begin past the end collapses to a one-position region at end; for example begin 120,
        // end 100 gives 100 to 100.
        if (begin > end) {
            begin = end;
        }
        return new ChromosomeRegion(organism, chromIndex, begin, end);
    }

}
