/*
 * Segments the copy-number and SNP probes together with SNP-FASST3 and splits the combined
 * segments into copy-number and SNP segment lists. It then calls both kinds from the combined
 * segments and runs SNP quality control, leaving its results in the inherited segments,
 * snpSegments, calls and snpCalls.
 */
package bd.nexus.operations

import bd.collections.genome.GenomeData
import bd.dbentities.io.UserInputException
import bd.domainentities.core.DNASampleData
import bd.nexus._
import legacy.bd.cgh.model.OrganismInfo

/** As SnpFasst2Segmentation, with the mosaic-aware SNP-FASST3 segmentation. */
class SnpFasst3Segmentation(params: SnpFasst3Params) extends SegmentThenCall {

  override def execute(dnaData: DNASampleData, gd: (GenomeData, GenomeData), org: OrganismInfo,
                       sampleIsMale: Option[Boolean], controlIsMale: Option[Boolean]): Unit = {
    // The second genome holds the SNP probes; without them this segmentation cannot run.
    if (gd._2 == null) throw new UserInputException("The data doesn't have snps")
    val all = Segment.snpFasst3(gd._1, gd._2, sampleIsMale, controlIsMale, org, params)
    val split = SnpFasst2.unzip(TblValuedRegionConverter.toValuedRegionList(org, all, CNSnpValueConverter))
    segments = TblValuedRegionConverter.convert(split.first)
    snpSegments = TblValuedRegionConverter.convert(split.second)
    // The pair's first element holds the copy-number calls and the second the SNP calls.
    val allCalls = Segment.call(org, all, gd._1, gd._2, GenderSpecificSnpCallerParams(params.lohParams, sampleIsMale, controlIsMale))
    calls = allCalls._1
    snpCalls = allCalls._2
    performSnpQc(dnaData, gd._2, org, params.lohParams.zygosityThresholds)
  }
}
