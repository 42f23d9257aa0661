package bd.nexus.operations

import scala.collection.JavaConverters._

import legacy.bd.cgh.{ChromosomeRegion, ValuedGenome}
import legacy.bd.cgh.model.{Gender, OrganismInfo}
import legacy.bd.nexus.process.{CNSnpCaller, NormalizationSelector}

object AberrantCellFractionCalculator {
  /** B-allele frequencies of OGM platforms are too coarse for cell fractions. */
  def shouldIgnoreBaf(platform: String): Boolean = platform != null && platform.startsWith("OGM")
}

/**
 * Percentage (0-100) of cells carrying a called event, from the copy-number probes and the SNP
 * segments' heterozygous band.
 */
abstract class AberrantCellFractionCalculator(org: OrganismInfo, sampleGender: Gender, controlGender: Gender,
                                              probeScale: Double, ploidy: ControlPloidy, ignoreBaf: Boolean) {
  protected def cnProbes: ValuedGenome[_]

  /** SNP segments valued by their heterozygous band (CNSnpCaller.hetBand). */
  protected def bafSegments: ValuedGenome[_]

  def extractProbeMidpointsInt(chr: String): Array[Int] = CnFractionUtil.extractProbeMidpointsInt(cnProbes, chr)

  def extractProbeValuesDouble(chr: String): Array[Double] = CnFractionUtil.extractProbeValuesDouble(cnProbes, chr)

  /**
   * How far the region's copy number has moved from the sample's expected copies towards those of
   * the call (a change of call copies, all copies for -2); NaN where undefined.
   */
  def calculateCNEventFraction(r: ChromosomeRegion, call: Integer, mids: Array[Int], vals: Array[Double]): java.lang.Double = {
    val median = CnFractionUtil.medianOfValues(mids, vals, r.start, r.end)
    val cn = CnFractionUtil.calcFractionalCopyNumber(org, ploidy, controlGender, median, r.chromosome, r.start, r.end, probeScale)
    val expected = NormalizationSelector.copies(org, r, Option(sampleGender).getOrElse(Gender.Female))
    val change = if (call == -2) -expected else call.intValue
    percent((cn - expected) / change)
  }

  /** The imbalance of the heterozygous band of the SNP segments within the region (copy neutral). */
  def calculateSnpEventFraction(r: ChromosomeRegion, call: Integer): java.lang.Double = {
    val bands = bafSegments.getOverlapping(r).asScala.map(_.getValue.asInstanceOf[Number].doubleValue).filterNot(_.isNaN)
    if (ignoreBaf || bands.isEmpty) Double.NaN else percent(CNSnpCaller.imbalance(bands.sum / bands.size))
  }

  private def percent(fraction: Double): java.lang.Double =
    if (fraction.isNaN || fraction.isInfinite) Double.NaN else 100 * math.max(0, math.min(1, fraction))
}

/** Over the genomes of a sample being processed. */
class ProcessingAberrantCellFractionCalculator(org: OrganismInfo, sampleGender: Option[Gender], controlGender: Option[Gender],
                                               probeScale: Double, ploidy: ControlPloidy, ignoreBaf: Boolean,
                                               cnVG: ValuedGenome[_], snpVG: ValuedGenome[_], bafSegVG: ValuedGenome[_],
                                               cnCallVG: ValuedGenome[_])
  extends AberrantCellFractionCalculator(org, sampleGender.orNull, controlGender.orNull, probeScale, ploidy, ignoreBaf) {
  protected def cnProbes: ValuedGenome[_] = cnVG

  protected def bafSegments: ValuedGenome[_] = bafSegVG
}
