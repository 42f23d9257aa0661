/*
 * Base for steps that segment sample data and then call the segments. Subclasses fill segments and
 * calls in execute, and SNP-aware ones also fill snpSegments and snpCalls. performSnpQc reads
 * calls, so it must run after execute has set them.
 */
package bd.nexus.operations

import bd.collections.genome.GenomeData
import bd.domainentities.core.DNASampleData
import bd.nexus.TblValuedRegionConverter
import legacy.bd.cgh.model.OrganismInfo

import scala.collection.JavaConversions._
import bd.nexus.DoubleConverter

abstract class SegmentThenCall {

  /**
   * Null until a subclass's execute assigns them.
   */
  var segments: GenomeData = null
  var calls: GenomeData = null

  var snpSegments: GenomeData = null
  var snpCalls: GenomeData = null

  /**
   * Builds a BafQC from the zygosity thresholds, scores the given data against the current calls,
   * both converted to legacy form, and stores the score's string form as the sample's SNP quality
   * attribute.
   */
  def performSnpQc(dnaData: DNASampleData, gd: GenomeData, org: OrganismInfo, zygosityThresholds: java.util.Map[String, String]): Unit = {
    val bafQcOp = new BafQC(zygosityThresholds)
    val snpQcValue = bafQcOp.getQuality(TblValuedRegionConverter.convert(org, gd), TblValuedRegionConverter.toValuedGenome(org, calls, DoubleConverter))
    dnaData updateAttributes (Map(DNASampleData.SNP_QUALITY -> snpQcValue.toString))
  }

  def execute(dnaData: DNASampleData, gd: (GenomeData, GenomeData), org: OrganismInfo, sampleIsMale: Option[Boolean], controlIsMale: Option[Boolean])

}
