/*
 * Processes Nirvana-annotated VCF files. The process builds a command parser for the organism,
 * adds no extra INFO parsers, and wraps the parser in a NirvanaVcfProcessor. When metadata is
 * saved, that processor checks the parser's Nirvana header against the filter operation's version
 * rules, and stores the header on the sample only if the check passes.
 */
package bd.nexus.datatype

import bd.domainentities.core.{NirvanaHeader, Sample}
import bd.nexus.io.vcf.{VcfCmdCoreParser, VcfInfoParser}
import bd.nexus.operations.snv.{VariantFilterOperation, VcfFilterLabelOperation}
import htsjdk.variant.vcf.VCFHeader
import legacy.bd.cgh.model.OrganismInfo

class VCFNirvanaCmdProcess(
  val prefilterOp: VcfFilterLabelOperation,
  val filterOperation: VariantFilterOperation) extends VCFProcess(prefilterOp, filterOperation) {

  override protected def getVcfProcessor(vcfHeader : VCFHeader, org : OrganismInfo) : VcfProcessor = {

    val vcfCmdParser = new VcfCmdCoreParser(org)
    getInfoParsers(vcfHeader).foreach((ip: VcfInfoParser) => {
      vcfCmdParser.addInfoParser(ip)
    })

    new NirvanaVcfProcessor(vcfCmdParser)
  }

  /**
   * Returning an empty list means getVcfProcessor registers no INFO parsers on the command parser.
   */
  override protected def getInfoParsers(vcfHeader : VCFHeader) : Seq[VcfInfoParser] = Seq.empty
}

class AnnotationVersionException(message : String) extends RuntimeException(message)

class NirvanaVcfProcessor(
  val vcfCmdParser : VcfCmdCoreParser) extends VcfProcessor(vcfCmdParser) {

  override def saveMetadata(sample: Sample, filterOperation : VariantFilterOperation): Unit = {
    val nirvanaHeader : NirvanaHeader = vcfCmdParser.getNirvanaHeader

    // A defined result holds the error message, and the sample is left without a saved header.
    val verErrOpt = filterOperation.checkVersion(nirvanaHeader)
    if (verErrOpt.isDefined)
      throw VcfProcessingException(new AnnotationVersionException(verErrOpt.get), None)

    sample.dnaData.seqvarData.saveNirvanaHeader(nirvanaHeader)
  }
}
