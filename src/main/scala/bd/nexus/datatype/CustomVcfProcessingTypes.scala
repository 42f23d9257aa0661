/*
 * Exposes each stored custom VCF file type as an SNV processing type and turns the user's step
 * settings into a CustomVCFProcess. getProcess picks the core parser from the "Use Nirvana"
 * parameter, builds the filter and prefilter operations, loads the named file type from the store,
 * and passes all of them to CustomVCFProcess.
 */
package bd.nexus.datatype

import bd.nexus.settings.{AbstractSNVProcessingType, StepAdapterBuilder}
import legacy.bd.nexcommon.settings.StepAdapter
import legacy.bd.ui.table.ParamValues
import bd.dbentities.core.DataStore
import bd.domainentities.customvcf.CustomVcfFileTypeStore
import bd.domainentities.core.Sample
import bd.nexus.SNVProcess
import bd.nexus.io.vcf.VcfCoreParser
import bd.nexus.operations.snv.VariantFilterOperation

object CustomVcfProcessingTypes {
  val CUSTOM="Custom"
  val NAME = "Custom VCF"
  val FILE_EXTENSION = ".vcf"
  val GZ_FILE_EXT = ".vcf.gz"

  /**
   * Default handed to the parsing step adapter, so Nirvana parsing starts switched off.
   */
  private val DEFAULT_VCF_PARSING_USE_NIRVANA = false

  /**
   * Returns Some only when the name is among the stored type names, which are read from the store
   * on every call.
   */
  def getVcfProcessingType(name:String, systemData: DataStore):Option[CustomVCFProcessingType]={
    if (listCustom(systemData).contains(name)) Some(new CustomVCFProcessingType(name,systemData)) else None
  }

  def createAdapters(): Array[StepAdapter[_]] = {
    Array(StepAdapterBuilder.vcfCoreParserStepAdapter(DEFAULT_VCF_PARSING_USE_NIRVANA),
          StepAdapterBuilder.vcfPreFilterStepAdapter(),
          StepAdapterBuilder.variantFilterStepAdapter())
  }

  def listCustom(systemData:DataStore) = new CustomVcfFileTypeStore(systemData).listNames.toSeq
}

class CustomVCFProcessingType(val vcfTypeName:String, systemStore: DataStore) extends
                                AbstractSNVProcessingType(vcfTypeName, CustomVcfProcessingTypes.createAdapters()) {

  override def getProcess(sample: Sample): SNVProcess = {
    val vcfParsingParamValues: ParamValues = getStepAdapter("VCF Parsing and Annotation").getCommonParamValues

    val vcfCoreParserType =
      // paramExists is checked first, so a missing parameter falls back to STANDARD_42 instead of
      // reading an absent value.
      if(vcfParsingParamValues.paramExists("Use Nirvana") && vcfParsingParamValues.getBooleanValue("Use Nirvana"))
        VcfCoreParser.Type.NIRVANA_COMMAND
      else VcfCoreParser.Type.STANDARD_42

    val filterOp = getFilterOpParamWithVersionBypass(vcfCoreParserType)

    //TODO:Allow prefilters for custom VCF types?
    val prefilterOp = getVcfPrefilterOpParams

    // If the name no longer resolves in the store, creating the process fails with an
    // IllegalStateException.
    val fileType = CustomVcfFileTypeStore.getByName(Some(vcfTypeName),systemStore).getOrElse(
      throw new IllegalStateException(s"$vcfTypeName is not a valid custom vcf type store"))

    new CustomVCFProcess(vcfCoreParserType,fileType,prefilterOp, filterOp)
  }

  /**
   * The Nirvana path returns the inherited filter unchanged; the standard path copies every
   * inherited field into a new operation but passes None as the last argument.
   */
  def getFilterOpParamWithVersionBypass(parserType:VcfCoreParser.Type) = {
    val fromSuper = super.getFilterOpParams
    parserType match {
      case VcfCoreParser.Type.NIRVANA_COMMAND => fromSuper
      case VcfCoreParser.Type.STANDARD_42 =>
        new VariantFilterOperation(
          fromSuper.gaf, fromSuper.quality, fromSuper.readDepth,
          fromSuper.clinvarPathogenic, fromSuper.clinvarDrugResponse,
          fromSuper.oneKgFreqs, fromSuper.evsFreqs, fromSuper.exacFreqs,
          fromSuper.gnomadFreqs, fromSuper.gnomadExFreqs,None)
    }
  }

}
