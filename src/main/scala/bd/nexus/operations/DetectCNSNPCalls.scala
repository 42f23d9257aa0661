/*
 * Runs the copy-number and SNP caller set up by the CNLOHParameters over the two genome data sets,
 * adding the sample and control sex to those parameters; dnaData is not read.
 */
package bd.nexus.operations

import bd.collections.genome.GenomeData
import bd.domainentities.core.DNASampleData
import bd.nexus.Segment
import bd.nexus.GenderSpecificSnpCallerParams
import legacy.bd.cgh.model.OrganismInfo
import legacy.bd.nexus.process.CNLOHParameters

class DetectCNSNPCalls(val params: CNLOHParameters) extends SegmentThenCall {

  override def execute(dnaData: DNASampleData, gd: (GenomeData, GenomeData), org: OrganismInfo,
                       sampleIsMale: Option[Boolean], controlIsMale: Option[Boolean]): Unit = {
    Segment.call(org, gd._1, null, gd._2, new GenderSpecificSnpCallerParams(params, sampleIsMale, controlIsMale))
  }

}
