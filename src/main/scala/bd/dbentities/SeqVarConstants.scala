/*
 * Keeps process-wide event types and labels in volatile fields, each replaced whole, so other
 * threads read a complete collection; before they are set, lookups find nothing.
 */
package bd.dbentities

/** The process-wide sequence-variant event types and consequence labels, set once at start. */
object SeqVarConstants {
  @volatile private var events: Seq[SeqVarEvent] = Seq()
  @volatile private var consequences: Map[String, SeqVarConsequence] = Map()
  @volatile private var predictions: Map[String, SeqVarConsequence] = Map()

  def setSeqVarEvents(seqVarEvents: Seq[SeqVarEvent]): Unit = events = seqVarEvents

  /** Labels with a source are predictions, the others consequences. */
  def setSeqVarConsequences(labels: Seq[SeqVarConsequence]): Unit = {
    val (withSource, without) = labels.partition(_.source.isDefined)
    // toMap keeps the last label of a repeated name.
    consequences = without.map(c => c.name -> c).toMap
    predictions = withSource.map(c => c.name -> c).toMap
  }

  def getSeqVarEvents: Seq[SeqVarEvent] = events

  def getSeqVarEventOrThrow(name: String): SeqVarEvent =
    // Searches by exact name; an unset or unknown name throws.
    events.find(_.name == name).getOrElse(throw new IllegalArgumentException("Unknown variant type: " + name))

  def getSeqVarConsequence(name: String): Option[SeqVarConsequence] = consequences.get(name)

  def getSeqVarPrediction(name: String): Option[SeqVarConsequence] = predictions.get(name)

  /**
   * Only names of labels without a source; predictions are left out.
   */
  def getSeqVarConsequenceNames: Iterable[String] = consequences.keys
}
