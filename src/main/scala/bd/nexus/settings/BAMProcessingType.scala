/*
 * Processing type for BAM data. It has a single "Analysis" step whose only choice is
 * CNVSeqOperationType, and getDefinedProcess wraps that step's built operation in a BAMProcess. It
 * always uses the standard normalization selector and keeps no file settings name.
 */
package bd.nexus.settings

import bd.domainentities.core.Sample
import bd.nexus.DNAProcess
import bd.nexus.DNAProcessingType
import bd.nexus.operations.BAMAnalysis
import bd.nexus.process.BAMProcess
import legacy.bd.nexcommon.settings.AbstractProcessingType
import legacy.bd.nexcommon.settings.OperationType
import legacy.bd.nexcommon.settings.StepAdapter
import legacy.bd.nexus.process.AbstractSegmentCaller
import legacy.bd.nexus.process.NormalizationSelector

object BAMProcessingType {
  val NAME = "BAM Data"

  def createAdapters(): Array[StepAdapter[_]] = {
    val opTypes = Array[OperationType](new CNVSeqOperationType)
    val analysis = new StepAdapter("Analysis", opTypes)

    Array(analysis)
  }
}
import BAMProcessingType._

class BAMProcessingType extends AbstractProcessingType(NAME, createAdapters) with DNAProcessingType {

  def getDefinedProcess(sample: Sample): DNAProcess = {
    // If the step's operation is not a BAMAnalysis, null is passed to BAMProcess.
    val bamAnalysis = getStepAdapter("Analysis").getOperation() match {
      case b: BAMAnalysis => b
      case _ => null
    }

    new BAMProcess(bamAnalysis)
  }

  def getNormalizationSelector: NormalizationSelector = AbstractSegmentCaller.standardNormalizationSelector
  
  /**
   * The getter always returns None, and the setter ignores its argument.
   */
  override def getFileSettingsName: None.type = None
  override def setFileSettingsName(fsn: String): Unit = {}

}
