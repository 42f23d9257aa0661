/*
 * Defines the BAM-to-CNV processing type: its step adapters, and how their settings become a
 * BamDNAProcess for one sample. getDefinedProcess reads the selected analysis type and gives it
 * the MSR normalization selector. It then builds the QC, mosaic and aneusomy operations from their
 * named adapters and picks X- or Y-based gender detection from the sample's control gender. It
 * hands all of these to createBamDnaProcess. Callers can pass another procTypeName to reuse the
 * same adapters under a different name.
 */
package bd.nexus.settings.bam

import bd.domainentities.core.Sample
import bd.nexus.DNAProcess
import bd.nexus.operations._
import bd.nexus.process.bam.BamDNAProcess
import bd.nexus.settings._
import legacy.bd.cgh.model.Gender._
import legacy.bd.nexcommon.settings._
import legacy.bd.nexus.operations.QCOperation
import legacy.bd.nexus.process.AbstractSegmentCaller

object BAMDNAProcessingType
{
    val NAME = "BAM To CNV Analysis"

    /**
     * Analysis is built with SNP segmentations enabled, matching includesSnpSegmentation below;
     * each call returns a fresh array of adapters.
     */
    def createAdapters() : Array[StepAdapter[_]] =
    {
        Array(StepAdapterBuilder.recenterStepAdapter, StepAdapterBuilder.analysisStepAdapter(includeSnpSegmentations = true),
            StepAdapterBuilder.aneusomyStepAdapter, StepAdapterBuilder.qcOperationStepAdapter,
            StepAdapterBuilder.aberrantCellFractionMosaicStepAdapter)
    }
}

class BAMDNAProcessingType(procTypeName : String = BAMDNAProcessingType.NAME)
extends AbstractDNAProcessingType(procTypeName, BAMDNAProcessingType.createAdapters())
{
    // Public Methods //
    def createBamDnaProcess(segmentation : SegmentThenCall, probeOps : ProbeOperations, qcOp : QCOperation,
                            mosaicOp: MosaicCaller, aneusomyOp: AneusomyOperation,
                            genderDetection : Option[GenderDetection]) : DNAProcess = new BamDNAProcess(segmentation, probeOps, qcOp, mosaicOp, aneusomyOp, genderDetection)

    // Overridden Methods //
    override def getDefinedProcess(sample: Sample) =
    {
        val probeOps = getProbeOperations(sample)
        val segOp = getStepAdapter("Analysis").getSelectedOperationType
        val segmentation = segOp match
        {
            case segType : AbstractSegmentationOperationType =>
            {
                // The selector is assigned on the adapter's selected operation type before
                // getOperation is called. It stays set on that object for later calls as well.
                segType.normalizationSelector = AbstractSegmentCaller.msrNormalizationSelector
                segType.getOperation
            }
            // Only segmentation analysis types are supported here; any other selection stops
            // process creation.
            case _ => throw new IllegalStateException("Unknown analysis operation")
        }

        val qcOp = getStepAdapter("Robust Variance Sample QC Calculation").getOperation match { case robVar : QCOperation => robVar }

        val mosaicOp = getStepAdapter("Mosaic Analysis").getOperation match { case mosaic : MosaicCaller => mosaic }

        val aneusomyOp = getStepAdapter("Aneusomy").getOperation match { case aneusomy : AneusomyOperation => aneusomy }

        // A male control sample gets Y-chromosome detection with the MSR male threshold; a female,
        // unknown or absent control gender falls through to X-based detection.
        val genderDetection = sample.controlGender match
        {
            case Some(Male) =>
                GenderDetectionY.impl(true, GenderDetectionY.MSR_MALE_THRESHOLD)
            case _ => {
                // The earlier match already threw for every type that is not an
                // AbstractSegmentationOperationType, so this cast can't fail; X detection reuses
                // the analysis step's call thresholds.
                val thresholds = segOp.asInstanceOf[AbstractSegmentationOperationType].getParams
                GenderDetectionX.impl(isEnabled = true, callThresholds = thresholds.callThresholds) }
        }

        createBamDnaProcess(segmentation, probeOps, qcOp, mosaicOp, aneusomyOp, Some(genderDetection))
    }

    override def includesSnpSegmentation = true
}
