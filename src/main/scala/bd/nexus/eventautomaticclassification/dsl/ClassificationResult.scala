package bd.nexus.eventautomaticclassification.dsl

/** What a rule gave one event; both empty when the rule did not classify it. */
case class ClassificationResult(classification: String, description: String)

object ClassificationResult {
  val NONE = ClassificationResult("", "")
}
