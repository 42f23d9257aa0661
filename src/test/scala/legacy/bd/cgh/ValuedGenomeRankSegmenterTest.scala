/*
 * Tests the rank segmenter on made-up chr1 probes, one 100 bp probe per level. segment runs the
 * segmenter on them and rounds each value to two decimals so tuples compare exactly. Each case is
 * run with bounds at the inner probes and with bounds placed between probes.
 */
package legacy.bd.cgh

import scala.collection.JavaConverters._

import org.junit.Assert._
import org.junit.Test

import legacy.bd.cgh.TestOrganism.organism
import legacy.bd.cgh.model.ValuedRegionLists
import legacy.bd.framework.AbsorbingProgressDone

class ValuedGenomeRankSegmenterTest {

  // probes every 1000 bp from 1000 on chr1, alternating +-0.05 around each level
  private def probes(levels: Seq[Double], gapAfter: Int = -1) = {
    val builder = ValuedRegionLists.create[java.lang.Double](organism)
    for ((level, i) <- levels.zipWithIndex) {
      // Probe i starts at 1000 × (i + 1); with gapAfter = 19, probe 20 moves from 21000 to
      // 1021000.
      val pos = 1000 * (i + 1) + (if (gapAfter >= 0 && i > gapAfter) 1000000 else 0)
      builder.add(ValuedRegions.create(organism, 0, pos, pos + 99, java.lang.Double.valueOf(level + (if (i % 2 == 0) 0.05 else -0.05))))
    }
    builder.extract()
  }

  private def segment(innerProbesBound: Boolean, levels: Seq[Double], gapAfter: Int = -1) =
    new ValuedGenomeRankSegmenter(50000, 3, 0.001, innerProbesBound, false)
      .segment(organism, probes(levels, gapAfter), new AbsorbingProgressDone())
      .asScala.map(r => (r.start, r.end, math.round(r.getValue * 100) / 100.0)).toList

  @Test def splitsAtALevelChangeAndTakesMedians(): Unit = {
    val levels = Seq.fill(20)(0.0) ++ Seq.fill(20)(1.0)
    assertEquals(List((1000, 20099, 0.0), (21000, 40099, 1.0)), segment(innerProbesBound = true, levels))
    // With bounds between probes, the break falls between probe 19's end (20099) and probe 20's
    // start (21000): 20549 and 20550.
    assertEquals(List((1000, 20549, 0.0), (20550, 40099, 1.0)), segment(innerProbesBound = false, levels))
  }

  @Test def keepsFlatDataWholeAndBreaksAtWideGaps(): Unit = {
    assertEquals(List((1000, 40099, 0.0)), segment(innerProbesBound = true, Seq.fill(40)(0.0)))
    assertEquals(List((1000, 20099, 0.0), (1021000, 1040099, 0.0)),
      segment(innerProbesBound = false, Seq.fill(40)(0.0), gapAfter = 19))
    // After the ±0.05 shift the values are 0.05, 4.95 and -2.95, so one segment with their median
    // 0.05 is expected.
    assertEquals(List((1000, 3099, 0.05)), segment(innerProbesBound = true, Seq(0.0, 5.0, -3.0)))
  }
}
