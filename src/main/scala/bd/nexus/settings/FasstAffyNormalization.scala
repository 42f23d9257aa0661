/*
 * Supplies the analysis operation for Affy-style data. It takes the operation type selected on the
 * processing type's "Analysis" step, sets its normalization selector (and, for FASST3, the gamma
 * for the data type's platform), then builds its operation.
 */
package bd.nexus.settings

import bd.nexus.DNAProcessingType
import bd.nexus.datatype.FileProcessingTypes
import bd.nexus.operations.SegmentThenCall
import legacy.bd.nexcommon.settings.OperationType
import legacy.bd.nexus.process.AbstractSegmentCaller

trait FasstAffyNormalization extends AffyStyleThresholdNormalization {
    override def getAnalysisOperation(processingType: DNAProcessingType, dataType: String): SegmentThenCall =
        processingType.getStepAdapter("Analysis").getSelectedOperationType match {
            // The selector is assigned onto the selected operation type itself, so it stays set
            // for later getOperation calls on that type.
            case opType: AbstractFasst2SegmentationOperationType => opType.normalizationSelector = AbstractSegmentCaller.affyNormalizationSelector; opType.getOperation
            case opType: AbstractFasst3SegmentationOperationType => opType.normalizationSelector = AbstractSegmentCaller.affyNormalizationSelector; opType.gamma = FileProcessingTypes.gammaForPlatform(dataType); opType.getOperation
            // Any other operation type fails here, and a null selection matches no case, which
            // raises a MatchError.
            case unknown: OperationType => throw new IllegalStateException("Unknown analysis operation: " + unknown.getName)
        }
}
