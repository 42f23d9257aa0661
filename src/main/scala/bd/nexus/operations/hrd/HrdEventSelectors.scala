package bd.nexus.operations.hrd

import scala.collection.JavaConverters._

import legacy.bd.cgh.{ValuedGenome, ValuedRegion, ValuedRegions}
import legacy.bd.cgh.model.{OrganismInfo, ValuedRegionList, ValuedRegionLists}
import legacy.bd.cgh.segment.CNSnpValue

/**
 * LST breakpoints, valued 1 and spanning from the end of one segment to the start of the next. An
 * autosome's segments are its calls plus, in each stretch between calls holding probes, a normal
 * segment from the first to the last of those probes. A breakpoint lies between neighbouring
 * segments of different states, at most maxGap bp apart and on the same side of the centromere,
 * both at least minSegment bp long within that side.
 */
class LstEventSelector(maxGap: Int, minSegment: Int) {

  def selectCalls(org: OrganismInfo, calls: ValuedGenome[Integer], probes: ValuedGenome[CNSnpValue]): ValuedRegionList[Integer] = {
    val result = ValuedRegionLists.create[Integer](org)
    for (c <- calls.availableChromosomes.asScala if org.getChromosome(c).isAutosome) {
      val cs = calls.get(c).asScala.map(r => (r.start, r.end, r.getValue.intValue)).toList
      val ps = probes.get(c).asScala.toSeq
      val edges = (0, 0) +: cs.map(r => (r._1, r._2)) :+ (Int.MaxValue, Int.MaxValue)
      val normal = edges.zip(edges.tail).flatMap { case ((_, e), (s, _)) =>
        val inside = ps.filter(p => p.start > e && p.end < s)
        if (inside.isEmpty) None else Some((inside.head.start, inside.last.end, 0))
      }
      val centromere = org.getChromosome(c).centromereLocation
      def long(r: (Int, Int, Int), arm: (Int, Int)) = (r._2 min arm._2) - (r._1 max arm._1) + 1 >= minSegment
      for (Seq(a, b) <- (cs ++ normal).sortBy(_._1).sliding(2);
           arm = if (b._1 < centromere) (0, centromere - 1) else (centromere, Int.MaxValue)
           if a._3 != b._3 && long(a, arm) && long(b, arm) &&
             b._1 - a._2 - 1 <= maxGap && !(a._2 < centromere && centromere <= b._1))
        result.add(ValuedRegions.create(org, c, a._2, b._1, Integer.valueOf(1)))
    }
    result.extract()
  }
}

/** LOH events: the autosomal calls that leave some probe of their chromosome outside. */
class LohEventSelector {
  def selectCalls(org: OrganismInfo, calls: ValuedGenome[Integer], probes: ValuedGenome[CNSnpValue]): ValuedRegionList[Integer] =
    HrdEventSelection.autosomal(org, calls)(r => probes.get(r.chromosome).asScala.exists(p => p.start < r.start || p.end > r.end))
}

/**
 * TAI events: the autosomal calls that lie on one side of the centromere and reach that side's
 * telomere, i.e. no probe of the chromosome lies between them and it.
 */
class TaiEventSelector {
  def selectCalls(org: OrganismInfo, calls: ValuedGenome[Integer], probes: ValuedGenome[CNSnpValue]): ValuedRegionList[Integer] =
    HrdEventSelection.autosomal(org, calls) { r =>
      val (centromere, ps) = (org.getChromosome(r.chromosome).centromereLocation, probes.get(r.chromosome).asScala)
      (r.end < centromere && !ps.exists(_.start < r.start)) || (r.start > centromere && !ps.exists(_.end > r.end))
    }
}

private object HrdEventSelection {
  def autosomal(org: OrganismInfo, calls: ValuedGenome[Integer])(keep: ValuedRegion[Integer] => Boolean): ValuedRegionList[Integer] = {
    val result = ValuedRegionLists.create[Integer](org)
    for (r <- calls.allRegions.asScala if org.getChromosome(r.chromosome).isAutosome && keep(r)) result.add(r)
    result.extract()
  }
}
