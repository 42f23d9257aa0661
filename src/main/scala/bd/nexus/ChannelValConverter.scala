/*
 * Reads channel values from rows of start, end, value and Channel; writing is not supported and
 * throws IllegalArgumentException, so this converter works only for reading.
 */
package bd.nexus

import bd.collections.primitive.{FloatFormat, IntFormat}
import bd.collections.tbl.{Header, Tuple}
import legacy.bd.cgh.{ChannelVal, ValuedRegions, ValuedRegion}
import legacy.bd.cgh.model.OrganismInfo

object ChannelValConverter extends RowConverter[ChannelVal] {
  val valueHeader: Header = Header("value"->new FloatFormat, "Channel"->new IntFormat)
  def convert(vr: ValuedRegion[ChannelVal]): Tuple =
    throw new IllegalArgumentException("not supported")
  def convert(org: OrganismInfo, chrom: Int, t: Tuple): ValuedRegion[ChannelVal] =
    ValuedRegions.create(org, chrom, t.d(0), t.d(1), new ChannelVal(t.d(2), t.i(3)))
}
