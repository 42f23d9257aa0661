package legacy.bd.nexcommon.operations

import org.apache.commons.math.analysis.interpolation.LoessInterpolator

/**
 * Locally weighted regression (lowess) of y on x.
 */
object Lowess {
  /**
   * The fit evaluated at each of at: y is averaged per distinct x, smoothed with the given span
   * (fraction of the points used for each local fit), and interpolated linearly between the
   * fitted points. NaN outside the fitted range or when fewer than three distinct x are given.
   */
  def fit(x: Array[Double], y: Array[Double], span: Double, at: Array[Double]): Array[Double] = {
    val byX = x.indices.filter(i => !x(i).isNaN && !x(i).isInfinite && !y(i).isNaN && !y(i).isInfinite)
      .groupBy(x(_)).toArray.sortBy(_._1)
    if (byX.length < 3) return at.map(_ => Double.NaN)
    val xs = byX.map(_._1)
    val means = byX.map { case (_, is) => is.map(y).sum / is.size }
    val fitted = new LoessInterpolator(math.min(1.0, math.max(span, 3.0 / xs.length)), 2).smooth(xs, means)
    at.map { v =>
      val i = java.util.Arrays.binarySearch(xs, v)
      if (i >= 0) fitted(i)
      else if (v.isNaN || -i - 1 == 0 || -i - 1 == xs.length) Double.NaN
      else {
        val hi = -i - 1
        val t = (v - xs(hi - 1)) / (xs(hi) - xs(hi - 1))
        fitted(hi - 1) + t * (fitted(hi) - fitted(hi - 1))
      }
    }
  }
}
