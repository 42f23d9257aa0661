package bd.nexus.operations.cram;

import htsjdk.samtools.cram.ref.CRAMReferenceSource;

/** Whether an input needs a CRAM reference, and the reference when it is at hand. */
public interface CramRefState {

    boolean isCramRefNeeded();

    boolean isCramRefAbsent();

    String getCramRefAbsentMessage();

    CRAMReferenceSource getCramRefSource();
}
