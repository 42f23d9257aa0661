package bd.nexus.operations.bam.baf

import bd.collections.genome.GenomeData
import bd.dbentities.core.ResourceStore
import bd.nexus.operations.bam.BamIterativeConsumer
import bd.nexus.settings.BAMParam
import htsjdk.samtools.SAMRecord
import legacy.bd.cgh.model.OrganismInfo

/**
 * B-allele frequencies at known SNPs: alt / (ref + alt) read bases at each SNP with at least
 * minReadDepth such bases, counting reads of mapping quality >= minMapQ and bases of quality
 * >= minBaseQ. The SNP file (plain or gzipped, in BAMParam.bafSnpPath) has tab-separated rows
 * chromosome, position, reference base, alternate base.
 */
class BafFromBamConsumer(minReadDepth: Int, minMapQ: Int, minBaseQ: Int, snpFile: String) extends BamIterativeConsumer {
  private var resourceStore: ResourceStore = _
  private var organism: OrganismInfo = _
  // per chromosome: positions, ref and alt bases, ref and alt counts
  private var snps: Map[String, (Array[Int], Array[Char], Array[Char], Array[Int], Array[Int])] = Map()

  def setResourceStore(rs: ResourceStore): Unit = resourceStore = rs

  def start(organism: OrganismInfo): Unit = {
    this.organism = organism
    val rows = BamIterativeConsumer.resourceRows(resourceStore, BAMParam.bafSnpPath(organism.species, organism.build) + "/" + snpFile)
    snps = rows.filter(r => organism.isValidChromosomeName(r(0))).groupBy(_(0)).map { case (chrom, rs) =>
      val sorted = rs.sortBy(_(1).toInt)
      chrom -> (sorted.map(_(1).toInt).toArray, sorted.map(_(2).head.toUpper).toArray, sorted.map(_(3).head.toUpper).toArray,
        new Array[Int](sorted.size), new Array[Int](sorted.size))
    }
  }

  def accept(chrom: String, rec: SAMRecord): Unit = if (rec.getMappingQuality >= minMapQ) snps.get(chrom).foreach {
    case (pos, ref, alt, refCount, altCount) =>
      var i = BamIterativeConsumer.lowerBound(pos, rec.getAlignmentStart)
      while (i < pos.length && pos(i) <= rec.getAlignmentEnd) {
        val readPos = rec.getReadPositionAtReferencePosition(pos(i))
        if (readPos > 0 && rec.getBaseQualities()(readPos - 1) >= minBaseQ) {
          val base = rec.getReadBases()(readPos - 1).toChar.toUpper
          if (base == ref(i)) refCount(i) += 1 else if (base == alt(i)) altCount(i) += 1
        }
        i += 1
      }
  }

  def finish(): Unit = {}

  def extractProbes(): GenomeData = BamIterativeConsumer.probes(organism.chromosomes.toSeq.flatMap(c => snps.get(c.name).map {
    case (pos, _, _, refCount, altCount) => c.name -> pos.indices.filter(i => refCount(i) + altCount(i) >= minReadDepth)
      .map(i => (pos(i), pos(i), altCount(i).toDouble / (refCount(i) + altCount(i))))
  }))
}
