/*
 * Systematic correction that runs only the base class's bin-width correction over all organism
 * chromosomes and returns its capture bias.
 */
package bd.nexus.msbam;

import java.util.HashMap;

import legacy.bd.cgh.model.OrganismInfo;

/** Systematic correction for NGS multiscale results: bin width only. */
public class MsBamSysCorrNgsCalculator extends MsBamSysCorrCalculator {

    @Override
    Double runSequentialSysCorr(boolean alternateProcessing, boolean controlIsMale, OrganismInfo organism,
                                MsBamConfig config, MsBamBinGroups refBinGroups, HashMap<String, double[]> logRatios) {
        // The result is null when the correction yields no capture bias.
        return runBinWidthAndCountSysCorr(alternateProcessing, controlIsMale, organism, config, refBinGroups, logRatios);
    }
}
