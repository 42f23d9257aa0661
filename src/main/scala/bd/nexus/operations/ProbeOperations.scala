/*
 * Corrects and then recenters the log-ratio values of a genome data set. A function over
 * ValuedRegionList is lifted into one over GenomeData; each list is wrapped as a single channel
 * with an empty second list, passed through the correction and then the recentering, and its lrr
 * read back.
 */
package bd.nexus.operations

import bd.collections.genome.GenomeData
import bd.domainentities.core.Sample
import bd.nexus.TblValuedRegionConverter
import legacy.bd.cgh.ChromosomeRegion
import legacy.bd.cgh.model.{ValuedRegionList, ValuedRegionLists, OrganismInfo}
import legacy.bd.nexus.operations.{ Correction, DiploidRegionsRecenterOp, Recenter }
import legacy.bd.nexus.process.SingleChannel
import scala.collection.JavaConversions._

class ProbeOperations(correction: Correction, recenterOp: Recenter) {

  def execute(gd: GenomeData, sample: Sample, org: OrganismInfo) = {
    println("executing probe operations")

    val op = TblValuedRegionConverter.lift(org, { v: ValuedRegionList[java.lang.Double] =>
      val singleChannel = new SingleChannel(v, ValuedRegionLists.createEmpty(org))
      // The match value is discarded; it only serves to set diploid regions on a
      // DiploidRegionsRecenterOp before recentering, while any other Recenter is used unchanged.
      recenterOp match {
        case op: DiploidRegionsRecenterOp => {
          // The sample's diploid regions are a comma-separated string; each entry is trimmed and
          // parsed for this organism, so two entries give two regions.
          val regions = sample.dnaData.getDiploidRegions().split(",").map(x => ChromosomeRegion.create(org, x.trim))
          op.setDiploidRegions(regions.toSeq)
        }
        case other: Recenter => other
      }
      recenterOp.recenter(correction.correct(singleChannel)).lrr
    })
    op(gd)

  }

}
