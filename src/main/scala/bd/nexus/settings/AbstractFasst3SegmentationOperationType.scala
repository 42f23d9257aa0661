/*
 * Segmentation settings that add a mosaic threshold and a CN significance offset, grouped together
 * and read back through the getters.
 */
package bd.nexus.settings

/**
  * Abstract segment caller operations type containing segmentation parameter specifications.
  */
abstract class AbstractFasst3SegmentationOperationType(name: String, includeOneOneLossParam: Boolean)
  extends AbstractSegmentationOperationType(name, includeOneOneLossParam) {

  // Min. mosaic threshold parameter configuration options
  val MOSAIC_THRESHOLD = "Min. mosaic threshold (%)"
  val MOSAIC_CN_STRINGENCY = "Mosaic CN significance offset"

  val MOSAIC_THRESHOLD_GROUP_NAME = "Mosaic Threshold Params"

  initializeSegmentationParams()
  initializeCallThresholdParams()

  /**
   * This constructor does not run it, so the mosaic parameters exist only once a caller invokes
   * it.
   */
  protected def initializeMosaicParams(): Unit = {
    addParamValue(MOSAIC_THRESHOLD, MOSAIC_THRESHOLD, 20, MOSAIC_THRESHOLD_GROUP_NAME)
    addParamValue(MOSAIC_CN_STRINGENCY, MOSAIC_CN_STRINGENCY, 1.0E-12d, MOSAIC_THRESHOLD_GROUP_NAME)
  }

  /**
   * Converts the percentage to a fraction, so the default 20 gives 0.2.
   */
  def getMosaicFraction: Double = getDoubleValue(MOSAIC_THRESHOLD) / 100.0d

  def getMosaicCnStringency: Double = getDoubleValue(MOSAIC_CN_STRINGENCY)
}
