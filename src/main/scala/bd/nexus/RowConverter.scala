/*
 * Contract for turning one region value type into table rows; every header begins with start and
 * end, so value columns start at index 2.
 */
package bd.nexus

import bd.collections.primitive.IntFormat
import bd.collections.tbl.Header
import legacy.bd.cgh.ValuedRegion
import legacy.bd.cgh.model.OrganismInfo

trait RowConverter[T] {
  def header:Header = Header("start"->new IntFormat,"end"->new IntFormat) ++ valueHeader
  def valueHeader:Header
  def convert(vr: ValuedRegion[T]) : bd.collections.tbl.Tuple
  def convert(org: OrganismInfo, chrom:Int, t: bd.collections.tbl.Tuple) : ValuedRegion[T]
}
