/*
 * Builds segment callers from a segmentation operation type's parameters. The call thresholds and
 * normalization selector are copied into a SimpleSegmentCaller or a MosaicSegmentCaller, which is
 * then paired with the segmentation params. The mosaic variant also passes gamma and the mosaic
 * fraction, and bundles the mosaic copy-number stringency into Fasst3SegmentationParams.
 */
package bd.nexus.settings

import bd.nexus.SegmentCaller
import bd.nexus.Fasst3SegmentCaller
import bd.nexus.Fasst3SegmentationParams
import legacy.bd.nexus.process.MosaicSegmentCaller
import legacy.bd.nexus.process.SimpleSegmentCaller

trait CNCaller {
  def getSegmentCaller(opType: AbstractSegmentationOperationType): SegmentCaller = {
    val callThresholds = opType.getParams().callThresholds

    // Thresholds are passed by position, so their order must match the SimpleSegmentCaller
    // constructor exactly, because swapping any two would still compile.
    val ssc = new SimpleSegmentCaller(callThresholds.highGain, callThresholds.gain, callThresholds.loss, callThresholds.bigLoss, 
        callThresholds.maleSexChromosomeBigLoss, callThresholds.maleSexChrZeroTwoThresh, 
        callThresholds.oneOneThresh, callThresholds.twoOneThresh, callThresholds.twoTwoThresh, 
        callThresholds.threeOneThresh, callThresholds.fourOneThresh, opType.normalizationSelector)
    
    new SegmentCaller(ssc, opType.getParams().segParams)
  }
  
  def getMosaicSegmentCaller(opType: AbstractFasst3SegmentationOperationType): Fasst3SegmentCaller = {
    val callThresholds = opType.getParams().callThresholds

    // Same positional threshold order as the simple caller, followed by gamma and the mosaic
    // fraction from the Fasst3 operation type.
    val ssc = new MosaicSegmentCaller(callThresholds.highGain, callThresholds.gain, callThresholds.loss, callThresholds.bigLoss, callThresholds.maleSexChromosomeBigLoss, callThresholds.maleSexChrZeroTwoThresh, callThresholds.oneOneThresh, callThresholds.twoOneThresh, 
      callThresholds.twoTwoThresh, callThresholds.threeOneThresh, callThresholds.fourOneThresh, opType.normalizationSelector, opType.gamma, opType.getMosaicFraction)
    
    // The mosaic copy-number stringency travels with the segmentation params rather than with the
    // caller.
    new Fasst3SegmentCaller(ssc, Fasst3SegmentationParams(opType.getParams().segParams, opType.getMosaicCnStringency))
  }
}
