/*
 * Sets up the standard DNA pipeline for CEL-derived data, with gender detection always supplied.
 */
package bd.nexus.process.affycel

import bd.nexus.operations.{AneusomyOperation, GenderDetection, MosaicCaller, ProbeOperations, SegmentThenCall}
import bd.nexus.process.StandardDNAProcess
import legacy.bd.nexus.operations.QCOperation

class AffyCelProcess(segCallProcess: SegmentThenCall,
                     probeOperations: ProbeOperations,
                     qcOp: QCOperation,
                     mosaicOp: MosaicCaller,
                     aneusomyOp: AneusomyOperation,
                     genderDetection: GenderDetection) extends StandardDNAProcess(segCallProcess, probeOperations, qcOp, mosaicOp, aneusomyOp, Some(genderDetection)) {

    /**
     * Turning this on makes the pipeline save SNP probes and SNP segments whenever SNP data is
     * present.
     */
    override def hasSnpProbes = true

}
