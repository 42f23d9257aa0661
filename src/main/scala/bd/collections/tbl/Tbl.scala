package bd.collections.tbl

import scala.collection.mutable.WrappedArray

/**
 * An immutable table stored column-wise, one primitive array per header column. Its natural form
 * (natural, Tbl.fromNatural), which IData stores, is an IndexedSeq of columns, each an IndexedSeq
 * of values.
 */
class Tbl(val header: Header, columns: IndexedSeq[Array[_]]) {
  def size: Int = if (columns.isEmpty) 0 else columns(0).length

  def rows: IndexedSeq[Tuple] = new IndexedSeq[Tuple] {
    def length: Int = Tbl.this.size
    def apply(r: Int): Tuple = new Tuple {
      def apply(c: Int): Any = columns(c)(r)
      def length: Int = columns.size
    }
  }

  /**
   * The values of column i, typed by its format (Int, Float, Double or String).
   */
  def col[T](i: Int): IndexedSeq[T] = WrappedArray.make[T](columns(i))

  def iterator: TblIterator = new TblIterator(header, rows.iterator)

  def natural: IndexedSeq[IndexedSeq[Any]] = columns.map(c => WrappedArray.make[Any](c).toVector)
}

object Tbl {
  /**
   * Accepts a Tbl or its natural form; values are converted by the header's formats.
   */
  def fromNatural(header: Header, data: Any): Tbl = data match {
    case t: Tbl => t
    case cols: Iterable[_] =>
      val cs = cols.map { case c: Iterable[_] => c.toIndexedSeq }.toIndexedSeq
      val builder = new TblBuilder(header)
      for (r <- 0 until (if (cs.isEmpty) 0 else cs(0).size))
        builder.add(new Tuple {
          def apply(c: Int): Any = cs(c)(r)
          def length: Int = cs.size
        })
      builder.extract()
  }
}
