/*
 * Counts reads against the bin groups of a multiscale reference and turns them into corrected
 * log-ratio probes. The reference info, resource store and flags must be set before start, which
 * builds per-chromosome group starts, zeroed counts and the widest group width. Each accept call
 * adds one to every group that covers the read's start. finish turns counts into median-normalised
 * log ratios, runs systematic correction and keeps its capture score. extractProbes reads the
 * ratios that finish stores, so it must follow finish.
 */
package bd.nexus.operations.bam

import java.util.{HashMap => JHashMap, Optional}

import scala.collection.JavaConverters._

import bd.collections.genome.GenomeData
import bd.dbentities.core.ResourceStore
import bd.nexus.msbam.{MsBamReferenceInfo, MsBamSysCorrCalculator}
import htsjdk.samtools.SAMRecord
import legacy.bd.cgh.model.OrganismInfo

/**
 * Copy number against a multiscale reference: reads are counted into the reference's bin groups
 * (at their start; overlapping groups all count), the log ratio of a group is
 * log2(count / reference depth) less the median of that over the autosomes, then corrected by the
 * systematic-correction calculator.
 */
class MultiscaleRefBamConsumer(sysCorr: MsBamSysCorrCalculator) extends ProbesBamIterativeConsumer {
  private var referenceInfo: MsBamReferenceInfo = _
  private var alternateProcessing = false
  private var organism: OrganismInfo = _
  private var counts: Map[String, (Array[Int], Array[Double], Int)] = Map()
  private val logRatios = new JHashMap[String, Array[Double]]
  private var captureScore: Optional[java.lang.Double] = Optional.empty()

  def setReferenceInfo(info: MsBamReferenceInfo): Unit = referenceInfo = info

  override def setResourceStore(rs: ResourceStore): Unit = {
    super.setResourceStore(rs)
    sysCorr.setResourceStore(rs)
  }

  def setAlternateProcessing(alternate: Boolean): Unit = alternateProcessing = alternate

  def getCaptureScore: Optional[java.lang.Double] = captureScore

  private def groups = referenceInfo.binGroups.byChromosome.asScala.map(e => e.getKey -> e.getValue.asScala)

  def start(organism: OrganismInfo): Unit = {
    this.organism = organism
    // per chromosome: group starts, read counts and the widest group
    counts = groups.map { case (chrom, gs) =>
      // Prepending 0 keeps max from failing on a chromosome with no groups.
      chrom -> (gs.map(_.getStart).toArray, new Array[Double](gs.size), (0 +: gs.map(g => g.getEnd - g.getStart)).max)
    }.toMap
  }

  /**
   * Reads on chromosomes the reference has no groups for are ignored.
   */
  def accept(chrom: String, rec: SAMRecord): Unit = counts.get(chrom).foreach { case (starts, chromCounts, maxWidth) =>
    val chromGroups = referenceInfo.binGroups.ofChromosome(chrom)
    val pos = rec.getAlignmentStart
    // Starts at the last group beginning at or before pos, assuming starts ascend; no group
    // starting before pos - maxWidth can reach pos, so the walk back stops there.
    var j = BamIterativeConsumer.lowerBound(starts, pos + 1) - 1
    while (j >= 0 && starts(j) >= pos - maxWidth) {
      // Inclusive end: a group 100–200 counts a read starting at 200.
      if (chromGroups.get(j).getEnd >= pos) chromCounts(j) += 1
      j -= 1
    }
  }

  def finish(): Unit = {
    val ratios = groups.map { case (chrom, gs) => chrom -> gs.indices.map(i => counts(chrom)._2(i) / gs(i).getRefDepth).toArray }
    // Zero and infinite ratios are left out, so the median uses only positive finite values.
    val autosomal = ratios.filter(r => organism.getChromosome(r._1).isAutosome).flatMap(_._2)
      .filter(r => r > 0 && !r.isInfinite).toArray
    val median = legacy.bd.util.Array.finiteMedian(autosomal)
    // A group with no reads gets log2(0), negative infinity.
    for ((chrom, r) <- ratios) logRatios.put(chrom, r.map(v => math.log(v / median) / math.log(2)))
    // A null result from the correction leaves the capture score empty.
    captureScore = Optional.ofNullable(sysCorr.correct(alternateProcessing, genderIsMale, organism, referenceInfo.config,
      referenceInfo.binGroups, logRatios))
  }

  def extractProbes(): GenomeData = BamIterativeConsumer.probes(groups.map { case (chrom, gs) =>
    chrom -> gs.indices.map(i => (gs(i).getStart, gs(i).getEnd, logRatios.get(chrom)(i)))
  })
}

object MultiscaleRefBamConsumer {
  val VERSION = "MSR 1.0"
}
