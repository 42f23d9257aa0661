package bd.nexus

import java.util.Properties

/** Facts about this build, from the build.properties that the Maven build writes. */
class NxClinicalAppInfo private (properties: Properties) {
  def buildVersion(): String = properties.getProperty("build.version", "dev")
}

object NxClinicalAppInfo {
  private lazy val instance = {
    val properties = new Properties
    Option(getClass.getClassLoader.getResourceAsStream("build.properties")).foreach { in =>
      try properties.load(in) finally in.close()
    }
    new NxClinicalAppInfo(properties)
  }

  def getInstance(): NxClinicalAppInfo = instance
}
