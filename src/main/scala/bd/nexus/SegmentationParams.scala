/*
 * Holds the spacing limit, significance cutoff, minimum probe count and inner-bound flag that the
 * segmenters read.
 */
package bd.nexus

case class SegmentationParams(maxContiguousSpacing: Double, significanceThreshold: Double,
                              minProbesPerSegments: Int, innerProbesBound: Boolean)
