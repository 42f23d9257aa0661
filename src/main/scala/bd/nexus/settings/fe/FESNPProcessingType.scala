/*
 * Defines the "Agilent SNP FE" processing type. Its adapters come from StandardDNAProcessingType,
 * given the correction files and true. getDefinedProcess performs the same name lookups and type
 * matches as the CGH type, but builds an FESNPProcess.
 */
package bd.nexus.settings.fe

import bd.nexus.settings.StandardDNAProcessingType

import bd.nexus.process.agilent.FESNPProcess
import legacy.bd.nexus.operations.QCOperation
import bd.nexus.operations.SegmentThenCall
import bd.nexus.operations.MosaicCaller
import bd.nexus.operations.AneusomyOperation
import bd.domainentities.core.Sample
import bd.nexus.DNAProcess

class FESNPProcessingType(systematicCorrectionFiles : List[String]) 
  extends StandardDNAProcessingType(FESNPProcessingType.NAME, 
		  								systematicCorrectionFiles, true)
{  
  /**
   * The four named adapters must hold a SegmentThenCall, a QCOperation, a MosaicCaller and an
   * AneusomyOperation. Any other type raises a MatchError, and no process is built.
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
                    new FESNPProcess(segmentation, 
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
    
object FESNPProcessingType 
{
  val NAME = "Agilent SNP FE"    
}
