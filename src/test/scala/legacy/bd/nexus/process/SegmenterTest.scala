/*
 * Runs the FASST2, FASST3 and SNP FASST2 segmenters on seeded random probes and checks segment
 * starts, levels and calls. probes and the SNP test draw from a fixed-seed Random, so the expected
 * bounds are the same on every run. thresholds holds eleven caller values, unpacked in constructor
 * order into the callers. Each segmenter works with a caller that is given fixed sample and
 * control genders.
 */
package legacy.bd.nexus.process

import scala.collection.JavaConverters._
import scala.util.Random

import org.junit.Assert._
import org.junit.Test

import legacy.bd.cgh.TestOrganism.organism
import legacy.bd.cgh.{ValuedGenome, ValuedRegions}
import legacy.bd.cgh.model.{Gender, ValuedRegionLists}
import legacy.bd.cgh.segment.CNSnpValue
import legacy.bd.framework.AbsorbingProgressDone

class SegmenterTest {
  private val selector = AbstractSegmentCaller.standardNormalizationSelector
  /**
   * The order matches the SegmentCaller constructors: high gain, gain, loss, big loss and male sex
   * chromosome big loss, then 0:2, 1:1, 2:1, 2:2, 3:1 and 4:1.
   */
  private def thresholds = (0.6, 0.2, -0.2, -1.0, -1.0, -1.0, 0.2, 0.2, -0.2, 1.2, 1.7)

  /** 2000 probes 5 kb apart on chr1 (a gain of 0.4 at probes 500-599, a loss of -0.5 at 1200-1299) and on flat chr2. */
  private def probes = {
    val random = new Random(7)
    val builder = ValuedRegionLists.create[java.lang.Double](organism)
    // Probe i spans i × 5000 + 1 to i × 5000 + 60.
    for (c <- 0 to 1; i <- 0 until 2000) {
      val level = if (c == 1) 0 else if (i >= 500 && i < 600) 0.4 else if (i >= 1200 && i < 1300) -0.5 else 0
      builder.add(ValuedRegions.create(organism, c, i * 5000 + 1, i * 5000 + 60, java.lang.Double.valueOf(level + 0.15 * random.nextGaussian)))
    }
    builder.extract()
  }

  @Test def fasst2AndFasst3FindTheGainAndLossOnly(): Unit = {
    val (hg, g, l, bl, mbl, m02, m11, m21, m22, m31, m41) = thresholds
    val simple = new GenderSpecificCaller(new SimpleSegmentCaller(hg, g, l, bl, mbl, m02, m11, m21, m22, m31, m41, selector),
      Gender.Female, Gender.Female, true)
    val mosaic = new GenderSpecificCaller(new MosaicSegmentCaller(hg, g, l, bl, mbl, m02, m11, m21, m22, m31, m41, selector, 1.0, 0.2),
      Gender.Female, Gender.Female, true)
    // The segment methods are turned into functions so both run on the same arguments in one loop.
    for (segmenter <- Seq(new Fasst2Segmenter(1e6, 5e-7, 3, false, simple).segment _,
                          new Fasst3Segmenter(1e6, 5e-7, 3, false, mosaic, 1e-12).segment _)) {
      // probes is a def, so each call rebuilds the same data from seed 7.
      val segs = segmenter(organism, probes, new AbsorbingProgressDone).asScala.toList
      // bounds at the midpoints between the last probe of one segment and the first of the next
      assertEquals(List((0, 1), (0, 2497531), (0, 2997531), (0, 5997531), (0, 6497531), (1, 1)),
        segs.map(s => (s.chromosome, s.start)))
      // segs(1) is the gain and segs(3) the loss; each must come within 0.05 of its true level.
      assertEquals(0.4, segs(1).getValue, 0.05)
      assertEquals(-0.5, segs(3).getValue, 0.05)
      // Only the gain and the loss get calls, so the three flat pieces of chr1 and all of chr2
      // give none.
      assertEquals(List(1, -1), simple.call(segmenter(organism, probes, new AbsorbingProgressDone), null).asScala.map(_.getValue.intValue))
    }
  }

  @Test def snpFasst2FindsTheLoh(): Unit = {
    val random = new Random(3)
    val merged = ValuedRegionLists.create[CNSnpValue](organism)
    val snps = ValuedRegionLists.create[java.lang.Double](organism)
    for (i <- 0 until 2000) {
      // two in five SNPs heterozygous (AB), none at probes 801-1099
      val genotype = if (i > 800 && i < 1100) i % 2 else if (i % 5 < 2) 0.5 else i % 5 / 4
      // The noisy B allele frequency is clamped to the range 0 to 1.
      val baf = math.max(0, math.min(1, genotype + 0.03 * random.nextGaussian))
      merged.add(ValuedRegions.create(organism, 0, i * 5000 + 1, i * 5000 + 60, new CNSnpValue(0.15 * random.nextGaussian, baf)))
      snps.add(ValuedRegions.create(organism, 0, i * 5000 + 1, i * 5000 + 60, java.lang.Double.valueOf(baf)))
    }
    val (hg, g, l, bl, mbl, m02, m11, m21, m22, m31, m41) = thresholds
    val cnCaller = new SimpleSegmentCaller(hg, g, l, bl, mbl, m02, m11, m21, m22, m31, m41, selector)
    val params = new CNLOHParameters(1e6, 3, true, 5e-7, new CNSnpCaller(cnCaller, 0.4, 500000, 0), 0.8, 0.85)
    val caller = new GenderSpecificSnpCaller(params, Gender.Male, Gender.Female, true)

    val segs = new SnpFasst2Segmenter(caller).segment(organism, merged.extract(), new AbsorbingProgressDone)
    // Rounding twice the frequency gives 0, 0.5 or 1. The LOH segment starts at probe 801's start
    // (4005001), and the next segment starts at probe 1100's (5500001).
    assertEquals(List((1, 0.5), (4005001, 1.0), (5500001, 0.5)),
      segs.asScala.toList.map(s => (s.start, math.rint(s.getValue.balleleFreq * 2) / 2)))
    val calls = caller.call(segs, null, new ValuedGenome(snps.extract()))
    // first holds no copy number call; second holds one LOH call from probe 801's start to probe
    // 1099's end (5495060).
    assertTrue(calls.first.isEmpty)
    assertEquals(List((4005001, 5495060, 1)), calls.second.asScala.toList.map(c => (c.start, c.end, c.getValue.intValue)))
  }
}
