package legacy.bd.nexus.process

import legacy.bd.cgh.ChromosomeRegion
import legacy.bd.cgh.model.{Gender, OrganismInfo}

object CNSnpCaller {
  /** SNP call codes. */
  val LOH = 1
  val IMBALANCE = 2

  /** B-allele frequency folded onto 0.5..1. */
  def folded(baf: Double): Double = math.abs(baf - 0.5) + 0.5

  /**
   * Median folded B-allele frequency of the heterozygous SNPs (folded below homozValueThresh); 1
   * when all are homozygous, NaN without SNPs.
   */
  def hetBand(bafs: Seq[Double], homozValueThresh: Double): Double = {
    val het = bafs.filterNot(_.isNaN).map(folded).filter(_ < homozValueThresh).sorted
    if (het.nonEmpty) (het((het.size - 1) / 2) + het(het.size / 2)) / 2 else if (bafs.exists(!_.isNaN)) 1.0 else Double.NaN
  }

  /** Allelic imbalance of a heterozygous band: 0 when balanced, 1 for complete loss of one allele. */
  def imbalance(hetBand: Double): Double = 2 * (hetBand - 0.5)
}

/**
 * Calls copy number through cnCaller and loss of heterozygosity / allelic imbalance from SNP
 * B-allele frequencies.
 *
 * @param imbalanceThresh smallest imbalance of the heterozygous band called
 * @param minLohLengthBp  shortest LOH called, in bp
 * @param minSnpDensity   fewest SNPs per Mbp for a SNP call
 */
class CNSnpCaller(val cnCaller: AbstractSegmentCaller, val imbalanceThresh: Double, minLohLengthBp: Double, minSnpDensity: Double) {
  import CNSnpCaller._

  private var maxContiguousProbeSpacing = Double.PositiveInfinity

  /** Gaps between SNPs longer than this do not count towards the SNP density. */
  def setMaxContiguousProbeSpacing(spacing: Double): Unit = maxContiguousProbeSpacing = spacing

  def minLOHSegmentLength: Double = minLohLengthBp

  def callThresholds(org: OrganismInfo, sampleGender: Gender, controlGender: Gender): java.util.List[java.util.Map[String, String]] =
    cnCaller.callThresholds(org, sampleGender, controlGender)

  /** Smallest imbalance called. */
  protected def imbalanceCallThreshold: Double = imbalanceThresh

  /**
   * SNP call of a two-copy region from its SNPs (positions ascending): LOH when at least
   * homozFreqThresh of them are homozygous (folded B-allele frequency at least homozValueThresh)
   * and the region is at least minLOHSegmentLength long, IMBALANCE when the imbalance of the
   * heterozygous band reaches the threshold, else 0; 0 too when the SNPs are too sparse.
   */
  def snpCall(reg: ChromosomeRegion, positions: Array[Int], bafs: Array[Double], homozValueThresh: Double,
              homozFreqThresh: Double): Int = {
    val snps = bafs.indices.filterNot(i => bafs(i).isNaN)
    val covered = 1 + snps.sliding(2).collect { case Seq(a, b) => math.min(positions(b) - positions(a), maxContiguousProbeSpacing) }.sum
    if (snps.isEmpty || snps.size / (covered / 1e6) < minSnpDensity) 0
    else if (snps.count(i => folded(bafs(i)) >= homozValueThresh) >= homozFreqThresh * snps.size)
      if (reg.length >= minLohLengthBp) LOH else 0
    else if (imbalance(hetBand(bafs, homozValueThresh)) >= imbalanceCallThreshold) IMBALANCE
    else 0
  }
}

/**
 * Also calls mosaic imbalance: from an imbalance of mosaicImbalanceThresh, the smallest aberrant
 * cell fraction of the copy-number caller.
 */
class MosaicCnSnpCaller(cnCaller: MosaicSegmentCaller, imbalanceThresh: Double, minLohLengthBp: Double, minSnpDensity: Double)
  extends CNSnpCaller(cnCaller, imbalanceThresh, minLohLengthBp, minSnpDensity) {

  val mosaicImbalanceThresh: Double = cnCaller.mosaicFraction

  override protected def imbalanceCallThreshold: Double = math.min(mosaicImbalanceThresh, imbalanceThresh)
}
