/*
 * Settings type for samples whose variants Nirvana annotated already, with a single variant-filter
 * step.
 */
package bd.nexus.settings.cytoseq

import bd.domainentities.core.Sample
import bd.nexus.SNVProcess
import bd.nexus.settings.{AbstractSNVProcessingType, StepAdapterBuilder}
import legacy.bd.nexcommon.settings.StepAdapter

object IlluminaNirvanaSNVProcessingType {
  val NAME = "Illumina Nirvana"
  val OLD_NAME = "Illumina IAE"
  val GZ_FILE_EXT = ".json.gz"
  val GZ_VCF_FILE_EXT = ".vcf.json.gz"

  def createAdapters(): Array[StepAdapter[_]] = Array(StepAdapterBuilder.variantFilterStepAdapter())
}

/** Variants that Nirvana has annotated already (its gzip JSON output), with one variant filter step. */
class IlluminaNirvanaSNVProcessingType extends AbstractSNVProcessingType(
    IlluminaNirvanaSNVProcessingType.NAME, IlluminaNirvanaSNVProcessingType.createAdapters()) {
  // A fixed id, separate from NAME.
  setId("Example Illumina Nirvana")

  /**
   * Each call builds a new process using the VariantFilterOperation from getFilterOpParams; the
   * sample is not read.
   */
  override def getProcess(sample: Sample): SNVProcess = new IlluminaNirvanaProcess(getFilterOpParams)
}
