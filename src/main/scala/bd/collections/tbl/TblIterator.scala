package bd.collections.tbl

/**
 * A lazy, single-pass stream of rows under a header.
 */
class TblIterator(val header: Header, val iter: Iterator[Tuple]) {
  /**
   * Keeps the rows for which f gives Some, under the new header. Rows are mapped only as they are
   * pulled.
   */
  def flatMapTable(h: Header)(f: Tuple => Option[Tuple]): TblIterator =
    new TblIterator(h, iter.flatMap(r => f(r).iterator))
}
