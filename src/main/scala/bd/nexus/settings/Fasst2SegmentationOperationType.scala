/*
 * Offers FASST2 segmentation as an operation type; getOperation wraps a segment caller, built from
 * this type's own settings, in a new Fasst2Segmentation.
 */
package bd.nexus.settings

import bd.nexus.operations.{Fasst2Segmentation, SegmentThenCall}

class Fasst2SegmentationOperationType(includeOneOneLossParam: Boolean = true) extends AbstractFasst2SegmentationOperationType("FASST2 Segmentation", includeOneOneLossParam) with CNCaller
{

    def getOperation(): SegmentThenCall = new Fasst2Segmentation(getSegmentCaller(this))
}
