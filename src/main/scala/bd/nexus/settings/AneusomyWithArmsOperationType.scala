/*
 * Extends the whole-chromosome aneusomy type with a second percentage parameter for chromosome
 * arms. getOperation builds AneusomyWithArmsOperation from both thresholds, each divided by 100.
 */
package bd.nexus.settings

import bd.nexus.operations.AneusomyOperation
import bd.nexus.operations.AneusomyWithArmsOperation
import legacy.bd.ui.table.ParamValue

object AneusomyWithArmsOperationType {
  val ANEUSOMY_WITH_ARMS_TYPE_KEY = "ANEUSOMY_WITH_ARMS"
  val ANEUSOMY_WITH_ARMS_TYPE_LABEL = "Whole chromosome and arms"
  val ARM_THRESH_KEY = "CHROMOSOME_ARM_THRESH_PERC"
  val ARM_THRESH_LABEL = "Chromosome arm (% ACF)"
}
import AneusomyWithArmsOperationType._

/**
 * Passes its own key as the name, so it is registered separately from the parent type.
 */
class AneusomyWithArmsOperationType extends AneusomyOperationType(ANEUSOMY_WITH_ARMS_TYPE_KEY) {

  val armPv: ParamValue = addParamValue(
    ARM_THRESH_KEY, 
    ARM_THRESH_LABEL, 
    10d)
  armPv.setInterval(0d, 100d)
  
  override def getOperation(): AneusomyOperation = {
    new AneusomyWithArmsOperation(wholeChrThresh, armThresh)
  }
  
  /**
   * Converted the same way as the inherited wholeChrThresh: a setting of 25 gives 0.25.
   */
  private def armThresh: Double = paramValues.getDoubleValue(ARM_THRESH_KEY) / 100d
  
  override def getDisplayName() = ANEUSOMY_WITH_ARMS_TYPE_LABEL

}
