package bd.nexus.eventautomaticclassification.api

/**
 * A fault of the rule script, located at the script line that called the failing keyword. Its long
 * form starts with "Processor.scala:<line>: " so that the caller maps the line back to the user's.
 */
abstract class DtRuleException(shortMessage: String) extends RuntimeException(shortMessage) {
  def longMessage: String

  val scriptLine: Option[Int] = getStackTrace.find(_.getFileName == "Processor.scala").map(_.getLineNumber)

  def toExceptionWithLongMessage: Exception =
    new DtRuleFailure(scriptLine.map(l => s"Processor.scala:$l: ").getOrElse("") + longMessage, this)
}

class DtRuleFailure(message: String, cause: Throwable) extends RuntimeException(message, cause)

class NotAllowedClassificationValueException(value: String, allowed: Seq[String])
  extends DtRuleException("Classification not allowed: " + value) {
  def longMessage = s"Classification '$value' is not one of the allowed classifications: ${allowed.mkString(", ")}"
}

class CanNotCalculateDGVScoreForSNPEventException extends DtRuleException("DGV score of an SNP event") {
  def longMessage = "The DGV score can not be calculated for an SNP event"
}

class ChromosomePositionAboveRangeException(chrom: String, pos: Long, max: Long)
  extends DtRuleException(s"$chrom:$pos above $max") {
  def longMessage = s"Position $pos is beyond the end of $chrom ($max)"
}

class ChromosomePositionBelowRangeException(chrom: String, pos: Long, min: Long)
  extends DtRuleException(s"$chrom:$pos below $min") {
  def longMessage = s"Position $pos is before the start of $chrom ($min)"
}
