/*
 * Adds the mosaic copy-number stringency to standard settings; Fasst3Segmenter receives both.
 */
package bd.nexus

case class Fasst3SegmentationParams(standardSegParams: SegmentationParams, mosaicCnStringency: Double)
