/*
 * Segments the first genome data set with Segment.fasst3 using a Fasst3SegmentCaller, then calls
 * those segments with that caller's caller and the sample and control sex, filling the inherited
 * segments and calls fields.
 */
package bd.nexus.operations

import bd.collections.genome.GenomeData
import bd.domainentities.core.DNASampleData
import bd.nexus.{ Fasst3SegmentCaller, GenderSpecificCallerParams, Segment }
import legacy.bd.cgh.model.OrganismInfo

class Fasst3Segmentation(val segmentCaller: Fasst3SegmentCaller) extends SegmentThenCall {

  override def execute(dnaData: DNASampleData, gd: (GenomeData, GenomeData), org: OrganismInfo,
                       sampleIsMale: Option[Boolean], controlIsMale: Option[Boolean]): Unit = {
    println("Execute Fasst3 Segmentation")
    segments = Segment.fasst3(gd._1, sampleIsMale, controlIsMale, org, segmentCaller)
    // Depends on segments set just before, so this line must stay after it.
    calls = Segment.call(segments, org, new GenderSpecificCallerParams(sampleIsMale, controlIsMale, segmentCaller.caller))
  }
}
