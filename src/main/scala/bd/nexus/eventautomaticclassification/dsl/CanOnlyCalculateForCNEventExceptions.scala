/*
 * Rule faults raised when a keyword that works only on copy-number events is used on another event
 * class. The class name, such as "Snp", goes into both the short and the long message.
 */
package bd.nexus.eventautomaticclassification.dsl

import bd.nexus.eventautomaticclassification.api.DtRuleException

class CanOnlyCalculateEvidenceScoreForCNEventException(kindName: String)
  extends DtRuleException("Evidence score of a " + kindName + " event") {
  def longMessage = s"The evidence score can only be calculated for a copy-number event, not for a $kindName event"
}

class CanOnlyCalculateSimilarCasesForCNEventException(kindName: String)
  extends DtRuleException("Similar cases of a " + kindName + " event") {
  def longMessage = s"Similar cases can only be counted for a copy-number event, not for a $kindName event"
}
