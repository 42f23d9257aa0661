/*
 * Pairs systematic-correction types with selection flags and returns the flagged types, in their
 * original order, as a new list. The two arrays are read index for index: flags past types.length
 * are ignored, and a shorter flag array throws.
 */
package bd.nexus.srbam;

import java.util.ArrayList;
import java.util.List;

/** Which systematic-corrector types take part in the least-squares model. */
public class SysCorrParamsSelector {
    private final SrBamSysCorrType[] types;
    private final boolean[] selected;

    public SysCorrParamsSelector(SrBamSysCorrType[] types, boolean[] selected) {
        this.types = types;
        this.selected = selected;
    }

    public List<SrBamSysCorrType> getSelectedTypes() {
        List<SrBamSysCorrType> result = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            if (selected[i]) result.add(types[i]);
        }
        return result;
    }
}
