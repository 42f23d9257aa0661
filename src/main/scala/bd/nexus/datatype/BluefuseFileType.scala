/*
 * Reads a BlueFuse tab-separated export from a sample's first DNA data file and turns it into
 * genome data. BlueFuseFileType offers a choice of ratio column and a remove-flagged-spots step,
 * and getProcess builds a BlueFuseFileProcess from both. The process asks BlueFuseFileParser to
 * skip ahead to the header row. It then maps each row to chromosome, start, end and log ratio, and
 * also to B allele frequency when the file has that column. Rows whose flag is in the configured
 * set, or whose chromosome is not valid for the organism, are dropped. The share of rows dropped
 * is kept for discardedPercent.
 */
package bd.nexus.datatype

import java.io.BufferedReader
import java.util.logging.Level

import bd.collections.genome.{ChromRegion, GenomeData, GenomeDataBuilder}
import bd.collections.primitive.FloatFormat
import bd.collections.tbl.io.TabbedTblIO
import bd.collections.tbl.{CompoundTuple, Header, SeqTuple, SingletonTuple, SubTuple, TblIterator, Tuple}
import bd.common.util.Counter
import bd.dbentities.io.UserInputException
import bd.domainentities.core.Sample
import bd.nexus.io.DataFileParser
import bd.nexus.process.FileProcess
import legacy.bd.cgh.model.OrganismInfo
import legacy.bd.nexcommon.operations.RemoveFlaggedSpots
import legacy.bd.nexcommon.settings.{CommonStepAdapters, StepAdapter}

class BlueFuseFileType extends AbstractFileProcessingType(BlueFuseFileType.NAME, BlueFuseFileType.createAdapters()) with FileProcessingType {

  // The ratio column is limited to the three listed names and defaults to CH1_CH2. The parser
  // ignores this choice when the file has a B ALLELE FREQUENCY column.
  typeParamValues.addRestrictedParam(BlueFuseFileType.RATIO_COLUMN,
    Array(BlueFuseFileType.CH1_CH2, BlueFuseFileType.CH2_CH1, BlueFuseFileType.LOG_R_RATIO), BlueFuseFileType.CH1_CH2)

  override def getProcess(): FileProcess = {
    // The step's operation is passed on only if it is a RemoveFlaggedSpots; otherwise the process
    // receives null.
    val removeFlaggedSpots = getStepAdapter("Remove Flagged Spots").getOperation match {
      case removeSpots: RemoveFlaggedSpots => removeSpots
      case _ => null
    }
    new BlueFuseFileProcess(
      typeParamValues.getStringValue(BlueFuseFileType.RATIO_COLUMN),
      removeFlaggedSpots
    )
  }
}

object BlueFuseFileType {

  val NAME = "BlueFuse"
  val RATIO_COLUMN = "Ratio Column"
  val CH1_CH2 = "LOG2RATIO CH1/CH2"
  val CH2_CH1 = "LOG2RATIO CH2/CH1"
  val CHR = "CHROMOSOME"
  val POS = "POSITION"
  val FLAG = "FLAG"
  val LOG_R_RATIO = "LOG R RATIO"
  val BAF_COLUMN = "B ALLELE FREQUENCY"

  def createAdapters(): Array[StepAdapter[_]] = {
    val removeFlagSpots = CommonStepAdapters.removeFlaggedSpotsStepAdapter("E")
    Array[StepAdapter[_]](removeFlagSpots)
  }
}

class BlueFuseFileProcess(ratioCol: String, removeFlaggedSpotsOp: RemoveFlaggedSpots) extends FileProcess {

  /**
   * Percentage of counted rows missing from the log-ratio data, and 0 until run completes. For
   * example, with 1000 rows counted and 950 kept, the value is (1 - 950/1000) * 100 = 5.
   */
  private var discardedPrct = 0f

  override def run(sample: Sample, organism: OrganismInfo): (GenomeData, GenomeData) = {

    logger.log(Level.INFO, "Start Bluefuse file process")

    val dnaData = sample.dnaData()
    // Only the first listed file of the sample is read.
    val streamable = dnaData.streamFile(dnaData.listFilenames()(0)).toStreamable
    val reader = streamable.reader()
    try {
      val parser = new BlueFuseFileParser(ratioCol)
      val baseIterator = parser.read(reader)
      val flagColInd = baseIterator.header.names.indexOf(BlueFuseFileType.FLAG)

      // rows without a flag column are always kept
      def removeFlaggedSpots(row: Tuple) = if (flagColInd != -1) {
        !removeFlaggedSpotsOp.getFlags.contains(row.s(flagColInd))
      } else true

      // The counter is read only after the genome data has been built from iter, because it counts
      // rows as the parser's mapping function sees them.
      val (iter, counter) = parser.toStandard(organism, baseIterator, removeFlaggedSpots(_))

      // A "baf" column exists only when the parser took its withSnp path, which happens when the
      // input has a B ALLELE FREQUENCY column.
      if (iter.header.names.contains("baf")) {

        val pairOfGenomeData = createLogRatioAndSnpGenomeData(iter)
        discardedPrct = (1 - pairOfGenomeData._1.size.toFloat / counter.currentCount) * 100
        pairOfGenomeData
      } else {
        val gdLrr = GenomeData.create(iter)
        discardedPrct = (1 - gdLrr.size.toFloat / counter.currentCount) * 100
        (gdLrr, GenomeData.empty)
      }
    } finally reader.close()
  }

  /**
   * Splits each chromosome, start, end, lr, baf row into two genome data sets that share
   * positions. The chromosome is the builder key, so both headers drop it. The log-ratio side is a
   * SubTuple view starting after the chromosome, and the BAF side pairs start and end with column
   * 4.
   */
  private def createLogRatioAndSnpGenomeData(iter: TblIterator): (GenomeData, GenomeData) = {
    def valueHeader = GenomeData.locationHeader("chromosome", "start", "end") :+ ("value", new FloatFormat)

    val lrBuilder = new GenomeDataBuilder(Header(valueHeader.namesAndTypes.tail))
    val bafBuilder = new GenomeDataBuilder(Header(valueHeader.namesAndTypes.tail))
    for (r <- iter.iter) {
      lrBuilder.add(r.s(0), new SubTuple(r, 1, 3))
      bafBuilder.add(r.s(0), new CompoundTuple(new SeqTuple(Array(r.i(1), r.i(2))), new SingletonTuple(r.f(4))))
    }
    (lrBuilder.extract(), bafBuilder.extract())
  }

  override def discardedPercent(): Float = discardedPrct
}

class BlueFuseFileParser(ratioCol: String) extends DataFileParser {

  override def read(in: BufferedReader): TblIterator = {

    var line = in.readLine()
    val posColumns = Set(BlueFuseFileType.CHR, BlueFuseFileType.POS)
    // skip lines until the header row holding both position columns
    while (line != null && !posColumns.forall(c => line.split("\t").contains(c))) {
      line = in.readLine()
    }
    if (line != null)
      // The found header line supplies the column names, and the rest of the reader is parsed as
      // tab-separated rows.
      TabbedTblIO.read(line.split("\t").toIndexedSeq, in)
    else
      throw new UserInputException(s"Not a BlueFuse file format: one of columns ${posColumns.mkString(", ")} are absent")
  }

  override def toStandard(organism: OrganismInfo,
                          iter: TblIterator,
                          keep: (Tuple) => Boolean): (TblIterator, Counter) = {
    val headerNames = iter.header.names
    val bAlleleCol = headerNames.indexOf(BlueFuseFileType.BAF_COLUMN)
    // When a B allele column is present, LOG R RATIO is used whatever ratio column was configured.
    val ratioColumnName = if (bAlleleCol < 0) ratioCol else BlueFuseFileType.LOG_R_RATIO
    val logRatioCol = headerNames.indexOf(ratioColumnName)
    if (logRatioCol < 0) throw new UserInputException(s"Not a BlueFuse file format: the column $ratioColumnName is absent")
    val chrCol = headerNames.indexOf(BlueFuseFileType.CHR)
    val positionCol = headerNames.indexOf(BlueFuseFileType.POS)
    val counter = new Counter(0)

    def withoutSnp() = {
      val header = locationHeader :+ ("value", new FloatFormat)
      val lrIterator = iter.flatMapTable(header)(row => {
        counter.inc()
        for {
          chr <- Some(row.s(chrCol))
          // Position is read as a double, and floor and ceil give start and end: 1234.0 gives 1234
          // to 1234, while 1234.5 gives 1234 to 1235.
          r <- Some(new ChromRegion(standardize(chr), math.floor(row.d(positionCol)).toInt, math.ceil(row.d(positionCol)).toInt))
            .filter(r => organism.isValidChromosomeName(r.chrom))
          // Rows rejected by keep or by the chromosome check yield nothing, but they have already
          // been counted, so they add to the discarded share.
          value <- Some(row.f(logRatioCol))
            .filter(v => keep(row))
        } yield Tuple(r.chrom, r.start, r.end, value)
      })
      (lrIterator, counter)
    }

    def withSnp() = {
      val header = locationHeader :+ ("lr", new FloatFormat) :+ ("baf", new FloatFormat)
      val lrSnpIterator = iter.flatMapTable(header)(row => {
        counter.inc()
        for {
          chr <- Some(row.s(chrCol))
          r <- Some(new ChromRegion(standardize(chr), math.floor(row.d(positionCol)).toInt, math.ceil(row.d(positionCol)).toInt))
            .filter(r => organism.isValidChromosomeName(r.chrom))
            .filter(r => keep(row))
          lr <- Some(row.f(logRatioCol))
          baf <- Some(row.f(bAlleleCol))
        } yield Tuple(r.chrom, r.start, r.end, lr, baf)
      })
      (lrSnpIterator, counter)
    }
    if (bAlleleCol < 0) withoutSnp()
    else withSnp()

  }

  /**
   * Numeric 23 and 24 become chrX and chrY; any other value only gets a "chr" prefix, so "7"
   * becomes "chr7".
   */
  private def standardize(chrom: String): String = chrom match {
    case "23" => "chrX"
    case "24" => "chrY"
    case _ => "chr" + chrom
  }

}
