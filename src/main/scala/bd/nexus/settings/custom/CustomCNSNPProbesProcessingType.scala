/*
 * Defines the Custom CN SNP Probes settings on StandardDNAProcessingType with
 * AffyStyleThresholdNormalization mixed in. getDefinedProcess extracts the segmentation, QC,
 * mosaic and aneusomy operations from their named step adapters and adds the sample's probe
 * operations. It then builds a CustomCNSNPProbesProcess that reports SNP probes.
 */
package bd.nexus.settings.custom

import bd.domainentities.core.Sample
import bd.nexus.operations._
import bd.nexus.process.StandardDNAProcess
import bd.nexus.settings.custom.CustomCNSNPProbesProcessingType.NAME
import bd.nexus.settings.{AffyStyleThresholdNormalization, StandardDNAProcessingType}
import bd.nexus.DNAProcess
import legacy.bd.nexus.operations.QCOperation

class CustomCNSNPProbesProcessingType(systematicCorrectionFiles:List[String]) extends StandardDNAProcessingType(NAME,systematicCorrectionFiles,true)  with AffyStyleThresholdNormalization {

  override def getDefinedProcess(sample:Sample): DNAProcess = {
    val probeOps:ProbeOperations = getProbeOperations(sample)
    // A wrong analysis operation type raises IllegalStateException, while the three single-case
    // lookups below raise MatchError instead.
    val segmentation:SegmentThenCall = getStepAdapter("Analysis").getOperation match {
      case call:SegmentThenCall => {
        call
      }
      case _ => {
        throw new IllegalStateException("Unknown analysis operation")
      }
    }
    val qcOp = getStepAdapter("Robust Variance Sample QC Calculation").getOperation match { case op:QCOperation => op }
    val mosaicOp = getStepAdapter("Mosaic Analysis").getOperation match { case op:MosaicCaller => op }
    val aneusomyOp = getStepAdapter("Aneusomy").getOperation match { case op:AneusomyOperation => op }
    new CustomCNSNPProbesProcess(segmentation,probeOps,qcOp,mosaicOp,aneusomyOp)
  }
}

object CustomCNSNPProbesProcessingType {
  val NAME = "Custom CN SNP Probes"
}

class CustomCNSNPProbesProcess(segCallProcess:SegmentThenCall,
                                   probeOperations: ProbeOperations,
                                   qcOp:QCOperation,
                                   mosaicOp:MosaicCaller,
                                   aneusomyOp:AneusomyOperation)
  extends StandardDNAProcess(segCallProcess, probeOperations,qcOp,mosaicOp,aneusomyOp) {

  /**
   * SNP probes are reported as present, the opposite of BluefuseProcess.
   */
  override def hasSnpProbes: Boolean = true
}
