/*
 * Turns a segmentation operation's settings into LOH parameter objects, with a plain path and a
 * mosaic path. Each method reads the two homozygous thresholds, builds a segment caller from the
 * operation's call thresholds and normalization selector, and wraps it in a SNP caller with
 * imbalance, LOH-length and SNP-density settings. It then sets the probe-spacing limit on that
 * caller and returns a parameters object holding the caller and the segmentation settings. The
 * mosaic path also feeds gamma and the mosaic fraction into its segment caller, and the SNP
 * significance threshold and stringencies into its result.
 */
package bd.nexus.settings

import legacy.bd.nexus.process._
import bd.nexus.CallParams

/**
 * Mixing in SnpAnalysisParamConstants supplies the keys, such as HOMOZYGOUS_VALUE_THRESH, that are
 * looked up through opType.getDoubleValue.
 */
trait SNPAnalysis extends SnpAnalysisParamConstants {

  /**
   * Builds the LOH parameters from the operation's call thresholds, segmentation settings and SNP
   * thresholds.
   */
  def lohParams(opType: AbstractSegmentationOperationType) = {
    val homozValueThresh = opType.getDoubleValue(HOMOZYGOUS_VALUE_THRESH)
    val homozFreqThresh = opType.getDoubleValue(HOMOZYGOUS_FREQ_THRESH)

    val params = opType.getParams

    // All eleven thresholds are passed by position, so their order here must match the
    // constructor's parameter order exactly.
    val simpleCaller = new SimpleSegmentCaller(
      params.callThresholds.highGain,
      params.callThresholds.gain,
      params.callThresholds.loss,
      params.callThresholds.bigLoss,
      params.callThresholds.maleSexChromosomeBigLoss,
      params.callThresholds.maleSexChrZeroTwoThresh,
      params.callThresholds.oneOneThresh,
      params.callThresholds.twoOneThresh,
      params.callThresholds.twoTwoThresh,
      params.callThresholds.threeOneThresh,
      params.callThresholds.fourOneThresh,
      opType.normalizationSelector
    )

    // The LOH length setting is multiplied by opType.ONE_K before the caller gets it, so a setting
    // of 5 reaches the caller as 5 * ONE_K.
    val caller = new CNSnpCaller(
      simpleCaller,
      opType.getDoubleValue(IMBALANCE_MAGNITUDE_THRESHOLD),
      opType.ONE_K * opType.getDoubleValue(LOH_LENGTH_THRESHOLD),
      opType.getDoubleValue(MIN_SNP_DENSITY)
    )
    // The caller and the returned CNLOHParameters get the same maxContiguousSpacing, so both work
    // from one probe-spacing limit.
    caller.setMaxContiguousProbeSpacing(params.segParams.maxContiguousSpacing)

    new CNLOHParameters(params.segParams.maxContiguousSpacing,
      params.segParams.minProbesPerSegments,
      params.segParams.innerProbesBound,
      params.segParams.significanceThreshold,
      caller,
      homozValueThresh,
      homozFreqThresh
    )
  }

  /**
   * Mosaic variant of lohParams. It also passes gamma, the mosaic fraction, the SNP significance
   * threshold and the CN and SNP stringencies, which the plain path does not use.
   */
  def mosaicLohParams(opType: SnpFasst3SegmentationOperationType) = {
    val homozValueThresh = opType.getDoubleValue(HOMOZYGOUS_VALUE_THRESH)
    val homozFreqThresh = opType.getDoubleValue(HOMOZYGOUS_FREQ_THRESH)

    val params: CallParams = opType.getParams

    val simpleCaller = new MosaicSegmentCaller(
      params.callThresholds.highGain,
      params.callThresholds.gain,
      params.callThresholds.loss,
      params.callThresholds.bigLoss,
      params.callThresholds.maleSexChromosomeBigLoss,
      params.callThresholds.maleSexChrZeroTwoThresh,
      params.callThresholds.oneOneThresh,
      params.callThresholds.twoOneThresh,
      params.callThresholds.twoTwoThresh,
      params.callThresholds.threeOneThresh,
      params.callThresholds.fourOneThresh,
      opType.normalizationSelector,
      opType.gamma,
      opType.getMosaicFraction
    )

    val caller = new MosaicCnSnpCaller(
      simpleCaller,
      opType.getDoubleValue(IMBALANCE_MAGNITUDE_THRESHOLD),
      opType.ONE_K * opType.getDoubleValue(LOH_LENGTH_THRESHOLD),
      opType.getDoubleValue(MIN_SNP_DENSITY)
    )
    caller.setMaxContiguousProbeSpacing(params.segParams.maxContiguousSpacing)

    // The SNP significance threshold sits between the segment significance threshold and the
    // caller, and the CN stringency comes before the SNP stringency.
    new MosaicCNLOHParameters(params.segParams.maxContiguousSpacing,
      params.segParams.minProbesPerSegments,
      params.segParams.innerProbesBound,
      params.segParams.significanceThreshold,
      opType.getSnpSignificanceThreshold,
      caller,
      homozValueThresh,
      homozFreqThresh,
      opType.getMosaicCnStringency,
      opType.getMosaicSnpStringency
    )
  }
}
