/*
 * Offers rank segmentation as an operation type; getOperation wraps a segment caller, built from
 * this type's own settings, in a new RankSegmentation.
 */
package bd.nexus.settings

import bd.nexus.operations.{RankSegmentation, SegmentThenCall}

class RankSegmentationOperationType(includeOneOneLossParam: Boolean = true) extends AbstractRankSegmentationOperationType("Rank Segmentation", includeOneOneLossParam) with CNCaller
{
	override def getOperation(): SegmentThenCall = new RankSegmentation(getSegmentCaller(this))
}
