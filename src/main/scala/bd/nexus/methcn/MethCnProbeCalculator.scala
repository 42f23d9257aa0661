package bd.nexus.methcn

import bd.collections.genome.{GenomeData, GenomeDataBuilder}
import bd.collections.tbl.Tuple
import bd.common.io.Streamable
import bd.domainentities.core.DNASampleData
import legacy.bd.cgh.model.OrganismInfo

/**
 * Copy-number probes of a methylation sample against a MethCnReference: log2(sample / reference
 * total intensity) per locus, less the median over the autosomes.
 */
class MethCnProbeCalculator {
  private var reference = Map[String, Double]()

  /**
   * The reference file: tab-separated, a header line, then one line per locus:
   * name (TargetID) and reference total intensity.
   */
  def loadReference(s: Streamable): Unit = {
    val reader = s.reader()
    try reference = Iterator.continually(reader.readLine).takeWhile(_ != null).drop(1).map(_.split("\t"))
      .filter(_.length > 1).map(f => f(0) -> f(1).trim.toDouble).toMap
    finally reader.close()
  }

  /**
   * Loci on chromosomes the organism lacks, absent from the reference or without a positive
   * intensity are discarded.
   */
  def calculateProbes(org: OrganismInfo, raw: MethCnProbesByChrom): MethCnProbes = {
    val ratios = for {
      (chrom, probes) <- raw.chromosomes.toSeq if org.isValidChromosomeName(chrom)
      p <- probes
      ref <- reference.get(p.name) if p.intensity > 0 && ref > 0
    } yield (chrom, p.position, math.log(p.intensity / ref) / math.log(2))
    val autosomes = org.autosomeChromosomeNames.toSet
    val centre = median(ratios.filter(r => autosomes(r._1)).map(_._3))
    val builder = new GenomeDataBuilder(DNASampleData.doubleHeader)
    ratios.foreach { case (chrom, pos, lr) => builder.add(chrom, Tuple(pos, pos, lr - centre)) }
    new MethCnProbes(builder.extract(), if (raw.size == 0) 0 else 100.0 * (raw.size - ratios.size) / raw.size)
  }

  private def median(x: Seq[Double]): Double =
    if (x.isEmpty) 0 else { val s = x.sorted; (s((s.size - 1) / 2) + s(s.size / 2)) / 2 }
}

/** The CN probes and the percentage of loci discarded. */
class MethCnProbes(probes: GenomeData, percentDiscarded: Double) {
  def getProbes: GenomeData = probes

  def getPercentDiscarded: Double = percentDiscarded
}
