/*
 * Parses tab-delimited copy-number and LOH tables into location-keyed GenomeData for one sample.
 * Each row's chromosome number is mapped to an organism chromosome, its end is checked against
 * that chromosome, and its value becomes an integer call. The sample's sex decides which
 * chromosomes are skipped and whether sex-chromosome ranges use one-copy rules or are split into
 * PAR and non-PAR parts. Each extract method consumes the reader it is given.
 */
package bd.nexus.settings

import java.io.BufferedReader

import bd.collections.genome.GenomeData
import bd.collections.primitive.{FloatFormat, IntFormat}
import bd.collections.tbl.io.TabbedTblIO
import bd.collections.tbl.{Header, Tuple, TblBuilder}
import bd.domainentities.core.Sample
import bd.nexus.io.LocationHeader
import legacy.bd.cgh.model._
import legacy.bd.util.CompletionException

import scala.collection.JavaConversions._

/**
 * At or above highGainThreshold, a two-copy region is called 2 rather than 1. For one-copy
 * regions, the cut-off is one lower.
 */
class TuscanCallReader(highGainThreshold: Int) extends LocationHeader{

  private val CHR = "Chromosome"
  private val START = "StartPosition"
  private val STOP = "StopPosition"
  private val T_CN = "TotalCN"
  private val T_LOH = "LOH"
  private val M_L2R = "MedianLog2Ratio"

  private def cnHeader = new Header(
    IndexedSeq(CHR, START, STOP, T_CN, M_L2R),
    IndexedSeq(new IntFormat(), new IntFormat(), new IntFormat(), new FloatFormat(), new FloatFormat()))

  private def zygHeader = new Header( IndexedSeq(CHR, START, STOP, "LOH"), IndexedSeq(new IntFormat(), new IntFormat(), new IntFormat(), new IntFormat()))

  // call for a total copy number where the normal state is a single copy
  private def maleGainValue(gv: Float): Int = if (gv >= highGainThreshold - 1) 2
  else if (gv > 1) 1
  else if (gv < 1) -2
  else 0

  // call for a total copy number where the normal state is two copies
  private def gainValue(gv: Float): Int = if (gv >= highGainThreshold) 2
  else if (gv > 2) 1
  else if (gv < 1) -2
  else if (gv < 2) -1
  else 0

  /**
   * Handles a male non-autosome. If the chromosome has PAR data, the range is split: PAR parts use
   * the two-copy rule and the rest use the one-copy rule. Otherwise the whole range uses the
   * one-copy rule. Zero calls add no row.
   */
  private def addMaleCalls(callsBuilder: TblBuilder, parRegionData: PARRegionData, chrName: String, start: Double, end: Double, cn: Float) {
    if (parRegionData.isPARChromosome(chrName)) {
      val splitted = parRegionData.splitRangeIntoPARAndNonPARRegions(chrName, start, end)
      for (region <- splitted) {
        val gain = if (parRegionData.isPARRegion(chrName, region.start, region.end)) {
          this.gainValue(cn)
        } else {
          this.maleGainValue(cn)
        }
        if (gain != 0) {
          callsBuilder.add( Tuple.fromProduct((chrName, region.start, region.end, gain)))
        }
      }
    } else {
      val gain = this.maleGainValue(cn)
      if (gain != 0) {
        callsBuilder.add( Tuple.fromProduct((chrName, start, end, gain)))
      }
    }
  }

  def extractCnCalls(sample: Sample, in: BufferedReader, organism: OrganismInfo): (GenomeData, GenomeData) = {

    val male = sample.isMale
    val female = sample.isFemale

    val tblIterator = TabbedTblIO.read(in)

    val callsBuilder = new TblBuilder( locationHeader :+ (("value", new IntFormat())) )
    val segmentBuilder = new TblBuilder( locationHeader :+ (("value", new FloatFormat())) )

    // Columns are found by name in the file header, so column order in the file does not matter;
    // the slots follow cnHeader order.
    val indexes = new Array[Int](cnHeader.size)
    indexes(0) = tblIterator.header.names.indexOf(CHR)
    indexes(1) = tblIterator.header.names.indexOf(START)
    indexes(2) = tblIterator.header.names.indexOf(STOP)
    indexes(3) = tblIterator.header.names.indexOf(T_CN)
    indexes(4) = tblIterator.header.names.indexOf(M_L2R)

    tblIterator.iter.foreach {
      t =>
        val intChr = t.i(indexes(0))
        // Chromosome numbers below 23 shift down by one and the rest shift down by two. For
        // example, 5 gives index 4 and 24 gives index 22.
        val chrInd = if (intChr < 23) intChr - 1 else intChr - 2
        val chrName = organism.getChromosomeByNumber(chrInd)

        // For female samples, chrY rows are dropped entirely; not even a segment row is added.
        if( !(female && "chrY" .equalsIgnoreCase(chrName))){

          val start = t.i(indexes(1))

          val end = t.i(indexes(2))
          if (end > organism.getChromosome(chrInd).maxEnd) throw new CompletionException("Wrong build: " + chrName + " " + ", end " + end)

          val cn = t.f(indexes(3))
          val medLR = t.f(indexes(4))

          // With threshold 4, gainValue turns 5 into 2, 3 into 1, 2 into 0, 1.5 into -1 and 0.5
          // into -2. maleGainValue turns 3 into 2, 2 into 1, 1 into 0 and 0.5 into -2, and never
          // returns -1.
          if (male && !organism.autosomeChromosomeNames.contains(chrName)) {
            addMaleCalls(callsBuilder, organism.getPARRegionData, chrName, start, end, cn)
          }
          else {
            val gain = gainValue(cn)
            if (gain != 0) {
              callsBuilder.add( Tuple.fromProduct((chrName, start, end, gain)))
            }
          }

          // The segment row keeps the median log2 ratio even when the call is zero and no call row
          // was written.
          segmentBuilder.add( Tuple.fromProduct((chrName, start, end, medLR)) )

        }

    }

    val callsGd = callsBuilder.extract()
    val segmentsGd = segmentBuilder.extract()

    ( GenomeData.create( callsGd.iterator ), GenomeData.create( segmentsGd.iterator ) )

  }

  def extractZygosityCalls(sample: Sample, in: BufferedReader, organism: OrganismInfo): GenomeData = {

    val tblIterator = TabbedTblIO.read(in)

    val chrPos = tblIterator.header.names.indexOf(CHR)
    val startPos = tblIterator.header.names.indexOf(START)
    val endPos = tblIterator.header.names.indexOf(STOP)
    val lohPos = tblIterator.header.names.indexOf(T_LOH)

    val callsBuilder = new TblBuilder( locationHeader :+ (("value", new IntFormat())) )

    val female = sample.isFemale
    val male = sample.isMale

    val parRegionData = organism.getPARRegionData

    tblIterator.iter.foreach {
      t =>
        val intChr = t.i(chrPos)
        val chrInd = if (intChr < 23) intChr - 1 else intChr - 2

        val chrName = organism.getChromosomeByNumber(chrInd)
        val start = t.i(startPos)
        val end = t.i(endPos)
        // LOH is read as a float and truncated toward zero, so 0.9 counts as no LOH and the row is
        // skipped.
        val loh = t.f(lohPos).toInt

        if (loh != 0) {

          if (end > organism.getChromosome(chrInd).maxEnd)
            throw new CompletionException("Wrong build: " + chrName + " " + ", end " + end)

          // Autosomes and female chrX keep the whole range, while male chrX keeps only its PAR
          // parts. Any other chromosome, such as chrY, gets no LOH call.
          if (organism.autosomeChromosomeNames.contains(chrName) || (female && "chrX".equalsIgnoreCase(chrName))) {
            callsBuilder.add( Tuple.fromProduct((chrName, start, end, loh)))
          }
          else if (male && "chrX".equalsIgnoreCase(chrName)) {
            //split the chromosome X if necessary in PAR and nonPAR regions
            val splitted = parRegionData.splitRangeIntoPARAndNonPARRegions(chrName, start, end)
            for (region <- splitted) {
              if (parRegionData.isPARRegion(chrName, region.start, region.end)) {
                callsBuilder.add( Tuple.fromProduct((chrName, region.start, region.end, loh)))
              }
            }
          }
        }
    }

    GenomeData.create( callsBuilder.extract().iterator )

  }

}
