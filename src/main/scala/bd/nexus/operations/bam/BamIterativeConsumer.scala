package bd.nexus.operations.bam

import scala.collection.JavaConverters._

import bd.collections.genome.{GenomeData, GenomeDataBuilder}
import bd.collections.tbl.Tuple
import bd.dbentities.core.ResourceStore
import bd.nexus.msbam.MsBamFileUtil
import htsjdk.samtools.SAMRecord
import legacy.bd.cgh.model.OrganismInfo
import legacy.bd.util.CompletionException

/** Takes the reads of one pass over a BAM (see BamIterativeSupplier). */
trait BamIterativeConsumer {
  /** Before the first read. */
  def start(organism: OrganismInfo): Unit

  /** A read that passed the filters, on chromosome chrom of the organism. */
  def accept(chrom: String, rec: SAMRecord): Unit

  /** After the last read. */
  def finish(): Unit
}

object BamIterativeConsumer {
  def organismDir(organism: OrganismInfo): String = s"${ResourceStore.ORGANISMS_DIR}/${organism.species}/${organism.build}"

  /** The tab-separated rows of a resource file (plain or gzipped), "#" lines skipped. */
  def resourceRows(rs: ResourceStore, path: String): Seq[Array[String]] = {
    val stored = rs.stream(path).getOrElse(throw new CompletionException("Missing resource file " + path))
    val reader = MsBamFileUtil.reader(stored.toStreamable().inputStream())
    try reader.lines.iterator.asScala.filterNot(_.startsWith("#")).map(_.split("\t")).toVector
    finally { reader.close(); stored.release() }
  }

  /** Probes (start, end, value) from rows per chromosome, non-finite values dropped. */
  def probes(rows: Iterable[(String, Iterable[(Int, Int, Double)])]): GenomeData = {
    val builder = GenomeDataBuilder.floatValuesBuilder
    for ((chrom, chromRows) <- rows; (s, e, v) <- chromRows if !v.isNaN && !v.isInfinite) builder.add(chrom, Tuple(s, e, v))
    builder.extract()
  }

  /** Index of the first of the sorted values that is >= v. */
  def lowerBound(sorted: Array[Int], v: Int): Int = {
    val i = java.util.Arrays.binarySearch(sorted, v)
    if (i < 0) -i - 1 else { var j = i; while (j > 0 && sorted(j - 1) == v) j -= 1; j }
  }
}
