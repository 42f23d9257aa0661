/*
 * Base class for rank segmentation operation types; it sets up the segmentation parameters and
 * then the call-threshold parameters.
 */
package bd.nexus.settings

abstract class AbstractRankSegmentationOperationType(
                                                      name: String,
                                                      includeOneOneLossParam: Boolean)
  extends AbstractSegmentationOperationType(name, includeOneOneLossParam) {

  initializeSegmentationParams()
  initializeCallThresholdParams()
}
