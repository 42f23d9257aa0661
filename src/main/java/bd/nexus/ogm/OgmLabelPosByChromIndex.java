/*
 * Holds one label list per chromosome index, all created in the constructor. add can therefore
 * append by index, and get returns an empty list for an index past the end.
 */
package bd.nexus.ogm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** OGM label positions per organism chromosome index. */
public class OgmLabelPosByChromIndex {
    private final ArrayList<List<OgmLabelPos>> labels = new ArrayList<>();

    public OgmLabelPosByChromIndex(int chromCount) {
        for (int i = 0; i < chromCount; i++) labels.add(new ArrayList<>());
    }

    /**
     * The index must lie in 0 to chromCount - 1, or ArrayList.get throws.
     */
    void add(int chromIndex, OgmLabelPos labelPos) {
        labels.get(chromIndex).add(labelPos);
    }

    public int getMaxChromIndex() {
        // Equals chromCount - 1, so it is -1 when built with zero chromosomes.
        return labels.size() - 1;
    }

    /** Empty for an index without labels. */
    public List<OgmLabelPos> get(int chromIndex) {
        // Negative indexes are not caught here and throw from ArrayList.get.
        return chromIndex < labels.size() ? labels.get(chromIndex) : Collections.emptyList();
    }
}
