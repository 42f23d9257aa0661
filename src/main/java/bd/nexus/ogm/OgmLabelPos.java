package bd.nexus.ogm;

/** The position of one OGM label (1-based, inclusive). */
public class OgmLabelPos {
    private final int start;
    private final int end;

    public OgmLabelPos(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
