package bd.nexus.operations.bam

import java.util.Optional

import scala.util.Try

import bd.domainentities.core.{DNASampleData, Sample}
import legacy.bd.cgh.model.OrganismInfo
import org.apache.commons.math.special.Erf

/**
 * Confidence of a copy-number call from how far the median log ratio of its region lies from 0 in
 * the call's direction, measured in the sample's noise (the square root of its QUALITY, the robust
 * variance): 2 * Phi(shift / sd) - 1, between 0 and 1; 0 when the median lies on the other side.
 */
class BamConfidenceScoreCalculator(sd: Double) {
  def calculateConfidenceScore(call: Integer, chromosome: Int, start: Int, end: Int, probeMedianLr: Double): java.lang.Double =
    if (probeMedianLr.isNaN) Double.NaN else Erf.erf(math.max(0, call.intValue.signum * probeMedianLr) / sd / math.sqrt(2))
}

object BamConfidenceScoreCalculator {
  /** Empty when the sample has no positive QUALITY. */
  def createInstance(organism: OrganismInfo, sample: Sample): Optional[BamConfidenceScoreCalculator] =
    Try(sample.dnaData.getAttributeVal(DNASampleData.QUALITY).toDouble).toOption.filter(_ > 0)
      .fold(Optional.empty[BamConfidenceScoreCalculator])(q => Optional.of(new BamConfidenceScoreCalculator(math.sqrt(q))))
}
