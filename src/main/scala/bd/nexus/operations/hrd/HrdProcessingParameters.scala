package bd.nexus.operations.hrd

import legacy.bd.util.CompletionException

/** The HRD parameters, in bp. */
case class HrdConfig(minLstSegmentSize: Int, maxLstGapSize: Int, minLohEventSize: Int, maxLohGapSize: Int,
                     minTaiEventSize: Int, maxTaiGapSize: Int)

object HrdConfig {
  /**
   * Reads the parameters from the HRD parameter resource (name -> value, the names being the
   * HrdProcessingParameters getters without "get"); a missing or non-integer value ends the job.
   */
  def getHrdParameters(m: java.util.Map[String, String]): HrdConfig = {
    def v(name: String): Int = Option(m.get(name)).filter(_.matches("\\d+")).map(_.toInt)
      .getOrElse(throw new CompletionException(s"HRD parameter $name is missing or not a whole number"))
    HrdConfig(v("minLstSegmentSize"), v("maxLstGapSize"), v("minLohEventSize"), v("maxLohGapSize"),
      v("minTaiEventSize"), v("maxTaiGapSize"))
  }
}

class HrdProcessingParameters(c: HrdConfig) {
  def getMinLstSegmentSize: Int = c.minLstSegmentSize
  def getMaxLstGapSize: Int = c.maxLstGapSize
  def getMinLohEventSize: Int = c.minLohEventSize
  def getMaxLohGapSize: Int = c.maxLohGapSize
  def getMinTaiEventSize: Int = c.minTaiEventSize
  def getMaxTaiGapSize: Int = c.maxTaiGapSize
}
