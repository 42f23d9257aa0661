package bd.nexus.operations.hrd

import scala.collection.JavaConverters._

import legacy.bd.cgh.{ValuedGenome, ValuedRegion, ValuedRegions}
import legacy.bd.cgh.model.{OrganismInfo, ValuedRegionList, ValuedRegionLists}

/** Merges copy-number and SNP calls into one track whose value is HrdCnSnpMerger.state of both calls. */
class HrdCnSnpMerger(org: OrganismInfo) {

  /**
   * Each chromosome is cut at every call boundary; a piece under any call gets the state of the CN
   * and SNP calls covering it (0 where none), and touching pieces of one state are joined.
   */
  def mergeCnAndSnpTracks(cn: ValuedRegionList[Integer], snp: ValuedRegionList[Integer]): ValuedRegionList[Integer] = {
    val (cnVg, snpVg) = (new ValuedGenome(org, cn), new ValuedGenome(org, snp))
    val result = ValuedRegionLists.create[Integer](org)
    for (c <- (cnVg.availableChromosomes.asScala ++ snpVg.availableChromosomes.asScala).toSeq.sorted) {
      val (cs, ss) = (cnVg.get(c).asScala.toSeq, snpVg.get(c).asScala.toSeq)
      def at(calls: Seq[ValuedRegion[Integer]], pos: Int) =
        calls.find(r => r.start <= pos && pos <= r.end).fold(0)(_.getValue.intValue)
      val cuts = (cs ++ ss).flatMap(r => Seq(r.start, r.end + 1)).distinct.sorted
      val pieces = cuts.zip(cuts.tail).map { case (s, e) => (s, e - 1, HrdCnSnpMerger.state(at(cs, s), at(ss, s))) }
      pieces.filter(_._3 != 0).foldLeft(List.empty[(Int, Int, Int)]) {
        case ((s, e, v) :: done, (s2, e2, v2)) if v == v2 && s2 == e + 1 => (s, e2, v) :: done
        case (done, p) => p :: done
      }.reverse.foreach { case (s, e, v) => result.add(ValuedRegions.create(org, c, s, e, Integer.valueOf(v))) }
    }
    result.extract()
  }
}

object HrdCnSnpMerger {
  /** 10 × CN call + SNP call, e.g. -9 = loss with AOH, 12 = gain with allelic imbalance. */
  def state(cnCall: Int, snpCall: Int): Int = 10 * cnCall + snpCall
  def cnCall(state: Int): Int = Math.floorDiv(state, 10)
  def snpCall(state: Int): Int = Math.floorMod(state, 10)
}
