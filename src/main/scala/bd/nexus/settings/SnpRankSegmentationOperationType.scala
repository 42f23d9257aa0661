/*
 * Holds the settings for SNP Rank segmentation. The constructor registers the same five SNP caller
 * thresholds and defaults as the FASST types, under "SNP Caller Params". getOperation passes
 * lohParams(this) straight to SnpRankSegmentation, with no wrapping params object.
 */
package bd.nexus.settings

import bd.nexus.operations.SegmentThenCall
import bd.nexus.operations.SnpRankSegmentation

class SnpRankSegmentationOperationType(includeOneOneLossParam: Boolean = true)
  extends AbstractRankSegmentationOperationType("SNP Rank Segmentation", includeOneOneLossParam)
  with SNPAnalysis {

  addParamValue(HOMOZYGOUS_FREQ_THRESH,
    HOMOZYGOUS_FREQ_THRESH, 0.85, "SNP Caller Params")
  addParamValue(HOMOZYGOUS_VALUE_THRESH,
    HOMOZYGOUS_VALUE_THRESH, 0.8, "SNP Caller Params")
  addParamValue(IMBALANCE_MAGNITUDE_THRESHOLD,
    IMBALANCE_MAGNITUDE_THRESHOLD, 0.4, "SNP Caller Params")
  addParamValue(LOH_LENGTH_THRESHOLD,
    LOH_LENGTH_THRESHOLD, 500, "SNP Caller Params")
  addParamValue(MIN_SNP_DENSITY,
    MIN_SNP_DENSITY, 0.0, "SNP Caller Params")
    
  def getOperation(): SegmentThenCall =
    new SnpRankSegmentation(lohParams(this))
}
