package bd.nexus.io.bam

import java.nio.charset.StandardCharsets

import bd.dbentities.core.LPath
import bd.domainentities.core.Sample
import bd.nexus.operations.bam.DepthBins
import legacy.bd.cgh.model.OrganismInfo

/**
 * Stores the read-depth bins of a sample's BAM under its dna/bam/readDepth key as tab-separated
 * text: a header line chromosome, start, end, depth, then one row per bin holding reads, depth =
 * aligned read bases / bin length.
 */
abstract class BamDepthStorer(sample: Sample) {
  protected var depthBins: Option[DepthBins] = None

  def setDepthBins(bins: DepthBins): Unit = depthBins = Option(bins)

  def storeDepthBins(organism: OrganismInfo): Unit = depthBins.foreach { bins =>
    val text = new StringBuilder("chromosome\tstart\tend\tdepth\n")
    for ((chrom, bases) <- bins.alignedBases; (n, i) <- bases.zipWithIndex if n > 0) {
      val (start, end) = (i * bins.binWidth + 1, math.min((i + 1) * bins.binWidth, organism.getChromosome(chrom).maxEnd))
      text ++= s"$chrom\t$start\t$end\t${n.toDouble / (end - start + 1)}\n"
    }
    sample.dnaData.dataStore.put(BamDepthStorer.READ_DEPTH, text.toString.getBytes(StandardCharsets.UTF_8))
  }

  def close(): Unit = depthBins = None
}

object BamDepthStorer {
  val READ_DEPTH: LPath = LPath("bam", "readDepth")
}
