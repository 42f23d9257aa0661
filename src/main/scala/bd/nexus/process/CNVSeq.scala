/*
 * Compares two genomes' binned read counts bin by bin, giving one array of doubles per chromosome.
 * Each genome's mean and variance feed a Geary-Hinkley transform, which turns a count ratio into a
 * roughly standard normal score and then a two-sided p-value. processLRP also returns normalized
 * log2 ratios.
 */
package bd.nexus.process

import bd.collections.genome.GenomeUtil
import bd.collections.primitive.PrimitiveBuffer
import org.apache.commons.math.distribution.NormalDistributionImpl

object CNVSeq {

  def process(binSize: Int, y: Map[String, IndexedSeq[Int]],
              x: Map[String, IndexedSeq[Int]]) = {

    // Mean and variance of each genome
    val (ym, yv) = GenomeUtil.meanVariance(y.values.toIndexedSeq)
    val (xm, xv) = GenomeUtil.meanVariance(x.values.toIndexedSeq)
    val ndist = new NormalDistributionImpl(0.0, 1.0)

    // z = xm / ym gives a score of 0.
    def gearyHinkleyTransform(z: Double) =
      (ym * z - xm) / math.sqrt(yv * z * z + xv)

    def pvalue(a: Int, b: Int) = {

      if (a > 0 && b > 0) {
        val z = a.toDouble / b.toDouble
        val t = gearyHinkleyTransform(z)
        val phi = ndist.cumulativeProbability(t)
        // If either count is zero or negative, the result is NaN. Otherwise, t = 1.96 gives phi ≈
        // 0.975, so p ≈ 0.05.
        if (t >= 0) 2 * (1 - phi) else 2 * phi
      } else {
        Double.NaN
      }

    }

    // Loops over the length of the first sequence. Any chromosome key of y that x lacks makes the
    // lookup below throw.
    def allPValues(x: IndexedSeq[Int], y: IndexedSeq[Int]) = {
      val result = new PrimitiveBuffer.ofDouble(x.size)
      var i = 0
      while (i < x.size) {
        result.append(pvalue(y(i), x(i)))
        i += 1
      }
      result.extract()
    }

    // Calculate the p-values
    y.keys.map(chrom => (chrom, y(chrom), x(chrom))).
      map { case(chrom, ys, xs) =>
      (chrom, allPValues(ys, xs))}.
      toMap
  }


  def processLRP(binSize: Int, x_Test: Map[String, IndexedSeq[Int]],
                 y_Normal: Map[String, IndexedSeq[Int]]) = {

    val LOG10_2 = math.log10(2.0)

    val (xm, xv) = GenomeUtil.meanVariance(x_Test.values.toIndexedSeq)
    val (ym, yv) = GenomeUtil.meanVariance(y_Normal.values.toIndexedSeq)
    // Scales raw ratios so that z = xm / ym maps to 1.
    val zTOr = ym / xm
    val ndist = new NormalDistributionImpl(0.0, 1.0)

    def gearyHinkleyTransform(z: Double) =
      (ym * z - xm) / math.sqrt(yv * z * z + xv)

    def pvalue(a: Int, b: Int) = {

      if (a > 0 && b > 0) {
        val z = a.toDouble / b.toDouble
        val t = gearyHinkleyTransform(z)
        val phi = ndist.cumulativeProbability(t)
        // For positive means, this picks the same tail as checking t >= 0.
        if (z * zTOr >= 1) 2 * (1 - phi) else 2 * phi
      } else {
        Double.NaN
      }

    }

    def lrat(a: Int, b: Int) = {
      if (a > 0 && b > 0) {
        // Log2 via log10: a = 20, b = 10 and zTOr = 0.5 give log2(1) = 0.
        math.log10(a.toDouble / b.toDouble * zTOr) / LOG10_2
      } else {
        Double.NaN
      }
    }

    def allPValues(x: IndexedSeq[Int], y: IndexedSeq[Int]) = {
      val result = new PrimitiveBuffer.ofDouble(x.size)
      var i = 0
      while (i < x.size) {
        result.append(pvalue(x(i), y(i)))
        i += 1
      }
      result.extract()
    }

    def allLogRatios(x: IndexedSeq[Int], y: IndexedSeq[Int]) = {
      val result = new PrimitiveBuffer.ofDouble(x.size)
      var i = 0
      while (i < x.size) {
        result.append(lrat(x(i), y(i)))
        i += 1
      }
      result.extract()
    }

    // Every test chromosome must also be a key of y_Normal.
    val pvals = x_Test.keys.map(chrom => (chrom, x_Test(chrom), y_Normal(chrom))).
      map { case(chrom, xs, ys) =>
      (chrom, allPValues(xs, ys)) }.
      toMap

    val lrats = x_Test.keys.map(chrom => (chrom, x_Test(chrom), y_Normal(chrom))).
      map { case(chrom, xs, ys) =>
      (chrom, allLogRatios(xs, ys)) }.
      toMap

    (pvals, lrats)
  }


}
