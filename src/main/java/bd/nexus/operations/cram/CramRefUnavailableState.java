package bd.nexus.operations.cram;

import htsjdk.samtools.cram.ref.CRAMReferenceSource;

/** A reference is needed but cannot be had; the message says why. */
public class CramRefUnavailableState implements CramRefState {
    private final String message;

    public CramRefUnavailableState(String message) {
        this.message = message;
    }

    public boolean isCramRefNeeded() {
        return true;
    }

    public boolean isCramRefAbsent() {
        return true;
    }

    public String getCramRefAbsentMessage() {
        return message;
    }

    public CRAMReferenceSource getCramRefSource() {
        return null;
    }
}
