/*
 * Base sample creator for DNA files. It derives sample names from file names or client URIs by
 * stripping known extensions and then applying any registered rename. It stores raw files and
 * seq-var or SV data on a sample. Storage failures other than runtime exceptions are recorded as
 * one problem message per sample name. Renames should be added before names are derived, because
 * each lookup reads the mapping as it stands.
 */
package bd.nexus.datatype

import java.io.File
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

import bd.LegacyImplicits
import bd.common.util.FileUtil
import bd.dbentities.core.LPath
import bd.domainentities.core.{DNAFileType, DbURI, Project, Sample}
import bd.nexus.platform.{ClientURI, PlatformURIMapper}
import bd.nexus.settings.SNVProcessingTypes
import legacy.bd.framework.ProgressDone
import org.apache.commons.io.FilenameUtils

import scala.collection.immutable.ListMap

abstract class AbstractDNASampleCreator(val fileProcessingType: FileProcessingType, val manufacturer: String, val platform: String, val organism: String, val build: String, val user: String, val host: String, val project: Project) extends DNASampleCreator {

  /**
   * Keyed by sample name; a later problem for the same sample replaces the earlier message.
   */
  private var problemMap = ListMap[String, String]()

  /**
   * Keys are names after extension removal, not raw file names.
   */
  private var namingMap = Map[String, String]()

  override def addSampleNameMapping(from: String, to: String) {
    namingMap += (from -> to)
  }

  /**
   * Names come from file names alone, so progress is marked complete at once. Each file maps to a
   * one-element array.
   */
  override def getSampleNames(files: Array[File], progress: ProgressDone): Map[File, Array[String]] = {
    progress.setProgress(1.0)
    progress.setDone(true)
    files.map(file => file -> Array(sampleName(file))).toMap
  }

  override def sampleName(file: File): String = sampleName(file.getName)

  override def sampleName(clientURI: ClientURI): String = {
    // Percent escapes are decoded before taking the last path segment, so ".../S%201.vcf" becomes
    // "S 1.vcf"; a plus sign stays a plus sign.
    val decodedValue = URLDecoder.decode(clientURI.uri.toString.replace("+", "%2B"), StandardCharsets.UTF_8.toString)
    sampleName(FilenameUtils.getName(decodedValue))
  }

  /**
   * If ".vcf" is among the known extensions, "S1.vcf" becomes "S1". A mapping S1 -> P1 then
   * returns "P1", while an unmapped name is returned stripped.
   */
  private def sampleName(filename: String): String = {
    val notMapped = FileUtil.removeFilenameExtension(filename, SNVProcessingTypes.getAllFileExtensions())
    if (namingMap.get(notMapped).isDefined)
      namingMap(notMapped)
    else
      notMapped
  }

  /**
   * RuntimeException is matched first and rethrown. Any other exception is recorded as a problem
   * under the sample's name and turns into false.
   */
  def storeRawData(sample: Sample, file: File, progress: ProgressDone): Boolean = {
    progress.setText("Storing " + file.getName)
    try {
      sample.dnaData.storeFile(file, LegacyImplicits.progressToNotifier(progress))
      true
    } catch {
      case ex: RuntimeException =>
        throw ex
      case ex: Exception =>
        addProblem(sample.name, ex.getMessage)
        false
    }
  }

  /**
   * Same contract with a file role; the "File stored" text is set only on success.
   */
  def storeRawData(sample: Sample, file: File, fileRole: String, progress: ProgressDone): Boolean = {
    progress.setText("Storing " + file.getName)
    try {
      sample.dnaData.storeFile(file, fileRole, LegacyImplicits.progressToNotifier(progress))
      progress.setText("File stored")
      true
    } catch {
      case ex: RuntimeException =>
        throw ex
      case ex: Exception =>
        addProblem(sample.name, ex.getMessage)
        false
    }
  }

  def addProblem(sampleName: String, message: String) {
    problemMap += (sampleName -> message)
  }

  override def problems: Array[String] =
    problemMap.values.toArray

  override def sampleToProblem: Map[String, String] =
    problemMap

  /**
   * The client URI is translated to a database URI, and the entry is created with an empty setting
   * name.
   */
  protected def storeSeqVarData(sample:Sample, seqVarFile:ClientURI, dataType:String) {
    val settingName = ""
    val seqVarFileDbURI:DbURI = PlatformURIMapper.dbUri(seqVarFile)
    sample.dnaData.seqvarData.create(seqVarFileDbURI, dataType, settingName)
  }

  /**
   * The name check is exact string equality against stored files of the File type.
   */
  protected def storeSvData(sample:Sample, svDataType:String, svFile:File) {
    // If a file with this name is already stored, the stored file is referenced instead of
    // uploading it again.
    if (sample.dnaData.listFileNames(DNAFileType.File.toString).exists(_ == svFile.getName))
      sample.dnaData.svData.create(LPath(DNAFileType.File.toString, svFile.getName), svDataType)
    else
      sample.dnaData.svData.create(svFile, svDataType)
  }
}
