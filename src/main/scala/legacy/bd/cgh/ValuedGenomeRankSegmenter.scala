package legacy.bd.cgh

import scala.collection.JavaConverters._

import org.apache.commons.math.special.Erf

import legacy.bd.cgh.model.{OrganismInfo, ValuedRegionList, ValuedRegionLists}
import legacy.bd.framework.ProgressDone

/**
 * Splits probe values into segments of constant level with a rank-sum (Wilcoxon) test.
 *
 * Per chromosome, probes farther apart than maxContiguousSpacing never share a segment. A stretch
 * is split where the rank-sum statistic of its two sides is largest, if that split's two-sided
 * p-value times the number of candidate splits is below significanceThreshold; both sides are
 * then split again. Each side keeps at least minProbesPerSegments probes. A segment's value is the
 * median of its probes. With innerProbesBound a segment spans its own first to last probe;
 * without it, neighbouring segments of a stretch meet halfway between their facing probes. The
 * last flag is not used (its only caller passes false). NaN probes are left out.
 */
class ValuedGenomeRankSegmenter(maxContiguousSpacing: Double, minProbesPerSegments: Int,
                                significanceThreshold: Double, innerProbesBound: Boolean, flag: Boolean) {

  private type Probe = ValuedRegion[java.lang.Double]

  private val minProbes = math.max(1, minProbesPerSegments)

  def segment(organism: OrganismInfo, probes: ValuedRegionList[java.lang.Double],
              progress: ProgressDone): ValuedRegionList[java.lang.Double] = {
    val genome = new ValuedGenome(organism, probes)
    val result = ValuedRegionLists.create[java.lang.Double](organism)
    val chromosomes = genome.availableChromosomes.asScala.toIndexedSeq
    for ((chrom, i) <- chromosomes.zipWithIndex) {
      val values = genome.get(chrom.intValue).asScala.filterNot(_.getValue.isNaN).toIndexedSeq
      for (stretch <- stretches(values)) {
        val segments = split(stretch)
        val bounds = segments.zipWithIndex.map { case (s, k) =>
          if (innerProbesBound) (s.head.start.toLong, s.last.end.toLong)
          else (if (k == 0) s.head.start.toLong else meet(segments(k - 1), s) + 1,
                if (k == segments.size - 1) s.last.end.toLong else meet(s, segments(k + 1)))
        }
        for ((s, (start, end)) <- segments zip bounds)
          result.add(ValuedRegions.create(organism, chrom, start, end, java.lang.Double.valueOf(median(s))))
      }
      progress.setProgress((i + 1.0) / chromosomes.size)
    }
    result.extract()
  }

  private def meet(left: Seq[Probe], right: Seq[Probe]): Long = (left.last.end.toLong + right.head.start) / 2

  /**
   * Runs of probes with no gap wider than maxContiguousSpacing.
   */
  private def stretches(probes: IndexedSeq[Probe]): Seq[IndexedSeq[Probe]] =
    if (probes.isEmpty) Nil
    else {
      val breaks = (1 until probes.size).filter(k => probes(k).start - probes(k - 1).end > maxContiguousSpacing)
      ((0 +: breaks) zip (breaks :+ probes.size)).map { case (a, b) => probes.slice(a, b) }
    }

  private def split(probes: IndexedSeq[Probe]): Seq[IndexedSeq[Probe]] = {
    val n = probes.size
    val candidates = minProbes to n - minProbes
    if (candidates.isEmpty) Seq(probes)
    else {
      val rankSums = ranks(probes.map(_.getValue.doubleValue)).scanLeft(0.0)(_ + _)
      // z of the rank sum of the first k probes against its mean k(n+1)/2
      def z(k: Int) = math.abs(rankSums(k) - k * (n + 1) / 2.0) / math.sqrt(k.toDouble * (n - k) * (n + 1) / 12.0)
      val best = candidates.maxBy(z)
      val p = Erf.erfc(z(best) / math.sqrt(2)) * candidates.size
      if (p < significanceThreshold) split(probes.take(best)) ++ split(probes.drop(best)) else Seq(probes)
    }
  }

  /**
   * 1-based ranks, tied values sharing their mean rank.
   */
  private def ranks(values: IndexedSeq[Double]): IndexedSeq[Double] = {
    val order = values.indices.sortBy(values)
    val result = new Array[Double](values.size)
    var a = 0
    while (a < order.size) {
      var b = a
      while (b + 1 < order.size && values(order(b + 1)) == values(order(a))) b += 1
      for (k <- a to b) result(order(k)) = (a + b) / 2.0 + 1
      a = b + 1
    }
    result
  }

  private def median(probes: Seq[Probe]): Double = {
    val sorted = probes.map(_.getValue.doubleValue).sorted
    val n = sorted.size
    if (n % 2 == 1) sorted(n / 2) else (sorted(n / 2 - 1) + sorted(n / 2)) / 2
  }
}
