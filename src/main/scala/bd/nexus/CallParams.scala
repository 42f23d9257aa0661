/*
 * Pairs segmentation settings with the thresholds used to call segments.
 */
package bd.nexus

case class CallParams(
  segParams: SegmentationParams,
  callThresholds: CallThresholds
)
