/*
 * Base for correction settings whose terms come from a named file, offered as a restricted "File"
 * parameter. getOperation builds the correction for the chosen name and loads terms only when none
 * are cached. The file is read from local disk if it exists and otherwise from the resource store,
 * so pathToSysCorrFile and resourceOption must be set first.
 */
package bd.nexus.settings

import java.io.{File, FileInputStream, BufferedInputStream, InputStream}

import bd.dbentities.core.ResourceStore
import legacy.bd.nexcommon.settings.AbstractOperationType
import legacy.bd.nexus.operations.{AbstractFileBasedCorrection, Correction}

import scala.collection.JavaConversions

abstract class AbstractDBBasedCorrectionType(name: String, systematicCorrectionFiles: List[String])
  extends AbstractOperationType[Correction](name) {
  var pathToSysCorrFile: String = null
  var resourceOption: Option[ResourceStore] = None

  // The first filename becomes the default, and an empty list makes get(0) throw during
  // construction.
  paramValues.addRestrictedParam(
    "File",
    getAvailableOptions(),
    JavaConversions.seqAsJavaList(systematicCorrectionFiles).get(0)
  )

  def getAvailableOptions(): Array[AnyRef] = systematicCorrectionFiles.toArray

  private def getCorrectionFileStream(correctionFilename: String): InputStream = {
    val localCorrFile = new File(correctionFilename)
    // For example, pathToSysCorrFile "plat/SystematicCorrection" and name "a.txt" are looked up in
    // the store as "plat/SystematicCorrection/a.txt".
    if (localCorrFile.exists()) {
      new BufferedInputStream(new FileInputStream(localCorrFile))
    } else {
      val resource = resourceOption.getOrElse(throw new IllegalStateException("Undefined Resource store. It needs to be specified."))
      resource.stream(s"$pathToSysCorrFile/$correctionFilename")
        .getOrElse(throw new RuntimeException(s"Missing systematic correction file $correctionFilename"))
        .toStreamable
        .inputStream()
    }
  }

  def getOperation(): Correction = {
    val correctionFilename = paramValues.getStringValue("File")
    val correction = getCorrectionOperation(correctionFilename)
    // Later calls reuse cached terms, and the stream is closed even if caching throws.
    if (!correction.termsCached()) {
      val is = getCorrectionFileStream(correctionFilename)
      try {
        correction.cacheTerms(is)
      } finally {
        is.close()
      }
    }
    correction
  }

  protected def getCorrectionOperation(correctionFileName: String): AbstractFileBasedCorrection
  paramValues.setNameFieldWidthPercentage(13)
}
