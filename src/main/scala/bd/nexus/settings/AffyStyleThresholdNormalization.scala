/*
 * Builds the analysis operation for a processing type's "Analysis" step after forcing the selected
 * operation type to use the Affy normalization selector. Fasst3 types also get a gamma chosen from
 * the data type string. The selector and gamma are assigned on the selected operation type object
 * itself, so they remain set after the call.
 */
package bd.nexus.settings

import bd.nexus.DNAProcessingType
import bd.nexus.operations.SegmentThenCall
import bd.nexus.datatype.FileProcessingTypes
import legacy.bd.nexcommon.settings.OperationType
import legacy.bd.nexus.process.AbstractSegmentCaller

trait AffyStyleThresholdNormalization {

  /**
   * Switches the selected analysis operation type to the Affy normalization selector
   * before building its operation.
   */
  def getAnalysisOperation(processingType: DNAProcessingType, dataType: String): SegmentThenCall = {
    processingType.getStepAdapter("Analysis").getSelectedOperationType() match {
      case fasst2OpType: AbstractFasst2SegmentationOperationType => {
        fasst2OpType.normalizationSelector = AbstractSegmentCaller.affyNormalizationSelector
        fasst2OpType.getOperation
      }
      case fasst3OpType: AbstractFasst3SegmentationOperationType => {
        fasst3OpType.normalizationSelector = AbstractSegmentCaller.affyNormalizationSelector
        // Only the Fasst3 branch sets gamma, from FileProcessingTypes.gammaForPlatform applied to
        // dataType.
        fasst3OpType.gamma = FileProcessingTypes.gammaForPlatform(dataType)
        fasst3OpType.getOperation
      }
      case rankOpType: AbstractRankSegmentationOperationType => {
        rankOpType.normalizationSelector = AbstractSegmentCaller.affyNormalizationSelector
        rankOpType.getOperation
      }
      // Any other selected operation type stops the build with IllegalStateException naming that
      // type.
      case x: OperationType => throw new IllegalStateException("Unknown analysis operation: " + x.getName)
    }
  }
}
