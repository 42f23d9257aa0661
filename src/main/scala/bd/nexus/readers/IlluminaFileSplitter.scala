package bd.nexus.readers

import java.io.File

import legacy.bd.framework.ProgressDone

/** Splits a multi-sample Illumina file into one temporary file per sample, named after the sample. */
trait IlluminaFileSplitter {
  def scanAllSampleNames(progress: ProgressDone): Array[String]

  /** Only these samples are split; a sample absent from the file gets a file that does not exist. */
  def setIncluedSamples(samples: Array[String]): Unit

  def splitToTemporaryFiles(progress: ProgressDone): Array[File]

  def cleanupTempFiles(): Unit
}
