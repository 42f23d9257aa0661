package bd.nexus.readers

import java.io.{BufferedReader, File, FileReader, FileWriter}
import java.nio.file.Files

import legacy.bd.framework.ProgressDone
import legacy.bd.util.CompletionException

/**
 * Splits a GenomeStudio methylation Final Report: its table (from the line naming the TargetID
 * column, tab or comma separated) has one row per locus and, per sample, a group of columns named
 * "<sample>.<field>" (a sample is named by its "<sample>.Signal_A" column). Each sample's file
 * holds the columns of no sample and that sample's columns without the prefix, tab separated.
 */
class IlluminaMethylationSplitter(file: File) extends IlluminaFileSplitter {
  private val Signal = ".Signal_A"
  private var included: Option[Seq[String]] = None
  private var tempDir: Option[File] = None

  def scanAllSampleNames(progress: ProgressDone): Array[String] = {
    progress.setText("Reading " + file.getName)
    val in = new BufferedReader(new FileReader(file))
    try samples(header(in)).toArray finally in.close()
  }

  def setIncluedSamples(samples: Array[String]): Unit = included = Some(samples.toSeq)

  /** One pass; a sample absent from the file gets a file that does not exist. */
  def splitToTemporaryFiles(progress: ProgressDone): Array[File] = {
    progress.setText("Reading " + file.getName)
    val dir = Files.createTempDirectory("methylation").toFile
    tempDir = Some(dir)
    val in = new BufferedReader(new FileReader(file))
    try {
      val head = header(in)
      val all = samples(head)
      val common = head.indices.filterNot(i => all.exists(s => head(i).startsWith(s + ".")))
      val columns = all.filter(s => included.forall(_.contains(s)))
        .map(s => s -> (common ++ head.indices.filter(head(_).startsWith(s + "."))))
      val outputs = columns.map { case (s, cols) => (new FileWriter(new File(dir, s)), cols) }
      try {
        columns.zip(outputs).foreach { case ((s, cols), (w, _)) =>
          w.write(cols.map(head(_).stripPrefix(s + ".")).mkString("", "\t", "\n")) }
        var line = in.readLine()
        while (line != null && !progress.isCancelled) {
          val fields = split(line)
          if (line.trim.nonEmpty) outputs.foreach { case (w, cols) =>
            w.write(cols.map(i => if (i < fields.length) fields(i) else "").mkString("", "\t", "\n")) }
          line = in.readLine()
        }
      } finally outputs.foreach(_._1.close())
      progress.setProgress(1.0)
      included.getOrElse(all).map(new File(dir, _)).toArray
    } finally in.close()
  }

  def cleanupTempFiles(): Unit = tempDir.foreach { dir =>
    Option(dir.listFiles).foreach(_.foreach(_.delete()))
    dir.delete()
  }

  private def samples(header: Array[String]): Seq[String] = header.filter(_.endsWith(Signal)).map(_.stripSuffix(Signal))

  private def split(l: String) = l.split(if (l.contains("\t")) "\t" else ",", -1).map(_.trim)

  private def header(in: BufferedReader): Array[String] = {
    var line = in.readLine()
    while (line != null && !split(line).contains("TargetID")) line = in.readLine()
    if (line == null) throw new CompletionException(file.getName + " has no TargetID column")
    split(line)
  }
}
