/*
 * Orders the fusions within an SV event by their first breakend only, reusing the breakend
 * comparators of an SvBreakendOrder. Paired inversions and insertions compare by position and then
 * RIGHT before LEFT direction. Every other type compares by position alone, so fusions whose first
 * breakends share a position stay tied.
 */
package bd.nexus.io.bionano;

import bd.nexus.io.bionano.sv.BnSvInfo;
import bd.nexus.io.sv.SvBreakEnd;
import bd.nexus.io.sv.SvEvent;
import bd.nexus.io.sv.SvFusion;
import bd.nexus.io.sv.SvInfoVisitor;

import java.util.Comparator;

/**
 * Determines the fusion ordering within OGM events per variant type
 */
class SvFusionOrder {
    private final FusionBreakendComparator posComparator;
    private final Comparator<SvFusion> posThenOuterDirComparator;
    private final ComparatorSelector comparatorSelector;

    SvFusionOrder(SvBreakendOrder svBreakendOrder) {
        posComparator = new FusionBreakendComparator(svBreakendOrder.getPosComparator());
        // The outer-direction comparator repeats the position check, but it is reached only on
        // position ties, where it decides by direction.
        posThenOuterDirComparator = posComparator.thenComparing(createOuterDirComparator(svBreakendOrder));
        comparatorSelector = new ComparatorSelector();
    }

    private Comparator<SvFusion> createOuterDirComparator(final SvBreakendOrder svBreakendOrder) {
        return new FusionBreakendComparator(svBreakendOrder.getPosThenOuterDirComparator());
    }

    Comparator<SvFusion> selectComparator(final SvEvent svEvent) {
        return svEvent.getVendorSvInfo().accept(comparatorSelector);
    }

    private class ComparatorSelector implements SvInfoVisitor<Comparator<SvFusion>> {
        @Override
        public Comparator<SvFusion> visit(final BnSvInfo bnSvInfo) {
            switch(bnSvInfo.getBngType()) {
                case PAIRED_INVERSION:
                case INSERTION:
                    return SvFusionOrder.this.posThenOuterDirComparator;
                default:
                    return SvFusionOrder.this.posComparator;
            }
        }
    }

    private static class FusionBreakendComparator implements Comparator<SvFusion> {
        private final Comparator<SvBreakEnd> breakendComparator;

        FusionBreakendComparator(final Comparator<SvBreakEnd> breakendComparator) {
            this.breakendComparator = breakendComparator;
        }

        @Override
        public int compare(final SvFusion fusion1, final SvFusion fusion2) {
            // Second breakends are ignored. SvOrderGuarantees moves a non-null second breakend
            // into first place before fusions are compared, since a null first breakend would fail
            // in the position comparator.
            return breakendComparator.compare(fusion1.getBreakEnd1(), fusion2.getBreakEnd1());
        }
    }
}
