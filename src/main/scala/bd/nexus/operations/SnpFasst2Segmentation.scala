/*
 * Joint copy-number and SNP segmentation. Segment.snpFasst2 segments both data sets together; the
 * combined result is split into copy-number and SNP segments, and Segment.call derives a pair of
 * matching calls. The step ends with SNP QC on the SNP data against the new calls.
 */
package bd.nexus.operations

import bd.collections.genome.GenomeData
import bd.dbentities.io.UserInputException
import bd.domainentities.core.DNASampleData
import bd.nexus._
import java.util.logging.Logger
import legacy.bd.cgh.model.OrganismInfo

class SnpFasst2Segmentation(params: SnpFasst2Params) extends SegmentThenCall {

  override def execute(dnaData: DNASampleData, gd: (GenomeData, GenomeData), org: OrganismInfo,
                       sampleIsMale: Option[Boolean], controlIsMale: Option[Boolean]): Unit = {
    Logger.getLogger(getClass().getName).info("Execute SnpFasst2 Segmentation")
    // SNP data is required; without it a UserInputException stops the step before any field is
    // set.
    if (gd._2 == null) throw new UserInputException("The data doesn't have snps")
    val gdAllSegments = Segment.snpFasst2(gd._1, gd._2, sampleIsMale, controlIsMale, org, params)
    val allSegments = TblValuedRegionConverter.toValuedRegionList(org, gdAllSegments, CNSnpValueConverter)
    // Separates the combined segment values: first becomes segments, second becomes snpSegments.
    val splitSegs = SnpFasst2.unzip(allSegments)
    segments = TblValuedRegionConverter.convert(splitSegs.first)
    snpSegments = TblValuedRegionConverter.convert(splitSegs.second)
    // Calls come from the combined segments rather than the split ones and return as a pair,
    // copy-number calls first, SNP calls second.
    val allCalls = Segment.call(org, gdAllSegments, gd._1, gd._2, new GenderSpecificSnpCallerParams(params.lohParams, sampleIsMale, controlIsMale))
    calls = allCalls._1
    snpCalls = allCalls._2
    // Must follow the assignment of calls, since performSnpQc reads that field.
    performSnpQc(dnaData, gd._2, org, params.lohParams.zygosityThresholds)
  }

}
