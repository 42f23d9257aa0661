/*
 * Operation types that turn a comma-separated "Filter Labels" parameter into a set of labels. From
 * that set they build either a whitelist (retain) or an exclusion filter-label operation. Each
 * concrete type registers its own parameter with an empty default and reads it again on every
 * getOperation call, so the operation reflects the value at that moment.
 */
package bd.nexus.settings.seqvar.variantfilter.optype

import legacy.bd.nexcommon.settings.AbstractOperationType
import bd.nexus.operations.snv.VcfFilterLabelExclusionOperation
import bd.nexus.operations.snv.VcfFilterLabelOperation
import bd.nexus.operations.snv.VcfFilterLabelWhitelistOperation

abstract class VcfFilterLabelOperationType(name: String, desc: String)
  extends AbstractOperationType[VcfFilterLabelOperation](name, desc) {
  
  /**
   * Splits on commas without trimming and drops duplicates, so "PASS,LowQ,LowQ, DP" gives PASS,
   * LowQ and " DP".
   */
  def parseStringList(stringListWithComma: String): Set[String] = {
    stringListWithComma.split(",").toSet
  }
  
}

class VcfFilterLabelWhitelistOperationType 
  extends VcfFilterLabelOperationType(VcfFilterLabelOperationType.WHITELIST_TYPE_NAME,
                                      VcfFilterLabelOperationType.WHITELIST_DESC) {
  import VcfFilterLabelOperationType._
  
  val filterTagsStringVal = addParamValue(FILTER_LABELS, "")
  
  def getOperation(): VcfFilterLabelOperation =
    new VcfFilterLabelWhitelistOperation(
        parseStringList(filterTagsStringVal.getValue.asInstanceOf[String]))
}

class VcfFilterLabelExclusionOperationType
  extends VcfFilterLabelOperationType(VcfFilterLabelOperationType.EXCLUSION_TYPE_NAME,
                                      VcfFilterLabelOperationType.EXCLUSION_DESC) {
  import VcfFilterLabelOperationType._
  
  val filterTagsStringVal = addParamValue(FILTER_LABELS, "")
  
  override def getOperation(): VcfFilterLabelOperation =
    new VcfFilterLabelExclusionOperation(
        parseStringList(filterTagsStringVal.getValue.asInstanceOf[String]))

}

/**
 * Shared parameter key, plus the name and description each concrete type passes to its superclass.
 */
object VcfFilterLabelOperationType {
  val FILTER_LABELS = "Filter Labels"
  val WHITELIST_TYPE_NAME = "Retain filter labels"
  val EXCLUSION_TYPE_NAME = "Exclude filter labels"
  val WHITELIST_DESC = "'.' and 'PASS' are retained by default."
  val EXCLUSION_DESC = "Cannot exclude '.' and 'PASS'."
}
