/*
 * Computes the genome regions that a structural variant event affects, shaped by its Bionano type.
 * Paired inversions give two merged regions, one per side of the inversion. Translocations,
 * intrachromosomal fusions and unpaired inversions give one confidence region per break end. Gain
 * and loss are rejected, and any other type gives a single region spanning every break end. The
 * fusions are read from the event once, at construction, and the organism is passed to each break
 * end's createConfidenceRegion call.
 */
package bd.nexus.io.sv;

import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.util.stream.Collectors.toList;

import bd.nexus.io.bionano.BngType;
import bd.nexus.io.bionano.sv.BnSvInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;

public class SvEffectiveRegionVisitor implements SvInfoVisitor<List<ChromosomeRegion>>
{
    /**
     * Captured from the event in the constructor, so every later visit works on this same list.
     */
    private final List<SvFusion> fusions;
    private final OrganismInfo organism;

    public SvEffectiveRegionVisitor(SvEvent event, OrganismInfo organism)
    {
        this.fusions = event.getSvFusions();
        this.organism = organism;
    }

    @Override
    public List<ChromosomeRegion> visit(final BnSvInfo bnSvInfo)
    {
        final BngType bngType = bnSvInfo.getBngType();
        if (bngType == BngType.PAIRED_INVERSION)
        {
            return mergePairedInversionBreakEnds();
        }
        if (bngType == BngType.INTERCHR_TRANSLOCATION
                || bngType == BngType.INTRACHR_FUSION
                || bngType == BngType.UNPAIRED_INVERSION)
        {
            return createBreakendConfidenceRegionsPreservingOrder();
        }
        // GAIN and LOSS throw instead of producing regions, so callers must not visit those types
        // with this visitor.
        if (bngType == BngType.GAIN || bngType == BngType.LOSS)
        {
            throw new IllegalStateException("Unsupported type: " + bngType.name());
        }
        // Every type not matched above falls through to one region covering all break ends.
        return Collections.singletonList(calcConfidenceRegionsFullSpan());
    }

    /**
     * Regions come out in fusion order, with break end 1 before break end 2 inside each fusion; a
     * fusion holding a null break end adds fewer regions.
     */
    public List<ChromosomeRegion> createBreakendConfidenceRegionsPreservingOrder()
    {
        return fusions.stream()
                      .map(SvFusion::getBreakEnds)
                      .flatMap(Collection::stream)
                      .map(bnd -> bnd.createConfidenceRegion(organism))
                      .collect(toList());
    }

    /**
     * Merges two {@link ChromosomeRegion}s by creating a new {@link ChromosomeRegion} which spans both areas.
     * If they do not overlap the new region will cover the area between them.
     *
     * @param region1 {@link ChromosomeRegion}
     * @param region2 {@link ChromosomeRegion}
     * @return the merged {@link ChromosomeRegion}.
     */
    public ChromosomeRegion mergeRegions(final ChromosomeRegion region1, final ChromosomeRegion region2)
    {
        // Organism and chromosome come from region1 only, and region2's chromosome is never
        // compared.
        return new ChromosomeRegion(region1.getOrganism(), region1.chromosome(),
                min(region1.start(), region2.start()),
                max(region1.end(), region2.end()));
    }

    /**
     * Needs at least two fusions and uses only the first two. Break end 1 of both fusions merges
     * into one region, and break end 2 of both into another; for example, [100,150] and [120,180]
     * become [100,180].
     */
    private List<ChromosomeRegion> mergePairedInversionBreakEnds()
    {
        final ChromosomeRegion fus1bnd1 = fusions.get(0).getBreakEnd1().createConfidenceRegion(organism);
        final ChromosomeRegion fus1bnd2 = fusions.get(0).getBreakEnd2().createConfidenceRegion(organism);
        final ChromosomeRegion fus2bnd1 = fusions.get(1).getBreakEnd1().createConfidenceRegion(organism);
        final ChromosomeRegion fus2bnd2 = fusions.get(1).getBreakEnd2().createConfidenceRegion(organism);
        final List<ChromosomeRegion> result = new ArrayList<>();
        result.add(mergeRegions(fus1bnd1, fus2bnd1));
        result.add(mergeRegions(fus1bnd2, fus2bnd2));
        return result;
    }

    private ChromosomeRegion calcConfidenceRegionsFullSpan()
    {
        final List<SvBreakEnd> breakEnds = fusions.stream()
                                                  .map(SvFusion::getBreakEnds)
                                                  .flatMap(Collection::stream)
                                                  .collect(toList());
        // Start and end can come from different break ends; for example, break ends [100,200] and
        // [150,300] give the span [100,300]. An empty break end list makes Collections.min throw
        // NoSuchElementException.
        final double start = Collections.min(breakEnds, Comparator.comparing(SvBreakEnd::getStart)).getStart();
        final double end = Collections.max(breakEnds, Comparator.comparing(SvBreakEnd::getEnd)).getEnd();
        // The whole span is placed on the chromosome of the first break end.
        final int chrIndex = organism.getChromosomeIndex(breakEnds.get(0).getChr());
        return new ChromosomeRegion(organism, chrIndex, start, end);
    }
}
