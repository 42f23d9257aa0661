package legacy.bd.nexus.data

import java.io.InputStream

import scala.io.Source

import legacy.bd.cgh.{ValuedGenome, ValuedRegions}
import legacy.bd.cgh.model.{OrganismInfo, ValuedRegionLists}
import legacy.bd.io.FileFormatException

/**
 * Reads a tab-delimited CNV table (such as DGV's) whose header names the chromosome ("chr" or
 * "chromosome"), "start" and "end" columns; the other columns are the regions' annotation.
 * Chromosomes may be given with or without "chr"; rows on chromosomes the organism lacks are
 * skipped.
 */
class RepeatableCNVLoader(organism: OrganismInfo) {
  private var annotationColumns = Array[String]()

  /**
   * The annotation columns of the last table read.
   */
  def columns(): Array[String] = annotationColumns

  /**
   * A table without the position columns, or with a position that is not a number, throws a
   * FileFormatException.
   */
  def loadCNVs(in: InputStream): ValuedGenome[AnnotatedRegions.RegionData] = {
    val lines = Source.fromInputStream(in, "UTF-8").getLines()
    val header = if (lines.hasNext) lines.next().split("\t").map(_.trim) else Array[String]()
    val Seq(chr, start, end) = Seq(Set("chr", "chromosome"), Set("start"), Set("end"))
      .map(names => header.indexWhere(h => names.contains(h.toLowerCase)))
    if (chr < 0 || start < 0 || end < 0) throw new FileFormatException("No chromosome, start and end columns in CNV table")
    val valueColumns = header.indices.filterNot(Set(chr, start, end))
    annotationColumns = valueColumns.map(header).toArray
    val builder = ValuedRegionLists.create[AnnotatedRegions.RegionData](organism)
    for (line <- lines if line.nonEmpty) {
      val f = line.split("\t", -1)
      val index = organism.getChromosomeIndex(if (f(chr).startsWith("chr")) f(chr) else "chr" + f(chr))
      if (index >= 0) {
        val data = new AnnotatedRegions.RegionData(valueColumns.map(i => if (i < f.length) f(i) else "").toArray)
        builder.add(ValuedRegions.create(organism, index, position(f(start)), position(f(end)), data))
      }
    }
    new ValuedGenome(organism, builder.extract())
  }

  private def position(s: String): Double =
    try s.trim.toDouble catch { case _: NumberFormatException => throw new FileFormatException("Bad CNV position " + s) }
}
