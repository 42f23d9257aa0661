package bd.nexus.operations.bam

import bd.collections.genome.GenomeData
import htsjdk.samtools.SAMRecord
import legacy.bd.cgh.model.OrganismInfo

/**
 * ngCGH-style copy number: reads are counted (at their start) in 1 kb windows, consecutive windows
 * are joined until they hold refReadsPerCn reads, and a point's log ratio is log2 of its read
 * density less the median of that over the autosomes.
 */
class NgCghBamConsumer(refReadsPerCn: Int) extends ProbesBamIterativeConsumer {
  private val window = 1000
  private var organism: OrganismInfo = _
  private var counts: Map[String, Array[Int]] = Map()
  private var points: Seq[(String, Seq[(Int, Int, Double)])] = Nil

  def start(organism: OrganismInfo): Unit = {
    this.organism = organism
    counts = organism.chromosomes.map(c => c.name -> new Array[Int](c.maxEnd / window + 1)).toMap
  }

  def accept(chrom: String, rec: SAMRecord): Unit = {
    val chromCounts = counts(chrom)
    chromCounts(math.min((rec.getAlignmentStart - 1) / window, chromCounts.length - 1)) += 1
  }

  def finish(): Unit = {
    val densities = organism.chromosomes.toSeq.map { c =>
      val joined = Seq.newBuilder[(Int, Int, Double)]
      var (first, reads) = (0, 0)
      for ((n, w) <- counts(c.name).zipWithIndex) {
        reads += n
        if (reads >= refReadsPerCn) {
          joined += ((first * window + 1, math.min(c.maxEnd, (w + 1) * window), reads.toDouble / ((w + 1 - first) * window)))
          first = w + 1
          reads = 0
        }
      }
      c.name -> joined.result()
    }
    val median = legacy.bd.util.Array.finiteMedian(densities.filter(d => organism.getChromosome(d._1).isAutosome)
      .flatMap(_._2.map(_._3)).toArray)
    points = densities.map { case (chrom, ps) => chrom -> ps.map { case (s, e, d) => (s, e, math.log(d / median) / math.log(2)) } }
  }

  def extractProbes(): GenomeData = BamIterativeConsumer.probes(points)
}
