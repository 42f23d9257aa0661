/*
 * Base for SNV processing types that restores step settings from XML and migrates legacy SNV
 * filter steps into the Nirvana filter operation. It also gives subclasses typed access to the
 * filter and VCF filter label operations.
 */
package bd.nexus.settings

import bd.nexus.SNVProcessingType
import bd.nexus.operations.snv.{VariantFilterOperation, VcfFilterLabelOperation}
import bd.nexus.settings.seqvar.variantfilter.optype.NirvanaVariantFilterOpType45
import legacy.bd.nexcommon.settings.{AbstractProcessingType, StepAdapter}
import org.w3c.dom.Element

abstract class AbstractSNVProcessingType(name: String, theSteps: Array[StepAdapter[_]])
  extends AbstractProcessingType(name, theSteps) with SNVProcessingType {

  override def restore(el: Element): String = {
    val r = super.restore(el)
    // This runs after the base restore, so the step adapters and the migration target already
    // exist.
    recoverLegacy(el.getElementsByTagName("step"))
    r
  }

  private def recoverLegacy(nlist: org.w3c.dom.NodeList): Unit = {
    val targetOpt = this.getMigrationTarget
    // If there is no Nirvana filter operation under 'Filter Variants', no legacy step is migrated.
    if (targetOpt.isDefined) {
      for (i <- Range(0, nlist.getLength)) {
        val stel = nlist.item(i).asInstanceOf[Element]
        stel.getAttribute("name") match {
          case StepAdapterBuilder.SNV_FILTER_STEP =>
            val legacyAdapter = StepAdapterBuilder.variantFilterAdapterLegacy()
            legacyAdapter.restoreOperation(stel)
            targetOpt.get.fromLegacyStep(legacyAdapter)
          case _ =>
        }
      }
    }
  }

  private def getMigrationTarget: Option[NirvanaVariantFilterOpType45] = {
    Option(this.getStepAdapter("Filter Variants"))
      .map(_.getOperationWithName(NirvanaVariantFilterOpType45.NAME))
      .map(_.asInstanceOf[NirvanaVariantFilterOpType45])
  }

  /**
   * @return Operation parameters for step 'Filter Variants'.
   */
  protected def getFilterOpParams: VariantFilterOperation = {
    val prefilterStep = this.getStepAdapter("Filter Variants")
    val operation = prefilterStep.getOperation()
    // A null or differently typed operation is rejected with UnsupportedOperationException.
    if (operation.isInstanceOf[VariantFilterOperation]) {
      operation.asInstanceOf[VariantFilterOperation]
    } else {
      throw new UnsupportedOperationException("Expected FilterOperation")
    }
  }
  protected def getVcfPrefilterOpParams: VcfFilterLabelOperation = {
    val prefilterStep = this.getStepAdapter("Vcf Filter Label")
    // Unlike the filter step, this step is optional: a missing step or an operation of another
    // type falls back to VcfFilterLabelOperation.DEFAULT.
    val operation = if (prefilterStep == null) null else prefilterStep.getOperation()
    if (operation.isInstanceOf[VcfFilterLabelOperation]) {
      operation.asInstanceOf[VcfFilterLabelOperation]
    } else {
      VcfFilterLabelOperation.DEFAULT
    }
  }
}
