/*
 * Builds the VCF processor for a custom VCF file type: it creates a core parser of the chosen type
 * for the organism, attaches INFO-field parsers to it, and wraps it in the processor class that
 * matches the parser's concrete class. The INFO parsers come from the file type's enabled,
 * non-reserved fields, and the standard parser also receives the inherited ones.
 */
package bd.nexus.datatype

import bd.domainentities.customvcf.CustomVcfFileType
import bd.nexus.io.vcf.custom.{InfoFieldParameter, InfoFieldParserFactory}
import bd.nexus.io.vcf._
import bd.nexus.operations.snv.{VariantFilterOperation, VcfFilterLabelOperation}
import htsjdk.variant.vcf.VCFHeader
import legacy.bd.cgh.model.OrganismInfo

class CustomVCFProcess(coreParserType: VcfCoreParser.Type,
                       val fileType: CustomVcfFileType,
                       prefilterOp: VcfFilterLabelOperation,
                       val filterOperation: VariantFilterOperation) extends VCFProcess(prefilterOp, filterOperation) {
  override protected def getVcfProcessor(vcfHeader: VCFHeader, org: OrganismInfo) = {
    val vcfCoreParser = coreParserType.newParser(org)
    getInfoParsers(vcfHeader).foreach{ip=>
      vcfCoreParser.addInfoParser(ip)
    }
    vcfCoreParser match {
      case s:VcfCoreParserStandard42 => new VcfProcessor(s)
      case n:VcfCmdCoreParser => new NirvanaVcfProcessor(n)
    }
  }

  override protected def getInfoParsers(vcfHeader:VCFHeader):Seq[VcfInfoParser] = {
    val customInfos: Seq[VcfInfoParser] = fileType.listFields
      .filter(f => fileType.getFieldEnabled(f) && !fileType.getFieldReserved(f))
      .map(getInfoParserFor(_))
    // The Nirvana command parser gets only the custom-field parsers; any other type gets the
    // inherited parsers first with the custom ones appended.
    if (coreParserType == VcfCoreParser.Type.NIRVANA_COMMAND) customInfos
    else super.getInfoParsers(vcfHeader) ++ customInfos
  }

  /**
   * The parser is chosen from the field's ID, its stored name and its stored type string.
   */
  def getInfoParserFor(fID: String): VcfInfoParser =
    InfoFieldParserFactory.getInfoParser(
      InfoFieldParameter(fID, fileType.getFieldName(fID), fileType.getFieldTypeString(fID))
    )
}
