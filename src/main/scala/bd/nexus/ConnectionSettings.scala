/*
 * Builds the connection settings for a fixed processing user from parsed command-line options,
 * taking the password from the first source that is present: an auth file, then an environment
 * variable, then a system property, then a built-in default. The auth file is read as Java
 * properties and must hold the same key that is used for the system property.
 */
package bd.nexus

import java.io.FileInputStream
import java.util.Properties
import java.util.logging.Logger

case class ConnectionSettings(
  protocol: String,
  host: String,
  port: Integer,
  userName: String,
  password: String
) {
  /**
   * The password is left out, so logging an instance shows only the protocol, user, host and port.
   */
  override def toString: String = s"${protocol}://${userName}@${host}:${port}"
}

object ConnectionSettings {
  private def logger = Logger.getLogger(getClass.getPackage.getName)

  private val CONN_ENV_KEY  = "VIA_PROC_PASSWORD"
  private val CONN_PROP_KEY = "via.proc.password"
  private val PROC_USER_NAME = "processing"

  def load(clOpts: CommandLineOptions): ConnectionSettings = {
    val password: String =
      (clOpts.authFile, sys.env.get(CONN_ENV_KEY), sys.props.get(CONN_PROP_KEY)) match {
        case (Some(authFileName), _, _) =>
          logger.info(s"Auth settings from file: ${authFileName}")
          loadPasswordFromFile(authFileName)
        case (_, Some(envVar), _)       =>
          logger.info(s"Auth settings from environment: ${CONN_ENV_KEY}")
          envVar
        case (_, _, Some(sysProp))      =>
          logger.info(s"Auth settings from system property: ${CONN_PROP_KEY}")
          sysProp
        case _                          =>
          logger.warning("No auth settings found, using default")
          "<DEFAULT_PASSWORD>"
      }
    ConnectionSettings(
      protocol = clOpts.protocol,
      host = clOpts.host,
      port = clOpts.port,
      userName = PROC_USER_NAME,
      password = password
    )
  }

  private def loadPasswordFromFile(
    fileName: String
  ): String = {
    val properties = new Properties()
    // If the file is missing or unreadable, the constructor throws before the try block, so there
    // is nothing to close in that case.
    val fis = new FileInputStream(fileName)
    try {
      properties.load(fis)
    } finally {
      fis.close()
    }
    val passwordFromFile: String = properties.getProperty(CONN_PROP_KEY)
    // getProperty returns null only when the key is absent, so a file line with the key and an
    // empty value still yields an empty password.
    if (passwordFromFile == null) {
      throw new IllegalArgumentException(s"Expecting ${CONN_PROP_KEY}= in auth file ${fileName}")
    } else {
      passwordFromFile
    }
  }
}
