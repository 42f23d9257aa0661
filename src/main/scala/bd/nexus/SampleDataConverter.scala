/*
 * Turns per-sample genome data into ValuedRegionList or ValuedGenome values for an organism.
 * Optional GenomeData goes through TblValuedRegionConverter with a header and RowConverter chosen
 * for the value type, and IvgDataStream input is parsed by GenomeIvgParser. When the data is
 * absent, an empty GenomeData under the same header is converted in its place, so callers get a
 * converted result rather than a missing one.
 */
package bd.nexus

import bd.collections.genome.GenomeData
import bd.collections.tbl.Header
import bd.dbentities.io.ivg.IvgDataStream
import bd.domainentities.core.{DNASampleData, Note}
import bd.nexus.acmg.AcmgInterpretation
import bd.nexus.io.indexed.GenomeIvgParser
import legacy.bd.cgh.model.{OrganismInfo, ValuedRegionList}
import legacy.bd.cgh.ChannelVal
import legacy.bd.cgh.ValuedGenome

object SampleDataConverter {

  /**
   * Converts only when data is a Map, which is wrapped with the header as GenomeData; any other
   * value returns null. Type arguments are erased at runtime, so any Map matches, whatever its key
   * type.
   */
  private def convert[T](organism : OrganismInfo,
                          header : Header,
                          data : Any,
                          converter: RowConverter[T]) : ValuedRegionList[T] = {
    data match {
      case map : Map[T,_] => TblValuedRegionConverter
        .toValuedRegionList(
          organism,
          new GenomeData(header,map.asInstanceOf[Map[String,AnyRef]]),
          converter)
      case _ => null
    }
  }

  /**
   * Uses the IgnoreUnknownChromosomes conversion; None is replaced by GenomeData(header, empty
   * Map).
   */
  private def convert[T](organism : OrganismInfo,
                         header : Header,
                         data : Option[GenomeData],
                         converter: RowConverter[T]) : ValuedRegionList[T] = {
    TblValuedRegionConverter.toValuedRegionListIgnoreUnknownChromosomes(
      organism, data.getOrElse(new GenomeData(header, Map()
      )), converter)
  }

  /**
   * Same fallback for None as the region-list overload, but builds a ValuedGenome.
   */
  private def convertToValuedGenome[T](organism : OrganismInfo,
                         header : Header,
                         data : Option[GenomeData],
                         converter: RowConverter[T]) : ValuedGenome[T] = {
    TblValuedRegionConverter.toValuedGenomeIgnoreUnknownChromosomes(
      organism, data.getOrElse(new GenomeData(header, Map()
      )), converter)
  }

  /**
   * Integer calls use the integer header with IntConverter.
   */
  def calls(organism : OrganismInfo, callData : Option[GenomeData]): ValuedRegionList[Integer] = {
    convert(organism, intHeader, callData, IntConverter)
  }

  /**
   * Segments use the double header with DoubleToFloatConverter, while convertToDouble uses
   * DoubleConverter on that same header.
   */
  def segments(organism : OrganismInfo, segs : Option[GenomeData]) : ValuedRegionList[Double] = {
    convert(organism, doubleHeader, segs, DoubleToFloatConverter)
  }

  def convertToDoubleValuedGenome(organism : OrganismInfo, data : Option[GenomeData]) : ValuedGenome[Double] = {
    convertToValuedGenome(organism, doubleHeader, data, DoubleToFloatConverter)
  }

  def dblProbes(organism : OrganismInfo, probesStream : IvgDataStream) : ValuedRegionList[Double] = {
    GenomeIvgParser.readDoubleRegions(organism, probesStream)
  }

  def chanValProbes(organism : OrganismInfo, probesStream : IvgDataStream) : ValuedGenome[ChannelVal] = {
    GenomeIvgParser.readChannelValGenome(organism, probesStream)
  }

  def intValues(organism : OrganismInfo, ivgDataStream: IvgDataStream): ValuedRegionList[Integer] =
    GenomeIvgParser.readIntValRegions(organism, ivgDataStream)

  def intGenome(organism : OrganismInfo, ivgDataStream: IvgDataStream): ValuedGenome[Integer] =
    GenomeIvgParser.readIntValuedGenome(organism, ivgDataStream)

  /**
   * String values, notes and ACMG interpretations all share DNASampleData.stringHeader and differ
   * only in the RowConverter.
   */
  def convert(organism : OrganismInfo, data : Option[GenomeData]) : ValuedRegionList[String] = {
    convert(organism, DNASampleData.stringHeader, data, StringConverter)
  }

  def notes(organism : OrganismInfo, data : Option[GenomeData]) : ValuedRegionList[Array[Note]] = {
    convert(organism, DNASampleData.stringHeader, data, NoteConverter)
  }

  def acmg(organism : OrganismInfo, data : Option[GenomeData]) : ValuedRegionList[AcmgInterpretation] = {
    convert(organism, DNASampleData.stringHeader, data, AcmgScoringValueConverter)
  }

  def convertToDouble(organism : OrganismInfo, data : Option[GenomeData]) : ValuedRegionList[Double] = {
    convert(organism, doubleHeader, data, DoubleConverter)
  }

  /**
   * Both headers come from DNASampleData, so tables here follow its column layout.
   */
  def intHeader : Header = DNASampleData.intHeader

  def doubleHeader : Header = DNASampleData.doubleHeader
}
