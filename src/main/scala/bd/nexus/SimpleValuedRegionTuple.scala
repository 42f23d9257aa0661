/*
 * Presents a ValuedRegion's bounds and value as a three-column Tuple, indexed 0 to 2.
 */
package bd.nexus

import bd.collections.tbl.Tuple
import legacy.bd.cgh.ValuedRegion

class SimpleValuedRegionTuple(
  val start: Int,
  val end: Int,
  private[this] val value: Any) extends Tuple {
  def apply(ind: Int): Any = ind match {
    case 0 => start
    case 1 => end    
    case 2 => value
    case x => throw new IndexOutOfBoundsException(s"$x for 3")
  }
  def length: Int = 3
}

object SimpleValuedRegionTuple {
  /**
   * A function value rather than a method, mapping a region to its bounds, e.g. start 5, end 9
   * gives (5, 9).
   */
  val region: ValuedRegion[_] => (Int, Int) = v => (v.start, v.end)
  def create(v: ValuedRegion[_]) = new SimpleValuedRegionTuple(v.start, v.end, v.getValue)
}
