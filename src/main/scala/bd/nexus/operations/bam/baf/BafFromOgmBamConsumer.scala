package bd.nexus.operations.bam.baf

import java.util.{ArrayList => JArrayList, TreeMap => JTreeMap}

import bd.collections.genome.GenomeData
import bd.dbentities.core.ResourceStore
import bd.nexus.operations.bam.BamIterativeConsumer
import bd.nexus.settings.BAMParam
import htsjdk.samtools.SAMRecord
import legacy.bd.cgh.model.OrganismInfo

/**
 * B-allele frequencies at OGM labels: a molecule (read) covering a label's position carries the
 * label when it has a base other than N there. The raw BAF of a label (share of molecules missing
 * it) is placed on the label's reference cluster centers, shifted by the sample's cluster deltas
 * (OgmBafClusterCalcs). The cluster file (plain or gzipped, in BAMParam.ogmBafClusterPath) has
 * tab-separated rows chromosome, position, reference, heterozygous and alternate center.
 */
class BafFromOgmBamConsumer(params: OgmBafCalcParams) extends BamIterativeConsumer {
  private var resourceStore: ResourceStore = _
  private var organism: OrganismInfo = _
  private var labels: Map[String, (Array[Int], Seq[OgmLabelCounter])] = Map()

  def setResourceStore(rs: ResourceStore): Unit = resourceStore = rs

  def start(organism: OrganismInfo): Unit = {
    this.organism = organism
    val rows = BamIterativeConsumer.resourceRows(resourceStore,
      BAMParam.ogmBafClusterPath(organism.species, organism.build) + "/" + params.clusterFile)
    labels = rows.filter(r => organism.isValidChromosomeName(r(0))).groupBy(_(0)).map { case (chrom, rs) =>
      val counters = rs.map(r => new OgmLabelCounter(r(1).toInt, r(2).toDouble, r(3).toDouble, r(4).toDouble)).sortBy(_.position)
      chrom -> (counters.map(_.position).toArray, counters)
    }
  }

  def accept(chrom: String, rec: SAMRecord): Unit = if (rec.getMappingQuality >= params.minMapQ) labels.get(chrom).foreach {
    case (pos, counters) =>
      var i = BamIterativeConsumer.lowerBound(pos, rec.getAlignmentStart)
      while (i < pos.length && pos(i) <= rec.getAlignmentEnd) {
        val readPos = rec.getReadPositionAtReferencePosition(pos(i))
        counters(i).count(readPos > 0 && rec.getReadBases()(readPos - 1).toChar.toUpper != 'N')
        i += 1
      }
  }

  def finish(): Unit = {}

  def extractProbes(): GenomeData = {
    val covered = organism.chromosomes.toSeq.map(c => c.name -> labels.get(c.name).toSeq.flatMap(_._2)
      .filter(_.getCoverage >= params.minLabelCoverage))
    val byChrom = new JArrayList[JTreeMap[Integer, OgmLabelCounter]]
    for ((_, counters) <- covered) {
      val tree = new JTreeMap[Integer, OgmLabelCounter]
      counters.foreach(c => tree.put(c.position, c))
      byChrom.add(tree)
    }
    val delta = new OgmBafClusterCalcs().calcClusterDeltas(byChrom)
    BamIterativeConsumer.probes(covered.map { case (chrom, counters) =>
      chrom -> counters.map(c => (c.position, c.position, c.calcBaf(delta)))
    })
  }
}
