/*
 * State for an input that needs a CRAM reference and has one: needed but not absent, no absence
 * message, and the source given at construction as its reference.
 */
package bd.nexus.operations.cram;

import htsjdk.samtools.cram.ref.CRAMReferenceSource;

/** A reference is needed and at hand. */
public class CramRefAvailableState implements CramRefState {
    private final CRAMReferenceSource source;

    public CramRefAvailableState(CRAMReferenceSource source) {
        this.source = source;
    }

    public boolean isCramRefNeeded() {
        return true;
    }

    public boolean isCramRefAbsent() {
        return false;
    }

    public String getCramRefAbsentMessage() {
        return null;
    }

    public CRAMReferenceSource getCramRefSource() {
        return source;
    }
}
