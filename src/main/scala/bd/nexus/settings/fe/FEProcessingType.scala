/*
 * Defines the "Agilent CGH" processing type. Its six step adapters are built once by the
 * companion's createAdapters, with hasSNPs set to false, and handed to AbstractDNAProcessingType.
 * For each sample, getDefinedProcess reads the configured operations back out of those adapters by
 * display name and wires them into an FEProcess.
 */
package bd.nexus.settings.fe

import bd.nexus.settings.AbstractDNAProcessingType

import bd.nexus.process.agilent.FEProcess
import bd.nexus.settings.StepAdapterBuilder
import legacy.bd.nexcommon.settings.StepAdapter
import legacy.bd.nexus.operations.QCOperation
import bd.nexus.operations.SegmentThenCall
import bd.nexus.operations.MosaicCaller
import bd.nexus.operations.AneusomyOperation
import bd.nexus.DNAProcess
import bd.domainentities.core.Sample

class FEProcessingType(systematicCorrectionFiles : List[String]) 
	extends AbstractDNAProcessingType(FEProcessingType.NAME, 
	    FEProcessingType.createAdapters(systematicCorrectionFiles, false))
{
  /**
   * Each nested match narrows one adapter's operation to the type FEProcess needs. Probe
   * operations are built per sample; the other four operations come from the shared adapters. If
   * an operation has any other type, the match throws a MatchError.
   */
  override def getDefinedProcess(sample : Sample) : DNAProcess = 
  {
    val probeOps = getProbeOperations(sample)
    getStepAdapter("Analysis").getOperation() match {
      case segmentation : SegmentThenCall =>
        getStepAdapter("Robust Variance Sample QC Calculation").getOperation() match {
          case qcOp : QCOperation =>
            getStepAdapter("Mosaic Analysis").getOperation() match {
              case mosaicOp : MosaicCaller =>
                getStepAdapter("Aneusomy").getOperation() match {
                  case aneusomyOp : AneusomyOperation =>
                    new FEProcess(segmentation, 
                        probeOps,
                        qcOp, 
                        mosaicOp,
                        aneusomyOp)
                }
            }
        }
    }
  }
}

object FEProcessingType
{
  val NAME = "Agilent CGH"    
  /**
   * Builds six adapters in the order correction, recenter, analysis, aneusomy, QC, mosaic. Only
   * the analysis adapter receives hasSNPs; the correction adapter receives the file list
   * unchanged.
   */
  def createAdapters(systematicCorrectionFiles : List[String], hasSNPs : Boolean) : Array[StepAdapter[_]] = 
  {	    
    Array[StepAdapter[_]](
        StepAdapterBuilder.correctionStepAdapter(systematicCorrectionFiles),
        StepAdapterBuilder.recenterStepAdapter(),
        StepAdapterBuilder.analysisStepAdapter(hasSNPs),
        StepAdapterBuilder.aneusomyStepAdapter(),
        StepAdapterBuilder.qcOperationStepAdapter(),
        StepAdapterBuilder.aberrantCellFractionMosaicStepAdapter())        
  } 
}
