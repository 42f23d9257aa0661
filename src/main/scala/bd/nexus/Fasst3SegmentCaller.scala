/*
 * Pairs a mosaic segment caller with the Fasst3 settings that Segment.fasst3 reads.
 */
package bd.nexus

import legacy.bd.nexus.process.MosaicSegmentCaller

case class Fasst3SegmentCaller(caller: MosaicSegmentCaller, segParams: Fasst3SegmentationParams)
