package bd.nexus.process.ogm

import bd.domainentities.core.Sample
import bd.nexus.{DNAProcess, DNAProcessResult}
import legacy.bd.cgh.model.OrganismInfo
import bd.collections.genome.GenomeData

/**
 * The gd pair, sample and organism are never read, and both result slots are always None.
 */
class OgmBamProcess extends DNAProcess {

  /**
   * Runs the DNA Process. Nothing is computed here, so the result holds no genome data.
   */
  override def run(gd: (GenomeData, GenomeData), sample: Sample, organism: OrganismInfo): DNAProcessResult = {
    DNAProcessResult(None, None)
  }
}
