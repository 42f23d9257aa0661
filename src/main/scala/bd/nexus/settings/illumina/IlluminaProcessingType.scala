/*
 * Defines the "Illumina" processing type on StandardDNAProcessingType with the flags true, true,
 * false and AffyStyleThresholdNormalization. getDefinedProcess follows the same steps as the
 * methylation type, picking segmentation by sample data type and matching the QC, mosaic and
 * aneusomy operations, but builds an IlluminaProcess.
 */
package bd.nexus.settings.illumina

import bd.nexus.settings._
import bd.domainentities.core.Sample
import bd.nexus.DNAProcess
import bd.domainentities.core.DNASampleData
import bd.nexus.operations.GenderDetectionYthenX
import bd.nexus.operations.GenderDetectionY
import bd.nexus.operations.MosaicCaller
import bd.nexus.operations.AneusomyOperation
import legacy.bd.nexus.operations.QCOperation

class IlluminaProcessingType(systematicCorrectionFiles : List[String]) 
	extends StandardDNAProcessingType(IlluminaProcessingType.NAME, 
	    systematicCorrectionFiles, true, true, false) 
	with AffyStyleThresholdNormalization
{	   
	
  /**
   * Any adapter operation of an unexpected type ends the nested matches with a MatchError.
   */
  def getDefinedProcess(sample : Sample) : DNAProcess = 
  {	    
    val probeOps = getProbeOperations(sample)
    val genderDetect = getStepAdapter("Auto Gender Detection")
    val segOp = getStepAdapter("Analysis").getSelectedOperationType()
    val dataType = sample.dnaData.getAttributeValue(DNASampleData.DATATYPE)
    // The sample's DATATYPE attribute decides which analysis operation getAnalysisOperation
    // returns for this type.
    val segmentation = getAnalysisOperation(this, dataType)
    getStepAdapter("Robust Variance Sample QC Calculation").getOperation() match {
      case qcOp : QCOperation =>
        getStepAdapter("Mosaic Analysis").getOperation() match {
          case mosaicOp : MosaicCaller =>
            getStepAdapter("Aneusomy").getOperation() match {
              case aneusomyOp : AneusomyOperation =>
                // Throws ClassCastException unless the selected type is an
                // AbstractSegmentationOperationType.
                val thresholds = segOp.asInstanceOf[AbstractSegmentationOperationType].getParams()
                // gender detection is on unless the step explicitly disables it
                val enableGenderDetect = !genderDetect.getCommonParamValues().paramExists("Enable")||genderDetect.getCommonParamValues().getBooleanValue("Enable")
                // Gender detection uses the Illumina Y threshold and the analysis callThresholds.
                new IlluminaProcess(segmentation, 
                    probeOps,
                    qcOp, 
                    mosaicOp,
                    aneusomyOp,
                    GenderDetectionYthenX.impl(enableGenderDetect,
                        GenderDetectionY.ILLUMINA_THRESHOLD, thresholds.callThresholds))
            }
        }
    }
  }
}

object IlluminaProcessingType
{
	val NAME = "Illumina"
}
