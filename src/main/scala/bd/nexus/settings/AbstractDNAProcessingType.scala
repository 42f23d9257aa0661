/*
 * Builds per-sample probe operations from the configured step adapters. It pairs a systematic
 * correction, taken from the "Systematic Correction" step, with a recentering op from the
 * "Recenter Probes" step. The resource store and settings name are mutable state, and the store is
 * handed on to DB-based correction types together with the sample's platform path.
 */
package bd.nexus.settings

import java.util

import bd.dbentities.core.ResourceStore
import bd.domainentities.core.Sample
import bd.nexus.DNAProcessingType
import bd.nexus.operations.ProbeOperations
import bd.nexus.settings.StepAdapterBuilder.MANUAL_RECENTER
import legacy.bd.nexcommon.settings.{AbstractProcessingType, OperationType, StepAdapter}
import legacy.bd.nexus.operations.{Correction, DiploidRegionsRecenterOp, NoOpCorrection, NoRecenterOp, Recenter}

abstract class AbstractDNAProcessingType(name: String, stepAdapters: Array[StepAdapter[_]])
  extends AbstractProcessingType(name, stepAdapters) with DNAProcessingType {

  private var localResourceStore: Option[ResourceStore] = None
  private var fileSettingsName: Option[String] = None

  /**
   * Returns this so the store can be set in a builder-style chain.
   */
  override def withResourceStore(resourceStore: ResourceStore): DNAProcessingType = {
    localResourceStore = Some(resourceStore)
    this
  }

  override def getFileSettingsName: Option[String] = {
    fileSettingsName match {
      case Some(_) => fileSettingsName
      case None => getDefaultFileSettingsName
    }
  }

  override def setFileSettingsName(settingsName: String): Unit = {
    // Option turns a null name into None, so getFileSettingsName falls back to the default again.
    fileSettingsName = Option(settingsName)
  }

  def getProbeOperations(sample: Sample): ProbeOperations = {
    new ProbeOperations(
      correction(s"${sample.dnaData.getPathToPlatform}/SystematicCorrection"),
      recenter(sample)
    )
  }

  private def correction(pathToSysCorrFile: String): Correction = {
    val adapter = getStepAdapter("Systematic Correction")

    // If adapter is null then there is no Systematic Correction step and therefore no correction
    if (adapter != null) {
      val selectedOperationType = adapter.getSelectedOperationType
      // The DB-based case is matched first so its path and store are set on the shared operation
      // type before getOperation reads them. Any other OperationType is cast to Correction, and
      // anything else yields NoOpCorrection.
      selectedOperationType match {
        case abstractDbType: AbstractDBBasedCorrectionType =>
          abstractDbType.pathToSysCorrFile = pathToSysCorrFile
          abstractDbType.resourceOption = localResourceStore // Pass through any resource store
          abstractDbType.getOperation
        case operationType: OperationType =>
          operationType.getOperation.asInstanceOf[Correction]
        case _ => new NoOpCorrection
      }
    } else {
      new NoOpCorrection
    }
  }

  private def recenter(sample: Sample): Recenter = {
    val manualRecentering = getStepAdapter("Recenter Probes").getCommonParamValues.getByName(MANUAL_RECENTER)

    // A missing parameter or a non-Boolean value both count as no manual recentering.
    val mrValue = if (manualRecentering != null) {
      manualRecentering.getValue[Any] match {
        case bool: Boolean => bool
        case _ => false
      }
    } else {
      false
    }
    // Manual recentering applies only to a sample with diploid regions, and the
    // DiploidRegionsRecenterOp is given an empty region list here.
    if (mrValue && !sample.dnaData.getDiploidRegions.isEmpty) {
      val d = new DiploidRegionsRecenterOp
      d.setDiploidRegions(new util.ArrayList[(String, Long, Long, String)]())
      d
    } else {
      getStepAdapter("Recenter Probes").getSelectedOperationType match {
        case operationType: OperationType =>
          operationType.getOperation.asInstanceOf[Recenter]
        case _ => new NoRecenterOp
      }
    }
  }
}
