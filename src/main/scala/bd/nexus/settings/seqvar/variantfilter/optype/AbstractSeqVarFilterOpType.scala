/*
 * Base for sequence-variant filter settings, with helpers that register a selected 0–100 frequency
 * threshold and read it back as an Option.
 */
package bd.nexus.settings.seqvar.variantfilter.optype

import bd.nexus.operations.snv.VariantFilterOperation
import legacy.bd.nexcommon.settings.AbstractOperationType

abstract class AbstractSeqVarFilterOpType(name: String) extends AbstractOperationType[VariantFilterOperation](name) {

  def addFreqFilter(filter: String): Unit = {
    val pv = addParamValue(filter, 1.0d)
    pv.setInterval(0.0d, 100.0d)
    pv.setSelected(true)
  }

  /**
   * Only a selected entry yields a value: a selected 5.0 gives Some(5.0), and an unselected entry
   * gives None.
   */
  def getFreqValue(filter: String): Option[Double] = {
    val pv = getParamTableModel.getByName(filter)
    if (pv.isSelected)
      return Some(pv.getValue.asInstanceOf[Double])
    else
      return None
  }

  /**
   * With name "46" this gives "Nirvana data source version: 46".
   */
  override def getDisplayName(): String = "Nirvana data source version: " + name

  def allFilterNames: List[String]
}
