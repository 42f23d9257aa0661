package bd.nexus

import java.nio.file.{Paths, Files}
import java.util.Date

/**
 * Create a file that will stop the VIA Processing executable
 */
object ProcStopRequest {

  /**
   * This is a relative name, so the file is written, tested and deleted in the current working
   * directory of whichever process calls this.
   */
  private val stopReqFilename = "stopReq"

  def main(args:Array[String]):Unit = {
    try {
      val stopFile = Paths.get(stopReqFilename)

      val contents = new Date().toString() + "  stop requested"
      // Files.write creates the file or truncates an existing one. Only its existence is tested,
      // never its contents.
      Files.write(stopFile, contents.getBytes)
    }
    catch {
      case exc:Exception =>
        System.err.println("Unable to create file " + stopReqFilename)
        exc.printStackTrace()
    }
  }

  /**
   * Test whether a stop request exists
   */
  def stopRequestExists() = Files.exists(Paths.get(stopReqFilename))

  /**
   * Remove the stop request
   */
  def removeStopRequest():Unit = {

    // Remove the stop request
    if (stopRequestExists()) {
      // The file can vanish between the check and the delete. That failure is only logged.
      try {
        Files.delete(Paths.get(stopReqFilename))
      }
      catch {
        case exc:Exception =>
          System.err.println("Unable to delete file " + stopReqFilename)
          exc.printStackTrace()
      }
    }
  }
}
