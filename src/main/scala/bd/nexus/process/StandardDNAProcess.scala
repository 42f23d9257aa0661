/*
 * Runs the DNA analysis pipeline on one sample's copy-number and SNP probe data, storing each
 * step's output in the sample's DNA data. run fixes the order: probe operations, optional gender
 * detection, segmentation and calling, QC, mosaic detection and aneusomy calling, and finally
 * storing the calls to build the result. The mosaic and call-storing steps read the segments and
 * calls that segCallProcess holds after execute, so they depend on segmentation having run first.
 * Subclasses turn on SNP handling by overriding hasSnpProbes.
 */
package bd.nexus.process

import bd.collections.genome.GenomeData
import bd.domainentities.core.{DNASampleData, Sample}
import bd.nexus.operations._
import bd.nexus.DNAProcessResult
import legacy.bd.cgh.model.OrganismInfo
import legacy.bd.nexus.operations.QCOperation

class StandardDNAProcess(val segCallProcess: SegmentThenCall,
                         probeOperations: ProbeOperations,
                         qcOp: QCOperation,
                         mosaicOp: MosaicCaller,
                         aneusomyOp: AneusomyOperation,
                         genderDetection: Option[GenderDetection] = None) extends AbstractDNAProcess(probeOperations, aneusomyOp) {

    /**
     * This is off by default, so SNP probes and SNP segments are not stored here. Subclasses that
     * carry SNP data return true.
     */
    def hasSnpProbes: Boolean = false

    /**
     * gd._1 is copy-number data and gd._2 is SNP data. Only the copy-number result of
     * executeProbeOperations feeds the later steps, while the SNP data is passed on as given.
     */
    override def run(gd: (GenomeData, GenomeData), sample: Sample, organism: OrganismInfo): DNAProcessResult = {
        val dnaData = sample.dnaData
        val cnProbeResult = executeProbeOperations(gd._1, sample, organism)
        // Runs before segmentation, which reads sample.gender to decide whether chrY is kept.
        applyGenderDetection(organism, sample, cnProbeResult)
        performSegmentationAndCalling(sample, organism, dnaData, cnProbeResult, gd._2)
        performQc(sample, organism, cnProbeResult)
        performMosaicOp(sample, organism, cnProbeResult, gd._2)
        performAneusomyCalling(sample, organism, cnProbeResult)
        storeCalls(dnaData, organism)
    }

    def applyGenderDetection(organism: OrganismInfo, sample: Sample, cnProbes: GenomeData) {
        genderDetection match {
            case Some(detect) => detect.apply(organism, sample, cnProbes)
            case None =>
        }

    }

    def performSegmentationAndCalling(sample: Sample, organism: OrganismInfo, dnaData: bd.domainentities.core.DNASampleData, cnProbes: GenomeData, snpProbes: GenomeData) {
        val saveSnpProbes = hasSnpProbes && snpProbes.size > 0
        if (saveSnpProbes) {
            saveProbes(snpProbes, sample, DNASampleData.SNP_PROBES, organism) //saves SNP probes
        }
        // isMale yields an Option, and None means the gender is unknown.
        val sampleIsMale = isMale(sample.gender)
        val controlIsMale = isMale(sample.controlGender)
        if (sampleIsMale.getOrElse(true)) { //unknown gender keeps all chromosomes, like male
            val executeData = (cnProbes, snpProbes)
            segCallProcess.execute(sample.dnaData, executeData, organism, sampleIsMale, controlIsMale)
        }
        else {
            //remove Y
            val cnProbesNoY = cnProbes.excludeChroms("chrY")
            val snpProbesNoY = snpProbes.excludeChroms("chrY")
            segCallProcess.execute(sample.dnaData, (cnProbesNoY, snpProbesNoY), organism, sampleIsMale, controlIsMale)
        }
        dnaData.storeSegments(segCallProcess.segments)
        // SNP segments are stored only when SNP probes were saved and segmentation produced them.
        // For example, hasSnpProbes true with an empty SNP set stores none.
        if (saveSnpProbes && segCallProcess.snpSegments != null) dnaData.storeSNPSegments(segCallProcess.snpSegments)
    }

    def performQc(sample: Sample, organism: OrganismInfo, cnProbes: GenomeData) {
        val qcValue = QCStep.execute(qcOp, cnProbes, organism)
        sample.dnaData.updateAttributes(Map(DNASampleData.QUALITY -> qcValue.toString))
    }

    def performMosaicOp(sample: Sample, organism: OrganismInfo, cnProbes: GenomeData, snpProbes: GenomeData) {
        val probes = (cnProbes, snpProbes)
        val calls = (segCallProcess.calls, segCallProcess.snpCalls)
        val segs = (segCallProcess.segments, segCallProcess.snpSegments)
        mosaicOp.execute(sample, probes, calls, segs, organism)
        mosaicOp.storeResults(sample.dnaData)
    }

    def storeCalls(dnaData: DNASampleData, organism: OrganismInfo): DNAProcessResult = {
        // SNP calls are stored first, combined with the copy-number calls, and only when
        // segmentation produced them. Otherwise the result carries None for SNP data.
        val snpGenomeData = if (segCallProcess.snpCalls != null) Some(dnaData.storeSNPCalls(segCallProcess.snpCalls, segCallProcess.calls, organism.autosomeSize)) else None
        val cnGenomeData = dnaData.storeCalls(segCallProcess.calls, organism.autosomeSize)
        DNAProcessResult(Some(cnGenomeData), snpGenomeData)
    }
}
