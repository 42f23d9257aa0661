/*
 * Reads a sample's single .ogm.bam file through one BamIterativeSupplier that drives BAF,
 * copy-number and read-depth consumers. It then saves the processing stats and depth bins and
 * returns (copy-number probes, BAF probes). Subclasses supply the copy-number consumer through
 * getCnOp. They configure it in setupCnOpAndSupplier, which run calls after building the supplier
 * and before any file is read. A missing resource store, or zero or several .ogm.bam files, ends
 * the run with an exception.
 */
package bd.nexus.process.bam

import bd.collections.genome.GenomeData
import bd.dbentities.core.ResourceStore
import bd.domainentities.core.Sample
import bd.nexus.io.bam.OgmBamDepthStorer
import bd.nexus.operations.bam.{BamIterativeSupplier, ProbesBamIterativeConsumer, ReadDepthTrackBamConsumer}
import bd.nexus.operations.bam.baf.BafFromOgmBamConsumer
import bd.nexus.operations.cram.ProcCramRefManager
import bd.nexus.process.FileProcess
import htsjdk.samtools.SamInputResource
import legacy.bd.cgh.model.OrganismInfo
import legacy.bd.util.CompletionException

import scala.collection.JavaConversions._

/** OGM BAM file process.
  *  */
abstract class OgmBamFileProcess(bafOp: BafFromOgmBamConsumer, depthOp: ReadDepthTrackBamConsumer) extends
  FileProcess {

  /**
   * This must return the same consumer on every call, because run hands it to the supplier and
   * later extracts probes from it.
   */
  def getCnOp: ProbesBamIterativeConsumer

  def setupCnOpAndSupplier(bamIterativeSupplier: BamIterativeSupplier, sample: Sample,organism: OrganismInfo): Unit

  override def run(sample: Sample, organism: OrganismInfo): (GenomeData, GenomeData) = {

    val nonOptResourceStore = resourceStore.getOrElse(throwMissingResourceStore())
    bafOp.setResourceStore(nonOptResourceStore)

    val cramRefManager = ProcCramRefManager.create(nonOptResourceStore, organism.species, organism.build)

    val bamIterativeSupplier = new BamIterativeSupplier(cramRefManager, bafOp, getCnOp, depthOp)

    setupCnOpAndSupplier(bamIterativeSupplier, sample, organism)

    val ogmFileCount = sample.dnaData.fileCount(BamIterativeSupplier.OGM_BAM_FILE_EXTENSION)
    // A count of zero passes this check and is instead rejected by the getOrElse below.
    if (ogmFileCount > 1) throw new CompletionException("Expected a single .ogm.bam file but found multiple files.")
    val ogmBamFileName: String = sample.dnaData.getFileNameWithExtension(
      BamIterativeSupplier.OGM_BAM_FILE_EXTENSION
    ).getOrElse(throw new CompletionException("The .ogm.bam file is missing/unavailable."))

    // The file is opened twice, once for the header resource and once for the full read. Both
    // streams are closed in the finally block even if the supplier throws.
    val ogmBamHeaderInput = sample.dnaData.streamFile(ogmBamFileName).toStreamable.inputStream
    val ogmBamFullInput = sample.dnaData.streamFile(ogmBamFileName).toStreamable.inputStream

    val bamHeaderResource = SamInputResource.of(ogmBamHeaderInput)
    val bamFullResource = SamInputResource.of(ogmBamFullInput)
    val processingStats = try bamIterativeSupplier.run(organism, bamHeaderResource, bamFullResource) finally {
      ogmBamHeaderInput.close()
      ogmBamFullInput.close()
    }

    sample.dnaData.bamData.processingStats = processingStats.toMap
    sample.dnaData.bamData.saveProcessingStats()

    // Depth bins are extracted only after the supplier has run. The storer is closed even when
    // storing fails.
    val ogmBamDepthStorer = new OgmBamDepthStorer(sample)
    try {
      ogmBamDepthStorer.setDepthBins(depthOp.extractDepthBins())
      ogmBamDepthStorer.storeDepthBins(organism)
    } finally {
      ogmBamDepthStorer.close()
    }

    (getCnOp.extractProbes(), bafOp.extractProbes())
  }

  /**
   * No input is reported as discarded for this file type.
   */
  override def discardedPercent(): Float = 0.0f

  private def throwMissingResourceStore(): ResourceStore = {
    throw new IllegalArgumentException("resourceStore needed for BAF from BAM file processing.")
  }
}
