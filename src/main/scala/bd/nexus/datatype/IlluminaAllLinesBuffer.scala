package bd.nexus.datatype

import bd.nexus.datatype.IlluminaFileTypeConstants._
import Float.NaN
import bd.collections.tbl.Tuple
import java.io.BufferedReader
import collection.mutable.ArrayBuffer

/**
 * This class loads whole file of SNP measures, builds a Tuple for each SNP.
 * Allows iterating along genomic locations of SNPs. Supports logRatio and allele frequency at SNP locations.
 */
class IlluminaAllLinesBuffer {
  private var allLines:Array[String] = _
  private var headers: Array[String] = _
  private var chrIndex:Int = 1000
  private var positionIndex: Int = 1000
  private var startIndex: Int = 1000
  private var endIndex: Int = 1000
  private var snpNameIndex: Int = 1000
  private var lrIndex: Int = 1000
  private var bAllIndex: Int = 1000

  /**
   * Reads all lines and locates the columns from the header line.
   *
   * @param reader The reader we use to read lines of text
   * @return whether location and log-ratio columns were found
   */
  def read(reader:BufferedReader): Boolean = {

    def readAllLines: Array[String] = {
      val buffer = new ArrayBuffer[String]()
      var line = reader.readLine
      while (line != null) {
        buffer += line
        line = reader.readLine
      }
      buffer.toArray
    }
    
    allLines = readAllLines
    // Empty input has no header line, so this throws.
    headers = allLines(0).split("\t")
    chrIndex = headers.indexOf(CHR)
    positionIndex = headers.indexOf(POS)
    startIndex = headers.indexOf(START)
    endIndex = headers.indexOf(END)
    snpNameIndex = headers.indexOf(SNP_NAME)
    lrIndex = headers.indexOf(LR)
    bAllIndex = headers.indexOf(B_ALLELE_FREQ)
    // && binds tighter than ||, so a SNP name column alone satisfies the location check.
    val locOk = chrIndex >= 0 && (positionIndex >= 0 || (startIndex >= 0 && endIndex >= 0)) || snpNameIndex >= 0  
    locOk && lrIndex >= 0
  }

  def buildTuple(fields:Array[String], valCol:Int): (String,Tuple) = {
    val arr = new Array[Any](3)
    val start = intPosition(if (positionIndex >= 0) fields(positionIndex) else fields(startIndex))
    // A single position column gives a zero-length interval where start equals end.
    val end = if (positionIndex >= 0) start else intPosition(fields(endIndex))
    val value = floatValue(fields(valCol))
    val tuple = if (start >= 0 && end >= 0 && !java.lang.Float.isNaN(value))
      Tuple(start,end,value)
    else
      null

    val chrString = fields(chrIndex).trim
    // Exclude tuples without valid values and chromosome 0.
    // Make XY chromosome into X.
    if (tuple != null && chrString != "0")
      // For example, "XY" becomes "chrX" and "7" becomes "chr7".
      return ("chr" + (if (chrString == "XY") "X" else chrString),tuple)
    null
  }

  private def intPosition(str:String): Integer = {
    try {
      Integer.parseInt(str)
    } catch {
      // buildTuple's start/end check rejects -1.
      case nf:NumberFormatException => -1
    }
  }

  private def floatValue(str:String): Float = {
    try {
      java.lang.Float.parseFloat(str)
    } catch {
      // buildTuple's value check rejects NaN.
      case nf:NumberFormatException => NaN
    }
  }

  def getCNTuples: Option[Iterator[(String,Tuple)]] = {
    Some(new TupleIterator(lrIndex))
  }

  def getAllFreqTuples: Option[Iterator[(String,Tuple)]] = {
    if (bAllIndex >= 0)
      Some(new TupleIterator(bAllIndex))
    else
      None
  }
  private class TupleIterator(val valPos:Int) extends Iterator[(String,Tuple)] {
    var index = 0
    var nextPair:(String,Tuple) = null

    override def hasNext: Boolean = {
      nextPair = null
      // The index starts at 0 and is incremented before reading, so the header line is never
      // parsed. Rows that give null, such as bad values or chromosome 0, are skipped.
      while (index < allLines.length - 1 && nextPair == null) {
        index += 1
        nextPair = buildTuple(allLines(index).split("\t"),valPos)
      }
      nextPair != null
    }

    /**
     * Returns the pair found by the last hasNext. Each next must follow exactly one hasNext,
     * because hasNext itself advances.
     */
    override def next(): (String,Tuple) = nextPair
  }
}
