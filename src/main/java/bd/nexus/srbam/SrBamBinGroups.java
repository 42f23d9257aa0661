package bd.nexus.srbam;

import java.util.ArrayList;
import java.util.List;

/** Self-reference bins per organism chromosome index (every index present). */
public class SrBamBinGroups {
    private final List<ArrayList<SrBamBinGroup>> groups;

    public SrBamBinGroups(List<ArrayList<SrBamBinGroup>> groups) {
        this.groups = groups;
    }

    public List<ArrayList<SrBamBinGroup>> ofEachChromosome() {
        return groups;
    }
}
