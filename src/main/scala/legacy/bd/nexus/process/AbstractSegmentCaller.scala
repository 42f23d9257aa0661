package legacy.bd.nexus.process

import scala.collection.JavaConverters._

import legacy.bd.cgh.ChromosomeRegion
import legacy.bd.cgh.model.{Gender, OrganismInfo}
import legacy.bd.nexus.data.CallConstants

object AbstractSegmentCaller {
  /** Two-channel or reference arrays: log ratios against a control of the control's gender. */
  val standardNormalizationSelector: NormalizationSelector = new ControlNormalizationSelector
  /** Affymetrix-style arrays: log ratios against the sample's own gender. */
  val affyNormalizationSelector: NormalizationSelector = new GenderMatchedNormalizationSelector
  /** Multiscale-reference BAM: log ratios against a reference of the control's gender. */
  val msrNormalizationSelector: NormalizationSelector = new ControlNormalizationSelector
}

/**
 * Calls log ratios by one CnThresholdRun per log-ratio context (subclasses may replace runs):
 *  - 2:2 (autosomes, female chrX against female): big loss, loss, gain, high gain;
 *  - 1:1 (male chrX/Y against male): big loss (0:1) maleSexChrBigLoss, gain (2:1) twoOne,
 *    high gain (3:1) threeOne;
 *  - 2:1 (female chrX against male): big loss maleSexChrBigLoss, loss (1:1) oneOne,
 *    gain (3:1) threeOne, high gain (4:1) fourOne;
 *  - 1:2 (male chrX/Y against female): big loss (0:2) maleSexChrZeroTwo, gain (2:2) twoTwo,
 *    high gain gain.
 * A NaN threshold is never applied; a NaN value or a region without context is not called.
 */
abstract class AbstractSegmentCaller(highGain: Double, gain: Double, loss: Double, bigLoss: Double,
                                     maleSexChrBigLoss: Double, maleSexChrZeroTwo: Double, oneOne: Double,
                                     twoOne: Double, twoTwo: Double, threeOne: Double, fourOne: Double,
                                     normalizationSelector: NormalizationSelector) extends SegmentCallAlgorithm {
  val bigLossThresh: Double = bigLoss
  val lossThresh: Double = loss
  val gainThresh: Double = gain
  val highGainThresh: Double = highGain
  val twoOneThresh: Double = twoOne
  val threeOneTwoOneThresh: Double = threeOne

  private val selector = Option(normalizationSelector).getOrElse(AbstractSegmentCaller.standardNormalizationSelector)

  protected val thresholdRunsByLrContext = new java.util.LinkedHashMap[LogRatioContext, CnThresholdRun]
  thresholdRunsByLrContext.put(LogRatioContext.TWO_TWO, new CnThresholdRun(Array(-2, -1, 0, 1, 2), Array(bigLoss, loss, gain, highGain)))
  thresholdRunsByLrContext.put(LogRatioContext.ONE_ONE, new CnThresholdRun(Array(-2, 0, 1, 2), Array(maleSexChrBigLoss, twoOne, threeOne)))
  thresholdRunsByLrContext.put(LogRatioContext.TWO_ONE,
    new CnThresholdRun(Array(-2, -1, 0, 1, 2), Array(maleSexChrBigLoss, oneOne, threeOne, fourOne)))
  thresholdRunsByLrContext.put(LogRatioContext.ONE_TWO, new CnThresholdRun(Array(-2, 0, 1, 2), Array(maleSexChrZeroTwo, twoTwo, gain)))

  protected def context(reg: ChromosomeRegion, sampleGender: Gender, controlGender: Gender, org: OrganismInfo): LogRatioContext =
    selector.context(org, reg, sampleGender, controlGender)

  def call(value: Double, reg: ChromosomeRegion, sampleGender: Gender, controlGender: Gender, org: OrganismInfo): Int = {
    val run = Option(context(reg, sampleGender, controlGender, org)).map(thresholdRunsByLrContext.get).orNull
    if (run == null || value.isNaN) 0 else run.call(value)
  }

  /** Keys: "Context" (sample:control copies), "Chromosomes", and the name of each call with its threshold. */
  def callThresholds(org: OrganismInfo, sampleGender: Gender, controlGender: Gender): java.util.List[java.util.Map[String, String]] = {
    val byContext = org.chromosomes.toSeq.zipWithIndex.groupBy { case (c, i) =>
      context(new ChromosomeRegion(org, i, c.minStart, c.maxEnd), sampleGender, controlGender, org)
    }
    thresholdRunsByLrContext.asScala.toList.collect { case (ctx, run) if byContext.contains(ctx) =>
      val limits = run.thresholds.indices.filterNot(i => run.thresholds(i).isNaN).map { i =>
        val aberrant = if (math.abs(run.calls(i)) > math.abs(run.calls(i + 1))) run.calls(i) else run.calls(i + 1)
        CallConstants.getCallValueName(aberrant) -> run.thresholds(i).toString
      }
      (Seq("Context" -> ctx.toString, "Chromosomes" -> byContext(ctx).map(_._1.name).mkString(", ")) ++ limits).toMap.asJava
    }.asJava
  }
}
