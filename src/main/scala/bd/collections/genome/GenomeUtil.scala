package bd.collections.genome

object GenomeUtil {
  /**
   * Mean and sample variance of all bins of one genome pooled.
   */
  def meanVariance(xs: IndexedSeq[IndexedSeq[Int]]): (Double, Double) = {
    val n = xs.map(_.size).sum
    val mean = xs.map(_.map(_.toDouble).sum).sum / n
    val variance = xs.map(_.map(x => (x - mean) * (x - mean)).sum).sum / (n - 1)
    (mean, variance)
  }
}
