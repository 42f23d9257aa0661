/*
 * Adapts a multiscale bin group and one slot of its chromosome's log-ratio array to the
 * label-count probe interface. Label counting and ratio correction therefore work on the shared
 * array directly, and setLogRatio changes the caller's array.
 */
package bd.nexus.ogm;

import bd.nexus.msbam.MsBamBinGroup;

/** A multiscale bin group whose log ratio is the entry idx of its chromosome's array (written through). */
public class OgmLabelCountMsProbe extends AbstractOgmLabelCountProbe {
    private final MsBamBinGroup binGroup;
    private final double[] chromLogRatios;
    /**
     * Slot in chromLogRatios; the array is held by reference, so it must stay aligned with the
     * chromosome's bin groups.
     */
    private final int index;

    public OgmLabelCountMsProbe(MsBamBinGroup binGroup, double[] chromLogRatios, int index) {
        this.binGroup = binGroup;
        this.chromLogRatios = chromLogRatios;
        this.index = index;
    }

    public int getStart() {
        return binGroup.getStart();
    }

    public int getEnd() {
        return binGroup.getEnd();
    }

    public double getLogRatio() {
        return chromLogRatios[index];
    }

    public boolean hasLogRatio() {
        // NaN and infinite ratios count as missing.
        return Double.isFinite(chromLogRatios[index]);
    }

    public void setLogRatio(double logRatio) {
        chromLogRatios[index] = logRatio;
    }
}
