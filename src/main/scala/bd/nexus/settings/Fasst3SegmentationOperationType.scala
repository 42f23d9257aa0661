/*
 * Offers FASST3 segmentation as an operation type; getOperation wraps a mosaic segment caller,
 * built from this type's settings, in a new Fasst3Segmentation.
 */
package bd.nexus.settings

import bd.nexus.operations.{Fasst3Segmentation, SegmentThenCall}

class Fasst3SegmentationOperationType(includeOneOneLossParam: Boolean = true) extends AbstractFasst3SegmentationOperationType("FASST3 Segmentation", includeOneOneLossParam) with CNCaller
{
	// Runs in the constructor after the superclass is built, so the mosaic parameters are
	// registered before any getOperation call.
	initializeMosaicParams()

	def getOperation(): SegmentThenCall = new Fasst3Segmentation(getMosaicSegmentCaller(this))
}
