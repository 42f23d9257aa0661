package bd.nexus.datatype

import java.io.File

import bd.domainentities.core.Project
import bd.domainentities.core.Sample

import legacy.bd.framework.ProgressDone
import legacy.bd.nexcommon.settings.ProcessingType
import bd.domainentities.core.MethCnReference
import org.apache.commons.io.FilenameUtils

import IlluminaMethIdatSampleCreator._

/**
 * Extends DefaultDNASampleCreator to handle red/green raw data array file-pairs that constitute a single sample.
 * File name must either end with "_red.idat | IlluminaMethIdatSampleCreator.RED_SUFFIX" or "_grn.idat | IlluminaMethIdatSampleCreator.GREEN_SUFFIX".
 * Case insensitive.
 */
class IlluminaMethIdatSampleCreator(
    fileProcessingType:        FileProcessingType,
    manufacturer:              String,
    platform:                  String,
    organism:                  String,
    build:                     String,
    user:                      String,
    host:                      String,
    project: Project) extends DefaultDNASampleCreator(
  fileProcessingType,
  manufacturer,
  platform,
  organism,
  build,
  user,
  host,
  project) with CnRefSampleCreator {

  /**
   * Carries the green/red pair from createSamples to customizeArrayDataCreation, since the
   * inherited flow stores raw data one file at a time.
   */
  private var currentGreenFile: Option[File] = None
  private var currentRedFile: Option[File] = None
  private var progrOpt: Option[ProgressDone] = None

  override def createSamples(
    rowData:                  Array[SampleCreationData],
    dnaProcType:              ProcessingType,
    progress:                 ProgressDone,
    overwriteExistingSample:  (Sample) => Boolean,
    auditSampleOverwrite:     (Sample) => Unit): Array[String] = {

    progrOpt = Option(progress)

    // When extraction fails the problems are already recorded, so no samples are created and an
    // empty array is returned.
    extractIdatRowData(rowData) match {
      case Some(validData) => {
        currentGreenFile = Some(validData.greenFile)
        currentRedFile = Some(validData.redFile)
        super.createSamples(
          validData.sampleRow,
          dnaProcType,
          progress,
          overwriteExistingSample,
          auditSampleOverwrite)
      }
      case _ => Array.empty[String]
    }
  }

  /**
   * Default behavior assumes a single raw data file per sample. This doesn't hold when dealing with red/green raw data array files.
   * If extraction fails errors are added to the problems list
   * @return a IdatRowData instance or None in case extraction fails
   */
  private def extractIdatRowData(rowData: Array[SampleCreationData]): Option[IdatRowData] = {
    // Only rows carrying array data count; one or two are accepted. A single file always ends with
    // a missing-colour problem below.
    val rowsWithArrayData = rowData.filter(_.arrayData.isDefined)
    if (rowsWithArrayData.length == 0 || rowsWithArrayData.length > 2)
      throw new IllegalStateException(IlluminaMethIdatFileType.NAME + " sample must include 1 or 2 array files.")
    val sampleRow = rowsWithArrayData.head
    // The first row names the sample. Without a name, "S1_Grn.idat" gives base "S1_Grn", stripped
    // to "S1".
    val sampleName = sampleRow.sampleName.getOrElse(stripRedGreen(FilenameUtils.getBaseName(sampleRow.arrayData.get.arrayFile.getName)))
    val arrayFileRows = rowsWithArrayData.map(_.arrayData.get.arrayFile)
    val greenFiles = arrayFileRows.filter(rowFile => isGreenFileName(rowFile.getName))
    val redFiles = arrayFileRows.filter(rowFile => isRedFileName(rowFile.getName))

    // Both checks run before returning so that a missing green and a missing red file are each
    // reported.
    if (greenFiles.length != 1)
      addProblem(sampleName,
        s"""${IlluminaMethIdatFileType.NAME} must contain a single green file. (filename must end with \"${IlluminaMethIdatSampleCreator.GREEN_SUFFIX}\")""")
    if (redFiles.length != 1)
      addProblem(sampleName,
        s"""${IlluminaMethIdatFileType.NAME} must contain a single red file. (filename must end with \"${IlluminaMethIdatSampleCreator.RED_SUFFIX}\")""")

    if (greenFiles.length != 1 || redFiles.length != 1)
      None
    else
      // Only the first row goes on, so the two files produce one sample.
      Some(IdatRowData(Array(sampleRow), greenFiles.head, redFiles.head))
  }

  case class IdatRowData(sampleRow: Array[SampleCreationData], greenFile: File, redFile: File)

  /**
   * Returning true lets the inherited flow go on as if the file were stored.
   */
  override def storeRawData(sample: Sample, file: File, progress: ProgressDone): Boolean = {
    // Skip RawData entity creation and file storage, as the raw files are saved in customizeArrayDataCreation.
    true
  }

  /**
   * Relies on createSamples having set both files first; otherwise get throws
   * NoSuchElementException.
   */
  override def customizeArrayDataCreation(sample: Sample): Unit = {
    // the actual storage of RawData
    super.storeRawData(sample, currentGreenFile.get, progrOpt.orNull)
    super.storeRawData(sample, currentRedFile.get, progrOpt.orNull)
    // annotate ArrayData as methylation data
    storeRefToSample(sample, MethCnReference.ENTITY_TYPE)
  }
}

// file name suffix constants and helpers
object IlluminaMethIdatSampleCreator {
  /**
   * stripRedGreen cuts GREEN_SUFFIX.length characters from red names too, so both suffixes must
   * keep equal length (4).
   */
  val GREEN_SUFFIX = "_Grn"
  val RED_SUFFIX = "_Red"
  val FILE_SUFFIX = ".idat"

  /**
   * The extension is dropped before matching, so ".idat" itself is never checked.
   */
  def isGreenFileName(fileName: String): Boolean =
    isGreenBaseName(FilenameUtils.getBaseName(fileName))

  def isRedFileName(fileName: String): Boolean =
    isRedBaseName(FilenameUtils.getBaseName(fileName))

  private def isGreenBaseName(fileName: String): Boolean =
    fileName.toLowerCase.endsWith(GREEN_SUFFIX.toLowerCase)

  private def isRedBaseName(fileName: String): Boolean =
    fileName.toLowerCase.endsWith(RED_SUFFIX.toLowerCase)

  def getAcceptedBaseNameSuffix(name: String): Option[String] =
    if (isGreenBaseName(name)) Some(GREEN_SUFFIX)
    else if (isRedBaseName(name)) Some(RED_SUFFIX)
    else None

  /**
   * Does not check that a suffix is present; any name loses its last 4 characters.
   */
  def stripRedGreen(name: String): String = name.substring(0, name.length - GREEN_SUFFIX.length)
}
