/*
 * Decides whether a sample is male from the median of one sex chromosome's values, and records the
 * result on the Sample. AbstractGenderDetection.apply clears the estimate attribute, runs the
 * subclass's autoDetectMale, stores any call as the estimate, and sets the gender factor only when
 * the sample has none. Medians come from a randomized quickselect over column 2 of a chromosome
 * table. The factory objects build a chrY test, a chrX test, or a Y-then-X test.
 */
package bd.nexus.operations

import annotation.tailrec
import bd.domainentities.core.{DNASampleData, Sample}
import legacy.bd.cgh.model.OrganismInfo
import scala.util.Random
import bd.nexus.CallThresholds
import bd.collections.tbl.Tbl
import bd.collections.genome.GenomeData

trait GenderDetection {
  def apply(org: OrganismInfo, sample: Sample, data: GenomeData): Option[Boolean]
}

abstract class AbstractGenderDetection extends GenderDetection {

  def setEstimatedGender(sample: Sample, value: String): Unit = {
    sample.dnaData.updateAttributes(Map(DNASampleData.ESTIMATED_GENDER -> value))
  }

  override def apply(org: OrganismInfo, sample: Sample, data: GenomeData): Option[Boolean] =
  {
    // Clearing first means a run with no call leaves an empty estimate, not one from an earlier
    // run.
    setEstimatedGender(sample, "")
    val result: Option[Boolean] = autoDetectMale(org, data)
    val genderOpt = sample.gender
    result match  {
      case Some(x) =>
        setEstimatedGender(sample, if (x) Sample.MALE else Sample.FEMALE)
      case None =>
    }
    // only report a detected gender when the sample has none set
    genderOpt match {
      case None =>
        result match {
          case Some(x) =>
            sample.updateFactors(Map(Sample.GENDER -> (if (x) Sample.MALE else Sample.FEMALE)))
          case None =>
        }
        result
      // An existing gender wins: the estimate attribute is still written, but None is returned and
      // the factor is untouched.
      case Some(x) =>
        None
    }
  }

  /**
   * An empty sequence throws, since Random.nextInt(0) is invalid.
   */
  def chooseRandomPivot(arr: IndexedSeq[Float]): Float = arr(Random.nextInt(arr size))

  @tailrec
  private def findKMedian(arr: IndexedSeq[Float], k: Int, choosePivot: IndexedSeq[Float] => Float): Float = {
    val a = choosePivot(arr)
    val (s, b) = arr partition (a >)
    if (s.size == k) a
    else if (s.nonEmpty) {
      if (s.size < k) findKMedian(b, k - s.size, choosePivot)
      else findKMedian(s, k, choosePivot)
    } else {
      val (s, b) = arr partition (a ==)
      if (s.size > k) a
      else findKMedian(b, k - s.size, choosePivot)
    }
  }

  /**
   * Even sizes give the lower median: for 1,2,3,4, k = 1 and the result is 2.
   */
  def findMedian(arr: IndexedSeq[Float], choosePivot: IndexedSeq[Float] => Float) = {
    findKMedian(arr, (arr.size - 1) / 2, choosePivot)
  }

  def calcMedian(tblOpt: Option[Tbl]): Option[Double] =
  {
    tblOpt match {
      case Some(tbl) =>
        val values = tbl.col(2)
        val median = findMedian(values, chooseRandomPivot _)
        Some(median)
      case None =>
        None
    }
  }

  def autoDetectMaleY(isEnabled: Boolean, threshold: Double, org: OrganismInfo, gd: GenomeData): Option[Boolean] =
  {
    if (isEnabled)  {
      val y = gd.chroms.find(_._1.equalsIgnoreCase("chrY"))
      val v = calcMedian(y.map(_._2))
      // With a threshold of -2.0, a median of -0.5 is male and -3.0 is female; no chrY gives None.
      if (v.isDefined) Some(v.get > threshold) else None
    }
    else None
  }

  def autoDetectMaleX(isEnabled: Boolean, callThresholds: CallThresholds, org: OrganismInfo, gd: GenomeData): Option[Boolean] =
  {
    if (isEnabled) {
      val x = gd.chroms.find(_._1.equalsIgnoreCase("chrX"))
      val xProbeMedian = calcMedian(x.map(_._2))
      if (xProbeMedian.isDefined) {
        // A chrX median below the loss threshold counts as male.
        val isMale = xProbeMedian.get < callThresholds.loss
        Some(isMale)
      } else None
    }
    else None
  }

  def autoDetectMale(org: OrganismInfo, gd: GenomeData) : Option[Boolean]
}

object GenderDetectionY {
  val ILLUMINA_THRESHOLD = -2.0
  val AFFY_THRESHOLD = -1.1
  val MSR_MALE_THRESHOLD = -4.0
  val SR_THRESHOLD = -4.5

  def impl(isEnabled: Boolean, threshold: Double): GenderDetection = {
    new AbstractGenderDetection {
      def autoDetectMale(org: OrganismInfo, gd: GenomeData): Option[Boolean] =
        autoDetectMaleY(isEnabled, threshold, org, gd)
    }
  }
}

object GenderDetectionX {

  def impl(isEnabled: Boolean, callThresholds: CallThresholds): GenderDetection = {
    new AbstractGenderDetection {
      def autoDetectMale(org: OrganismInfo, gd: GenomeData): Option[Boolean] =
        autoDetectMaleX(isEnabled, callThresholds, org, gd)
    }
  }
}

object GenderDetectionYthenX {

  def impl(isEnabled: Boolean, yThreshold: Double, callThresholds: CallThresholds): GenderDetection = {
    new AbstractGenderDetection {
      def autoDetectMale(org: OrganismInfo, gd: GenomeData): Option[Boolean] =
      {
        // Runs the Y test when chroms contains "chrY", otherwise the X test.
        if (gd.chroms.contains("chrY")) autoDetectMaleY(isEnabled, yThreshold, org, gd)
        else autoDetectMaleX(isEnabled, callThresholds, org, gd)
      }
    }
  }
}
