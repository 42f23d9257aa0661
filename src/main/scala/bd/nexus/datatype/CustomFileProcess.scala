/*
 * Turns a user-defined, tab-separated copy-number file into two GenomeData sets: one of log ratios
 * and one of B-allele frequencies. CustomFileProcess.run opens the first file of the sample's DNA
 * data and passes the reader to CustomFileParser. The parser's read checks the header for the
 * configured columns. Its toStandard then maps each row to chromosome, start, end, log ratio and,
 * when a B-allele column is present, that value. createGenomeData splits these standard rows
 * between two builders, and the reader is closed whether or not parsing fails.
 */
package bd.nexus.datatype

import java.io.BufferedReader
import java.util.logging.Level

import bd.collections.genome.{ChromRegion, GenomeData, GenomeDataBuilder}
import bd.collections.primitive.FloatFormat
import bd.collections.tbl.{CompoundTuple, Header, SeqTuple, SingletonTuple, SubTuple, TblIterator, Tuple}
import bd.collections.tbl.io.TabbedTblIO
import bd.common.util.Counter
import bd.dbentities.io.UserInputException
import bd.domainentities.CustomFileType
import bd.domainentities.core.Sample
import bd.nexus.{CNSnpValueConverter, DoubleToFloatConverter}
import bd.nexus.io.DataFileParser
import bd.nexus.process.FileProcess
import legacy.bd.cgh.model.OrganismInfo

class CustomFileProcess (fileType:CustomFileType) extends FileProcess {
  override def run(sample:Sample, organism:OrganismInfo):(GenomeData,GenomeData) = {
    logger.log(Level.INFO,s"Start ${fileType.name} custom nprocess")

    val dnaData = sample.dnaData
    // Only the first listed filename is read, and any further files of the sample are left
    // untouched.
    val in = dnaData.streamFile(dnaData.listFilenames()(0)).toStreamable
    val reader = in.reader
    try {
      val parser = new CustomFileParser(fileType)
      val baseIterator = parser.read(reader)
      // The keep predicate accepts every row, so rows are dropped here only when their chromosome
      // is not valid for the organism.
      val (iterator,ignoredRegions) = parser.toStandard(organism,baseIterator,_ => true)
      createGenomeData(iterator)
    } finally reader.close()
  }

  private def createGenomeData(iter:TblIterator):(GenomeData,GenomeData) = {
    // Taking the header's tail removes the chromosome column and leaves start, end and a float
    // value, because GenomeDataBuilder.add receives the chromosome as a separate argument.
    def valueHeader:Header = GenomeData.locationHeader("chromosome","start","end") :+ ("value", new FloatFormat)

    val hasBaf = !fileType.bAllFreqColumn.isEmpty
    val lrBuilder = new GenomeDataBuilder(Header(valueHeader.namesAndTypes.tail))
    val bafBuilder = new GenomeDataBuilder(Header(valueHeader.namesAndTypes.tail))

    for(r <- iter.iter) {
      // Dropping index 0 (chromosome) keeps start, end and log ratio; the B-allele frequency, when
      // present, goes to the BAF builder only.
      lrBuilder.add(r.s(0),new SubTuple(r, 1, 3))
      // The BAF row is rebuilt from start and end (indices 1 and 2) plus the value at index 4,
      // which skips the log ratio at index 3.
      if(hasBaf) bafBuilder.add(r.s(0),new CompoundTuple(new SeqTuple(r.i(1),r.i(2)),new SingletonTuple(r.f(4))))
    }
    (lrBuilder.extract,if(hasBaf) bafBuilder.extract else GenomeData.empty)
  }

  override def discardedPercent(): Float = 0.0f

}

class CustomFileParser(fileType:CustomFileType, test:Boolean = false) extends DataFileParser {

  override def read(in:BufferedReader):TblIterator = {
    val posColumns = Set(fileType.chromosomeColumn, fileType.startColumn, fileType.endColumn)
    val headerLine = in.readLine()
    // A file with no lines at all is rejected before any column check runs.
    if(headerLine == null) throw new UserInputException("The input file is empty")
    val headers = headerLine.split("\t")
    val valueColumns =
      if(fileType.bAllFreqColumn.isEmpty) Set(fileType.log2RatioColum)
      else Set(fileType.log2RatioColum, fileType.bAllFreqColumn)
    val usedColumns = posColumns ++ valueColumns
    // Only one absent column is named in the error: the first in the set's iteration order.
    val absent = (usedColumns -- headers).toArray
    // The header line has already been consumed from the reader, so TabbedTblIO reads only data
    // rows, under the split header names.
    if(absent.isEmpty) TabbedTblIO.read(headers.toIndexedSeq, in)
    else throw new UserInputException("The file doesn't contain column " + absent(0))
  }

  override def toStandard(organism:OrganismInfo, iter:TblIterator, keep:Tuple => Boolean):(TblIterator,Counter) = {
    val headerNames = iter.header.names
    val bAlleleCol = headerNames.indexOf(fileType.bAllFreqColumn)
    val logRatioCol = headerNames.indexOf(fileType.log2RatioColum)
    val chrCol = headerNames.indexOf(fileType.chromosomeColumn)
    val startCol = headerNames.indexOf(fileType.startColumn)
    val endCol = headerNames.indexOf(fileType.endColumn)
    val counter = new Counter(0)
    // The output header gets a fifth float column only when the B-allele column is found among the
    // file's headers.
    val header = locationHeader ++ (if(bAlleleCol < 0) DoubleToFloatConverter.valueHeader else CNSnpValueConverter.valueHeader)

    // None for chromosomes the organism doesn't know, unless in test mode
    def chromRegion(row:Tuple):Option[ChromRegion] = {
      val chrom = canonicalChr(row.s(chrCol))
      if(!test && !organism.isValidChromosomeName(chrom)) None
      else Some(new ChromRegion(chrom, row.i(startCol), row.i(endCol)))
    }

    val iterator = iter.flatMapTable(header) { row:Tuple =>
      // Every input row is counted, including rows that are later dropped.
      counter.inc()
      // A row yields nothing when chromRegion is None or keep rejects it, so each input row gives
      // zero or one output row.
      for {
        r <- chromRegion(row)
        value = row.f(logRatioCol)
        if keep(row)
      } yield
        if(bAlleleCol < 0) Tuple(r.chrom, r.start, r.end, row.f(logRatioCol))
        else Tuple(r.chrom, r.start, r.end, row.f(logRatioCol), row.f(bAlleleCol))
    }
    (iterator, counter)
  }

  /**
   * Bare numbers get a "chr" prefix, with 23 and 24 mapped to X and Y. For example, "7" becomes
   * "chr7", "23" becomes "chrX", and "chr5" is returned unchanged.
   */
  private def canonicalChr(chr:String):String =
    if(chr.startsWith("chr")) chr
    else if(chr == "23") "chrX"
    else if(chr == "24") "chrY"
    else "chr" + chr
}
