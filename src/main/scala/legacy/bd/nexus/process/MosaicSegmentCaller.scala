package legacy.bd.nexus.process

import legacy.bd.cgh.ChromosomeRegion
import legacy.bd.cgh.model.{Gender, OrganismInfo}

/**
 * Also calls mosaic changes: where the thresholds give no call, a log ratio whose copy number
 * (control copies × 2^(value / gamma)) differs from the sample's expected copies by at least
 * mosaicFraction of a copy is called a gain (1) or loss (-1).
 *
 * @param gamma          the platform's log-ratio compression
 * @param mosaicFraction smallest fraction of aberrant cells called, e.g. 0.2
 */
class MosaicSegmentCaller(highGain: Double, gain: Double, loss: Double, bigLoss: Double, maleSexChrBigLoss: Double,
                          maleSexChrZeroTwo: Double, oneOne: Double, twoOne: Double, twoTwo: Double, threeOne: Double,
                          fourOne: Double, normalizationSelector: NormalizationSelector, gamma: Double,
                          val mosaicFraction: Double)
  extends AbstractSegmentCaller(highGain, gain, loss, bigLoss, maleSexChrBigLoss, maleSexChrZeroTwo, oneOne, twoOne,
    twoTwo, threeOne, fourOne, normalizationSelector) {

  override def call(value: Double, reg: ChromosomeRegion, sampleGender: Gender, controlGender: Gender, org: OrganismInfo): Int = {
    val full = super.call(value, reg, sampleGender, controlGender, org)
    val ctx = context(reg, sampleGender, controlGender, org)
    if (full != 0 || ctx == null || value.isNaN) full
    else {
      val change = ctx.control * math.pow(2, value / gamma) - ctx.sample
      if (change >= mosaicFraction) 1 else if (change <= -mosaicFraction) -1 else 0
    }
  }

  /** Whether the value is called only as a mosaic change. */
  def isMosaic(value: Double, reg: ChromosomeRegion, sampleGender: Gender, controlGender: Gender, org: OrganismInfo): Boolean =
    super.call(value, reg, sampleGender, controlGender, org) == 0 && call(value, reg, sampleGender, controlGender, org) != 0
}
