package bd.nexus.operations.hrd

import scala.collection.JavaConverters._

import legacy.bd.cgh.{ValuedGenome, ValuedRegions}
import legacy.bd.cgh.model.{OrganismInfo, ValuedRegionList, ValuedRegionLists}
import legacy.bd.cgh.segment.CNSnpValue
import legacy.bd.nexus.process.CNSnpCaller
import HrdCnSnpMerger.{cnCall, snpCall}

/**
 * The smoothers of the merged track, one per HRD measure. LST keeps every state and drops segments
 * shorter than its largest gap; LOH keeps LOH (AOH or a CN loss) valued 1, TAI allelic imbalance
 * (any SNP call or a CN loss) valued 2, each dropping events shorter than its minimum size.
 */
object HrdSmootherFactory {
  def createLstSmoother(p: HrdProcessingParameters, org: OrganismInfo, calls: ValuedRegionList[Integer],
                        probes: ValuedGenome[CNSnpValue]): HrdSmoother =
    new HrdSmoother(org, calls, probes, s => s, p.getMaxLstGapSize, p.getMaxLstGapSize)

  def createLohSmoother(p: HrdProcessingParameters, org: OrganismInfo, calls: ValuedRegionList[Integer],
                        probes: ValuedGenome[CNSnpValue]): HrdSmoother =
    new HrdSmoother(org, calls, probes, s => if (snpCall(s) == CNSnpCaller.LOH || cnCall(s) == -1) CNSnpCaller.LOH else 0,
      p.getMinLohEventSize, p.getMaxLohGapSize)

  def createTaiSmoother(p: HrdProcessingParameters, org: OrganismInfo, calls: ValuedRegionList[Integer],
                        probes: ValuedGenome[CNSnpValue]): HrdSmoother =
    new HrdSmoother(org, calls, probes, s => if (snpCall(s) != 0 || cnCall(s) == -1) CNSnpCaller.IMBALANCE else 0,
      p.getMinTaiEventSize, p.getMaxTaiGapSize)
}

/**
 * Values each call by measure (0 drops it), then per chromosome: joins neighbours of one value
 * whose gap is at most maxGap bp or holds no probe, drops regions shorter than minSize, and joins
 * again.
 */
class HrdSmoother(org: OrganismInfo, calls: ValuedRegionList[Integer], probes: ValuedGenome[CNSnpValue],
                  measure: Int => Int, minSize: Int, maxGap: Int) {

  def calculateSmoothed(): ValuedRegionList[Integer] = {
    val byChromosome = new ValuedGenome(org, calls)
    val result = ValuedRegionLists.create[Integer](org)
    for (c <- byChromosome.availableChromosomes.asScala) {
      val measured = byChromosome.get(c).asScala.map(r => (r.start, r.end, measure(r.getValue))).filter(_._3 != 0).toList
      join(c, join(c, measured).filter(r => r._2 - r._1 + 1 >= minSize))
        .foreach { case (s, e, v) => result.add(ValuedRegions.create(org, c, s, e, Integer.valueOf(v))) }
    }
    result.extract()
  }

  private def join(c: Int, regions: List[(Int, Int, Int)]) = regions.foldLeft(List.empty[(Int, Int, Int)]) {
    case ((s, e, v) :: done, (s2, e2, v2)) if v == v2 && (s2 - e - 1 <= maxGap || probes.get(c).getOverlapping(e + 1, s2 - 1).isEmpty) =>
      (s, math.max(e, e2), v) :: done
    case (done, r) => r :: done
  }.reverse
}
