package bd.nexus.readers

import java.io.{BufferedReader, File, FileReader, FileWriter, Writer}
import java.nio.file.Files

import scala.collection.mutable

import legacy.bd.framework.ProgressDone
import legacy.bd.util.CompletionException

/**
 * Splits a GenomeStudio Final Report ([Header] section, then [Data] with one row per SNP and
 * sample, tab or comma separated) in one pass by its "Sample ID" column. Each sample's file holds
 * the data header and that sample's rows, tab separated.
 */
class IlluminaSequentialSplitter(file: File) extends IlluminaFileSplitter {
  private val SampleId = "Sample ID"
  private var included: Option[Seq[String]] = None
  private var tempDir: Option[File] = None

  def scanAllSampleNames(progress: ProgressDone): Array[String] = {
    val names = mutable.LinkedHashSet[String]()
    eachRow(progress)((_, sample, _) => names += sample)
    progress.setProgress(1.0)
    names.toArray
  }

  def setIncluedSamples(samples: Array[String]): Unit = included = Some(samples.toSeq)

  def splitToTemporaryFiles(progress: ProgressDone): Array[File] = {
    val dir = Files.createTempDirectory("illumina").toFile
    tempDir = Some(dir)
    val writers = mutable.LinkedHashMap[String, Writer]()
    try eachRow(progress) { (header, sample, fields) =>
      if (included.forall(_.contains(sample)))
        writers.getOrElseUpdate(sample, {
          val w = new FileWriter(new File(dir, sample))
          w.write(header.mkString("", "\t", "\n"))
          w
        }).write(fields.mkString("", "\t", "\n"))
    } finally writers.values.foreach(_.close())
    progress.setProgress(1.0)
    included.getOrElse(writers.keys.toSeq).map(new File(dir, _)).toArray
  }

  def cleanupTempFiles(): Unit = tempDir.foreach { dir =>
    Option(dir.listFiles).foreach(_.foreach(_.delete()))
    dir.delete()
  }

  /** Gives each data row with the data header and its sample; stops early when cancelled. */
  private def eachRow(progress: ProgressDone)(row: (Array[String], String, Array[String]) => Unit): Unit = {
    progress.setText("Reading " + file.getName)
    val in = new BufferedReader(new FileReader(file))
    try {
      var line = in.readLine()
      def split(l: String) = l.split(if (l.contains("\t")) "\t" else ",", -1).map(_.trim)
      while (line != null && !split(line).contains(SampleId)) line = in.readLine()
      if (line == null) throw new CompletionException(file.getName + " has no " + SampleId + " column")
      val header = split(line)
      val sampleCol = header.indexOf(SampleId)
      line = in.readLine()
      while (line != null && !progress.isCancelled) {
        val fields = split(line)
        if (line.trim.nonEmpty && fields.length > sampleCol) row(header, fields(sampleCol), fields)
        line = in.readLine()
      }
    } finally in.close()
  }
}
