/*
 * Defines the whole-chromosome-only aneusomy operation type. It has one percentage parameter,
 * defaulting to 10 and limited to 0–100, which is turned into a fraction and passed to
 * AneusomyOperation.
 */
package bd.nexus.settings

import bd.nexus.operations.AneusomyOperation
import legacy.bd.nexcommon.settings.AbstractOperationType
import legacy.bd.ui.table.ParamValue

object AneusomyOperationType {
  val ANEUSOMY_OP_KEY = "ANEUSOMY_WHOLE_CHR_ONLY"
  val ANEUSOMY_OP_LABEL = "Whole chromosome only"
  val WHOLE_CHR_THRESH_KEY = "WHOLE_CHROMOSOME_THRESH_PCT"
  val WHOLE_CHR_THRESH_LABEL = "Whole chromosome (% ACF)"
}
import AneusomyOperationType._

/**
 * The name defaults to the whole-chromosome key, and subclasses pass their own key.
 */
class AneusomyOperationType(
    name: String = AneusomyOperationType.ANEUSOMY_OP_KEY
  ) extends AbstractOperationType[AneusomyOperation](name) {

  val pv: ParamValue = addParamValue(
    WHOLE_CHR_THRESH_KEY, 
    WHOLE_CHR_THRESH_LABEL, 
    10d)
  pv.setInterval(0d, 100d)

  override def getOperation() = {
    // With the default setting of 10, the operation receives 0.1.
    new AneusomyOperation(wholeChrThresh)
  }
  
  // The parameter is entered as a percentage
  protected def wholeChrThresh = paramValues.getDoubleValue(WHOLE_CHR_THRESH_KEY) / 100d

  override def getDisplayName() = ANEUSOMY_OP_LABEL
}
