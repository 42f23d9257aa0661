package bd.nexus.operations.bam

import htsjdk.samtools.SAMRecord
import legacy.bd.cgh.model.OrganismInfo

/** Aligned read bases per fixed-width bin of each chromosome, counted at the bin of each read's start. */
class DepthBins(val binWidth: Int, val alignedBases: Seq[(String, Array[Long])])

/** Counts the read depth track of a BAM. */
class ReadDepthTrackBamConsumer extends BamIterativeConsumer {
  import ReadDepthTrackBamConsumer._

  private var bases: Seq[(String, Array[Long])] = Nil
  private var byChrom: Map[String, Array[Long]] = Map()

  def start(organism: OrganismInfo): Unit = {
    bases = organism.chromosomes.toSeq.map(c => c.name -> new Array[Long](c.maxEnd / BIN_WIDTH + 1))
    byChrom = bases.toMap
  }

  def accept(chrom: String, rec: SAMRecord): Unit = {
    val bins = byChrom(chrom)
    bins(math.min((rec.getAlignmentStart - 1) / BIN_WIDTH, bins.length - 1)) += rec.getAlignmentEnd - rec.getAlignmentStart + 1
  }

  def finish(): Unit = {}

  def extractDepthBins(): DepthBins = new DepthBins(BIN_WIDTH, bases)
}

object ReadDepthTrackBamConsumer {
  val BIN_WIDTH = 10000
}
