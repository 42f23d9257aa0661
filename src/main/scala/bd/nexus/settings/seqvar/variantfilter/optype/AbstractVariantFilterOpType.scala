/*
 * Builds variant filter settings that add quality and read-depth thresholds to the ClinVar, GAF
 * and frequency filters, then converts them into a VariantFilterOperation. The constructor
 * registers each parameter with a default and marks it selected. restoreParameters applies saved
 * XML values and then forces both ClinVar flags back on. getOperation reads the table and turns
 * each unselected threshold into None. Subclasses supply the frequency names and an optional
 * annotation version checker.
 */
package bd.nexus.settings.seqvar.variantfilter.optype

import bd.nexus.operations.snv.SeqVarAnnotVersionChecker
import bd.nexus.operations.snv.VariantFilterOperation
import bd.nexus.operations.snv.VariantFilterOperation.clinvarDrugResponseParam
import bd.nexus.operations.snv.VariantFilterOperation.clinvarPathogenicParam
import bd.nexus.operations.snv.VariantFilterOperation.gafParam
import bd.nexus.operations.snv.VariantFilterOperation.qcParam
import bd.nexus.operations.snv.VariantFilterOperation.readDepthParam
import org.w3c.dom.Element

/**
 * The initializer calls the abstract freqFilterNames during construction, so implementations must
 * not depend on subclass fields initialized later.
 */
abstract class AbstractVariantFilterOpType(name: String) extends AbstractSeqVarFilterOpType(name) {

  { // initializer
    addParamValue(clinvarPathogenicParam, false).setSelected(true);
    addParamValue(clinvarDrugResponseParam, false).setSelected(true);

    val qcParamVal = addParamValue(qcParam, 50.0d)
    qcParamVal.setSelected(true)

    /**
     * The default 20 is an Int, matching the Int cast getOperation applies to this entry, while qc
     * pairs a Double default with a Double cast.
     */
    val readDepth = addParamValue(readDepthParam, 20)
    readDepth.setSelected(true)

    //gnomad filter
    addFreqFilter(gafParam)


    //frequency filters
    freqFilterNames.foreach(addFreqFilter)
  }

  override def restoreParameters(el: Element): String = {
    val result = super.restoreParameters(el)

    // clinvar needs to be set to true
    paramValues.getByName(clinvarPathogenicParam).setSelected(true)
    paramValues.getByName(clinvarDrugResponseParam).setSelected(true)

    result
  }

  /**
   * Unlike the array settings, qc and depth reach the operation whenever they are selected, and
   * the ClinVar flags are always Some.
   */
  def getOperation(): VariantFilterOperation = {
    val clinvarPathogenicParamVal = getParamTableModel.getByName(clinvarPathogenicParam)
    val clinvarPathogenicOption = Some(clinvarPathogenicParamVal.getValue.asInstanceOf[Boolean])

    val clinvarDrugResponseParamVal = getParamTableModel.getByName(clinvarDrugResponseParam)
    val clinvarDrugResponseOption = Some(clinvarDrugResponseParamVal.getValue.asInstanceOf[Boolean])

    val qcParamVal = getParamTableModel.getByName(qcParam)
    val qcOption =
      if (qcParamVal.isSelected)
        Some(qcParamVal.getValue.asInstanceOf[Double])
      else
        None;

    val depthParamVal = getParamTableModel.getByName(readDepthParam)
    val depthOption =
      if (depthParamVal.isSelected)
        Some(depthParamVal.getValue.asInstanceOf[Int])
      else
        None;

    val gafOption = getFreqValue(gafParam)

    // A repeated name collapses into one map key under toMap, and both copies look up the same
    // table entry.
    val allGroupedFiltersAsStringKeys = freqFilterNames.map { filterName =>
      filterName -> getFreqValue(filterName)
    }.toMap

    VariantFilterOperation(gafOption,
      qcOption, depthOption,
      clinvarPathogenicOption,
      clinvarDrugResponseOption, allGroupedFiltersAsStringKeys, optVersionChecker)
  }

  /**
   * Returning None passes no version checker to the operation.
   */
  def optVersionChecker: Option[SeqVarAnnotVersionChecker]

  def freqFilterNames: List[String]

}
