/*
 * Defines a BAM processing type registered under the name in NAME, whose factory method wraps the
 * supplied operations in an OgmBamDNAProcess.
 */
package bd.nexus.settings.bam

import bd.nexus.DNAProcess
import bd.nexus.process.bam.OgmBamDNAProcess
import bd.nexus.operations._
import bd.nexus.settings.bam.OgmBamMsrDNAProcessingType._
import legacy.bd.nexus.operations.QCOperation

/**
 * NAME sits in the companion object so that the class header below can pass it to the superclass
 * constructor through the wildcard import.
 */
object OgmBamMsrDNAProcessingType {
  val NAME = "OGM BAM Multiscale"
}

class OgmBamMsrDNAProcessingType extends BAMDNAProcessingType(NAME) {
  
  /**
   * Every operation passes to OgmBamDNAProcess unchanged; genderDetection may be None.
   */
  override def createBamDnaProcess(segmentation: SegmentThenCall,
      probeOps: ProbeOperations, qcOp: QCOperation, mosaicOp: MosaicCaller,
      aneusomyOp: AneusomyOperation, genderDetection: Option[GenderDetection]): DNAProcess = {
    new OgmBamDNAProcess(segmentation, probeOps, qcOp, mosaicOp, aneusomyOp, genderDetection)
  }
  
}
