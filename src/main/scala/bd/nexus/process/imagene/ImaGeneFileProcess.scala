package bd.nexus.process.imagene

import java.io.BufferedReader

import scala.collection.JavaConverters._

import bd.collections.genome.{GenomeData, GenomeDataBuilder}
import bd.collections.tbl.Tuple
import bd.dbentities.io.UserInputException
import bd.domainentities.core.{DNAFileType, Sample}
import bd.nexus.ProbeMapper
import bd.nexus.process.FileProcess
import legacy.bd.cgh.model.OrganismInfo
import legacy.bd.nexcommon.operations.{BackgroundCorrection, Normalization, RemoveFlaggedSpots}
import legacy.bd.util.CompletionException

/**
 * Log ratios of an ImaGene experiment file against its control file (the two channels of one
 * array, spots in the same order). Each file's "Begin Raw Data" block holds a header line (Gene
 * ID, Flag and the signal and background columns) and one line per spot. A spot is dropped when
 * flagged in either file, when its Gene ID is not in the platform's probeMapper.txt or when a
 * corrected signal is not positive; the ratios are then normalised against the mean log2
 * intensity.
 */
class ImaGeneFileProcess(signalCol: String, backgroundCol: String, bg: BackgroundCorrection,
                         flags: RemoveFlaggedSpots, norm: Normalization) extends FileProcess {
  private var discardedPrct = 0f

  def run(sample: Sample, org: OrganismInfo): (GenomeData, GenomeData) = {
    val mapping = probeMapping(org)
    def spots(role: DNAFileType.Value) = {
      val name = sample.dnaData.listFileNames(role.toString).headOption.getOrElse(throw new CompletionException("No ImaGene " + role + " file"))
      val in = sample.dnaData.streamFile(name).toStreamable.reader()
      try read(in) finally in.close()
    }
    val (exp, control) = (spots(DNAFileType.Experiment), spots(DNAFileType.Control))
    val dropped = flags.getFlags.asScala.toSet
    val kept = exp.zip(control).flatMap { case ((id, flag, e), (_, cFlag, c)) =>
      Option(mapping.get(id)).filter(_ => !dropped(flag) && !dropped(cFlag) && e > 0 && c > 0)
        .map(r => (r, math.log(e / c) / math.log(2), (math.log(e) + math.log(c)) / (2 * math.log(2))))
    }
    val lrs = norm.normalize(kept.map(_._2).toArray, kept.map(_._3).toArray, kept.map(k => Set("chrX", "chrY")(k._1.chromName)).toArray)
    val gdb = GenomeDataBuilder.floatValuesBuilder
    for (((r, _, _), lr) <- kept.zip(lrs) if !lr.isNaN) gdb.add(r.chromName, Tuple(r.start, r.end, lr.toFloat))
    val gd = gdb.extract()
    discardedPrct = (1 - gd.size.toFloat / exp.size) * 100
    (gd, GenomeData.empty)
  }

  def discardedPercent(): Float = discardedPrct

  private def probeMapping(org: OrganismInfo) = {
    val path = pathToPlatform.getOrElse("") + "/probeMapper.txt"
    val stream = resourceStore.flatMap(_.stream(path)).getOrElse(throw new CompletionException("Missing " + path))
    val mapper = new ProbeMapper
    val map = mapper.buildMap(org, stream.toStreamable.inputStream)
    if (map == null) throw new CompletionException("Unreadable " + path + ": " + mapper.error)
    map
  }

  /** (Gene ID, Flag, corrected signal) per spot. */
  private def read(in: BufferedReader): Seq[(String, String, Double)] = {
    val lines = Iterator.continually(in.readLine()).takeWhile(_ != null).dropWhile(_.trim != "Begin Raw Data").drop(1)
      .takeWhile(_.trim != "End Raw Data").filter(_.trim.nonEmpty).map(_.split("\t", -1)).toList
    val header = lines.headOption.getOrElse(throw new UserInputException("Not an ImaGene file: no Begin Raw Data block"))
    val cols = Seq("Gene ID", "Flag", signalCol, backgroundCol).map { c =>
      val i = header.indexOf(c)
      if (i < 0) throw new UserInputException("ImaGene column " + c + " cannot be found.")
      i
    }
    lines.tail.map(f => (f(cols(0)).trim, f(cols(1)).trim, bg.correct(f(cols(2)).toDouble, f(cols(3)).toDouble)))
  }
}
