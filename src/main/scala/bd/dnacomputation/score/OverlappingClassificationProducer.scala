package bd.dnacomputation.score

/** Calls of other samples that overlap a region and carry a classification. */
trait OverlappingClassificationProducer {
  /** Sample name to the call values of its overlapping events. */
  def getOverlapping(classification: String, eventType: String, sampleTypes: Array[String], includeDup: Boolean,
                     earliestDate: String, chr: String, start: Int, end: Int): Map[String, Seq[Int]]

  /** The sample being classified. */
  def getSampleName: String
}
