/*
 * Turns one Agilent sample into copy-number results by chaining probe operations, segmentation and
 * calling, a QC score, mosaic calling and aneusomy detection, writing each stage's output into the
 * sample's DNA data. The shared segCallProcess holds state, so its segments and calls are read
 * only after execute has run.
 */
package bd.nexus.process.agilent

import bd.domainentities.core.Sample
import bd.domainentities.core.DNASampleData
import bd.collections.genome.GenomeData
import bd.nexus.DNAProcessResult
import bd.nexus.operations.MosaicCaller
import bd.nexus.operations.ProbeOperations
import bd.nexus.operations.SegmentThenCall
import bd.nexus.operations.QCStep
import bd.nexus.operations.AneusomyOperation
import bd.nexus.process.AbstractDNAProcess
import legacy.bd.cgh.model.OrganismInfo
import legacy.bd.nexus.operations.QCOperation

/**
 * The FE Process, used to process Agilent data.
 *
 */
class FEProcess(
    val segCallProcess : SegmentThenCall,
    probeOperations : ProbeOperations,
    qcOp : QCOperation,
    mosaicOp : MosaicCaller,
    aneusomyOp : AneusomyOperation) extends AbstractDNAProcess(probeOperations, aneusomyOp) {

    def run(gd : (GenomeData, GenomeData), sample : Sample, organism : OrganismInfo) : DNAProcessResult = {
        println("run FE Process")
        val dnaData = sample.dnaData

        println("FEProcess: perform probe operations")

        val result = this.executeProbeOperations(gd._1, sample, organism)

        println("FEProcess: perform segmentation and calling")

        // The second probe set is passed as GenomeData.empty, so segmentation sees only the
        // probe-operation result; gd._2 is used only by the mosaic step below.
        segCallProcess.execute(sample.dnaData, (result, GenomeData.empty), organism, isMale(sample.gender), isMale(sample.controlGender))
        dnaData.storeSegments(segCallProcess.segments)

        // The QC value is computed from the processed probes and kept as a string attribute under
        // QUALITY.
        val qcValue = QCStep.execute(qcOp, result, organism)
        sample.dnaData.updateAttributes( Map(DNASampleData.QUALITY -> qcValue.toString ))

        val probes = (result, gd._2)

        val calls = (segCallProcess.calls, segCallProcess.snpCalls)

        val segs  = (segCallProcess.segments, segCallProcess.snpSegments)

        mosaicOp.execute(sample, probes, calls, segs, organism)
        mosaicOp.storeResults(sample.dnaData)

        // ----- Aneusomy detection ------//
        this.performAneusomyCalling(sample, organism, result);

        // return process result
        val cnGenomeData = dnaData.storeCalls(segCallProcess.calls, organism.autosomeSize)
        // Only the copy-number genome data is returned; the second slot is always None.
        DNAProcessResult(Some(cnGenomeData), None)
    }
}
