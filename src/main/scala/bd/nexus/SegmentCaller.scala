/*
 * Pairs a call algorithm with segmentation settings, both of which Segment.fasst2 reads.
 */
package bd.nexus

import legacy.bd.nexus.process.SegmentCallAlgorithm

case class SegmentCaller(caller: SegmentCallAlgorithm, segParams: SegmentationParams)
