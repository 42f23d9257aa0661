package bd.nexus.io.gtc

/** A GTC file of a version older than 4. */
class GTCVersionException(version: Int) extends Exception("Unsupported GTC version " + version) {
  def getVersion(): Int = version
}
