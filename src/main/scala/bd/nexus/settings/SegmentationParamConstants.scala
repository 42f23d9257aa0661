/*
 * Gathers the display labels of segmentation parameters as shared string constants, with 1000 as
 * ONE_K.
 */
package bd.nexus.settings

trait SegmentationParamConstants {
	val MAX_SPACING =           "Max Contiguous Probe Spacing (Kbp)"
	val MIN_PROBE_CNT =         "Min number of probes per segment"
	val SGF_THR =               "Significance Threshold"
	val SEGMENT_BOUNDARIES =    "Segment Boundaries"
	val MIDPOINT_BETWEEN =      "Midpoint between adjacent probes"
	val INNER_PROBES =          "Inner probes"
	val ONE_K = 1000
}
