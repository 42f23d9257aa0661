package bd.nexus.msbam;

import java.util.Arrays;
import java.util.HashMap;

import bd.dbentities.core.ResourceStore;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * Systematic correction of multiscale log ratios, in place.
 */
public abstract class MsBamSysCorrCalculator {
    private static final double SMOOTHING = 0.3;

    public void setResourceStore(ResourceStore resourceStore) {
    }

    /** Returns the capture score, null when none was computed. */
    abstract Double runSequentialSysCorr(boolean alternateProcessing, boolean controlIsMale, OrganismInfo organism,
                                         MsBamConfig config, MsBamBinGroups refBinGroups,
                                         HashMap<String, double[]> logRatios);

    /** Bin-width correction on every chromosome; returns its capture bias (null when not applied). */
    Double runBinWidthAndCountSysCorr(boolean alternateProcessing, boolean controlIsMale, OrganismInfo organism,
                                      MsBamConfig config, MsBamBinGroups refBinGroups,
                                      HashMap<String, double[]> logRatios) {
        BinWidthCorrection correction = new BinWidthCorrection(alternateProcessing, controlIsMale,
                config.getMinimumBinWidth(), organism);
        correction.correct(logRatios, refBinGroups, SMOOTHING, Arrays.asList(organism.chromosomeNames()));
        return correction.getCaptureBias();
    }

    /** Corrects logRatios (one array per chromosome, aligned with the bin groups); the capture score or null. */
    public Double correct(boolean alternateProcessing, boolean controlIsMale, OrganismInfo organism, MsBamConfig config,
                          MsBamBinGroups refBinGroups, HashMap<String, double[]> logRatios) {
        return runSequentialSysCorr(alternateProcessing, controlIsMale, organism, config, refBinGroups, logRatios);
    }
}
