/*
 * Describes table columns as parallel sequences of names and formats; the operators build new
 * headers rather than change this one.
 */
package bd.collections.tbl

import bd.collections.primitive.Format

/**
 * The ordered columns of a table, each a name and a format.
 */
class Header(val names: IndexedSeq[String], val formats: IndexedSeq[Format[_]]) {
  def size: Int = names.size
  /**
   * zip stops at the shorter sequence if the counts differ.
   */
  def namesAndTypes: IndexedSeq[(String, Format[_])] = names zip formats
  def ++(other: Header): Header = new Header(names ++ other.names, formats ++ other.formats)
  def :+(col: (String, Format[_])): Header = new Header(names :+ col._1, formats :+ col._2)
}

object Header {
  /**
   * The varargs form delegates to the IndexedSeq overload.
   */
  def apply(cols: (String, Format[_])*): Header = apply(cols.toIndexedSeq)
  def apply(cols: IndexedSeq[(String, Format[_])]): Header = new Header(cols.map(_._1), cols.map(_._2))
}
