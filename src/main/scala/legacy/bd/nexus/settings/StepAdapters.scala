package legacy.bd.nexus.settings

import scala.collection.JavaConverters._

import legacy.bd.cgh.model.ValuedRegionList
import legacy.bd.nexcommon.settings.{AbstractOperationType, StepAdapter}
import legacy.bd.nexus.operations.{CghNormalization, QCOperation}

/** Platform-independent steps; each call builds a new adapter. */
object StepAdapters {

  def qcOperationStepAdapter: StepAdapter[QCOperation] = new StepAdapter[QCOperation]("Robust Variance Sample QC Calculation",
    new AbstractOperationType[QCOperation]("Robust Variance") {
      def getOperation(): QCOperation = new RobustVariance
    })

  def nomalizationStepAdapter(): StepAdapter[CghNormalization] = new StepAdapter[CghNormalization]("Normalization",
    new AbstractOperationType[CghNormalization]("Lowess") {
      def getOperation(): CghNormalization = new CghNormalization
    })
}

/**
 * Robust variance of the probe log ratios: the squared robust spread (1.4826 × median absolute
 * deviation) of the differences between successive probes of a chromosome, halved; lower is
 * better. NaN with fewer than two such probes.
 */
private class RobustVariance extends QCOperation {
  def getQuality(lrr: ValuedRegionList[java.lang.Double]): Double = {
    val probes = lrr.asScala.filterNot(_.getValue.isNaN).toSeq
    val diffs = probes.zip(probes.drop(1)).collect { case (a, b) if a.chromosome == b.chromosome => b.getValue - a.getValue }
    def median(x: Seq[Double]) = { val s = x.sorted; (s((s.size - 1) / 2) + s(s.size / 2)) / 2 }
    if (diffs.isEmpty) Double.NaN
    else { val m = median(diffs); val sd = 1.4826 * median(diffs.map(d => math.abs(d - m))); sd * sd / 2 }
  }
}
