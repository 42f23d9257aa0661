package bd.nexus

import java.util.Properties
import java.io.FileInputStream

/**
 * Loads the application config file
 */
object ProcessingConfigLoader {

  /**
   * The file should be in the current working directory.
   */
  val PATH_TO_CONFIG = "processing.config"

  /**
   * Loads properties from the properties file
   */
  def loadProperties():Properties = {

    // Load the configuration
    val properties = new Properties
    // The stream is opened outside the try, so a missing file throws before there is anything to
    // close.
    val in = new FileInputStream(PATH_TO_CONFIG)
    try {
      properties.load(in)
    }
    finally {
      in.close()
    }

    properties
  }
}
