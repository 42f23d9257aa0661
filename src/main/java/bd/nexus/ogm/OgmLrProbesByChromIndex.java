/*
 * Holds log-ratio probes grouped by organism chromosome index, with one list per index from 0 to
 * chromCount-1 created up front. add and get share those lists, and getAll hands out the backing
 * lists themselves rather than copies.
 */
package bd.nexus.ogm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** Log-ratio probes per organism chromosome index. */
public class OgmLrProbesByChromIndex {
    private final ArrayList<List<OgmLabelCountLrProbe>> probes = new ArrayList<>();

    public OgmLrProbesByChromIndex(int chromCount) {
        for (int i = 0; i < chromCount; i++) probes.add(new ArrayList<>());
    }

    public void add(int chromIndex, OgmLabelCountLrProbe probe) {
        // ArrayList.get throws IndexOutOfBoundsException for an index at or past chromCount, so
        // probes can only go to chromosomes sized in the constructor.
        probes.get(chromIndex).add(probe);
    }

    /** Empty for an index without probes. */
    public List<OgmLabelCountLrProbe> get(int chromIndex) {
        return chromIndex < probes.size() ? probes.get(chromIndex) : Collections.emptyList();
    }

    public int getMaxChromIndex() {
        // Equals chromCount minus one, so it is -1 when built with zero chromosomes.
        return probes.size() - 1;
    }

    public Collection<List<OgmLabelCountLrProbe>> getAll() {
        return probes;
    }
}
