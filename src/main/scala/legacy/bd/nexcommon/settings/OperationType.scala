package legacy.bd.nexcommon.settings

/**
 * One selectable alternative of a processing step. getOperation builds a new operation from the
 * current parameter values on every call.
 */
trait OperationType {
  def getName(): String

  def getDisplayName(): String

  def getOperation(): Any
}
