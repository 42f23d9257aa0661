/*
 * Streams a sample's Nirvana gzip JSON output through the SNV pipeline. The source URI stored on
 * the sample is mapped to a client URI and opened with ngsDataProvider. A VcfCmdCoreParser is
 * reused with its entry point switched to readOutput. NirvanaVcfProcessor applies the variant
 * filter while writing positions to the temp file, then saves metadata.
 */
package bd.nexus.settings.cytoseq

import java.io.InputStream
import java.nio.file.Path
import java.util.logging.{Level, Logger}
import java.util.zip.GZIPInputStream

import bd.dbentities.io.iae.gson.{IAEExclusionStrategy, IAEPosition, IAEWriter}
import bd.domainentities.core.Sample
import bd.nexus.datatype.{NirvanaVcfProcessor, VcfProcessingException}
import bd.nexus.io.vcf.VcfCmdCoreParser
import bd.nexus.operations.snv.{VariantFilterOperation, VcfFilterLabelOperation}
import bd.nexus.platform.PlatformURIMapper
import bd.nexus.settings.AbstractSNVProcess
import legacy.bd.cgh.model.OrganismInfo

/** Reads variants that Nirvana has annotated already: the sample's source file is its gzip JSON output. */
class IlluminaNirvanaProcess(filterOperation: VariantFilterOperation) extends AbstractSNVProcess {
  private val logger = Logger.getLogger(getClass.getPackage.getName)

  override def run(sample: Sample, organism: OrganismInfo, seqVarTempFile: Path): Unit = {
    logger.log(Level.INFO, "Process Illumina Nirvana file")
    // ngsDataProvider is an Option set on the process; without this check the get below would
    // fail.
    if (ngsDataProvider.isEmpty) throw new IllegalStateException("ngsDataProvider must be specified to process Nirvana output")
    val input = ngsDataProvider.get.createInputStream(PlatformURIMapper.clientUri(sample.dnaData.seqvarData.getSrcFileURI))
    val parser = new VcfCmdCoreParser(organism) {
      // Decompresses before readOutput, so the stream handed over must be the raw gzip bytes from
      // the provider.
      override def beginPositions(in: InputStream, prefilterOp: VcfFilterLabelOperation,
                                  exclusionStrategy: IAEExclusionStrategy): java.util.Iterator[IAEPosition] =
        readOutput(new GZIPInputStream(in), prefilterOp, exclusionStrategy)
    }
    val processor = new NirvanaVcfProcessor(parser)
    try {
      // Only the default FILTER rule is used, keeping "." and "PASS" records; filterOperation
      // removes variants by frequency and ClinVar.
      processor.processInput(organism, IAEExclusionStrategy.newDefaultExclusionStrategy, new IAEWriter, input,
        seqVarTempFile, VcfFilterLabelOperation.DEFAULT, filterOperation, logger)
      // Runs only after processInput returns normally; a processing failure leaves no metadata on
      // the sample.
      processor.saveMetadata(sample, filterOperation)
    } catch {
      // Becomes a CompletionException; in every case the finally closes the input stream.
      case e: VcfProcessingException => throw translateToCompletionException(e)
    } finally input.close()
  }
}
