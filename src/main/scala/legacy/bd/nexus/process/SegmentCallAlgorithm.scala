package legacy.bd.nexus.process

import legacy.bd.cgh.ChromosomeRegion
import legacy.bd.cgh.model.{Gender, OrganismInfo}

/**
 * Turns a segment's log ratio into a copy-number call: -2 big loss, -1 loss, 0 none, 1 gain,
 * 2 high gain. A null gender is unknown.
 */
trait SegmentCallAlgorithm {
  def call(value: Double, reg: ChromosomeRegion, sampleGender: Gender, controlGender: Gender, org: OrganismInfo): Int

  /** The thresholds applied for those genders, one map per log-ratio context, for display. */
  def callThresholds(org: OrganismInfo, sampleGender: Gender, controlGender: Gender): java.util.List[java.util.Map[String, String]]
}
