/*
 * Moves region data between per-chromosome tables (GenomeData) and ValuedRegionList or
 * ValuedGenome, delegating each row to a RowConverter. The manifest-driven convert pair picks a
 * converter from the runtime class of T, and lift chains them. Unknown chromosomes abort
 * conversion, or are skipped in the IgnoreUnknownChromosomes variants.
 */
package bd.nexus

import bd.collections.genome.{GenomeData, GenomeDataBuilder}
import bd.domainentities.core.Note
import bd.nexus.acmg.AcmgInterpretation
import legacy.bd.cgh._
import legacy.bd.cgh.model.{ValuedRegionLists, ValuedRegionList, OrganismInfo}
import java.util
import scala.collection.JavaConversions._

object TblValuedRegionConverter {

  def fromInt(v: ValuedRegionList[Integer]): GenomeData = toGenomeData[Integer](v, IntConverter)
  def fromDoubleAsFloat(v: ValuedRegionList[Double]): GenomeData = toGenomeData[Double](v, DoubleToFloatConverter)

  /**
   * Dispatches on the erased class name; a primitive Double prints as "double". Any other T,
   * ChannelVal included since its converter cannot write, fails with a MatchError.
   */
  def convert[T](vrl: ValuedRegionList[T])(implicit m: ClassManifest[T]): GenomeData =
    m.erasure.toString() match {
      case "class java.lang.Integer" => toGenomeData[Integer](vrl.asInstanceOf[ValuedRegionList[Integer]], IntConverter)
      case "class java.lang.Double" | "double" => toGenomeData[Double](vrl.asInstanceOf[ValuedRegionList[Double]], DoubleToFloatConverter)
    }

  /**
   * Reading also accepts ChannelVal; other types raise a MatchError, and the casts to
   * ValuedRegionList[T] are unchecked.
   */
  def convert[T](org: OrganismInfo, data: GenomeData)(implicit m: ClassManifest[T]): ValuedRegionList[T] =
    m.erasure.toString() match {
      case "class java.lang.Integer" => toValuedRegionList(org, data, IntConverter).asInstanceOf[ValuedRegionList[T]]
      case "class java.lang.Double" | "double" => toValuedRegionList(org, data, DoubleToFloatConverter).asInstanceOf[ValuedRegionList[T]]
      case "class legacy.bd.cgh.ChannelVal" => toValuedRegionList(org, data, ChannelValConverter).asInstanceOf[ValuedRegionList[T]]
    }

  /** lifts a function on valued-region-list to genome-data **/
  def lift[T, U](info: OrganismInfo, f:(ValuedRegionList[T] => ValuedRegionList[U]))(implicit mt: ClassManifest[T], mu: ClassManifest[U]):
  // The returned function reads with mt and writes with mu, so T and U must both be types the
  // convert pair handles.
  GenomeData => GenomeData =
    (x:GenomeData) => {
      var input:ValuedRegionList[T] = convert(info, x)
      val result = f(input)
      // drop the reference to the input before converting the result
      input = null
      convert(result)
    }

  def toValuedRegionList[T](organism:OrganismInfo, data: GenomeData, converter:RowConverter[T]):ValuedRegionList[T] =
    toValuedRegionList(organism, data, converter, false)

  def toValuedRegionListIgnoreUnknownChromosomes[T](organism:OrganismInfo, data: GenomeData, converter:RowConverter[T]):ValuedRegionList[T] =
    toValuedRegionList(organism, data, converter, true)

  private def toValuedRegionList[T](organism:OrganismInfo, data: GenomeData, converter:RowConverter[T], ignore:Boolean):ValuedRegionList[T] = {
    val builder = ValuedRegionLists.create[T](organism)
    // A single builder spans every chromosome, so rows added before a DataCheckException in this
    // try remain when it is ignored.
    for ((chrom, tbl) <- data.chroms) {

      try {
        val ind = ChromosomeRegion.chrToIndexWithCheck(organism, chrom)
        tbl.rows foreach {r => builder.add(converter.convert(organism, ind, r))}
      } catch {
        // Rethrown unless ignore is true, in which case the chromosome is skipped.
        case e:legacy.bd.util.DataCheckException => if (!ignore) throw e
      }
    }
    builder.extract
  }

  def toValuedGenome[T](organism:OrganismInfo, data: GenomeData, converter:RowConverter[T]):ValuedGenome[T] =
    toValuedGenome(organism, data, converter, false)

  def toValuedGenomeIgnoreUnknownChromosomes[T](organism:OrganismInfo, data: GenomeData, converter:RowConverter[T]):ValuedGenome[T] =
    toValuedGenome(organism, data, converter, true)

  private def toValuedGenome[T](organism:OrganismInfo, data: GenomeData, converter:RowConverter[T], ignore:Boolean):ValuedGenome[T] = {
    // TreeMap orders chromosomes by ascending index; two names mapping to one index keep only the
    // last put.
    val treeMap = new util.TreeMap[Integer, ValuedRegionList[T]]()

    for ((chrom, tbl) <- data.chroms) {
      try {
        // Built per chromosome inside the try, so a failing chromosome contributes no rows at all.
        val builder = ValuedRegionLists.create[T](organism)
        val ind = ChromosomeRegion.chrToIndexWithCheck(organism, chrom)
        tbl.rows foreach {r => builder.add(converter.convert(organism, ind, r))}
        treeMap.put(ind, builder.extract)
      } catch {
        case e: legacy.bd.util.DataCheckException => if (!ignore) throw e
      }
    }

    new ValuedGenome[T](organism, treeMap)
  }

  def toGenomeData[T](vrl: ValuedRegionList[T], converter: RowConverter[T]): GenomeData = {
    // Header is RowConverter.header: start, end, then the value columns; rows follow the list's
    // iteration order, filed under each region's chromosome name.
    val result = new GenomeDataBuilder(converter.header)

    vrl.foreach{v =>
      result.add(v.getRegion.chromName, converter.convert(v))
    }

    result.extract
  }

  def getStringConverter: RowConverter[String] = StringConverter
  def getIntConverter: RowConverter[Integer] = IntConverter
  def getDoubleConverter: RowConverter[Double] = DoubleConverter
  def getNoteConverter: RowConverter[Array[Note]] = NoteConverter
  def getAcmgConverter: RowConverter[AcmgInterpretation] = AcmgScoringValueConverter

}
