package bd.nexus.operations.bam

import java.util.{ArrayList => JArrayList, HashSet => JHashSet}

import scala.collection.JavaConverters._

import bd.collections.genome.GenomeData
import bd.nexus.srbam.{SrBamBinGroup, SrBamBinGroups, SrBamSysCorrCalculator, SrBamSysCorrType}
import htsjdk.samtools.SAMRecord
import legacy.bd.cgh.model.OrganismInfo

/**
 * Copy number of a BAM against itself: reads are counted (at their start) into bins of
 * targetBinWidth, leaving out the regions masked by the label's mask; a bin's log ratio is
 * log2(reads per unmasked base) less the median of that over the diploid chromosomes (the
 * autosomes, and chrX of a female), one copy expected on chrX and chrY of a male (two in the chrX
 * PARs when maleParUseChrX); then systematic correction for the read GC content and label word
 * count of the bins. Bins less than half unmasked, or without reads, are dropped.
 *
 * The masking config file (under Organisms/&lt;species&gt;/&lt;build&gt;/) has one line per label:
 * label, then the name of a file in the same folder holding the masked regions as tab-separated
 * chromosome, start, end (no file name: nothing masked); the label
 * "UNDEFINED" masks nothing.
 */
class SelfRefBamConsumer(genomeMaskingConfigFile: String, genomeMaskingLabel: String, maleParUseChrX: Boolean,
                         targetBinWidth: Int, sysCorr: SrBamSysCorrCalculator) extends ProbesBamIterativeConsumer {
  private var organism: OrganismInfo = _
  private var masks: Map[String, (Array[Int], Array[Int])] = Map()
  // per chromosome and bin: reads, unmasked bases, read bases, GC bases, label words
  private var bins: Map[String, Array[Array[Long]]] = Map()
  private var binGroups: SrBamBinGroups = _

  def getTargetBinWidth: Int = targetBinWidth

  def start(organism: OrganismInfo): Unit = {
    this.organism = organism
    val maskFile = if (genomeMaskingLabel == "UNDEFINED") None
      else BamIterativeConsumer.resourceRows(resourceStore, s"${BamIterativeConsumer.organismDir(organism)}/$genomeMaskingConfigFile")
        .find(_(0) == genomeMaskingLabel).filter(_.length > 1).map(_(1)).filter(_.nonEmpty)
    val dir = genomeMaskingConfigFile.substring(0, genomeMaskingConfigFile.lastIndexOf('/') + 1)
    masks = maskFile.toSeq.flatMap(f => BamIterativeConsumer.resourceRows(resourceStore, s"${BamIterativeConsumer.organismDir(organism)}/$dir$f"))
      .map(r => (r(0), r(1).toInt, r(2).toInt)).groupBy(_._1).map { case (chrom, rs) =>
        val sorted = rs.sortBy(_._2)
        chrom -> (sorted.map(_._2).toArray, sorted.map(_._3).toArray)
      }
    bins = organism.chromosomes.map { c =>
      val chromBins = Array.fill(c.maxEnd / targetBinWidth + 1)(new Array[Long](5))
      for (b <- chromBins.indices) chromBins(b)(1) = math.min(c.maxEnd, (b + 1) * targetBinWidth) - b * targetBinWidth
      for ((s, e) <- masks.get(c.name).toSeq.flatMap(m => m._1 zip m._2); b <- (s - 1) / targetBinWidth to
        math.min((e - 1) / targetBinWidth, chromBins.length - 1)) {
        chromBins(b)(1) -= math.max(0, math.min(e, (b + 1) * targetBinWidth) - math.max(s, b * targetBinWidth + 1) + 1)
      }
      c.name -> chromBins
    }.toMap
  }

  private def isMasked(chrom: String, pos: Int) = masks.get(chrom).exists { case (starts, ends) =>
    val i = BamIterativeConsumer.lowerBound(starts, pos + 1) - 1
    i >= 0 && ends(i) >= pos
  }

  def accept(chrom: String, rec: SAMRecord): Unit = if (!isMasked(chrom, rec.getAlignmentStart)) {
    val chromBins = bins(chrom)
    val bin = chromBins(math.min((rec.getAlignmentStart - 1) / targetBinWidth, chromBins.length - 1))
    val read = rec.getReadString.toUpperCase
    bin(0) += 1
    bin(2) += read.length
    bin(3) += read.count(b => b == 'G' || b == 'C')
    var word = read.indexOf(SrBamSysCorrType.WORD)
    while (word >= 0) {
      bin(4) += 1
      word = read.indexOf(SrBamSysCorrType.WORD, word + 1)
    }
  }

  def finish(): Unit = {
    val diploid = new JHashSet[String]((organism.autosomeChromosomeNames ++ (if (genderIsMale) Nil else Seq("chrX"))).toSeq.asJava)
    val density = bins.map { case (chrom, bs) => chrom -> bs.map(b => if (2 * b(1) < targetBinWidth || b(0) == 0) Double.NaN else b(0).toDouble / b(1)) }
    val median = legacy.bd.util.Array.finiteMedian(diploid.asScala.toArray.flatMap(density(_)).filter(_ > 0))
    val par = organism.getPARRegionData
    binGroups = new SrBamBinGroups(organism.chromosomes.toSeq.map { c =>
      val groups = new JArrayList[SrBamBinGroup]
      for ((b, i) <- bins(c.name).zipWithIndex if !density(c.name)(i).isNaN) {
        val (start, end) = (i * targetBinWidth + 1, math.min(c.maxEnd, (i + 1) * targetBinWidth))
        val oneCopy = genderIsMale && (c.name == "chrY" || c.name == "chrX" && !(maleParUseChrX && par.isPARRegion(c.name, start, end)))
        val lr = math.log(density(c.name)(i) / (if (oneCopy) median / 2 else median)) / math.log(2)
        groups.add(new SrBamBinGroup(start, end, lr, Array(b(3).toDouble / b(2), b(4).toDouble / b(2))))
      }
      groups
    }.asJava)
    sysCorr.correct(resourceStore, organism, diploid, binGroups)
  }

  def extractProbes(): GenomeData = BamIterativeConsumer.probes(organism.chromosomes.toSeq.zip(binGroups.ofEachChromosome.asScala)
    .map { case (c, gs) => c.name -> gs.asScala.map(g => (g.getStart, g.getEnd, g.getCorrectedLogRatio)) })
}

object SelfRefBamConsumer {
  val VERSION = "SR 1.0"
}
