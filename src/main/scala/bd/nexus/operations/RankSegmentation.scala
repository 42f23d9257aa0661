/*
 * Rank-based segmentation followed by calling: the first genome data set is segmented with the
 * legacy rank segmenter, using the segmentation parameters from segmentCaller. Segment.call then
 * turns those segments into calls with segmentCaller's caller and the sample and control sex, and
 * both results go into the fields inherited from SegmentThenCall.
 */
package bd.nexus.operations

import bd.collections.genome.GenomeData
import bd.domainentities.core.DNASampleData
import bd.nexus._
import legacy.bd.cgh.ValuedGenomeRankSegmenter
import legacy.bd.cgh.model.{ ValuedRegionList, OrganismInfo }
import legacy.bd.framework.AbsorbingProgressDone

class RankSegmentation(val segmentCaller: SegmentCaller) extends SegmentThenCall {

  override def execute(dnaData: DNASampleData, gd: (GenomeData, GenomeData), org: OrganismInfo,
                       sampleIsMale: Option[Boolean], controlIsMale: Option[Boolean]): Unit = {
    println("Execute Rank Segmentation")
    segments = performSegmentation(gd._1, org, segmentCaller.segParams)
    calls = Segment.call(segments, org, new GenderSpecificCallerParams(sampleIsMale, controlIsMale, segmentCaller.caller))
  }

  /**
   * Lifts the segmenter over GenomeData so each valued-region list is segmented on its own and
   * converted back.
   */
  private def performSegmentation(data: GenomeData, organism: OrganismInfo, segParams: SegmentationParams) =
    {
      val op = TblValuedRegionConverter.lift(organism, { v: ValuedRegionList[java.lang.Double] =>

        // A new segmenter is built for each list, from the maximum contiguous spacing, minimum
        // probes per segment, significance threshold and inner probe bound; the last flag is
        // always false.
        val segm = new ValuedGenomeRankSegmenter(segParams.maxContiguousSpacing, segParams.minProbesPerSegments,
          segParams.significanceThreshold, segParams.innerProbesBound, false)

        segm.segment(organism, v, new AbsorbingProgressDone())

      })

      op(data)
    }

}
