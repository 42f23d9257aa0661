/*
 * Gives an event's length for a Bionano call: paired inversions are measured from their break end
 * positions, and every other type uses the absolute value of the event's svLen.
 */
package bd.nexus.io.sv;

import bd.nexus.io.bionano.BngType;
import bd.nexus.io.bionano.sv.BnSvInfo;

public class SvLengthVisitor implements SvInfoVisitor<Integer>
{
    private final SvEvent svEvent;

    @Override
    public Integer visit(final BnSvInfo bnSvInfo) {
        return bnSvInfo.getBngType() == BngType.PAIRED_INVERSION ? calcInversionLen() : Math.abs(svEvent.getSvLen());
    }

    /**
     * Spans from the smallest to the largest break end position across all fusions; for example,
     * positions 1000/5000 and 1200/4800 give 4000. With no fusions, start stays at MAX_VALUE and
     * end at MIN_VALUE, so the check below throws.
     */
    private int calcInversionLen()
    {
        int start = Integer.MAX_VALUE;
        int end = Integer.MIN_VALUE;
        for (SvFusion svFusion : svEvent.getSvFusions())
        {
            int pos1 = svFusion.getBreakEnd1().getPos();
            int pos2 = svFusion.getBreakEnd2().getPos();
            start = Math.min(start, Math.min(pos1, pos2));
            end = Math.max(end, Math.max(pos1, pos2));
        }
        if (end < start)
        {
            throw new IllegalStateException("inversion: end < start");
        }
        return end - start;
    }

    public SvLengthVisitor(final SvEvent svEvent)
    {
        this.svEvent = svEvent;
    }
}
