/*
 * Defines the BlueFuse processing settings. getDefinedProcess takes the operations held by the
 * step adapters named "Analysis", "Robust Variance Sample QC Calculation", "Mosaic Analysis" and
 * "Aneusomy", plus the sample's probe operations. It passes them to a BluefuseProcess, a
 * StandardDNAProcess that reports no SNP probes.
 */
package bd.nexus.settings.bluefuse

import bd.domainentities.core.Sample
import bd.nexus._
import bd.nexus.operations._
import bd.nexus.process.StandardDNAProcess
import bd.nexus.settings.bluefuse.BluefuseProcessingType.NAME
import bd.nexus.settings.StandardDNAProcessingType
import legacy.bd.nexus.operations.QCOperation

/**
 * Settings for processing bluefuse data.
 *
 */
class BluefuseProcessingType(systematicCorrectionFiles:List[String]) extends StandardDNAProcessingType(NAME, systematicCorrectionFiles,false) {
  /**
    * Build the process that applies for the current settings.
    *
    *
    * @return
    */
  override def getDefinedProcess(sample:Sample):DNAProcess = {
    val probeOps:ProbeOperations = getProbeOperations(sample)
    // Each lookup is a single-case match. If an adapter holds an operation of another type, a
    // MatchError is thrown and no process is built.
    val segmentation = getStepAdapter("Analysis").getOperation match { case call:SegmentThenCall => call }
    val qcOp = getStepAdapter("Robust Variance Sample QC Calculation").getOperation match { case op:QCOperation => op }
    val mosaicOp = getStepAdapter("Mosaic Analysis").getOperation match { case op:MosaicCaller => op }
    val aneusomyOp = getStepAdapter("Aneusomy").getOperation match { case op:AneusomyOperation => op }
    new BluefuseProcess(segmentation, probeOps, qcOp,
      mosaicOp, aneusomyOp)
  }
}

object BluefuseProcessingType{
  /**
   * This is the name handed to the StandardDNAProcessingType constructor.
   */
  val NAME = "BlueFuse"
}

class BluefuseProcess(segCallProcess: SegmentThenCall,
                      probeOperations: ProbeOperations,
                      qcOp: QCOperation,
                      mosaicOp: MosaicCaller,
                      aneusomyOp: AneusomyOperation)
  extends StandardDNAProcess(segCallProcess, probeOperations,qcOp,mosaicOp,aneusomyOp) {

  /**
   * BlueFuse data is declared to carry no SNP probes; how this flag is used is up to
   * StandardDNAProcess.
   */
  override def hasSnpProbes: Boolean = false
}
