package legacy.bd.nexus.process

import scala.collection.JavaConverters._

import legacy.bd.cgh.{ChromosomeRegion, ValuedGenome, ValuedRegions}
import legacy.bd.cgh.model.{OrganismInfo, ValuedRegionList, ValuedRegionLists}
import legacy.bd.framework.ProgressDone

/**
 * Segments log-ratio probes into stretches of constant level. Probes more than maxContiguousSpacing
 * bp apart are never in one segment; a block of fewer than minProbesPerSegment such probes is no
 * segment. Within such a block the probes are split where the level
 * changes significantly (ChangePoints.segment, at least minProbesPerSegment probes a segment);
 * then neighbouring segments with the same call are joined. A segment's value is the mean log
 * ratio of its probes; its bounds are its outer probes when innerProbesBound is set, else the
 * midpoints to the neighbouring segments' probes.
 */
class Fasst2Segmenter(maxContiguousSpacing: Double, significanceThreshold: Double, minProbesPerSegment: Int,
                      innerProbesBound: Boolean, caller: GenderSpecificCaller) {
  import ChangePoints._

  /** Significance a segment called only as a mosaic change must reach against its neighbours. */
  protected def mosaicCnStringency: Double = 1.0

  def segment(org: OrganismInfo, v: ValuedRegionList[java.lang.Double], p: ProgressDone): ValuedRegionList[java.lang.Double] = {
    val genome = new ValuedGenome(org, v)
    val chroms = genome.availableChromosomes.asScala.toSeq.map { c =>
      (c.intValue, genome.get(c).asScala.filterNot(_.getValue.isNaN).toArray)
    }
    val sigma = noise(chroms.map(_._2.map(_.getValue.doubleValue)))
    val result = ValuedRegionLists.create[java.lang.Double](org)
    for ((c, probes) <- chroms) {
      val (starts, ends, lr) = (probes.map(_.start), probes.map(_.end), probes.map(_.getValue.doubleValue))
      for (block <- blocks(starts, ends, maxContiguousSpacing) if block._2 - block._1 >= minProbesPerSegment) {
        val tests = block._2 - block._1 - 1
        val segStarts = block._1 +: cuts(lr, block._1, block._2, minProbesPerSegment, sigma, significanceThreshold)
        def region(s: Seg) = new ChromosomeRegion(org, c, starts(s._1), ends(s._2 - 1))
        def weak(segs: IndexedSeq[Seg], k: Int) = {
          val s = segs(k)
          if (caller.isMosaic(region(s), mean(lr, s)) && !significant(lr, segs, k, sigma, tests, mosaicCnStringency)) Some(lr)
          else None
        }
        for (s <- join(segStarts.zip(segStarts.tail :+ block._2).toIndexedSeq, weak, (s: Seg) => caller.call(region(s), mean(lr, s)))) {
          val (start, end) = bounds(starts, ends, s, block, innerProbesBound)
          result.add(ValuedRegions.create(org, c, start, end, java.lang.Double.valueOf(mean(lr, s))))
        }
      }
    }
    result.extract()
  }
}

/**
 * FASST2 segmentation with mosaic calls: a segment called only as a mosaic change is kept only
 * when it differs from its neighbours at mosaicCnStringency, else it joins the closer one.
 */
class Fasst3Segmenter(maxContiguousSpacing: Double, significanceThreshold: Double, minProbesPerSegment: Int,
                      innerProbesBound: Boolean, caller: GenderSpecificCaller, override protected val mosaicCnStringency: Double)
  extends Fasst2Segmenter(maxContiguousSpacing, significanceThreshold, minProbesPerSegment, innerProbesBound, caller)
