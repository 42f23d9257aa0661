/*
 * Holds the settings for SNP-FASST3 segmentation and builds its operation. The constructor
 * registers the five SNP caller thresholds, then the mosaic parameters and the mosaic SNP
 * stringency. The significance thresholds come in through the overridden
 * initializeSignificanceParams hook. restoreParameters loads saved settings, then backfills the
 * SNP significance threshold when the saved element lacks it.
 */
package bd.nexus.settings

import org.w3c.dom.Element

import bd.nexus.SnpFasst3Params
import bd.nexus.operations.SegmentThenCall
import bd.nexus.operations.SnpFasst3Segmentation

object SnpFasst3SegmentationOperationType {
  val CN_SIGNIFICANCE_THRESHOLD = "CN Significance Threshold"
  val SNP_SIGNIFICANCE_THRESHOLD = "SNP Significance Threshold"

  val MOSAIC_SNP_STRINGENCY = "Mosaic SNP significance offset"
}

/**
 * Parameter set for FASST3
 */
class SnpFasst3SegmentationOperationType(includeOneOneLossParam: Boolean = true)
  extends AbstractFasst3SegmentationOperationType("SNP-FASST3 Segmentation", includeOneOneLossParam)
  with SNPAnalysis {

  import SnpFasst3SegmentationOperationType._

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

  /**
   * The CN threshold is stored under key SGF_THR with a separate label, while the SNP threshold
   * uses one string as both key and label; both default to 5e-7.
   */
  override def initializeSignificanceParams(): Unit =
    {
      addParamValue(SGF_THR, CN_SIGNIFICANCE_THRESHOLD, 5e-7)
      addParamValue(SNP_SIGNIFICANCE_THRESHOLD, 5e-7)
    }

  // Mosaic parameters are set up first, and the stringency entry then joins their
  // MOSAIC_THRESHOLD_GROUP_NAME group.
  initializeMosaicParams()

  addParamValue(MOSAIC_SNP_STRINGENCY, MOSAIC_SNP_STRINGENCY, 1e-12, MOSAIC_THRESHOLD_GROUP_NAME)

  def getOperation(): SegmentThenCall =
    {
      val params = new SnpFasst3Params(mosaicLohParams(this))
      new SnpFasst3Segmentation(params)
    }

  def getSnpSignificanceThreshold = getDoubleValue(SNP_SIGNIFICANCE_THRESHOLD)

  def getMosaicSnpStringency = getDoubleValue(MOSAIC_SNP_STRINGENCY)

  override def getDisplayName(): String = "SNP FASST3 Segmentation"

  override def restoreParameters(el: Element): String =
    {
      // The superclass restore runs first, so the SGF_THR read below sees the restored value; e.g.
      // a saved CN threshold of 1e-6 with no SNP entry gives an SNP threshold of 1e-6.
      val result = super.restoreParameters(el)
      // Older saved settings lack the SNP threshold; seed it from the CN threshold
      if (!hasParam(el, SNP_SIGNIFICANCE_THRESHOLD)) {
        setValue(SNP_SIGNIFICANCE_THRESHOLD, getDoubleValue(SGF_THR))
      }
      result
    }
}
