/*
 * Stores a region's notes as one string column: writing maps each Note through Note.toMap and
 * takes the string form of the resulting IData; reading hands that string to Note.parseNotes.
 */
package bd.nexus

import bd.collections.primitive.StringFormat
import bd.collections.tbl.{Header, Tuple}
import bd.dbentities.core.IData
import bd.domainentities.core.Note
import legacy.bd.cgh.{ValuedRegions, ValuedRegion}
import legacy.bd.cgh.model.OrganismInfo

object NoteConverter extends RowConverter[Array[Note]] {
  def valueHeader: Header = Header("value"->new StringFormat)
  def convert(vr: ValuedRegion[Array[Note]]): Tuple = {
    val region = SimpleValuedRegionTuple.region(vr)

    val jsonStr = IData(vr.getValue.map(n=>Note.toMap(n)).toIndexedSeq).toString

    new SimpleValuedRegionTuple(region._1, region._2, jsonStr)
  }
  def convert(org: OrganismInfo, chrom: Int, t: Tuple): ValuedRegion[Array[Note]] =
    ValuedRegions.create(org, chrom, t.d(0), t.d(1), Note.parseNotes(t.s(2)))
}
