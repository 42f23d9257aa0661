/*
 * Declares the Affymetrix CytoScan XON processing type, whose only step is the robust-variance QC
 * calculation, and the name constants used for it. The file also defines AffyCytoScanXONProcess,
 * which takes a threshold and a QC operation.
 */
package bd.nexus.settings

import bd.nexus.DNAProcess
import bd.collections.genome.GenomeData
import bd.nexus.DNAProcessResult
import legacy.bd.cgh.model.OrganismInfo
import legacy.bd.util.CompletionException
import bd.domainentities.core.Sample
import StepAdapterBuilder._
import legacy.bd.nexus.operations.QCOperation

/**
 * DNA processing type for SNP [Experimental] on Affy Cytoscan XON
 */
object AffyCytoScanXONProcessingType {

  val NAME = "Affymetrix CytoScan XON"
  /** Name of the high copy gain threshold parameter */
  val THRESH = "High copy gain threshold"
}

class AffyCytoScanXONProcessingType extends AbstractDNAProcessingType(
  AffyCytoScanXONProcessingType.NAME,
  Array(qcOperationStepAdapter())) {

  def getDefinedProcess(sample: Sample): DNAProcess = {
    val qc = getStepAdapter("Robust Variance Sample QC Calculation").getOperation match { case op: QCOperation => op }
    throw new CompletionException("Reading of CytoScanXON calls not implemented yet")
  }
}

class AffyCytoScanXONProcess(threshold: Int, qcOp: QCOperation) extends DNAProcess {
  override def run(gd: (GenomeData, GenomeData), sample: Sample, organism: OrganismInfo): DNAProcessResult = {
    DNAProcessResult(None, None)
  }
}
