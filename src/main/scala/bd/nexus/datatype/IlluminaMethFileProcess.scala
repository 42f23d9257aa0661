/*
 * Turns a sample's methylation raw probes into copy-number probes and records the share of probes
 * discarded. run needs systemDataStore, and it loads the reference named by the sample's attribute
 * for the organism's build into a MethCnProbeCalculator. It then feeds that calculator the probes
 * from the subclass's readRawProbes and pairs the result with empty genome data.
 */
package bd.nexus.datatype

import bd.collections.genome.GenomeData
import bd.domainentities.core.MethCnReference
import bd.domainentities.core.DNASampleData
import bd.domainentities.core.Sample
import bd.dbentities.core.DataStore
import bd.nexus.methcn.MethCnProbesByChrom
import bd.nexus.methcn.MethCnProbeCalculator
import bd.nexus.process.FileProcess
import legacy.bd.cgh.model.OrganismInfo
import legacy.bd.util.CompletionException

/**
 * Methylation CN file processing
 */
trait IlluminaMethFileProcess extends FileProcess {

  /**
   * Percentage from the latest run, read back by discardedPercent; it stays 0 until run completes
   * on this instance.
   */
  var discarded = 0.0f

  override def run(sample: Sample, organism: OrganismInfo) = {

    val nonOptDataStore = systemDataStore.getOrElse { throwMissingDataStore }
    val cnProbesWithStats = calculateCnProbes(organism, sample.dnaData, nonOptDataStore)
    discarded = cnProbesWithStats.getPercentDiscarded.toFloat
    (cnProbesWithStats.getProbes, GenomeData.empty)
  }

  override def discardedPercent() = {
    discarded
  }

  private def calculateCnProbes(organism: OrganismInfo, dnaSampleData: DNASampleData, nonOptDataStore: DataStore) = {

    val probeCalculator = new MethCnProbeCalculator
    // The reference must be loaded before calculateProbes.
    probeCalculator.loadReference(createReferenceStreamable(organism, dnaSampleData, nonOptDataStore))
    probeCalculator.calculateProbes(organism, readRawProbes(dnaSampleData))
  }

  private def createReferenceStreamable(organism: OrganismInfo, dnaSampleData: DNASampleData, nonOptDataStore: DataStore) = {
    val referenceName = dnaSampleData.getAttributeVal(MethCnReference.ENTITY_TYPE)
    val reference = MethCnReference.loadRef(nonOptDataStore, organism.build, referenceName)
    // A reference without a streamable file fails the run with CompletionException instead of
    // returning nothing.
    reference.streamRefFile.getOrElse { throw new CompletionException("Unable to stream methylation CN reference") }.toStreamable
  }

  def readRawProbes(dnaSampleData: DNASampleData): MethCnProbesByChrom

  private def throwMissingDataStore(): DataStore = {
    val msg = "systemDataStore needs to be specified for methylation CN file processing."
    throw new IllegalArgumentException(msg)
  }

}
