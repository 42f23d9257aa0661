/*
 * Runs a BAM analysis for its side effects, ignoring the given genome data, sample and organism.
 */
package bd.nexus.process

import bd.nexus.DNAProcessResult
import bd.nexus.operations.BAMAnalysis
import bd.domainentities.core.Sample
import bd.nexus.DNAProcess
import bd.collections.genome.GenomeData
import java.util.logging.Logger
import legacy.bd.cgh.model.OrganismInfo

class BAMProcess(val bamAnalysis: BAMAnalysis) extends DNAProcess {

  override def run(genomeData: (GenomeData, GenomeData), sample: Sample, organism: OrganismInfo): DNAProcessResult = {

    Logger.getLogger(this.getClass.getName).info("run BAMProcess")
    // executes the BAM analysis
    bamAnalysis execute ()

    // No genome data comes back, so both result slots are None.
    new DNAProcessResult(None, None)
  }

}
