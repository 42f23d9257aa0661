/*
 * Runs the probe operations on a genome set, records the cumulative share of probes discarded on
 * the sample, saves the filtered probes, and stores aneusomy calls. The filtered result from
 * executeProbeOperations is what performAneusomyCalling expects as its probes.
 */
package bd.nexus.process

import bd.nexus.DNAProcess
import bd.nexus.operations.AneusomyOperation
import bd.collections.genome.GenomeData
import bd.domainentities.core.DNASampleData
import bd.domainentities.core.Sample
import bd.nexus.operations.ProbeOperations
import legacy.bd.cgh.model.OrganismInfo

abstract class AbstractDNAProcess(probeOperations: ProbeOperations, aneusomyOp: AneusomyOperation) extends DNAProcess {

  protected def executeProbeOperations(gd: GenomeData, sample: Sample, organism: OrganismInfo): GenomeData = {

    val result = probeOperations execute (gd, sample, organism)

    // first time -> 50 / original list 100
    // second time -> 40 / list filtred afer the first time 50
    // previous filters percentage + current percentage discarded
    var discardedPercentage: Float = (1 - ((result.size.toFloat / gd.size.toFloat))) * 100
    val oldPercentage: String = sample.dnaData.getAttributeVal(DNASampleData.ANALYSIS_PROCESS_PRCT_DISCARDED)
    if (!oldPercentage.isEmpty()) {
      // Later passes only see what earlier ones kept, so the current share is scaled by what
      // remains: with 50 stored and 20 now, (1 - 0.5) * 20 + 50 = 60.
      discardedPercentage = (1 - (oldPercentage.toFloat / 100)) * discardedPercentage + oldPercentage.toFloat
    }
    println("DNAProcess discarded percentage: " + discardedPercentage)
    sample.dnaData.updateAttributes(Map(DNASampleData.ANALYSIS_PROCESS_PRCT_DISCARDED -> discardedPercentage.toString))
    saveProbes(result, sample, DNASampleData.PROBES, organism)

    result
  }

  def performAneusomyCalling(sample: Sample, organism: OrganismInfo, probes: GenomeData) {

    val aneusomies = aneusomyOp execute (sample, probes, organism)

    // Each call is stored on the sample's DNA data, in the order returned.
    aneusomies foreach (sample.dnaData.storeAneusomyCalls(_))

  }

}
