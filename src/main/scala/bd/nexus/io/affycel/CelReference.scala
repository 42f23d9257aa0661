package bd.nexus.io.affycel

import java.io.{ByteArrayInputStream, File}

import scala.io.Source

import legacy.bd.cgh.ValuedRegions
import legacy.bd.cgh.model.{OrganismInfo, ValuedRegionList, ValuedRegionLists}
import legacy.bd.framework.ProgressDone
import legacy.bd.util.{CompletionException, Pair}

/**
 * Copy number and B-allele frequency of the probe sets of a CEL file against the chip's reference
 * (.cnf): tab text, '#' lines ignored, header "ProbeSet Chromosome Position A B Reference", one
 * line per probe set with the comma-separated cell indexes of its A (or copy-number) probes and
 * of its B probes (empty for copy-number probe sets) and the reference signal. A probe set's
 * signal is the mean intensity of its A cells plus that of its B cells; its log ratio is
 * log2(signal / reference) less the median over all probe sets; its BAF (SNP probe sets only) is
 * the B share of the signal.
 */
abstract class CelReference {
  private var id = ""

  def getReferenceInputStream(chipType: String): ByteArrayInputStream

  /** Prefix of the progress texts. */
  def setId(prefix: String): Unit = id = prefix

  def process(org: OrganismInfo, cel: File, p: ProgressDone): Pair[ValuedRegionList[Double], ValuedRegionList[Double]] = {
    p.setText(id + "Reading " + cel.getName)
    val (chip, cells) = CelFile.read(cel, withIntensities = true)
    p.setText(id + "Reading the " + chip + " reference")
    val lines = Source.fromInputStream(getReferenceInputStream(chip), "UTF-8").getLines.filterNot(_.startsWith("#")).map(_.split("\t", -1)).toList
    val cols = lines.headOption.getOrElse(throw new CompletionException("Empty reference for " + chip))
    def col(name: String) = cols.indexOf(name)
    val (chr, pos, a, b, ref) = (col("Chromosome"), col("Position"), col("A"), col("B"), col("Reference"))
    def mean(f: String) = if (f.isEmpty) 0.0 else { val i = f.split(",").map(_.trim.toInt); i.map(cells(_).toDouble).sum / i.length }
    val sets = for (l <- lines.tail if org.isValidChromosomeName(l(chr))) yield {
      val (sa, sb) = (mean(l(a)), mean(l(b)))
      (org.getChromosomeIndex(l(chr)), l(pos).toInt, math.log((sa + sb) / l(ref).toDouble) / math.log(2), if (l(b).isEmpty) None else Some(sb / (sa + sb)))
    }
    val finite = sets.map(_._3).filter(v => !v.isNaN && !v.isInfinite).sorted
    val median = if (finite.isEmpty) 0.0 else finite(finite.size / 2)
    val (cn, snp) = (ValuedRegionLists.create[Double](org), ValuedRegionLists.create[Double](org))
    for ((c, at, lr, baf) <- sets) {
      cn.add(ValuedRegions.create(org, c, at, at, lr - median))
      baf.foreach(v => snp.add(ValuedRegions.create(org, c, at, at, v)))
    }
    new Pair(cn.extract(), snp.extract())
  }
}
