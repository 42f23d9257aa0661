/*
 * Runs the inherited rank segmentation and calling, then replaces only the SNP segments and SNP
 * calls with ones built from the SNP probes alone. It finishes with SNP quality control.
 */
package bd.nexus.operations

import bd.collections.genome.GenomeData
import bd.dbentities.io.UserInputException
import bd.domainentities.core.DNASampleData
import bd.nexus._
import legacy.bd.cgh.model.OrganismInfo
import legacy.bd.nexus.process.CNLOHParameters

/**
 * Rank segmentation and calls of the copy-number probes, with SNP segments and calls from the
 * SNP probes alone (segmented as in SNP-FASST2).
 */
class SnpRankSegmentation(lohParams: CNLOHParameters) extends RankSegmentation(SegmentCaller(lohParams.caller.cnCaller,
  SegmentationParams(lohParams.maxContiguousSpacing, lohParams.significanceThreshold, lohParams.minProbesPerSegment,
    lohParams.innerProbes))) {

  override def execute(dnaData: DNASampleData, gd: (GenomeData, GenomeData), org: OrganismInfo,
                       sampleIsMale: Option[Boolean], controlIsMale: Option[Boolean]): Unit = {
    if (gd._2 == null) throw new UserInputException("The data doesn't have snps")
    super.execute(dnaData, gd, org, sampleIsMale, controlIsMale)
    // An empty copy-number genome makes the segments depend on the SNP probes only.
    val snpOnly = Segment.snpFasst2(GenomeData.empty, gd._2, sampleIsMale, controlIsMale, org, SnpFasst2Params(lohParams))
    // unzip's second list holds the segments that have a B-allele frequency value.
    snpSegments = TblValuedRegionConverter.convert(
      SnpFasst2.unzip(TblValuedRegionConverter.toValuedRegionList(org, snpOnly, CNSnpValueConverter)).second)
    // Only the SNP calls are kept, so the copy-number calls from the rank pass stay in place.
    snpCalls = Segment.call(org, snpOnly, gd._1, gd._2, GenderSpecificSnpCallerParams(lohParams, sampleIsMale, controlIsMale))._2
    performSnpQc(dnaData, gd._2, org, lohParams.zygosityThresholds)
  }
}
