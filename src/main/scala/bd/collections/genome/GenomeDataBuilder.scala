package bd.collections.genome

import scala.collection.immutable.ListMap
import scala.collection.mutable

import bd.collections.primitive.{FloatFormat, IntFormat, StringFormat}
import bd.collections.tbl.{Header, Tbl, TblBuilder, Tuple}

/**
 * Collects rows per chromosome; each value is converted by its column's format and values beyond
 * the header's columns are ignored. Chromosomes keep the order of their first row.
 */
class GenomeDataBuilder(header: Header) {
  private val tables = mutable.LinkedHashMap[String, TblBuilder]()

  def add(chrom: String, t: Tuple): Unit = tables.getOrElseUpdate(chrom, new TblBuilder(header)).add(t)

  /**
   * Sorts each chromosome's rows by start, then end.
   */
  def extract(): GenomeData = build(sorted)

  /**
   * Keeps each chromosome's rows in insertion order.
   */
  def extractUnsorted(): GenomeData = build(identity)

  private def build(f: Tbl => Tbl): GenomeData =
    new GenomeData(header, ListMap(tables.toSeq.map { case (chrom, b) => (chrom, f(b.extract())) }: _*))

  private def sorted(tbl: Tbl): Tbl = {
    val rows = tbl.rows
    val starts = rows.map(_.d(0)).toArray
    val ends = rows.map(_.d(1)).toArray
    val order = rows.indices.sortWith((a, b) => starts(a) < starts(b) || starts(a) == starts(b) && ends(a) < ends(b))
    val builder = new TblBuilder(tbl.header)
    order.foreach(r => builder.add(rows(r)))
    builder.extract()
  }
}

object GenomeDataBuilder {
  def floatValuesBuilder: GenomeDataBuilder =
    new GenomeDataBuilder(Header("start" -> new IntFormat, "end" -> new IntFormat, "value" -> new FloatFormat))

  def stringValuesBuilder: GenomeDataBuilder =
    new GenomeDataBuilder(Header("start" -> new IntFormat, "end" -> new IntFormat, "value" -> new StringFormat))
}
