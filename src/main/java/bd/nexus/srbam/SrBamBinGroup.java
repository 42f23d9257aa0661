package bd.nexus.srbam;

/**
 * One self-reference bin (1-based, inclusive): its log ratio, its parameter values (by
 * SrBamSysCorrType ordinal) and its corrected log ratio (NaN until set).
 */
public class SrBamBinGroup {
    private final int start;
    private final int end;
    private final double logRatio;
    private final double[] params;
    private double correctedLogRatio = Double.NaN;

    public SrBamBinGroup(int start, int end, double logRatio, double[] params) {
        this.start = start;
        this.end = end;
        this.logRatio = logRatio;
        this.params = params;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public double getLogRatio() {
        return logRatio;
    }

    public double getParam(SrBamSysCorrType type) {
        return params[type.ordinal()];
    }

    public boolean hasCorrectedLogRatio() {
        return Double.isFinite(correctedLogRatio);
    }

    public double getCorrectedLogRatio() {
        return correctedLogRatio;
    }

    public void setCorrectedLogRatio(double correctedLogRatio) {
        this.correctedLogRatio = correctedLogRatio;
    }
}
