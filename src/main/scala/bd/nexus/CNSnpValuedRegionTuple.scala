/*
 * Exposes a region's start, end and two double readings as a four-column Tuple; any index beyond 0
 * to 3 throws.
 */
package bd.nexus

import bd.collections.tbl.Tuple

class CNSnpValuedRegionTuple(
  val start: Int,
  val end: Int,
  private[this] val lr: Double,
  private[this] val baf: Double) extends Tuple {
  def apply(ind: Int): Any = ind match {
    case 0 => start
    case 1 => end    
    case 2 => lr
    case 3 => baf
    case x => throw new IndexOutOfBoundsException(s"$x for 4")
  }
  def length: Int = 4
}
