/*
 * Defines the variant filter operation type named "45". Its filters are the QC, read depth and GAF
 * parameters followed by frequency filters, and its annotation version checker is built with 0 and
 * 45. Legacy steps are migrated by copying each named parameter's selected flag and value from the
 * legacy step's common values into this type's parameter table. apply does this for a new
 * instance, and fromLegacyStep does it for an existing one.
 */
package bd.nexus.settings.seqvar.variantfilter.optype

import legacy.bd.nexcommon.settings.StepAdapter
import legacy.bd.ui.table.ParamValue
import bd.nexus.operations.snv.NirvanaAnnotVersionChecker
import bd.nexus.operations.snv.SeqVarAnnotVersionChecker
import bd.nexus.operations.snv.VariantFilterOperation

class NirvanaVariantFilterOpType45 extends AbstractVariantFilterOpType(NirvanaVariantFilterOpType45.NAME) {
  import bd.nexus.operations.snv.VariantFilterOperation._

  /**
   * Names come from the key sets of the oneKg, evs, exac and gnomad maps, grouped in that order,
   * with order inside a group following set iteration.
   */
  override def freqFilterNames = 
    oneKgFilters.keySet.toList ++
    evsFilters.keySet.toList ++
    exacFilters.keySet.toList ++ 
    gnomadFilters.keySet.toList;
  
  override def allFilterNames = List(qcParam, readDepthParam, gafParam) ++ freqFilterNames
  
  override def optVersionChecker: Option[SeqVarAnnotVersionChecker] =
    Some(new NirvanaAnnotVersionChecker(0, 45))
    
  /**
   * Unlike apply, this copies the two clinvar parameters and not gafParam, then fires a structure
   * change so table listeners reload the model.
   */
  def fromLegacyStep(legacy: StepAdapter[VariantFilterOperation]): Unit = {
    NirvanaVariantFilterOpType45.updateParamKey(clinvarPathogenicParam, legacy, this)
    NirvanaVariantFilterOpType45.updateParamKey(clinvarDrugResponseParam, legacy, this)
    NirvanaVariantFilterOpType45.updateParamKey(qcParam, legacy, this)
    NirvanaVariantFilterOpType45.updateParamKey(readDepthParam, legacy, this)
    freqFilterNames.foreach(NirvanaVariantFilterOpType45.updateParamKey(_, legacy, this))
    getParamTableModel.fireTableStructureChanged()
  }
}

object NirvanaVariantFilterOpType45 {
  val NAME = "45"
  
  def apply(legacy: StepAdapter[VariantFilterOperation]) = {
    import VariantFilterOperation._

    val updated = new NirvanaVariantFilterOpType45()
    updateParamKey(qcParam, legacy, updated)
    updateParamKey(readDepthParam, legacy, updated)
    updateParamKey(gafParam, legacy, updated)
    updated.freqFilterNames.foreach { updateParamKey(_, legacy, updated) }
    updated
  }

  /**
   * Looks up the same key in the legacy common values and in the updated table model, then copies
   * the legacy one onto the updated one.
   */
  private def updateParamKey(key: String, legacy: StepAdapter[VariantFilterOperation],
                             updated: NirvanaVariantFilterOpType45) =
    updateParam(legacy.getCommonParamValues.getByName(key),
                updated.getParamTableModel.getByName(key))

  private def updateParam(legacy: ParamValue, updated: ParamValue) = {
    updated.setSelected(legacy.isSelected())
    updated.setValue(legacy.getValue())
  }
}
