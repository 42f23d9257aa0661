package bd.nexus.operations.bam

import bd.collections.genome.GenomeData
import bd.dbentities.core.ResourceStore

/** A consumer that yields copy-number log-ratio probes. */
abstract class ProbesBamIterativeConsumer extends BamIterativeConsumer {
  protected var resourceStore: ResourceStore = _
  protected var genderIsMale: Boolean = false

  def setResourceStore(rs: ResourceStore): Unit = resourceStore = rs

  def setGenderIsMale(isMale: Boolean): Unit = genderIsMale = isMale

  /** Log ratios (start, end, value) per chromosome, after the pass. */
  def extractProbes(): GenomeData
}
