/*
 * Configures the standard DNA process for BAM input: every dependency passes straight to
 * StandardDNAProcess, the optional gender detection step defaults to None, and hasSnpProbes
 * reports that the data includes SNP probes.
 */
package bd.nexus.process.bam

import bd.nexus.operations.MosaicCaller
import bd.nexus.operations.ProbeOperations
import bd.nexus.operations.SegmentThenCall
import bd.nexus.process.StandardDNAProcess
import legacy.bd.nexus.operations.QCOperation
import bd.nexus.operations.AneusomyOperation
import bd.nexus.operations.GenderDetection

/**
 * The BAM variant of a standard DNA process.
 *
 */
class BamDNAProcess(
    segCallProcess : SegmentThenCall,
    probeOperations : ProbeOperations,
    qcOp : QCOperation,
    mosaicOp: MosaicCaller,
    aneusomyOp : AneusomyOperation,
    genderDetection : Option[GenderDetection] = None) extends StandardDNAProcess(
    segCallProcess, probeOperations, qcOp, mosaicOp, aneusomyOp, genderDetection) {

    override def hasSnpProbes : Boolean = true
}
