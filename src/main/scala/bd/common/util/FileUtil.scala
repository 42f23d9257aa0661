package bd.common.util

import java.io.File

object FileUtil {
  val SYS_TEMP_DIR: String = System.getProperty("java.io.tmpdir")

  /** A temp file named after the prefix, which is padded to the three characters File needs. */
  def createPaddedTempFile(prefix: String, suffix: String): File =
    File.createTempFile(prefix.padTo(3, '_'), suffix, new File(SYS_TEMP_DIR))

  def removeFilenameExtension(name: String, ext: String): String = removeFilenameExtension(name, Array(ext))

  /** Strips the longest of the extensions (dot included) that the name ends with, ignoring case. */
  def removeFilenameExtension(name: String, exts: Array[String]): String =
    exts.filter(e => name.toLowerCase.endsWith(e.toLowerCase)).sortBy(-_.length).headOption
      .map(e => name.substring(0, name.length - e.length)).getOrElse(name)
}
