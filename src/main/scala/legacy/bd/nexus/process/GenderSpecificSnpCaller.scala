package legacy.bd.nexus.process

import scala.collection.JavaConverters._

import legacy.bd.cgh.{ChromosomeRegion, ValuedGenome, ValuedRegions}
import legacy.bd.cgh.model.{Gender, ValuedRegionList, ValuedRegionLists}
import legacy.bd.cgh.segment.CNSnpValue
import legacy.bd.util.Pair

/**
 * Copy-number and SNP calls of joint segments for the sample's and the control's gender (null =
 * unknown; the control's is ignored when controlGenderKnown is false).
 */
class GenderSpecificSnpCaller(val lohParams: AbstractCNLOHParameters, sampleGender: Gender, controlGender: Gender,
                              controlGenderKnown: Boolean) {
  private val cn = new GenderSpecificCaller(lohParams.caller.cnCaller, sampleGender, controlGender, controlGenderKnown)
  private val sample = NormalizationSelector.genders(sampleGender, if (controlGenderKnown) controlGender else null)._1

  def cnCall(reg: ChromosomeRegion, lr: Double): Int = cn.call(reg, lr)

  def isMosaicCn(reg: ChromosomeRegion, lr: Double): Boolean = cn.isMosaic(reg, lr)

  /** The SNP call of the region's SNPs; none where the sample has fewer than two copies. */
  def snpCall(reg: ChromosomeRegion, positions: Array[Int], bafs: Array[Double]): Int =
    if (NormalizationSelector.copies(reg.getOrganism, reg, sample) < 2) 0
    else lohParams.caller.snpCall(reg, positions, bafs, lohParams.homozValueThresh, lohParams.homozFreqThresh)

  /**
   * The non-zero copy-number calls (first) and SNP calls (second) of the segments, the SNP calls
   * from the SNPs inside each segment.
   */
  def call(segments: ValuedRegionList[CNSnpValue], probes: ValuedGenome[_],
           snps: ValuedGenome[java.lang.Double]): Pair[ValuedRegionList[Integer], ValuedRegionList[Integer]] = {
    val cnCalls = ValuedRegionLists.create[Integer](segments.getOrganism)
    val snpCalls = ValuedRegionLists.create[Integer](segments.getOrganism)
    for (s <- segments.asScala) {
      val inside = snps.getOverlapping(s.getRegion).asScala.toArray
      val c = cnCall(s.getRegion, s.getValue.cn)
      val snp = snpCall(s.getRegion, inside.map(_.start), inside.map(_.getValue.doubleValue))
      if (c != 0) cnCalls.add(ValuedRegions.create(s.getRegion, Integer.valueOf(c)))
      if (snp != 0) snpCalls.add(ValuedRegions.create(s.getRegion, Integer.valueOf(snp)))
    }
    new Pair(cnCalls.extract(), snpCalls.extract())
  }
}
