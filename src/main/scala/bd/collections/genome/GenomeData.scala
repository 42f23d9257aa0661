package bd.collections.genome

import bd.collections.primitive.{IntFormat, StringFormat}
import bd.collections.tbl.{Header, SubTuple, Tbl, TblIterator, Tuple}

/**
 * A genome-wide table: chromosome name to a Tbl whose rows are start (column 0), end (column 1)
 * and the values. A chroms value may be a Tbl or its natural form (see Tbl).
 */
class GenomeData(val header: Header, data: Map[String, AnyRef]) {
  val chroms: Map[String, Tbl] = data.map { case (chrom, t) => (chrom, Tbl.fromNatural(header, t)) }

  /**
   * The row count over all chromosomes.
   */
  def size(): Int = chroms.values.map(_.size).sum

  /**
   * Keeps the rows for which p is true; chromosomes left without rows are dropped.
   */
  def filter(p: Tuple => Boolean): GenomeData = {
    val builder = new GenomeDataBuilder(header)
    for ((chrom, tbl) <- chroms; r <- tbl.rows if p(r)) builder.add(chrom, r)
    builder.extractUnsorted()
  }

  def excludeChroms(names: String*): GenomeData = new GenomeData(header, chroms -- names)
}

object GenomeData {
  def empty(): GenomeData = new GenomeData(new Header(IndexedSeq(), IndexedSeq()), Map())

  /**
   * Column 0 of the iterator's rows is the chromosome; the other columns form the rows, sorted by
   * position as in GenomeDataBuilder.extract.
   */
  def create(it: TblIterator): GenomeData = {
    val builder = new GenomeDataBuilder(Header(it.header.namesAndTypes.tail))
    for (r <- it.iter) builder.add(r.s(0), new SubTuple(r, 1, r.length - 1))
    builder.extract()
  }

  def locationHeader(chrom: String, start: String, end: String): Header =
    Header(chrom -> new StringFormat, start -> new IntFormat, end -> new IntFormat)

  /**
   * Some when data (or the content of Some(data)) is a map from chromosome to a Tbl or its natural
   * form, None otherwise.
   */
  def fromAnyData(header: Header, data: Any): Option[GenomeData] = data match {
    case Some(d) => fromAnyData(header, d)
    case m: Map[_, _] => Some(new GenomeData(header, m.asInstanceOf[Map[String, AnyRef]]))
    case _ => None
  }
}
