package bd.nexus.msbam;

/**
 * One bin group of a multiscale reference: its region (1-based, inclusive) and the reference's
 * read depth in it.
 */
public class MsBamBinGroup {
    private final int start;
    private final int end;
    private final double refDepth;

    public MsBamBinGroup(int start, int end, double refDepth) {
        this.start = start;
        this.end = end;
        this.refDepth = refDepth;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public double getRefDepth() {
        return refDepth;
    }
}
