/*
 * Declares an Agilent process that reuses StandardDNAProcess unchanged, passing every constructor
 * argument straight through and only reporting that its data carries SNP probes.
 */
package bd.nexus.process.agilent

import bd.nexus.operations.MosaicCaller
import bd.nexus.operations.ProbeOperations
import bd.nexus.operations.SegmentThenCall
import bd.nexus.process.StandardDNAProcess
import legacy.bd.nexus.operations.QCOperation
import bd.nexus.operations.AneusomyOperation

/**
 * The SNP variant of an Agilent FE process.
 *
 */
class FESNPProcess(
    segCallProcess : SegmentThenCall,
    probeOperations : ProbeOperations,
    qcOp : QCOperation,
    mosaicOp : MosaicCaller,
    aneusomyOp : AneusomyOperation) extends StandardDNAProcess(segCallProcess, probeOperations, qcOp, mosaicOp, aneusomyOp) {

    override def hasSnpProbes : Boolean = true
}
