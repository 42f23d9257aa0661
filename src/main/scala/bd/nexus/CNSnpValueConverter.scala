/*
 * Maps copy-number/SNP values to rows of start, end, lr and baf and back; lr carries the cn field
 * and baf the balleleFreq field.
 */
package bd.nexus

import bd.collections.primitive.FloatFormat
import bd.collections.tbl.{Tuple, Header}
import legacy.bd.cgh.segment.CNSnpValue
import legacy.bd.cgh.{ValuedRegions, ValuedRegion}
import legacy.bd.cgh.model.OrganismInfo

object CNSnpValueConverter extends RowConverter[CNSnpValue] {
  val valueHeader: Header = Header("lr"->new FloatFormat, "baf"->new FloatFormat)
  def convert(vr: ValuedRegion[CNSnpValue]): Tuple = {
    val region = SimpleValuedRegionTuple.region(vr)
    new CNSnpValuedRegionTuple(region._1, region._2, vr.getValue().cn, vr.getValue().balleleFreq)
  }
  def convert(org: OrganismInfo, chrom: Int, t: Tuple): ValuedRegion[CNSnpValue] =
    // Columns 2 and 3 are lr and baf, after the start and end columns that RowConverter.header
    // puts first.
    ValuedRegions.create(org, chrom, t.d(0), t.d(1), new CNSnpValue(t.d(2), t.d(3)))
}
