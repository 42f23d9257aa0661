package bd.nexus.srbam;

import bd.dbentities.core.ResourceStore;
import bd.nexus.ogm.OgmLabelCountCalculator;
import bd.nexus.ogm.OgmLabelCountSrProbe;
import bd.nexus.ogm.OgmLabelPosByChromIndex;
import bd.nexus.ogm.OgmLabelPosReader;
import bd.nexus.ogm.OgmLrProbesByChromIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * Apply systematic correction, including correction of the read-depth signal by OGM-based label
 * densities, to the log-ratios of the given {@link SrBamBinGroups bin groups}.
 */
public class SrBamSysCorrOgmCalculator extends SrBamSysCorrCalculator {
    /**
     * The name of the file of OGM label positions.
     */
    private final String ogmLabelPosFile;

    /**
     * Initialize me to apply systematic correction to log-ratios, as in the base {@link
     * SrBamSysCorrCalculator}, plus correction of the read-depth signal by OGM-based label
     * densities.
     *
     * @param ogmLabelPosFile the name of the file of OGM label positions
     */
    public SrBamSysCorrOgmCalculator(String ogmLabelPosFile) {
        this.ogmLabelPosFile = ogmLabelPosFile;
    }

    @Override
    void calculateCorrectedLogRatios(
        ResourceStore resourceStore,
        OrganismInfo organism,
        HashSet<String> diploidChromosomes,
        SrBamSysCorrType[] sysCorrTypes,
        SrBamBinGroups binGroups
    ) {
        // The base correction runs first because createLrProbes keeps only bin groups that already
        // have a corrected log-ratio, so the label-density step must follow it.
        super.calculateCorrectedLogRatios(
            resourceStore,
            organism,
            diploidChromosomes,
            sysCorrTypes,
            binGroups
        );
        runLabelDensitySyCorr(resourceStore, organism, binGroups);
    }

    /**
     * Select the systematic-corrector types to leave in a model for predicting read-depths as
     * segmented log-ratios. The selection includes all but word-count, as labels are counted by
     * another systematic corrector that follows.
     *
     * @param sysCorrTypes the available systematic-corrector types
     * @param allBinGroups the given bin groups
     * @param warnings the optional place for a description warning of a failure
     * @return desired configuration of systematic-corrector/selected pairs
     */
    @Override
    SysCorrParamsSelector selectParamsForLeastSquaresSysCorr(
        SrBamSysCorrType[] sysCorrTypes, SrBamBinGroups allBinGroups, ArrayList<String> warnings
    ) {
        // One flag per corrector type, at the same index as in sysCorrTypes. Every type but
        // word-count stays in the least-squares model, because label counts are corrected
        // separately afterwards.
        final boolean[] isSelected = new boolean[sysCorrTypes.length];
        for (int typeIndex = 0; typeIndex < sysCorrTypes.length; typeIndex++) {
            isSelected[typeIndex] = !sysCorrTypes[typeIndex].isWordCount();
        }
        return createSysCorrParamsSelector(sysCorrTypes, isSelected);
    }

    /**
     * Apply corrective value of OGM label densities.
     *
     * @param resourceStore the given resource store
     * @param organism the given organism information (chromosome lengths)
     * @param allBinGroups the given bin groups (also updated)
     */
    private void runLabelDensitySyCorr(
        ResourceStore resourceStore,
        OrganismInfo organism,
        SrBamBinGroups allBinGroups
    ) {
        // The label-position file is read anew on every call.
        final OgmLabelPosByChromIndex labelPosByChromIndex =
            new OgmLabelPosReader().readOgmLabelPos(resourceStore, organism, ogmLabelPosFile);
        final OgmLrProbesByChromIndex lrProbesByChromIndex = createLrProbes(organism, allBinGroups);
        new OgmLabelCountCalculator().correct(labelPosByChromIndex, lrProbesByChromIndex);
    }

    /**
     * Create list of the autosomal bin-group probes with corrected log-ratios, organized by
     * chromosome, for input to OGM label density calculation and correction.
     *
     * @param organism the given organism
     * @param allBinGroups the given bin groups
     * @return the list of probes for the OGM-based density detection and adjustment
     */
    private OgmLrProbesByChromIndex createLrProbes(
        OrganismInfo organism, SrBamBinGroups allBinGroups
    ) {
        final ChromosomeInfo[] chromosomes = organism.chromosomes();
        final List<ArrayList<SrBamBinGroup>> binGroupsByChromIndex = allBinGroups.ofEachChromosome();
        // Probe lists are sized by the number of bin-group lists, while the loop runs over the
        // organism's chromosomes. Both use the same chromosome index, so an autosome index past
        // the end of binGroupsByChromIndex makes get throw.
        final OgmLrProbesByChromIndex lrProbesByChromIndex =
            new OgmLrProbesByChromIndex(binGroupsByChromIndex.size());

        for (int chromIndex = 0; chromIndex < chromosomes.length; chromIndex++) {
            final ChromosomeInfo chromosome = chromosomes[chromIndex];
            // Non-autosomal chromosomes contribute no probes, and their lists stay empty.
            if (chromosome.isAutosome()) {
                final List<SrBamBinGroup> chromBinGroups = binGroupsByChromIndex.get(chromIndex);
                for (SrBamBinGroup binGroup : chromBinGroups) {
                    // Bin groups without a corrected log-ratio are skipped.
                    if (binGroup.hasCorrectedLogRatio()) {
                        lrProbesByChromIndex.add(chromIndex, new OgmLabelCountSrProbe(binGroup));
                    }
                }
            }
        }
        return lrProbesByChromIndex;
    }
}
