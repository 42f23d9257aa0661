/*
 * State for input that needs no reference: neither needed nor absent, with a null message and a
 * null source for any caller that asks.
 */
package bd.nexus.operations.cram;

import htsjdk.samtools.cram.ref.CRAMReferenceSource;

/** A BAM (or SAM) input: no reference needed. */
public class CramRefBamState implements CramRefState {

    public boolean isCramRefNeeded() {
        return false;
    }

    public boolean isCramRefAbsent() {
        return false;
    }

    public String getCramRefAbsentMessage() {
        return null;
    }

    public CRAMReferenceSource getCramRefSource() {
        return null;
    }
}
