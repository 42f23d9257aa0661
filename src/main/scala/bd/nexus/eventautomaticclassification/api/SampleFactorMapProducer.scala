package bd.nexus.eventautomaticclassification.api

/** The factors of the sample being classified, read anew on every call. */
trait SampleFactorMapProducer {
  def getFactorMap: java.util.Map[String, String]
}
