/*
 * Tests recentering and term-based trend corrections on a SingleChannel of log ratios. channel
 * places the given values on probes in argument order with an empty second list, and values reads
 * the log ratios back. Recentering must subtract the median of the probes each operation selects,
 * and a correction must first cache its terms from a tab-separated stream and then remove their
 * fitted trend.
 */
package legacy.bd.nexus.operations

import java.io.ByteArrayInputStream

import scala.collection.JavaConverters._

import org.junit.Assert._
import org.junit.Test

import legacy.bd.cgh.{ChromosomeRegion, ValuedRegions}
import legacy.bd.cgh.TestOrganism.organism
import legacy.bd.cgh.model.ValuedRegionLists
import legacy.bd.nexus.process.SingleChannel

class ProbeCorrectionTest {
  /** Probes at 1000 × i on chromosome index c with the given log ratios. */
  private def channel(values: (Int, Double)*) = {
    val lrr = ValuedRegionLists.create[java.lang.Double](organism)
    // Coordinates follow the argument index even when the chromosome changes, so a sixth probe on
    // chrX spans 5001 to 5050.
    for (((c, v), i) <- values.zipWithIndex) lrr.add(ValuedRegions.create(organism, c, 1000 * i + 1, 1000 * i + 50, java.lang.Double.valueOf(v)))
    new SingleChannel(lrr.extract(), ValuedRegionLists.createEmpty(organism))
  }

  private def values(sc: SingleChannel) = sc.lrr.asScala.map(_.getValue.doubleValue).toList

  @Test def recenteringSubtractsTheMedianOfTheChosenProbes(): Unit = {
    val sc = channel(0 -> 0.1, 0 -> 0.3, 0 -> 0.2, 0 -> 0.5, 0 -> 0.25, 22 -> 1.0)
    // the median of the autosomal probes is 0.25
    assertEquals(List(-0.15, 0.05, -0.05, 0.25, 0.0, 0.75), values(new MedianRecenter().getOperation().recenter(sc)).map(v => math.rint(v * 100) / 100))
    assertEquals(values(sc), values(new NoRecenter().getOperation().recenter(sc)))
    val diploid = new DiploidRegionsRecenterOp
    // Region 1 to 2100 on chr1 holds the probes at 1, 1001 and 2001.
    diploid.setDiploidRegions(Seq(new ChromosomeRegion(organism, 0, 1, 2100), null).asJava)
    // the median of the three probes in the region is 0.2
    assertEquals(-0.1, values(diploid.recenter(sc)).head, 1e-9)
  }

  @Test def linearAndQuadraticCorrectionsRemoveTheTermsTrend(): Unit = {
    val terms = Seq(-1.0, 0.0, 1.0, 2.0, 3.0)
    // Line i of the terms file covers the same span as probe i, so each probe gets exactly one
    // term.
    val file = ("chromosome\tstart\tend\tterm" +: terms.zipWithIndex.map { case (t, i) => s"chr1\t${1000 * i + 1}\t${1000 * i + 50}\t$t" }).mkString("\n")
    for ((correction, trend) <- Seq((new LinearCorrection("linear.txt"), (t: Double) => 0.5 * t),
                                    (new QuadraticCorrection("quadratic.txt"), (t: Double) => 0.5 * t - 0.2 * t * t))) {
      // The terms are read only through cacheTerms, so the cache is checked empty before and
      // filled after.
      assertFalse(correction.termsCached())
      correction.cacheTerms(new ByteArrayInputStream(file.getBytes))
      assertTrue(correction.termsCached())
      // the probe without a term (on chrX) is left as it is
      val sc = channel(terms.map(t => 0 -> (0.3 + trend(t))) :+ (22 -> 1.0): _*)
      values(correction.correct(sc)).zip(List.fill(5)(0.3) :+ 1.0).foreach { case (v, e) => assertEquals(e, v, 1e-9) }
    }
  }
}
