/*
 * Collects typed predictor results for a variant in three separate lists, which are filled only
 * through the add methods.
 */
package bd.dbentities.io.iae.gson;

import java.util.ArrayList;
import java.util.List;

/** The variant-level in-silico predictions taken from dbNSFP. */
public class BDIInSilico {
    /**
     * The lists are final and start empty, so they are never null. isEmpty is true only when all
     * three are empty.
     */
    private final List<BDIMutAssessor> mutAssessor = new ArrayList<>();
    private final List<BDIMetaSVM> metaSVM = new ArrayList<>();
    private final List<BDIMetaLR> metaLR = new ArrayList<>();

    public void addMutAssessor(BDIMutAssessor m) { mutAssessor.add(m); }

    public void addMetaSVM(BDIMetaSVM m) { metaSVM.add(m); }

    public void addMetaLR(BDIMetaLR m) { metaLR.add(m); }

    public boolean isEmpty() { return mutAssessor.isEmpty() && metaSVM.isEmpty() && metaLR.isEmpty(); }
}
