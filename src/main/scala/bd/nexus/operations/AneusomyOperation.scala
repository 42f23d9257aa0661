package bd.nexus.operations

import org.apache.commons.math.stat.descriptive.moment.Variance
import bd.collections.genome.GenomeData
import bd.domainentities.core.{AneusomyCall, AneusomyCalls, AneusomyGenomeCalls, DNASampleData, Sample}
import bd.nexus.SampleDataConverter
import CnFractionUtil._
import bd.nexus.operations.AneusomyOperation.AneusomyChrDataHelper
import legacy.bd.cgh.model.{ChromosomeInfo, Gender, OrganismInfo}
import legacy.bd.cgh.ValuedGenome

import scala.collection.mutable
import org.apache.commons.math.distribution._

object AneusomyOperation {

  /** A helper class for storing chromsome data relevant for CNV calling. */
  case class AneusomyChrDataHelper(chrInfo: ChromosomeInfo, chrPloidy: Int,
                                   chrProbeMids: Array[Int], chrProbeVals: Array[Double])
  private val MIN_ST_DEV_FOR_P_VAL = 0.000000001

}

/** This class takes in probe data for a specified sample and computes aneusomies for the entire sample. */
class AneusomyOperation(val wholeChrThresh: Double) {

  /** The primary method to call for this operation. Returns the aneusomies for the sample. */
  def execute(sample: Sample, probes: GenomeData, org: OrganismInfo): Option[AneusomyCalls] = {
    val platform = sample.dnaData.getAttributeVal(DNASampleData.DATATYPE)
    val sampleIsMale = sample.gender.isDefined && sample.gender.get == Gender.Male
    // When no control gender is given, null is passed on to AneusomyCalc.
    val controlGender = if (sample.controlGender.isDefined) sample.controlGender.get else null
    val vg = SampleDataConverter.convertToDoubleValuedGenome(org, Option(probes))
    // The result is always Some.
    Some(computeAneusomies(org, platform, sampleIsMale, controlGender, vg))
  }

  /** Helper method that does the computation and returns the result. */
  protected def computeAneusomies(org: OrganismInfo, platform: String, sampleIsMale: Boolean,
                                  controlGender: Gender, vg: ValuedGenome[Double]): AneusomyCalls = {
    val aneusomiesByChrom = computeAneusomyCalls(org, platform, sampleIsMale, controlGender, vg)
    // This must run after every call exists, because each chromosome's confidence uses the other
    // chromosomes' calls as background.
    val confidenced = computeAneusomyConfidences(org, sampleIsMale, vg, aneusomiesByChrom)
    AneusomyCalls(new AneusomyGenomeCalls(confidenced.toMap))
  }

  /** Compute the initial calls for the sample.  Confidence will be calculated after this step. */
  private def computeAneusomyCalls(org: OrganismInfo, platform: String, sampleIsMale: Boolean, controlGender: Gender,
                                   vg: ValuedGenome[Double]): mutable.Map[String, AneusomyCall] = {
    val aneusomiesByChrom = mutable.Map[String, AneusomyCall]()
    for (chr <- getValidChromosomes(org, vg)) {
      val chrData = extractChrData(chr, vg, org, sampleIsMale)
      val aneusomyCalc = new AneusomyCalc(org, chr, platform, controlGender, chrData.chrProbeMids, chrData.chrProbeVals)
      val aneusomy = computeWholeChromAneusomy(chrData.chrInfo, chrData.chrPloidy, aneusomyCalc)
      aneusomiesByChrom.put(chr, aneusomy)
    }
    aneusomiesByChrom
  }

  private def computeAneusomyConfidences(org: OrganismInfo, sampleIsMale: Boolean, vg: ValuedGenome[Double],
                                         aneusomiesByChrom: mutable.Map[String, AneusomyCall]) : mutable.Map[String, AneusomyCall] = {
    for (chr <- getValidChromosomes(org, vg)) {
      val chrPloidy = calcChrPloidy(sampleIsMale, org.getChromosome(chr))
      // Both passes use the same chromosome filter, so every key looked up here was stored in the
      // first pass.
      val aneusomyCall: AneusomyCall = aneusomiesByChrom(chr)
      //the background data is only relevant for copy-neutral calls
      val backgroundCalls = Seq((aneusomiesByChrom - chr).toMap)
      val confidence = computeConfidence(
        org, chrPloidy, wholeChrThresh,  aneusomyCall, backgroundCalls)
      // This changes the call object in place, and the same map is returned.
      aneusomiesByChrom(chr).confidence = confidence
    }
    aneusomiesByChrom
  }

  /** Determine valid chromosomes for calculations */
  protected def getValidChromosomes(org: OrganismInfo, vg: ValuedGenome[Double]): Array[String] = {
    vg.orderedChromosomes().filter(shouldRunChrom(org, _))
  }

  /** Compute the confidence of an aneusomy call against the background calls. */
  def computeConfidence(org: OrganismInfo, chrPloidy: Int, threshold: Double,
                        aneusomyCall: AneusomyCall, backgroundCalls: Seq[Map[String, AneusomyCall]]): Double = {
    val cnMedian = aneusomyCall.estimateCopyNum()
    val baseline = getBaseline(aneusomyCall, threshold)
    val stDev = calcCnMedianStDev(org, backgroundCalls)
    computePValueComplement(chrPloidy, baseline, cnMedian, stDev)
  }

  private def shouldRunChrom(org: OrganismInfo, chrName: String) = {
    !org.getChromosome(chrName).isM
  }

  /** Acrocentric chroms do not have data in the p arm. */
  protected def shouldUsePArm(chrInfo: ChromosomeInfo): Boolean = {
    !chrInfo.isAcrocentric
  }

  protected def computeWholeChromAneusomy(chrInfo: ChromosomeInfo, chrPloidy: Int, aneusomyCalc: AneusomyCalc): AneusomyCall = {
    // Acrocentric chromosomes start the region at the centromere, not the chromosome start.
    val regStart = if (shouldUsePArm(chrInfo)) chrInfo.minStart else chrInfo.centromereLocation
    aneusomyCalc.computeAneusomyForReg(chrPloidy, regStart, chrInfo.maxEnd, wholeChrThresh)
  }

  /** This method is used to get a baseline for the confidence function. */
  protected def getBaseline(calls: AneusomyCall, thresh: Double): Double = {
    // For a neutral call, confidence grows with distance from the aneusomy threshold. For an
    // aneusomic call, it grows with distance from the expected ploidy.
    if (calls.aneusomy == 0) {
      thresh
    } else 0.0
  }

  /*
   * Compute 1.0 - (the pVal), where the pVal is computed from the Z-score of the observed copy-number median and
   * the estimated copy-number median and standard deviation of the background distribution.
   */
  private def computePValueComplement(chrPloidy: Int, baseline: Double, cnMedian: Double, stDev: Double): Double = {
    //compute the distance from the adjusted median (if there is any aneusomy, the distribution center is adjusted
    // to match the threshold set for determining aneusomy).
    val absCnChange = Math.abs(cnMedian - chrPloidy)
    // Worked example: ploidy 2 and a neutral call with threshold 0.3 and median 2.1 give a change
    // of 0.1 and a deviation of 0.2. An aneusomic call with median 2.6 has baseline 0, so the
    // deviation is 0.6.
    val absDevFromBaseline = Math.abs(absCnChange - baseline)
    // The floor keeps the standard deviation positive when every background median is identical or
    // only one exists, which gives a variance of 0.
    val dist = new NormalDistributionImpl(0, Math.max(stDev, AneusomyOperation.MIN_ST_DEV_FOR_P_VAL))
    // The deviation is never negative, so this CDF of a zero-centred normal always lies in [0.5,
    // 1.0].
    dist.cumulativeProbability(absDevFromBaseline)
  }

  protected def calcChrPloidy(sampleIsMale: Boolean, chrInfo: ChromosomeInfo): Int = {
    if (sampleIsMale && chrInfo.isXorY) 1 else 2
  }

  /** Calculate the standard deviation for the copy-number median. */
  protected def calcCnMedianStDev(org: OrganismInfo, backgroundDatas: Seq[Map[String, AneusomyCall]]): Double = {
    //extract the background copy-number medians, so long as the background copy-number call is neutral
    val backgroundCnMedians = for {
      bgData <- backgroundDatas
      (chr, aneusomyChromCalls) <- bgData
      // Only neutral autosomal calls feed the spread, so sex chromosomes with ploidy 1 do not
      // widen it.
      if aneusomyChromCalls.aneusomy == 0 && org.getChromosome(chr).isAutosome
    } yield aneusomyChromCalls.estimateCopyNum()
    val variance: Double = new Variance().evaluate(backgroundCnMedians.toArray)
    Math.sqrt(variance)
  }

  protected def extractChrData(chr: String, vg: ValuedGenome[Double], org: OrganismInfo, sampleIsMale: Boolean) = {
    val chrInfo: ChromosomeInfo = org.getChromosome(chr)
    // This repeats calcChrPloidy, and both must agree, or calls and confidences use different
    // ploidies.
    val ploidy = if (sampleIsMale && chrInfo.isXorY) 1 else 2
    AneusomyChrDataHelper(chrInfo, ploidy, extractProbeMidpointsInt(vg, chr), extractProbeValuesDouble(vg, chr))
  }
}
