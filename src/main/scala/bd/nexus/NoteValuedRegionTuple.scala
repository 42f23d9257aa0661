/*
 * Exposes a region's start, end and string value as a three-column Tuple, read by index through
 * apply.
 */
package bd.nexus

import bd.collections.tbl.Tuple

class NoteValuedRegionTuple(
  val start: Int,
  val end: Int,
  private[this] val value: String) extends Tuple {
  def apply(ind: Int): Any = ind match {
    case 0 => start
    case 1 => end    
    case 2 => value
    case x => throw new IndexOutOfBoundsException(s"$x for 3")
  }
  def length: Int = 3
}
