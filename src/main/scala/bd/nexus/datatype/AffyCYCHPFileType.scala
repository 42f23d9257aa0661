/*
 * Defines the Affymetrix CYCHP processing type. It offers a restricted ratio-column choice,
 * defaulting to Log2Ratio, and passes it to each process it creates. It fixes gamma at 0.77 and
 * uses the default sample creator.
 */
package bd.nexus.datatype

import bd.domainentities.core.Project
import bd.nexus.datatype.AffyCYCHPFileType.{RATIO_COLUMN, RATIO_OPTIONS}
import bd.nexus.process.FileProcess
import bd.nexus.process.affycychp.AffyCYCHPFileProcess

class AffyCYCHPFileType extends AbstractFileProcessingType(AffyCYCHPFileType.NAME) with FileProcessingType {

  // Runs at construction, but getProcess reads the value on each call, so a later change still
  // reaches new processes.
  typeParamValues.addRestrictedParam(RATIO_COLUMN, RATIO_OPTIONS, RATIO_OPTIONS(0))

  def getProcess(): FileProcess =
    new AffyCYCHPFileProcess(typeParamValues.getStringValue(RATIO_COLUMN))

  override def gammaForPlatform(): Double =
    0.77

  override def getDNASampleCreator(manufacturer: String, platform: String, organism: String, build: String, user: String, host: String, project: Project): DefaultDNASampleCreator =
    new DefaultDNASampleCreator(this, manufacturer, platform, organism, build, user, host, project)

}

object AffyCYCHPFileType {
  val NAME = "Affymetrix CYCHP"
  val ARRAY_TYPE = "CYCHP"
  val RATIO_COLUMN = "Ratio Column"
  val RATIO_OPTIONS = Array[AnyRef]("Log2Ratio", "WeightedLog2Ratio")
}
