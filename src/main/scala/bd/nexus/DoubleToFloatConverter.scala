/*
 * Same conversions as DoubleConverter, but the value column is declared with FloatFormat, so
 * tables written through it carry a float-formatted value column.
 */
package bd.nexus

import bd.collections.primitive.FloatFormat
import bd.collections.tbl.{Header, Tuple}
import legacy.bd.cgh.{DoubleRegion, ValuedRegion}
import legacy.bd.cgh.model.OrganismInfo

object DoubleToFloatConverter extends RowConverter[Double] {
  val valueHeader: Header = Header("value"->new FloatFormat)
  def convert(vr: ValuedRegion[Double]): Tuple = SimpleValuedRegionTuple.create(vr)
  def convert(org: OrganismInfo, chrom: Int, t: Tuple): ValuedRegion[Double] =
    new DoubleRegion(org, chrom, t.d(0), t.d(1), t.d(2))
}
