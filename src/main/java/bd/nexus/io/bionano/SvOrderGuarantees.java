/*
 * Puts each SV event into a set order in two passes. First, each fusion's two breakends are
 * swapped if the event-type comparator from SvBreakendOrder ranks them backwards; then the fusions
 * themselves are ordered with the comparator from SvFusionOrder. The breakend pass has to run
 * first because fusion comparison looks only at each fusion's first breakend. A list is copied
 * only at its first change, and the same SvEvents, SvEvent or list object is returned when nothing
 * moved, so callers can detect no change by identity.
 */
package bd.nexus.io.bionano;

import bd.nexus.io.sv.SvBreakEnd;
import bd.nexus.io.sv.SvEvent;
import bd.nexus.io.sv.SvEvents;
import bd.nexus.io.sv.SvFusion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

/**
 * Makes guarantees about the ordering of SV event breakends and fusions.
 * This includes sorting events if their components are not in order, swapping breakend order as appropriate, etc.
 * <p>
 * The determination of which order is "correct" depends on the SV event type itself.
 * <p>
 * Lists are only copied and rearranged when necessary (e.g. fusions may be in the correct order, but need to be
 * replaced because the fusion breakends are out of order).
 */
class SvOrderGuarantees {
    private final SvBreakendOrder svBreakendOrder;
    private final SvFusionOrder svFusionOrder;

    SvOrderGuarantees(final Function<String,Integer> chromNameToIndex) {
        svBreakendOrder = new SvBreakendOrder(chromNameToIndex);
        // Building the fusion order from svBreakendOrder keeps both passes on the same chromosome
        // index function.
        svFusionOrder = new SvFusionOrder(svBreakendOrder);
    }

    /**
     * The input list is never modified. For events [A, B, C] where only B changes, a copied list
     * [A, B', C] goes into a new SvEvents; with no changes, the argument itself is returned.
     */
    SvEvents ensureOrdering(final SvEvents svEvents) {
        List<SvEvent> svEventList = svEvents.getSvEventList();

        boolean isOrigEventList = true;
        for(int eventIndex = 0; eventIndex < svEventList.size(); eventIndex++) {
            SvEvent origEvent = svEventList.get(eventIndex);
            SvEvent orderedEvent = ensureOrdering(origEvent);
            if(orderedEvent != origEvent) {
                if(isOrigEventList) {
                    svEventList = new ArrayList<>(svEventList);
                    isOrigEventList = false;
                }
                svEventList.set(eventIndex, orderedEvent);
            }
        }

        return (isOrigEventList ? svEvents : new SvEvents(svEventList));
    }

    private SvEvent ensureOrdering(final SvEvent svEvent) {
        List<SvFusion> origFusions = svEvent.getSvFusions();

        List<SvFusion> fusions = ensureBreakendOrdering(svEvent, origFusions);

        // Tells the fusion pass whether the list is the caller's, which must be copied before
        // changing, or a private copy that it may modify in place.
        boolean isOrigFusions = (fusions == origFusions);
        fusions = ensureFusionOrdering(svEvent, fusions, isOrigFusions);

        // Identity with the original list means neither pass changed anything.
        return (fusions == origFusions ? svEvent : new SvEvent(svEvent, fusions));
    }

    private List<SvFusion> ensureBreakendOrdering(final SvEvent svEvent, List<SvFusion> fusions) {
        Comparator<SvBreakEnd> comparator = svBreakendOrder.selectComparator(svEvent);

        boolean isOrigFusions = true;
        for(int fusionIndex = 0; fusionIndex < fusions.size(); fusionIndex++) {
            SvFusion origFusion = fusions.get(fusionIndex);
            SvBreakEnd origBreakend1 = origFusion.getBreakEnd1();
            SvBreakEnd origBreakend2 = origFusion.getBreakEnd2();
            if(isBreakendSwapNeeded(origBreakend1, origBreakend2, comparator)) {
                if(isOrigFusions) {
                    fusions = new ArrayList<>(fusions);
                    isOrigFusions = false;
                }
                // Swapped fusions are replaced with new SvFusion objects rather than modified, so
                // the original fusions stay untouched.
                fusions.set(fusionIndex, new SvFusion(origBreakend2, origBreakend1));
            }
        }

        return fusions;
    }

    private boolean isBreakendSwapNeeded(final SvBreakEnd breakend1, final SvBreakEnd breakend2, final Comparator<SvBreakEnd> comparator) {
        boolean isSwapNeeded;
        // A missing second breakend is never swapped, while a missing first breakend with a
        // present second one always is, so nulls end up second; equal breakends are not swapped.
        if(breakend2 == null) { isSwapNeeded = false; }
        else if(breakend1 == null) { isSwapNeeded = true; }
        else { isSwapNeeded = comparator.compare(breakend1, breakend2) > 0; }
        return isSwapNeeded;
    }

    private List<SvFusion> ensureFusionOrdering(final SvEvent svEvent, List<SvFusion> fusions, boolean isOrigFusions) {
        // Zero or one fusion is already in order, and no comparator is selected.
        if(fusions.size() < 2) { return fusions; }

        Comparator<SvFusion> comparator = svFusionOrder.selectComparator(svEvent);

        if(fusions.size() == 2) { fusions = ensurePairedFusionOrdering(fusions, comparator, isOrigFusions); }
        else { fusions = ensureManyFusionOrdering(fusions, comparator, isOrigFusions); }

        return fusions;
    }

    private List<SvFusion> ensurePairedFusionOrdering(List<SvFusion> fusions, final Comparator<SvFusion> comparator, boolean isOrigFusions) {
        // The test is strictly greater than zero, so tied fusions keep their order.
        boolean isSwapNeeded = (comparator.compare(fusions.get(0), fusions.get(1)) > 0);

        if(isSwapNeeded) {
            if(isOrigFusions) {
                fusions = new ArrayList<>(Arrays.asList(fusions.get(1), fusions.get(0)));
            } else {
                SvFusion tmpFusion = fusions.get(0);
                fusions.set(0, fusions.get(1));
                fusions.set(1, tmpFusion);
            }
        }

        return fusions;
    }

    private List<SvFusion> ensureManyFusionOrdering(List<SvFusion> fusions, final Comparator<SvFusion> comparator, boolean isOrigFusions) {
        boolean isSortNeeded = false;
        Iterator<SvFusion> fusionIterator = fusions.iterator();
        // At least three fusions reach here, so this first next() always succeeds; the scan stops
        // at the first adjacent pair that is out of order.
        SvFusion loFusion = fusionIterator.next();
        while(fusionIterator.hasNext()) {
            SvFusion hiFusion = fusionIterator.next();
            boolean isOutOfOrder = (comparator.compare(loFusion, hiFusion) > 0);
            if(isOutOfOrder) {
                isSortNeeded = true;
                break;
            }
            loFusion = hiFusion;
        }

        if(isSortNeeded) {
            if(isOrigFusions) { fusions = new ArrayList<>(fusions); }
            // List.sort is stable, so fusions that compare equal keep their relative order.
            fusions.sort(comparator);
        }

        return fusions;
    }
}
