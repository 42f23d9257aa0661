package legacy.bd.nexus.process

import scala.collection.JavaConverters._

import legacy.bd.cgh.{ChromosomeRegion, ValuedRegions}
import legacy.bd.cgh.model.{Gender, ValuedRegionList, ValuedRegionLists}
import legacy.bd.framework.ProgressDone

/**
 * Applies a caller for the sample's and the control's gender (null = unknown; the control's is
 * ignored when controlGenderKnown is false).
 */
class GenderSpecificCaller(caller: SegmentCallAlgorithm, sampleGender: Gender, controlGender: Gender,
                           controlGenderKnown: Boolean) {
  private val control = if (controlGenderKnown) controlGender else null

  def call(reg: ChromosomeRegion, value: Double): Int = caller.call(value, reg, sampleGender, control, reg.getOrganism)

  /** Whether a mosaic caller calls the value only as a mosaic change. */
  def isMosaic(reg: ChromosomeRegion, value: Double): Boolean = caller match {
    case m: MosaicSegmentCaller => m.isMosaic(value, reg, sampleGender, control, reg.getOrganism)
    case _ => false
  }

  /** The non-zero calls of the segments. */
  def call(segments: ValuedRegionList[java.lang.Double], p: ProgressDone): ValuedRegionList[Integer] = {
    val calls = ValuedRegionLists.create[Integer](segments.getOrganism)
    for (s <- segments.asScala) {
      val c = call(s.getRegion, s.getValue.doubleValue)
      if (c != 0) calls.add(ValuedRegions.create(s.getRegion, Integer.valueOf(c)))
    }
    calls.extract()
  }
}
