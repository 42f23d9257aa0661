/*
 * Defines the self-reference BAM processing type, whose analysis step includes SNP segmentations
 * but omits the one-one-loss parameter. getDefinedProcess picks a normalization selector from the
 * sample's file processing type and sets it on the selected segmentation type before building the
 * operation. It then builds the QC, mosaic and aneusomy operations from their named adapters. It
 * always adds Y-based gender detection at the self-reference threshold when it builds the
 * BamDNAProcess.
 */
package bd.nexus.settings.bam

import bd.domainentities.core.Sample
import bd.nexus.DNAProcess
import bd.nexus.datatype._
import bd.nexus.operations.{AneusomyOperation, GenderDetectionY, MosaicCaller}
import bd.nexus.process.bam.BamDNAProcess
import bd.nexus.settings.{AbstractDNAProcessingType, AbstractSegmentationOperationType, StepAdapterBuilder}
import legacy.bd.nexcommon.settings
import legacy.bd.nexus.operations.QCOperation
import legacy.bd.nexus.process.SrNormalizationSelector

object BAMSelfRefDNAProcessingType
{
    val NAME = "Self-Reference BAM"

    def createAdapters() : Array[settings.StepAdapter[_]] =
    {
        // Same adapters as the standard BAM type, except that the analysis step is built without
        // the one-one-loss parameter.
        Array(StepAdapterBuilder.recenterStepAdapter, StepAdapterBuilder.analysisStepAdapter(includeSnpSegmentations = true, includeOneOneLossParam = false),
            StepAdapterBuilder.aneusomyStepAdapter, StepAdapterBuilder.qcOperationStepAdapter,
            StepAdapterBuilder.aberrantCellFractionMosaicStepAdapter)
    }
}

class BAMSelfRefDNAProcessingType(procTypeName : String = BAMSelfRefDNAProcessingType.NAME)
extends AbstractDNAProcessingType(procTypeName, BAMSelfRefDNAProcessingType.createAdapters())
{
    // Overridden Members //
    /**
      * The Pipeline DNA Process defined by the user.
      *
      * @param sample The NexusSample this Process is to be applied to.
      */
    override def getDefinedProcess(sample: Sample): DNAProcess =
    {
        val probeOps = getProbeOperations(sample)

        val stepAdapter = getStepAdapter("Analysis")
        val fileProcessingType = FileProcessingTypes.getFileProcessingType(sample.dnaData)
        val analysisOp = stepAdapter.getSelectedOperationType match
        {
            case segOp : AbstractSegmentationOperationType =>
            {
                // The selector depends on the sample's file processing type, so two samples under
                // one processing type can be normalized differently.
                segOp.normalizationSelector = getNormalizingSelector(fileProcessingType)
                segOp.getOperation
            }
            case _ => throw new IllegalStateException("Unknown analysis operation")
        }

        val qcOp = getStepAdapter("Robust Variance Sample QC Calculation").getOperation match { case robVar : QCOperation => robVar }

        val mosaicOp = getStepAdapter("Mosaic Analysis").getOperation match { case mosaic : MosaicCaller => mosaic }

        val aneusomyOp = getStepAdapter("Aneusomy").getOperation match { case aneusomy : AneusomyOperation => aneusomy }

        // Unlike the standard BAM type, detection does not depend on a control gender: it is
        // always enabled and uses the self-reference threshold.
        new BamDNAProcess(analysisOp, probeOps, qcOp, mosaicOp, aneusomyOp, Some(GenderDetectionY.impl(true, GenderDetectionY.SR_THRESHOLD)))
    }

    override def includesSnpSegmentation = true

    // Methods
    def getNormalizingSelector(fileProcessingType: Option[FileProcessingType]) =
    {
        // Only a BAMSelfRefFileType supplies its own male PAR setting. A different file type, or
        // None when no file type is found, keeps the default of true.
        val maleParUseChrX = fileProcessingType match
        {
            case Some(fileType : BAMSelfRefFileType) =>
                fileType.getMaleParUseChrX
            case _ => true
        }

        new SrNormalizationSelector(maleParUseChrX)
    }
}
