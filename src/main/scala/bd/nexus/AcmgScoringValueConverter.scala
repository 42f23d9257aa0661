/*
 * Stores an ACMG interpretation as one JSON text column beside the region bounds and parses it
 * back, with both directions sharing one Jackson ObjectMapper.
 */
package bd.nexus

import bd.collections.primitive.StringFormat
import bd.collections.tbl.{Header, Tuple}
import bd.nexus.acmg.AcmgInterpretation
import com.fasterxml.jackson.databind.ObjectMapper
import legacy.bd.cgh.{ValuedRegion, ValuedRegions}
import legacy.bd.cgh.model.OrganismInfo

/**
 * Converts between ValuedRegions that contain AcmgScoring objects.
 */
object AcmgScoringValueConverter extends RowConverter[AcmgInterpretation] {
  private val jsonObjectMapper = new ObjectMapper()
  // Registers the Jackson modules discoverable on the classpath; being in the object body, it runs
  // once on first use, before either convert touches the mapper.
  jsonObjectMapper.findAndRegisterModules()

  override def valueHeader: Header = Header("value"->new StringFormat)

  override def convert(vr: ValuedRegion[AcmgInterpretation]): Tuple = {
    val region = SimpleValuedRegionTuple.region(vr)
    val jsonStr: String = convert(vr.getValue)

    new SimpleValuedRegionTuple(region._1, region._2, jsonStr)
  }

  override def convert(org: OrganismInfo, chrom: Int, t: Tuple): ValuedRegion[AcmgInterpretation] = {
    // Malformed JSON in column 2 makes readValue throw instead of yielding a value.
    val parsedObj = convert(t.s(2))
    ValuedRegions.create(org, chrom, t.d(0), t.d(1), parsedObj)
  }

  private def convert(acmgValue: AcmgInterpretation): String = {
    jsonObjectMapper.writeValueAsString(acmgValue)
  }

  private def convert(json: String): AcmgInterpretation = {
    jsonObjectMapper.readValue(json, classOf[AcmgInterpretation])
  }
}
