/*
 * Builds the Affymetrix CEL pipeline process for a sample from the user's step settings.
 * getDefinedProcess gathers the probe operations and chooses the analysis operation from the
 * sample's datatype attribute. It then takes the QC, mosaic and aneusomy operations from their
 * named step adapters and joins them with Y-based gender detection at the Affy threshold in one
 * AffyCelProcess.
 */
package bd.nexus.settings.affycel

import bd.domainentities.core.DNASampleData._
import bd.domainentities.core.Sample
import bd.nexus.DNAProcess
import bd.nexus.operations.GenderDetectionY.AFFY_THRESHOLD
import bd.nexus.operations._
import bd.nexus.process.affycel.AffyCelProcess
import bd.nexus.settings.{AffyStyleThresholdNormalization, StandardDNAProcessingType}
import legacy.bd.nexus.operations.QCOperation

object AffyCelProcessingType
{
    val NAME = "Affymetrix CEL"
}

class AffyCelProcessingType(systematicCorrectionFiles : List[String])
extends StandardDNAProcessingType(AffyCelProcessingType.NAME, systematicCorrectionFiles, autoDetectGender = true, includeOneOneLossParam = false)
with AffyStyleThresholdNormalization
{
    // Overridden Methods
    /**
      * The Pipeline DNA Process defined by the user.
      *
      * @param sample The NexusSample this Process is to be applied to.
      */
    def getDefinedProcess(sample: Sample): DNAProcess =
    {
        val probeOps = getProbeOperations(sample)

        val datatype = sample.dnaData.getAttributeValue(DATATYPE)
        // The analysis operation is chosen with the datatype attribute stored on the sample's DNA
        // data, so the same settings can give different segmentation per datatype.
        val segmentation = getAnalysisOperation(this, datatype)

        // Each single-case match narrows the step's operation to the type the process needs; any
        // other type raises a MatchError.
        val qcOp = getStepAdapter("Robust Variance Sample QC Calculation").getOperation match { case op : QCOperation => op }
        val mosaicOp = getStepAdapter("Mosaic Analysis").getOperation match { case op : MosaicCaller => op }
        val aneusomyOp = getStepAdapter("Aneusomy").getOperation match { case op : AneusomyOperation => op }
        val genderDetect = getStepAdapter("Auto Gender Detection")
        val doGenderDetection =
        {
            // Detection stays on when the Enable parameter is absent, and turns off only when it
            // exists and is false.
            !genderDetect.getCommonParamValues.paramExists("Enable") || // default value is true
            genderDetect.getCommonParamValues.getBooleanValue("Enable")
        }

        new AffyCelProcess(segmentation, probeOps, qcOp, mosaicOp, aneusomyOp,
            GenderDetectionY.impl(doGenderDetection, AFFY_THRESHOLD))
    }
}
