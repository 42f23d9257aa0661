package bd.nexus.settings

/**
  * Abstract segment caller operations type containing segmentation parameter specifications.
  */
abstract class AbstractFasst2SegmentationOperationType(name: String, includeOneOneLossParam: Boolean)
  extends AbstractSegmentationOperationType(name, includeOneOneLossParam) {

  // Segmentation params are added before call-threshold params, during construction.
  initializeSegmentationParams()
  initializeCallThresholdParams()

}
