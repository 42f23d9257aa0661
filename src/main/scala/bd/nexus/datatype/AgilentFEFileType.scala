/*
 * Defines the "AgilentFE" file processing type. The companion object holds its name, the "Signal
 * Ratio" parameter with its two allowed orderings, and one step adapter that removes flagged
 * spots. The class registers that parameter, and getProcess builds an AgilentFEFileProcess from
 * the chosen ratio and the adapter's RemoveFlaggedSpots operation. Its sample creator can write a
 * reference genotype onto each sample and derive the control gender from that genotype's name.
 */
package bd.nexus.datatype

import bd.domainentities.core.{DNASampleData, Project, Sample}
import bd.nexus.process.FileProcess
import bd.nexus.process.agilent.AgilentFEFileProcess
import legacy.bd.nexcommon.operations.RemoveFlaggedSpots
import legacy.bd.nexcommon.settings.{CommonStepAdapters, StepAdapter}
import legacy.bd.util.CompletionException
import org.apache.commons.lang3.StringUtils

object AgilentFEFileType {
  val NAME = "AgilentFE"
  val RATIO = "Signal Ratio"
  val R_TO_G = "rProcessedSignal/gProcessedSignal"
  val G_TO_R = "gProcessedSignal/rProcessedSignal"
  val AgilentSNPReferenceFileDir = "AgilentSNPReferenceFiles"

  def createAdapters(): Array[StepAdapter[_]] = {

    // Spots are flagged by the IsSaturated and IsFeatNonUnifOL columns, and this is the only
    // adapter the type gets.
    val removeFlagSpots = CommonStepAdapters.removeFlaggedSpotsStepAdapter("IsSaturated,IsFeatNonUnifOL")
    Array(removeFlagSpots)
  }

}

class AgilentFEFileType extends AbstractFileProcessingType(AgilentFEFileType.NAME, AgilentFEFileType.createAdapters) with FileProcessingType {
  import AgilentFEFileType._

  // Only the two orderings are accepted, and red over green is the default when the user picks
  // nothing.
  typeParamValues.addRestrictedParam(RATIO, Array[AnyRef](R_TO_G, G_TO_R), R_TO_G)

  override def getProcess(): FileProcess = {
    // If the adapter's operation is not a RemoveFlaggedSpots, null is handed to the process
    // instead.
    val spots = getStepAdapter("Remove Flagged Spots").getOperation match {
      case o: RemoveFlaggedSpots => o
      case _ => null
    }
    // The flag is true only when green over red was chosen, so the default passes false.
    new AgilentFEFileProcess(typeParamValues.getStringValue(RATIO).equals(G_TO_R), spots)
  }

  override def getDNASampleCreator(manufacturer : String,
                                   platform : String,
                                   organism : String,
                                   build : String,
                                   user : String,
                                   host : String,
                                   project : Project) : DNASampleCreator = {
    new AgilentFESampleCreator(this, manufacturer, platform, organism, build, user, host, project)
  }
}

class AgilentFESampleCreator(fileProcessingType: FileProcessingType,
                             manufacturer : String,
                             platform : String,
                             organism : String,
                             build : String,
                             user : String,
                             host : String,
                             project : Project)
                            extends DefaultDNASampleCreator(fileProcessingType, manufacturer, platform, organism, build, user, host, project) {
  /**
   * While this stays None, customizeArrayDataCreation leaves the sample untouched.
   */
  private var _refGenotype : Option[String] = None

  def refGenotype : Option[String] = _refGenotype
  def refGenotype_=(ref : Option[String]) = _refGenotype = ref

  override protected def customizeArrayDataCreation(sample : Sample) : Unit = {
    _refGenotype.foreach(ref => {
      sample.dnaData.setAttribute(DNASampleData.REF_GENOTYPE, ref)

      // the control gender is taken from the reference genotype name
      if (StringUtils.containsIgnoreCase(ref, Sample.FEMALE)) {
        sample.updateFactors(Map(Sample.CONTROL_GENDER -> Sample.FEMALE))
      } else if (StringUtils.containsIgnoreCase(ref, Sample.MALE)) {
        sample.updateFactors(Map(Sample.CONTROL_GENDER -> Sample.MALE))
      } else {
        // A reference name that matches neither gender aborts creation of this sample.
        throw new CompletionException("Unable to detect control gender using reference genotype " + ref)
      }
    })
  }
}
