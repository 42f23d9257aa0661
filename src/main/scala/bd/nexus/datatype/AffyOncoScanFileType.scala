/*
 * Defines the Affymetrix OncoScan OSCHP file type and the constants its processing uses: suffixes
 * for derived outputs, the ratio-column parameter, and chip-summary attribute names. summaryMap
 * translates OSCHP chip-summary keys to short OS- attribute names, and fileSampleAttributes lists
 * the same names. The file type reads the chosen ratio column into each AffyOsXnChpFileProcess. It
 * gives its sample creator the summary map plus a segment map that adds TuscanCN segments to the
 * creator's shared ones.
 */
package bd.nexus.datatype

import bd.domainentities.core.Project
import bd.nexus.datatype.affyosxnchp.{AffyOsXnChpSampleCreator, AffyOsXnChpFileProcess}

object AffyOncoScanFileType {
  val NAME = "Affymetrix OSCHP"
  val ARRAY_TYPE = "OncoScan"
  val OSCHP_ASCATCN = "-oschp-AscatCN"
  val OSCHP_LOH = "-oschp-LOH"
  val OSCHP_KEYVALS = "-oschp-keyvals"
  val OSCHP_SOMCALL = "-oschp-mutation"
  val RATIO_COLUMN = "Ratio Column"
  val LOG2RATIO = "Log2Ratio"
  val WEIGHTED_LOG2RATIO = "WeightedLog2Ratio"
  val RAW = "raw"

  // Chip Summary info
  val PERCENT_TUMOR_KEY = "affymetrix-chipsummary-tuscan-percent-AC"
  val PERCENT_TUMOR_ATTRIBUTE = "%Tumor"
  val CHIPSUMMARY_MAPD = "OS-MAPD"
  val CHIPSUMMARY_ndSNPQC = "OS-ndSNPQC"
  val CHIPSUMMARY_CelPairCheck_Status = "OS-CelPairCheck Status"
  val CHIPSUMMARY_ndWavinessSd = "OS-ndWavinessSd"
  val CHIPSUMMARY_PERCENT_Aberr_Cells = "OS-% Aberr. Cells"
  val ASCAT_PLOIDY = "OS-Ploidy"
  val CHIPSUMMARY_Low_Diploid_Flag = "OS-Low Diploid Flag"
  val CHIPSUMMARY_Y_gender_call = "OS-Y gender call"
  val CHIPSUMMARY_ndCount = "OS-ndCount"

  /**
   * Because this is a def, each access builds a new array. Its nine entries are exactly the values
   * of summaryMap.
   */
  def fileSampleAttributes = Array[String](
    CHIPSUMMARY_MAPD,
    CHIPSUMMARY_ndSNPQC,
    CHIPSUMMARY_CelPairCheck_Status,
    CHIPSUMMARY_ndWavinessSd,
    CHIPSUMMARY_PERCENT_Aberr_Cells,
    ASCAT_PLOIDY,
    CHIPSUMMARY_Low_Diploid_Flag,
    CHIPSUMMARY_Y_gender_call,
    CHIPSUMMARY_ndCount
  )

  //Summary attributes in the chp file which are worth keeping
  def summaryMap = Map(
    "affymetrix-chipsummary-MAPD" -> CHIPSUMMARY_MAPD,
    "affymetrix-chipsummary-nd-snp-qc" -> CHIPSUMMARY_ndSNPQC,
    "affymetrix-chipsummary-cel-pair-check-status" -> CHIPSUMMARY_CelPairCheck_Status,
    "affymetrix-chipsummary-nd-waviness-sd" -> CHIPSUMMARY_ndWavinessSd,
    "affymetrix-chipsummary-tuscan-percent-AC" -> CHIPSUMMARY_PERCENT_Aberr_Cells,
    "affymetrix-chipsummary-tuscan-ploidy" -> ASCAT_PLOIDY,
    "affymetrix-chipsummary-low-diploid-flag" -> CHIPSUMMARY_Low_Diploid_Flag,
    "affymetrix-chipsummary-Y-gender-call" -> CHIPSUMMARY_Y_gender_call,
    "affymetrix-chipsummary-number-nd" -> CHIPSUMMARY_ndCount
  )

}
class AffyOncoScanFileType extends AbstractFileProcessingType(AffyOncoScanFileType.NAME)
  with FileProcessingType {


  // This is set up in the constructor with Log2Ratio as the default, so getProcess has a value to
  // read.
  typeParamValues.addRestrictedParam(AffyOncoScanFileType.RATIO_COLUMN,
    Array[AnyRef](AffyOncoScanFileType.LOG2RATIO, AffyOncoScanFileType.WEIGHTED_LOG2RATIO),
   AffyOncoScanFileType.LOG2RATIO);

  override def getProcess(): AffyOsXnChpFileProcess = {
    val ratio = typeParamValues.getValue(AffyOncoScanFileType.RATIO_COLUMN).toString
    return new AffyOsXnChpFileProcess(ratio)
  }

  override def gammaForPlatform(): Double = 0.770

  override def getDNASampleCreator(manufacturer: String, platform: String, organism: String, build: String,
                                   user: String, host: String, project: Project): DNASampleCreator =
    // In the ++, the right-hand map wins on duplicate keys. A /Segments/TuscanCN entry in the
    // shared segmentMap would therefore replace the AscatCN suffix given here.
    new AffyOsXnChpSampleCreator(this, manufacturer, platform, organism, build, user, host, project,
      summaryKeyMap = AffyOncoScanFileType.summaryMap,
      segmentMap = Map("/Segments/TuscanCN" -> AffyOncoScanFileType.OSCHP_ASCATCN) ++ AffyOsXnChpSampleCreator.segmentMap)

}
