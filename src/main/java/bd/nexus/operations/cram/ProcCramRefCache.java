/*
 * Keeps one CramRefState per resource key plus reference file name for the whole process. A
 * reference is fetched only when no state is cached or the cached one is absent. The method is
 * synchronized, so fetches are serialized, and a caller that finds an available state reuses it
 * without fetching.
 */
package bd.nexus.operations.cram;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;

import htsjdk.samtools.cram.ref.ReferenceSource;

/** The process-wide cache of CRAM reference states, by resource key and reference file name. */
public class ProcCramRefCache {
    private static final ProcCramRefCache INSTANCE = new ProcCramRefCache();

    private final HashMap<String, CramRefState> states = new HashMap<>();

    public static ProcCramRefCache getSingletonInstance() {
        return INSTANCE;
    }

    /** An unavailable reference is looked up again on the next call. */
    public synchronized CramRefState updateCramRefState(CramRefResource resource, String filename) {
        // A missing file name is never cached; every such call builds a fresh unavailable state.
        if (filename == null) return new CramRefUnavailableState("The CRAM file header names no reference (@SQ UR)");
        String key = resource.getKey() + "/" + filename;
        CramRefState state = states.get(key);
        // Available states are reused as they are, while an absent one triggers a new fetch, e.g.
        // after an IOException the next call tries again.
        if (state == null || state.isCramRefAbsent()) {
            try {
                Path local = resource.fetchCramRef(filename);
                state = local != null ? new CramRefAvailableState(new ReferenceSource(local))
                        : new CramRefUnavailableState("CRAM reference " + filename + " not found in " + resource.getKey());
            } catch (IOException e) {
                state = new CramRefUnavailableState("Unable to fetch CRAM reference " + filename + ": " + e.getMessage());
            }
            // Failures are stored too, so the latest message stays visible until a later call
            // succeeds and replaces it.
            states.put(key, state);
        }
        return state;
    }
}
