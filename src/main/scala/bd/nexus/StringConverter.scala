/*
 * Converts String-valued regions to rows with one StringFormat value column, reading column 2 back
 * as text through ValuedRegions.create.
 */
package bd.nexus

import bd.collections.primitive.StringFormat
import bd.collections.tbl.{Header, Tuple}
import legacy.bd.cgh.{ValuedRegions, ValuedRegion}
import legacy.bd.cgh.model.OrganismInfo

object StringConverter extends RowConverter[String] {
  def valueHeader: Header = Header("value"->new StringFormat)
  def convert(vr: ValuedRegion[String]): Tuple = SimpleValuedRegionTuple.create(vr)
  def convert(org: OrganismInfo, chrom: Int, t: Tuple): ValuedRegion[String] =
    ValuedRegions.create(org, chrom, t.d(0), t.d(1), t.s(2))
}
