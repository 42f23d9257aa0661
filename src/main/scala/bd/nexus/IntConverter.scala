/*
 * Converts Integer-valued regions to rows of start, end and an IntFormat value, reading the value
 * back with t.i(2) into an IntRegion.
 */
package bd.nexus

import bd.collections.primitive.IntFormat
import bd.collections.tbl.{Header, Tuple}
import legacy.bd.cgh.{IntRegion, ValuedRegion}
import legacy.bd.cgh.model.OrganismInfo

object IntConverter extends RowConverter[Integer] {
  val valueHeader: Header = Header("value"->new IntFormat)
  def convert(vr: ValuedRegion[Integer]): Tuple = SimpleValuedRegionTuple.create(vr)
  def convert(org: OrganismInfo, chrom: Int, t: Tuple): ValuedRegion[Integer] =
    new IntRegion(org, chrom, t.d(0), t.d(1), t.i(2))
}
