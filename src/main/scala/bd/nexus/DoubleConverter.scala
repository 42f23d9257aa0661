/*
 * Converts double-valued regions to and from rows with a DoubleFormat value column; reading builds
 * a DoubleRegion from columns 0, 1 and 2.
 */
package bd.nexus

import bd.collections.primitive.DoubleFormat
import bd.collections.tbl.{Header, Tuple}
import legacy.bd.cgh.{DoubleRegion, ValuedRegion}
import legacy.bd.cgh.model.OrganismInfo

object DoubleConverter extends RowConverter[Double] {
  val valueHeader: Header = Header("value"->new DoubleFormat)
  def convert(vr: ValuedRegion[Double]): Tuple = SimpleValuedRegionTuple.create(vr)
  def convert(org: OrganismInfo, chrom: Int, t: Tuple): ValuedRegion[Double] =
    new DoubleRegion(org, chrom, t.d(0), t.d(1), t.d(2))
}
