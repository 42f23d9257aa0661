package bd.nexus.io

import java.io.BufferedReader
import java.nio.charset.StandardCharsets

import bd.collections.primitive.FloatFormat
import bd.collections.tbl.{TblIterator, Tuple}
import bd.collections.tbl.io.TabbedTblIO
import bd.common.util.Counter
import bd.dbentities.io.UserInputException
import bd.nexus.ProbeMapper
import legacy.bd.cgh.ChromosomeRegion
import legacy.bd.cgh.model.{Gender, OrganismInfo}
import legacy.bd.util.CompletionException
import org.apache.commons.io.input.ReaderInputStream

/**
 * Agilent Feature Extraction text: blocks of a TYPE line, a name line (FEPARAMS, STATS, FEATURES
 * followed by the column names) and DATA lines, each block ended by "*". Only FEATURES is read.
 */
object AgilentFE extends LocationHeader {
  /** The BAF column of standard rows, present for CGH+SNP (a reference genotype is given). */
  val baf = "baf"
  private val lr = "lr"

  /** Probe name to region, from a probe mapping file (see ProbeMapper). */
  def getProbeMapping(r: BufferedReader, org: OrganismInfo): java.util.Map[String, ChromosomeRegion] = {
    val mapper = new ProbeMapper
    val map = mapper.buildMap(org, ReaderInputStream.builder().setReader(r).setCharset(StandardCharsets.UTF_8).get())
    if (map == null) throw new CompletionException("Unreadable probe mapping: " + mapper.error)
    map
  }

  /** The FEATURES table: its header line (FEATURES and the column names) and its DATA rows. */
  def read(r: BufferedReader): TblIterator = {
    var line = r.readLine()
    while (line != null && !line.startsWith("FEATURES\t")) line = r.readLine()
    if (line == null) throw new UserInputException("Not an Agilent Feature Extraction file: no FEATURES block")
    val table = TabbedTblIO.read(line.split("\t").toIndexedSeq, r)
    new TblIterator(table.header, table.iter.filter(_.s(0) == "DATA"))
  }

  /**
   * Standard rows (chromosome, start, end, lr[, baf]) of the non-control features that are located
   * (by probeMapper, else by SystematicName "chrN:start-end") and kept; lr = log2(red/green), or
   * green/red when flipRedGreen. With refBAlleleCounts (probe name to the reference's uncut allele
   * count, 0 to 2) the SNP probes give baf = signal ratio * count / sample copies (1 on chrX and
   * chrY of a male sample, else 2), clipped to [0, 1], and lr NaN; other probes give baf NaN.
   * Every feature row is counted.
   */
  def toStandard(org: OrganismInfo, iter: TblIterator, flipRedGreen: Boolean, keep: Tuple => Boolean,
                 refBAlleleCounts: Map[String, Int], probeMapper: Option[java.util.Map[String, ChromosomeRegion]],
                 sampleGender: Option[Gender]): (TblIterator, Counter) = {
    val names = iter.header.names
    def col(name: String) = {
      val i = names.indexOf(name)
      if (i < 0) throw new UserInputException("Agilent FE column " + name + " cannot be found.")
      i
    }
    val (probeCol, locCol, controlCol) = (col("ProbeName"), col("SystematicName"), col("ControlType"))
    val (sampleCol, refCol) =
      if (flipRedGreen) (col("gProcessedSignal"), col("rProcessedSignal")) else (col("rProcessedSignal"), col("gProcessedSignal"))
    val withSnp = refBAlleleCounts.nonEmpty
    val header = if (withSnp) locationHeader :+ (lr, new FloatFormat) :+ (baf, new FloatFormat) else locationHeader :+ (lr, new FloatFormat)
    val counter = new Counter(0)

    def region(row: Tuple): Option[ChromosomeRegion] =
      probeMapper.flatMap(m => Option(m.get(row.s(probeCol)))).orElse(Option(ChromosomeRegion.create(org, row.s(locCol))))

    val rows = iter.flatMapTable(header) { row =>
      counter.inc()
      for {
        r <- region(row) if row.i(controlCol) == 0 && keep(row)
        ratio = row.d(sampleCol) / row.d(refCol)
        value <- if (!withSnp) finite(math.log(ratio) / math.log(2)).map(v => Tuple(r.chromName, r.start, r.end, v.toFloat))
        else refBAlleleCounts.get(row.s(probeCol)) match {
          case Some(count) if count > 0 =>
            val male = sampleGender.contains(Gender.Male) && Set("chrX", "chrY")(r.chromName)
            finite(ratio * count / (if (male) 1 else 2)).map(b => Tuple(r.chromName, r.start, r.end, Float.NaN, math.min(1.0, math.max(0.0, b)).toFloat))
          case Some(_) => None
          case None => finite(math.log(ratio) / math.log(2)).map(v => Tuple(r.chromName, r.start, r.end, v.toFloat, Float.NaN))
        }
      } yield value
    }
    (rows, counter)
  }

  private def finite(v: Double): Option[Double] = if (v.isNaN || v.isInfinite) None else Some(v)
}
