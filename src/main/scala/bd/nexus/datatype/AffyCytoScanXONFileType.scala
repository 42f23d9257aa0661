/*
 * Defines the Affymetrix CytoScan XON file type, which shares the OSCHP process and sample creator
 * with the OncoScan type. A restricted Ratio Column parameter, defaulting to Log2Ratio, selects
 * the ratio column passed to each new AffyOsXnChpFileProcess.
 */
package bd.nexus.datatype

import bd.domainentities.core.Project
import bd.nexus.datatype.affyosxnchp.{AffyOsXnChpSampleCreator, AffyOsXnChpFileProcess}

object AffyCytoScanXONFileType {
  val NAME = "Affymetrix CytoScan XON"
  val ARRAY_TYPE = "CytoScan XON"

  val RATIO_COLUMN = "Ratio Column"
  val LOG2RATIO = "Log2Ratio"
  val WEIGHTED_LOG2RATIO = "WeightedLog2Ratio"
  val RAW = "raw"

}
class AffyCytoScanXONFileType extends AbstractFileProcessingType(AffyCytoScanXONFileType.NAME)
  with FileProcessingType {


  // This runs in the constructor, so the parameter and its Log2Ratio default are in place before
  // getProcess reads them.
  typeParamValues.addRestrictedParam(AffyCytoScanXONFileType.RATIO_COLUMN,
    Array[AnyRef](AffyCytoScanXONFileType.LOG2RATIO, AffyCytoScanXONFileType.WEIGHTED_LOG2RATIO),
    AffyCytoScanXONFileType.LOG2RATIO);

  override def getProcess(): AffyOsXnChpFileProcess = {
    // The value is read on each call, so a changed setting affects only processes created
    // afterwards.
    val ratio = typeParamValues.getValue(AffyCytoScanXONFileType.RATIO_COLUMN).toString
    return new AffyOsXnChpFileProcess(ratio)
  }

  override def gammaForPlatform(): Double = 0.558 //TODO: calculate value here

  override def getDNASampleCreator(manufacturer: String, platform: String, organism: String, build: String,
                                   user: String, host: String, project: Project): DNASampleCreator =
    new AffyOsXnChpSampleCreator(this, manufacturer, platform, organism, build, user, host, project)

}
