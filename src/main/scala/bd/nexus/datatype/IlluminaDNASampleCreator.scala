/*
 * Creates DNA samples from Illumina final report files by splitting one shared multi-sample file
 * into per-sample temporary files before handing each row to the default creator. getSampleNames
 * scans each file with a sequential splitter. createSamples builds an IlluminaFileHandler over the
 * rows and splits when the rows carry an Illumina file. On a full split it creates the samples one
 * row at a time and forwards the parent's recorded problems through the callback. The temporary
 * files are removed in a finally block whether the run succeeds, fails or is cancelled.
 */
package bd.nexus.datatype

import bd.domainentities.core.{ Project, Sample }
import java.io.File
import bd.nexus.readers.IlluminaFileSplitter
import bd.nexus.readers.IlluminaSequentialSplitter
import legacy.bd.framework.ProgressDone
import scala.collection.mutable.ArrayBuffer
import legacy.bd.nexcommon.settings.ProcessingType

class IlluminaDNASampleCreator(
  fileProcessingType: FileProcessingType,
  manufacturer: String,
  platform: String,
  organism: String,
  build: String,
  user: String,
  host: String,
  project: Project) extends DefaultDNASampleCreator(
  fileProcessingType, manufacturer, platform, organism, build, user, host, project) {

  /**
   * Each input file gets its own splitter, and the map pairs the file with every sample name that
   * splitter scans, reporting to the same progress.
   */
  override def getSampleNames(files: Array[File], progress: ProgressDone): Map[File, Array[String]] = {
    files.map {
      file =>
        val splitter = getFileSplitter(file)
        val sampleNames = splitter.scanAllSampleNames(progress)
        (file -> sampleNames)
    } toMap
  }

  override def createSamples(rowData: Array[SampleCreationData],
    dnaProcType: ProcessingType,
    progress: ProgressDone,
    overwriteExistingSample: (Sample) => Boolean,
    auditSampleOverwrite: (Sample) => Unit,
    addProblemPerSampleOfSubSet: (String, String) => Boolean,
    subsetOption: Option[Seq[String]]): Array[String] = {
    val successfulSamples = new ArrayBuffer[String]()
    // The handler checks the rows in its constructor and throws IllegalArgumentException on mixed
    // files or mixed row kinds; that happens here, before the try, when nothing has been split
    // yet.
    val fileHandler = new IlluminaFileHandler(rowData, f => getFileSplitter(f))

    try {
      // There are four outcomes: a cancel yields no rows, a full split yields rows rewritten to
      // temporary files, a partial split marks every row with an error and creates none, and rows
      // without an Illumina file are used unchanged.
      val datas = if (fileHandler.hasCnFile) {
        val absent = fileHandler.split(progress, subsetOption)
        if (progress.isCancelled()) {
          progress.setText("Cancelled")
          Array[SampleCreationData]()
        } else if (absent.isEmpty) {
          fileHandler.getRows
        } else {
          rowData.foreach {
            row =>
              // For example, if B's file is missing from a batch of A and B, B shows the first
              // message and A the second, because one missing sample blocks the whole batch.
              val progressText = if (absent.contains(row.sampleName.get)) {
                "Error: File doesn't contain this sample"
              } else {
                "Error: File doesn't contain some sample from the batch"
              }
              sampleProgress(progress, row.sampleName.get).setText(progressText)
          }
          Array[SampleCreationData]()
        }
      } else {
        rowData
      }
      datas.foreach {
        row =>
          // Creating one row per call gives each sample its own progress entry and lets its
          // problem be looked up by name right after.
          successfulSamples ++= super.createSamples(Array(row), dnaProcType,
            sampleProgress(progress, row.sampleName.get), overwriteExistingSample, auditSampleOverwrite)
          // problems are collected by the parent creator, report them per sample
          super.sampleToProblem.get(row.sampleName.get).foreach {
            problem => addProblemPerSampleOfSubSet(row.sampleName.get, problem)
          }
      }
    } finally {
      // Runs after cancellation, after a failed split and after a failed sample too. Without an
      // Illumina file it does nothing.
      fileHandler.deleteTempFiles()
    }
    successfulSamples.toArray
  }

  /**
   * This returns no problems because they have already been forwarded per sample through
   * addProblemPerSampleOfSubSet during createSamples.
   */
  override def sampleToProblem: Map[String, String] = Map[String, String]()

  /**
   * A new splitter is built on each call, so getSampleNames and each handler work on separate
   * instances.
   */
  def getFileSplitter(file: File): IlluminaFileSplitter = new IlluminaSequentialSplitter(file)
}
