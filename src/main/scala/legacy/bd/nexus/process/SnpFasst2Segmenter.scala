package legacy.bd.nexus.process

import scala.collection.JavaConverters._

import legacy.bd.cgh.{ChromosomeRegion, ValuedGenome, ValuedRegions}
import legacy.bd.cgh.model.{OrganismInfo, ValuedRegionList, ValuedRegionLists}
import legacy.bd.cgh.segment.CNSnpValue
import legacy.bd.framework.ProgressDone

/**
 * Joint segmentation of merged copy-number and SNP probes (a CNSnpValue holds a probe's log ratio
 * and B-allele frequency, NaN where it has none) with the caller's parameters. Three tracks are
 * segmented as in Fasst2Segmenter: the log ratios, whether each SNP is heterozygous (its folded
 * B-allele frequency below the homozygous value threshold, tested as binary values; a run of
 * homozygous SNPs is an LOH), and the folded B-allele frequency of the heterozygous SNPs (allelic
 * imbalance). Their change points together cut the probes into segments; neighbours with the same
 * copy-number and SNP call are joined. A segment's value holds its mean log ratio and the
 * heterozygous band (CNSnpCaller.hetBand) of its SNPs.
 */
class SnpFasst2Segmenter(caller: GenderSpecificSnpCaller) {
  import ChangePoints._

  private val params = caller.lohParams

  protected def snpSignificance: Double = params.significanceThreshold

  /** Significance a change called only as a mosaic one must reach against its neighbours. */
  protected def mosaicCnStringency: Double = 1.0

  protected def mosaicSnpStringency: Double = 1.0

  /** Whether an imbalance is called only as a mosaic one. */
  protected def isMosaicImbalance(imbalance: Double): Boolean = false

  def segment(org: OrganismInfo, merged: ValuedRegionList[CNSnpValue], p: ProgressDone): ValuedRegionList[CNSnpValue] = {
    val genome = new ValuedGenome(org, merged)
    val chroms = genome.availableChromosomes.asScala.toSeq.map { c =>
      val probes = genome.get(c).asScala.toArray
      val folded = probes.map(r => CNSnpCaller.folded(r.getValue.balleleFreq))
      val het = folded.map(f => if (f.isNaN) f else if (f < params.homozValueThresh) 1.0 else 0.0)
      (c.intValue, probes, Array(probes.map(_.getValue.cn), het, folded.map(f => if (f < params.homozValueThresh) f else Double.NaN)))
    }
    val sigmas = (0 to 2).map(t => noise(chroms.map(_._3(t))))
    val result = ValuedRegionLists.create[CNSnpValue](org)
    for ((c, probes, tracks) <- chroms) {
      val Array(lr, _, band) = tracks
      val (starts, ends) = (probes.map(_.start), probes.map(_.end))
      val bafs = probes.map(_.getValue.balleleFreq)
      for (block <- blocks(starts, ends, params.maxContiguousSpacing) if block._2 - block._1 >= params.minProbesPerSegment) {
        val tests = block._2 - block._1 - 1
        val segStarts = (block._1 +: (0 to 2).flatMap(t => cuts(tracks(t), block._1, block._2, params.minProbesPerSegment,
          sigmas(t), if (t == 0) params.significanceThreshold else snpSignificance, t == 1))).distinct.sorted
        def region(s: Seg) = new ChromosomeRegion(org, c, starts(s._1), ends(s._2 - 1))
        def snps(s: Seg) = (s._1 until s._2).filterNot(i => bafs(i).isNaN)
        def snpCall(s: Seg) = { val i = snps(s); caller.snpCall(region(s), i.map(starts).toArray, i.map(bafs).toArray) }
        def weak(segs: IndexedSeq[Seg], k: Int) = {
          val s = segs(k)
          if (caller.isMosaicCn(region(s), mean(lr, s)) && !significant(lr, segs, k, sigmas(0), tests, mosaicCnStringency)) Some(lr)
          else if (snpCall(s) == CNSnpCaller.IMBALANCE &&
            isMosaicImbalance(CNSnpCaller.imbalance(CNSnpCaller.hetBand(snps(s).map(bafs), params.homozValueThresh))) &&
            !significant(band, segs, k, sigmas(2), tests, mosaicSnpStringency)) Some(band)
          else None
        }
        val segs = join(segStarts.zip(segStarts.tail :+ block._2), weak, (s: Seg) => (caller.cnCall(region(s), mean(lr, s)), snpCall(s)))
        for (s <- segs) {
          val (start, end) = bounds(starts, ends, s, block, params.innerProbes)
          result.add(ValuedRegions.create(org, c, start, end,
            new CNSnpValue(mean(lr, s), CNSnpCaller.hetBand(snps(s).map(bafs), params.homozValueThresh))))
        }
      }
    }
    result.extract()
  }
}

/**
 * SNP-FASST2 segmentation with mosaic calls: SNP change points at snpSigThresh, and a segment
 * called only as a mosaic copy-number change or imbalance is kept only when it differs from its
 * neighbours at mosaicCnStringency or mosaicSnpStringency, else it joins the closer one.
 *
 * @param mosaicImbalanceThresh smallest imbalance called (as mosaic)
 */
class SnpFasst3Segmenter(caller: GenderSpecificSnpCaller, snpSigThresh: Double, mosaicImbalanceThresh: Double,
                         override protected val mosaicCnStringency: Double, override protected val mosaicSnpStringency: Double)
  extends SnpFasst2Segmenter(caller) {
  override protected def snpSignificance: Double = snpSigThresh

  override protected def isMosaicImbalance(imbalance: Double): Boolean =
    imbalance >= mosaicImbalanceThresh && imbalance < caller.lohParams.caller.imbalanceThresh
}
