package bd.dbentities

/** A consequence label (no source) or an in-silico prediction label (with its predictor). */
case class SeqVarConsequence(name: String, displayName: String, source: Option[String]) {
  def getDisplayName: String = displayName

  def getSource: Option[String] = source
}
