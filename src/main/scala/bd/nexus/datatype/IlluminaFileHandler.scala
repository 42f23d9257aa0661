/*
 * Holds a batch of sample rows that share one Illumina file, splits that file into per-sample
 * temporary files and rewrites the rows to point at them. The constructor takes the file from the
 * first row and checks every row against it, so an instance only exists for a consistent batch.
 * split must run before getRows changes anything, and it keeps the temporary files only when every
 * expected one exists. deleteTempFiles hands cleanup to the single splitter built at construction.
 */
package bd.nexus.datatype

import java.io.File
import bd.nexus.readers.IlluminaFileSplitter
import legacy.bd.framework.ProgressDone

class IlluminaFileHandler(
  rows: Array[SampleCreationData],
  getSplitter: File => IlluminaFileSplitter) {

  /**
   * Empty rows, or a first row without array data, mean there is no Illumina file, and the handler
   * then passes the rows through unchanged.
   */
  private val cnFile = if (rows.isEmpty) None
  else rows.head.arrayData.map(data => data.arrayFile)

  private val splitterOption = cnFile.map(getSplitter)

  private var tempFiles: Option[Array[File]] = None

  // every row has to refer to the same Illumina file, rows without array data are only allowed when there is none
  rows.foreach {
    row =>
      if (row.arrayData.isDefined) {
        val f = row.arrayData.get.arrayFile
        // For example, a first row on a.txt and a later row on b.txt throws "a.txt doesn't match
        // with b.txt".
        if (cnFile.isEmpty || cnFile.get != f) {
          throw new IllegalArgumentException(
            cnFile.map(cn => cn.getName).getOrElse("Input Illumina file") + " doesn't match with " + f.getName)
        }
      } else if (cnFile.isDefined) {
        throw new IllegalArgumentException("Should not be called with mixture")
      }
  }

  def split(progress: ProgressDone, included: Option[Seq[String]]): Array[String] = {
    if (cnFile.isDefined) {
      val splitter = splitterOption.get
      if (included.isDefined) {
        splitter.setIncluedSamples(included.get.toArray)
      }
      val tmpFiles = splitter.splitToTemporaryFiles(progress)
      // Expected files that were not written are returned by file name, which the creator compares
      // against sample names.
      val absent = tmpFiles.filter(!_.exists())
      if (absent.isEmpty) {
        tempFiles = Some(tmpFiles)
      } else {
        // A partial split is not kept: tempFiles stays None, so getRows returns the original rows.
        deleteTempFiles()
      }
      absent.map(_.getName)
    } else {
      Array()
    }
  }

  def hasCnFile: Boolean = cnFile.isDefined

  def deleteTempFiles(): Unit = {
    // This does nothing when the rows have no Illumina file.
    splitterOption.map(_.cleanupTempFiles())
  }

  private def updateToUseTempFile(dataRow: SampleCreationData): Option[SampleCreationData] = {
    // A temporary file belongs to a row when its name equals the sample name exactly; tempFiles
    // must already be set, which getRows ensures.
    val tmpFile = tempFiles.get.find(f => f.getName == dataRow.sampleName.get)
    if (dataRow.arrayData.isDefined) {
      if (tmpFile.isDefined) {
        val arrayData = new ArraySampleCreationData(tmpFile.get)
        Some(new SampleCreationData(dataRow.sampleType, dataRow.svDataType,
          dataRow.gender, Some(arrayData), dataRow.seqvarData, dataRow.svData, dataRow.bamData, dataRow.sampleName))
      } else {
        None
      }
    } else {
      Some(dataRow)
    }
  }

  // after a successful split the array rows point to their per-sample temporary files
  def getRows: Array[SampleCreationData] = {
    if (tempFiles.isDefined) {
      // Array rows with no matching temporary file are dropped here.
      rows.map(updateToUseTempFile).filter(_.isDefined).map(_.get)
    } else {
      rows
    }
  }

}
