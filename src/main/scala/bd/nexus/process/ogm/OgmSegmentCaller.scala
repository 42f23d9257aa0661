/*
 * Adapts AbstractSegmentCaller to OGM thresholds. The constructor passes the seven given
 * thresholds and fills the remaining slots with NaN and null. It then registers threshold runs for
 * the TWO_TWO and ONE_ONE log-ratio contexts. In each run, n call codes are paired with n-1
 * cutoffs.
 */
package bd.nexus.process.ogm

import legacy.bd.cgh.ChromosomeRegion
import legacy.bd.cgh.model.{Gender, OrganismInfo}
import legacy.bd.nexus.process.{AbstractSegmentCaller, CnThresholdRun, LogRatioContext}

class OgmSegmentCaller(highGain: Double, gain: Double, loss: Double, bigLoss: Double, maleSexChrBigLossThresh: Double,
                       maleGain: Double, maleHighGain: Double)
  extends AbstractSegmentCaller(highGain, gain, loss, bigLoss, maleSexChrBigLossThresh, Double.NaN, Double.NaN,
    maleGain, Double.NaN, maleHighGain, Double.NaN, null) {

  //(big loss = -2, loss = -1, gain = 1, homo = 2)
  thresholdRunsByLrContext.put(LogRatioContext.TWO_TWO,
    new CnThresholdRun(Array[Int](-2, -1, 0, 1, 2),
      Array[Double](bigLossThresh, lossThresh, gainThresh, highGainThresh)))


  //(big loss = -2, homo/null = 0, gain = 1, amp = 2)
  thresholdRunsByLrContext.put(LogRatioContext.ONE_ONE,
    new CnThresholdRun(Array[Int](-2, 0, 1, 2),
      Array[Double](maleSexChrBigLossThresh, twoOneThresh, threeOneTwoOneThresh)))

  /**
   * A four-argument call that passes the single gender in both gender positions of the inherited
   * call and returns its integer code.
   */
  def call(value: Double, reg: ChromosomeRegion, gender: Gender, org: OrganismInfo): Int = {
    super.call(value, reg, gender, gender, org)
  }
}
