/*
 * Streams the sample's NGS BAM or CRAM through a consumer that only counts depth, then passes its
 * bins to the base class for storing.
 */
package bd.nexus.io.bam

import bd.dbentities.core.ResourceStore
import bd.domainentities.core.Sample
import bd.nexus.operations.bam.{BamIterativeSupplier, ReadDepthTrackBamConsumer}
import bd.nexus.operations.cram.ProcCramRefManager
import bd.nexus.platform.NgsDataProvider
import bd.nexus.platform.PlatformURIMapper.clientUri
import legacy.bd.cgh.model.OrganismInfo

/** The read depth of a sample's NGS BAM/CRAM (bamData.fileDbURI). */
class NgsBamDepthStorer(sample: Sample) extends BamDepthStorer(sample) {

  /** Reads the whole BAM for its read depth alone. */
  def computeDepthBins(organism: OrganismInfo, rs: ResourceStore, provider: NgsDataProvider): Unit = {
    val uri = clientUri(sample.dnaData.bamData.fileDbURI.getOrElse(
      throw new IllegalStateException("NgsBamDepthStorer: URI of BAM file is missing/undefined")))
    val depth = new ReadDepthTrackBamConsumer
    // Only the depth consumer is attached. The same URI is opened as two inputs, with a CRAM
    // reference for the organism's species and build.
    new BamIterativeSupplier(ProcCramRefManager.create(rs, organism.species, organism.build), null, null, depth)
      .run(organism, provider.createSamInputResource(uri), provider.createSamInputResource(uri))
    setDepthBins(depth.extractDepthBins())
  }
}
