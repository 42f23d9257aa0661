/*
 * Defines the VCF SNV processing type, whose prefilter and variant filter adapters are built in
 * the companion and passed to AbstractSNVProcessingType; getProcess reads their operations back to
 * build a VCFProcess.
 */
package bd.nexus.settings

import bd.domainentities.core.Sample
import bd.nexus.SNVProcess
import bd.nexus.datatype.VCFProcess
import bd.nexus.operations.snv.{VcfFilterLabelOperation, VariantFilterOperation}
import legacy.bd.nexcommon.settings.StepAdapter

object VCFProcessingType {
  val NAME: String = "VCF"
  val FILE_EXTENSION: String = ".vcf"
  val GZ_FILE_EXT: String = ".vcf.gz"

  def createAdapters(): Array[StepAdapter[_]] = Array[StepAdapter[_]](
    StepAdapterBuilder.vcfPreFilterStepAdapter(),
    StepAdapterBuilder.variantFilterAdapterLegacy()
  )
}

class VCFProcessingType() extends AbstractSNVProcessingType(VCFProcessingType.NAME, VCFProcessingType.createAdapters()) {
  setId("Default VCF")

  override def getProcess(sample: Sample): SNVProcess = {
    val prefilterOp: VcfFilterLabelOperation = getVcfPrefilterOpParams
    val operation = getStepAdapter(StepAdapterBuilder.SNV_FILTER_STEP).getOperation

    // The SNV filter step's operation is matched by type, so only a VariantFilterOperation yields
    // a process and anything else throws.
    operation match {
      case filterOp: VariantFilterOperation => new VCFProcess(prefilterOp, filterOp)
      case _ => throw new UnsupportedOperationException("Expected FilterOperation")
    }
  }
}
