/*
 * Runs SNV processing for one sample's GTC file: the first file listed in the sample's DNA data is
 * parsed and, using a per-platform VCF manifest and the sample's sex, converted into a VCF input
 * stream. That stream goes to a Nirvana VCF processor, which handles the input with the organism,
 * writer, temp path and filter operation, then saves metadata for the sample. Processing errors
 * reach callers as completion exceptions.
 */
package bd.nexus.datatype

import bd.domainentities.core.Sample
import bd.nexus.settings.AbstractSNVProcess
import legacy.bd.cgh.model.OrganismInfo
import java.util.logging.{Level, Logger}
import bd.dbentities.io.iae.gson.{IAEWriter, IAEExclusionStrategy}
import bd.domainentities.core.DNASampleData._
import java.nio.file.Path
import bd.nexus.operations.snv.{VcfFilterLabelOperation, VariantFilterOperation}
import bd.nexus.io.vcf.VcfCmdCoreParser
import bd.nexus.io.gtc._
import bd.dbentities.core.ResourceStore
import legacy.bd.util.CompletionException

/**
 * SNV processing of GxA-Cyto GTC files using Nirvana.
 */
class GxACytoNirvanaProcess(val filterOperation : VariantFilterOperation) extends AbstractSNVProcess {

  private val logger = Logger.getLogger(getClass.getPackage.getName)

  override def run(sample:Sample,
                   organism:OrganismInfo,
                   seqVarTempFile:Path) {
    logger.log(Level.INFO, "Process GxA-Cyto Nirvana")
    val dnaData = sample.dnaData
    // Only the first listed file is read; any further files are ignored.
    val gtcFileName = dnaData.listFilenames()(0)
    val gtcStream = dnaData.streamFile(gtcFileName)
    val gtcInput = gtcStream.toStreamable.inputStream()

    val platformName = dnaData.getAttributeVal(PLATFORM)
    // Convert the GTC data into a VCF stream for Nirvana
    val gtcParsed = new GtcToVcfStreamParser(gtcInput,false)
    val gtc2vcf = new GtcToVcfTransformer(gtcParsed, vcfManifest(platformName), sample.isMale)
    val vcfStream = gtc2vcf.convertToInputStream(sample.name)
    try {
      runNirvana(vcfStream, sample, organism, seqVarTempFile)
    } finally {
      // Closing in finally releases the converted VCF stream even when Nirvana processing throws.
      vcfStream.close()
    }
  }

  private def runNirvana(inputStream: java.io.InputStream,
                         sample:Sample,
                         organism:OrganismInfo,
                         seqVarTempFile:Path): Unit = {
    val writer: IAEWriter = new IAEWriter
    val exclusionStrategy = IAEExclusionStrategy.newDefaultExclusionStrategy
    val vcfParser: VcfCmdCoreParser = new VcfCmdCoreParser(organism)

    val vcfProcessor: NirvanaVcfProcessor = new NirvanaVcfProcessor(vcfParser)
    try {
      vcfProcessor.processInput(organism,exclusionStrategy,writer,inputStream,seqVarTempFile,VcfFilterLabelOperation.DEFAULT,filterOperation,logger)
      // Metadata is saved only after processInput returns without throwing.
      vcfProcessor.saveMetadata(sample,filterOperation)
    } catch {
      case vp: VcfProcessingException =>
        // VcfProcessingException is rethrown in translated form, so callers only see the
        // completion exception type here.
        throw translateToCompletionException(vp)
    }
  }

  private def vcfManifest(platform: String) = {
    val rs:ResourceStore = resourceStore.get
    val platformPathStr = pathToPlatform.get
    // The file name comes from the platform attribute, e.g. platform "P1" is looked up as
    // "P1_VCFManifest.tsv" inside the platform folder.
    val manifestFileName = platform + "_VCFManifest.tsv"
    val remotePath = platformPathStr + "/" + manifestFileName

    // Look up the manifest file.
    val manifestResource =
      // A missing manifest ends processing with a CompletionException naming the file and folder.
      rs.stream(remotePath).getOrElse {
        // if we don't have the file then just yell and throw...
        throw new CompletionException("The manifest file " + manifestFileName +
          " associated with the GTC file was not found in the assay folder " +
          platformPathStr + ".");
      }
    val manifestInputStream = manifestResource.toStreamable().inputStream()
    new GtcToVcfManifest(manifestInputStream)
  }

}
