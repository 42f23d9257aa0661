/*
 * Defines the "Illumina Methylation CN" processing type on StandardDNAProcessingType with the
 * flags false, true, true, mixed with AffyStyleThresholdNormalization. Per sample it builds an
 * IlluminaMethylationDNAProcess. Segmentation is chosen from the sample's data type; QC, mosaic
 * and aneusomy operations are matched out of their adapters; gender detection is configured from
 * the Auto Gender Detection step and the analysis call thresholds.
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

class IlluminaMethylationCNProcessingType(systematicCorrectionFiles : List[String]) 
	extends StandardDNAProcessingType(IlluminaMethylationCNProcessingType.NAME, 
	    systematicCorrectionFiles, false, true, true) 
	with AffyStyleThresholdNormalization
{	   
	
  override def getDefinedProcess(sample : Sample) : DNAProcess = 
  {	    
    val probeOps = getProbeOperations(sample)
    val genderDetect = getStepAdapter("Auto Gender Detection")
    // The selected operation type is read only for its parameters; the segmentation operation
    // itself comes from getAnalysisOperation.
    val segOp = getStepAdapter("Analysis").getSelectedOperationType()
    val dataType = sample.dnaData.getAttributeValue(DNASampleData.DATATYPE)
    // Segmentation depends on the sample's DATATYPE attribute, passed with this type to
    // getAnalysisOperation, not on matching the Analysis adapter's operation.
    val segmentation = getAnalysisOperation(this, dataType)
    getStepAdapter("Robust Variance Sample QC Calculation").getOperation() match {
      case qcOp : QCOperation =>
        getStepAdapter("Mosaic Analysis").getOperation() match {
          case mosaicOp : MosaicCaller =>
            getStepAdapter("Aneusomy").getOperation() match {
              case aneusomyOp : AneusomyOperation =>
                // The cast throws ClassCastException if the selected analysis type is not an
                // AbstractSegmentationOperationType. Its callThresholds feed gender detection.
                val thresholds = segOp.asInstanceOf[AbstractSegmentationOperationType].getParams()
                // gender detection is on unless the step explicitly disables it
                val enableGenderDetect = !genderDetect.getCommonParamValues().paramExists("Enable")||genderDetect.getCommonParamValues().getBooleanValue("Enable")
                // A missing "Enable" parameter gives true; a stored false gives false. Detection
                // uses the Illumina Y threshold together with the segmentation call thresholds.
                new IlluminaMethylationDNAProcess(segmentation, 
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

object IlluminaMethylationCNProcessingType
{
	val NAME = "Illumina Methylation CN"
}
