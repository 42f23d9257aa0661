/*
 * Adapts a self-reference bin group to the label-count probe interface. Position and corrected log
 * ratio are delegated to the group, so writes land on it directly. The label count comes from
 * AbstractOgmLabelCountProbe.
 */
package bd.nexus.ogm;

import bd.nexus.srbam.SrBamBinGroup;

/** A self-reference bin group whose corrected log ratio is read and written through. */
public class OgmLabelCountSrProbe extends AbstractOgmLabelCountProbe {
    private final SrBamBinGroup binGroup;

    public OgmLabelCountSrProbe(SrBamBinGroup binGroup) {
        this.binGroup = binGroup;
    }

    public int getStart() {
        return binGroup.getStart();
    }

    public int getEnd() {
        return binGroup.getEnd();
    }

    public double getLogRatio() {
        return binGroup.getCorrectedLogRatio();
    }

    public boolean hasLogRatio() {
        return binGroup.hasCorrectedLogRatio();
    }

    public void setLogRatio(double logRatio) {
        // Overwrites the group's corrected ratio, and other holders of the group see the new
        // value.
        binGroup.setCorrectedLogRatio(logRatio);
    }
}
