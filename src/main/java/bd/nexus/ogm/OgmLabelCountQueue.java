package bd.nexus.ogm;

import java.util.ArrayList;

/**
 * Counts labels, given in increasing position order, into the probes (sorted by start, possibly
 * overlapping) that cover them.
 */
public class OgmLabelCountQueue {
    private final ArrayList<OgmLabelCountLrProbe> sortedProbes;
    private final ArrayList<OgmLabelCountLrProbe> active = new ArrayList<>();
    private int next = 0;

    public OgmLabelCountQueue(ArrayList<OgmLabelCountLrProbe> sortedProbes) {
        this.sortedProbes = sortedProbes;
    }

    public void countLabelPos(OgmLabelPos labelPos) {
        while (next < sortedProbes.size() && sortedProbes.get(next).getStart() <= labelPos.getEnd()) {
            active.add(sortedProbes.get(next++));
        }
        // Later labels lie further right, so a probe ending before this label is done.
        active.removeIf(probe -> probe.getEnd() < labelPos.getStart());
        active.forEach(OgmLabelCountLrProbe::incrementParamVal);
    }
}
