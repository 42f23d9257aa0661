/*
 * Holds the variant filter settings for array data and turns them into a VariantFilterOperation.
 * The initializer registers both ClinVar flags, a GAF threshold and one 0–100 threshold for each
 * name in freqFilterNames. restoreParameters reloads saved values, and getOperation reads the
 * table back. Quality and read depth are not offered here and reach the operation as None.
 */
package bd.nexus.settings.seqvar.variantfilter.optype

import bd.nexus.operations.snv.VariantFilterOperation.clinvarDrugResponseParam
import bd.nexus.operations.snv.VariantFilterOperation.clinvarPathogenicParam
import bd.nexus.operations.snv.VariantFilterOperation.gafParam
import bd.nexus.operations.snv.NirvanaAnnotVersionChecker
import bd.nexus.operations.snv.VariantFilterOperation
import org.w3c.dom.Element

abstract class AbstractArrayVariantFilterOpType(name: String) extends AbstractSeqVarFilterOpType(name) {

  { // initializer
    addParamValue(clinvarPathogenicParam, false).setSelected(true);
    addParamValue(clinvarDrugResponseParam, false).setSelected(true);

    val gafParamVal = addParamValue(gafParam, 1.0d)
    gafParamVal.setInterval(0.0d, 100.0d)
    gafParamVal.setSelected(true)

    // freqFilterNames is called while this constructor runs, before subclass fields are set, so
    // implementations compute it in a def rather than reading a val.
    freqFilterNames.foreach(addFreqFilter)
  }

  override def restoreParameters(el: Element): String = {
    val result = super.restoreParameters(el)

    // clinvar needs to be set to true
    paramValues.getByName(clinvarPathogenicParam).setSelected(true)
    paramValues.getByName(clinvarDrugResponseParam).setSelected(true)
    
    result
  }

  override def getOperation(): VariantFilterOperation = {
    val clinvarPathogenicParamVal = getParamTableModel.getByName(clinvarPathogenicParam)
    // The ClinVar flags are wrapped in Some whether or not they are selected, so the operation
    // always gets their stored true/false value.
    val clinvarPathogenicOption = Some(clinvarPathogenicParamVal.getValue.asInstanceOf[Boolean])

    val clinvarDrugResponseParamVal = getParamTableModel.getByName(clinvarDrugResponseParam)
    val clinvarDrugResponseOption = Some(clinvarDrugResponseParamVal.getValue.asInstanceOf[Boolean])

    val gafOption = getFreqValue(gafParam)

    // Every frequency name gets a map entry: a selected threshold of 0.5 gives Some(0.5), and an
    // unselected one gives None.
    val allGroupedFiltersAsStringKeys = freqFilterNames.map { filterName =>
      filterName -> getFreqValue(filterName)
    }.toMap

    VariantFilterOperation(gafOption, None, None,
      clinvarPathogenicOption, clinvarDrugResponseOption,
      allGroupedFiltersAsStringKeys, optVersionChecker)
  }

  def optVersionChecker: Option[NirvanaAnnotVersionChecker]

  def freqFilterNames: List[String]

}
