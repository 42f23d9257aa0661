/*
 * Holds the settings for SNP FASST2 segmentation. The constructor registers five SNP caller
 * thresholds, each keyed and labelled by the same constant. getOperation then builds the
 * segmentation operation from lohParams(this), wrapped in SnpFasst2Params.
 */
package bd.nexus.settings

import bd.nexus.SnpFasst2Params
import bd.nexus.operations.SegmentThenCall
import bd.nexus.operations.SnpFasst2Segmentation

/**
 * Parameter set for FASST2
 */
class SnpFasst2SegmentationOperationType(includeOneOneLossParam: Boolean = true)
  extends AbstractFasst2SegmentationOperationType("SNP FASST2 Segmentation", includeOneOneLossParam) with SNPAnalysis {

  // These register in the constructor, in this order, all under "SNP Caller Params"; the LOH
  // length default of 500 is in kilobases, going by its label.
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
    {
      val snpFasst2Params = new SnpFasst2Params(lohParams(this))
      new SnpFasst2Segmentation(snpFasst2Params)
    }
}
