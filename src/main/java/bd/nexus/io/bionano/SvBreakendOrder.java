/*
 * Provides comparators that order the breakends of SV events by chromosome index, then coordinate,
 * and for some event types then direction. The constructor builds three shared comparators from
 * the caller's chromosome-name-to-index function: position only, position then LEFT before RIGHT,
 * and position then RIGHT before LEFT. selectComparator picks one per event by visiting its vendor
 * info. Tandem duplications and deletions break ties at one coordinate by direction, while other
 * types leave such ties equal.
 */
package bd.nexus.io.bionano;

import bd.nexus.io.bionano.sv.BnSvInfo;
import bd.nexus.io.sv.SvBreakEnd;
import bd.nexus.io.sv.SvEvent;
import bd.nexus.io.sv.SvInfoVisitor;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Optional;
import java.util.function.Function;

/**
 * Determines the breakend ordering within OGM events per variant type
 */
class SvBreakendOrder {
    private final PosComparator posComparator;
    private final Comparator<SvBreakEnd> posThenInnerDirComparator;
    private final Comparator<SvBreakEnd> posThenOuterDirComparator;
    private final ComparatorSelector comparatorSelector;

    SvBreakendOrder(final Function<String,Integer> chromNameToIndex) {
        posComparator = new PosComparator(chromNameToIndex);
        // thenComparing consults the direction comparator only when both chromosome and position
        // are equal.
        posThenInnerDirComparator = posComparator.thenComparing(createInnerDirComparator());
        posThenOuterDirComparator = posComparator.thenComparing(createOuterDirComparator());
        comparatorSelector = new ComparatorSelector();
    }

    // direction order: left, then undirected, then right
    private Comparator<SvBreakEnd> createInnerDirComparator() {
        // Ordinals become LEFT=0, undirected=1, RIGHT=2, so at one position a LEFT breakend sorts
        // before a RIGHT one.
        return new PosThenDirComparator(SvBreakEnd.Direction.LEFT, null, SvBreakEnd.Direction.RIGHT);
    }

    // direction order: right, then undirected, then left
    private Comparator<SvBreakEnd> createOuterDirComparator() {
        // Ordinals become RIGHT=0, undirected=1, LEFT=2; this is used for deletions here and,
        // through SvFusionOrder, for paired inversions and insertions.
        return new PosThenDirComparator(SvBreakEnd.Direction.RIGHT, null, SvBreakEnd.Direction.LEFT);
    }

    Comparator<SvBreakEnd> selectComparator(final SvEvent svEvent) {
        return svEvent.getVendorSvInfo().accept(comparatorSelector);
    }

    public PosComparator getPosComparator() { return posComparator; }

    public Comparator<SvBreakEnd> getPosThenOuterDirComparator() { return posThenOuterDirComparator; }

    /**
     * Compares directions only; the position part comes from the thenComparing chain it is
     * attached to.
     */
    private static class PosThenDirComparator implements Comparator<SvBreakEnd> {
        private final HashMap<Optional<SvBreakEnd.Direction>, Integer> directionOrdinals;

        /**
         * The argument order defines the sort order, and a null argument stands for a breakend
         * without a direction.
         */
        PosThenDirComparator(final SvBreakEnd.Direction ... orderedDirections) {
            directionOrdinals = createDirectionOrdinals(orderedDirections);
        }

        @Override
        public int compare(SvBreakEnd breakend1, SvBreakEnd breakend2) {
            Integer dirOrd1 = directionOrdinals.get(breakend1.getDirection());
            Integer dirOrd2 = directionOrdinals.get(breakend2.getDirection());
            // Each lookup key is the breakend's getDirection() value, matched against the Optional
            // keys built below; a value not in the table gives a null ordinal, and compareTo then
            // throws.
            return dirOrd1.compareTo(dirOrd2);
        }

        private HashMap<Optional<SvBreakEnd.Direction>, Integer> createDirectionOrdinals(final SvBreakEnd.Direction ... orderedDirections) {
            HashMap<Optional<SvBreakEnd.Direction>, Integer> directionOrdinals = new HashMap<>(orderedDirections.length);
            for(int dirIndex = 0; dirIndex < orderedDirections.length; dirIndex++) {
                // Optional.ofNullable turns the null entry into Optional.empty(), which is the key
                // for undirected breakends.
                Optional<SvBreakEnd.Direction> optDir = Optional.ofNullable(orderedDirections[dirIndex]);
                directionOrdinals.put(optDir, dirIndex);
            }
            return directionOrdinals;
        }
    }

    private static class PosComparator implements Comparator<SvBreakEnd> {
        private final Function<String,Integer> chromNameToIndex;

        PosComparator(final Function<String,Integer> chromNameToIndex) {
            this.chromNameToIndex = chromNameToIndex;
        }

        @Override
        public int compare(final SvBreakEnd breakend1, final SvBreakEnd breakend2) {
            // The index function must return non-null for every chromosome compared, because
            // compareTo is called on the boxed result.
            Integer chromOrd1 = chromNameToIndex.apply(breakend1.getChr());
            Integer chromOrd2 = chromNameToIndex.apply(breakend2.getChr());
            int cmp = chromOrd1.compareTo(chromOrd2);
            // On the same chromosome the comparison falls back to the coordinate; for example,
            // chromosome index 3 at 500 against index 3 at 200 gives a positive result.
            if(cmp == 0) { cmp = Integer.compare(breakend1.getPos(), breakend2.getPos()); }
            return cmp;
        }
    }

    private class ComparatorSelector implements SvInfoVisitor<Comparator<SvBreakEnd>> {
        @Override
        public Comparator<SvBreakEnd> visit(final BnSvInfo bnSvInfo) {
            switch(bnSvInfo.getBngType()) {
                case TANDEM_DUPLICATION:
                    return SvBreakendOrder.this.posThenInnerDirComparator;
                case DELETION:
                    return SvBreakendOrder.this.posThenOuterDirComparator;
                default:
                    return SvBreakendOrder.this.posComparator;
            }
        }
    }
}
