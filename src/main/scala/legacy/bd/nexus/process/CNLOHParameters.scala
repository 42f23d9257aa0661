package legacy.bd.nexus.process

import scala.collection.JavaConverters._

/**
 * Parameters of joint copy-number and SNP segmentation and calling.
 *
 * @param homozValueThresh folded B-allele frequency from which a SNP counts as homozygous
 * @param homozFreqThresh  fraction of homozygous SNPs from which a region is an LOH
 */
abstract class AbstractCNLOHParameters(val maxContiguousSpacing: Double, val minProbesPerSegment: Int,
                                       val innerProbes: Boolean, val significanceThreshold: Double,
                                       val homozValueThresh: Double, val homozFreqThresh: Double) {
  def caller: CNSnpCaller

  /** The two homozygosity thresholds by their parameter names. */
  def zygosityThresholds: java.util.Map[String, String] = Map(
    "Homozygous Value Threshold" -> homozValueThresh.toString,
    "Homozygous Frequency Threshold" -> homozFreqThresh.toString).asJava
}

class CNLOHParameters(maxContiguousSpacing: Double, minProbesPerSegment: Int, innerProbesBound: Boolean,
                      significanceThreshold: Double, val caller: CNSnpCaller, homozValueThresh: Double, homozFreqThresh: Double)
  extends AbstractCNLOHParameters(maxContiguousSpacing, minProbesPerSegment, innerProbesBound, significanceThreshold,
    homozValueThresh, homozFreqThresh)

/**
 * @param snpSigThresh        significance threshold of SNP changes
 * @param mosaicCnStringency  significance a copy-number change called only as mosaic must reach
 * @param mosaicSnpStringency significance an imbalance called only as mosaic must reach
 */
class MosaicCNLOHParameters(maxContiguousSpacing: Double, minProbesPerSegment: Int, innerProbesBound: Boolean,
                            significanceThreshold: Double, val snpSigThresh: Double, val caller: MosaicCnSnpCaller,
                            homozValueThresh: Double, homozFreqThresh: Double, val mosaicCnStringency: Double,
                            val mosaicSnpStringency: Double)
  extends AbstractCNLOHParameters(maxContiguousSpacing, minProbesPerSegment, innerProbesBound, significanceThreshold,
    homozValueThresh, homozFreqThresh)
