package bd.nexus.operations

import scala.collection.JavaConverters._

import legacy.bd.cgh.ValuedGenome
import legacy.bd.cgh.model.ValuedRegionList
import legacy.bd.nexus.process.CNSnpCaller

/**
 * B-allele frequency quality: the robust spread (1.4826 × median absolute deviation) of the folded
 * B-allele frequencies of heterozygous SNPs outside called regions; lower is better.
 *
 * @param zygosityThresholds holds "Homozygous Value Threshold" (0.8 when absent): folded values from
 *                           it are homozygous
 */
class BafQC(zygosityThresholds: java.util.Map[String, String]) {
  private val homozValueThresh = Option(zygosityThresholds.get("Homozygous Value Threshold")).fold(0.8)(_.toDouble)

  def getQuality(snpProbes: ValuedRegionList[java.lang.Double], calls: ValuedGenome[_]): Double = {
    val het = snpProbes.asScala.filter(p => calls == null || calls.getOverlapping(p.getRegion).isEmpty)
      .map(p => CNSnpCaller.folded(p.getValue.doubleValue)).filter(_ < homozValueThresh).toArray
    if (het.isEmpty) Double.NaN else { val m = BafQC.median(het); 1.4826 * BafQC.median(het.map(b => math.abs(b - m))) }
  }
}

private object BafQC {
  def median(x: Array[Double]): Double = { val s = x.sorted; (s((s.length - 1) / 2) + s(s.length / 2)) / 2 }
}
