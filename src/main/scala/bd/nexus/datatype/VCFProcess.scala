/*
 * Turns a sample's VCF source into the filtered positions written to a temporary file. VCFProcess
 * opens the source once just to read its header and chooses an info parser from it. It then opens
 * a second stream and hands it to VcfProcessor, which parses, filters and writes each position.
 * Failures while parsing or closing are wrapped with the last parsed position and passed through
 * translateToCompletionException. ngsDataProvider must be set before run is called.
 */
package bd.nexus.datatype

import java.nio.file.{FileSystemException, Path}

import bd.dbentities.io.iae.gson.{IAEExclusionStrategy, IAEPosition, IAEWriter}
import bd.domainentities.core.Sample
import bd.nexus.io.vcf._
import bd.nexus.operations.snv.{VariantFilterOperation, VcfFilterLabelOperation}
import bd.nexus.platform.PlatformURIMapper
import bd.nexus.settings.AbstractSNVProcess
import legacy.bd.util.CompletionException
import com.amazonaws.SdkClientException
import htsjdk.variant.vcf.VCFHeader
import legacy.bd.cgh.model.OrganismInfo

/**
 * lastParsed is the last position taken from the parser before the failure, or None if the failure
 * came before any position was read.
 */
case class VcfProcessingException(cause: Throwable, lastParsed: Option[IAEPosition]) extends Exception

class VCFProcess(
    prefilterOp: VcfFilterLabelOperation,
    filterOperation: VariantFilterOperation)
  extends AbstractSNVProcess {

  import java.util.logging.{Level, Logger}
  private val logger = Logger.getLogger(this.getClass.getPackage.getName)

  override def run(sample: Sample, organism: OrganismInfo, seqVarTempFile: Path): Unit = {
    {
      logger.log(Level.INFO, "Process VCF file")
      val srcFileDbURI = sample.dnaData.seqvarData.getSrcFileURI
      val srcFileClientURI = PlatformURIMapper.clientUri(srcFileDbURI)
      val writer = new IAEWriter
      val exclusionStrategy = IAEExclusionStrategy.newDefaultExclusionStrategy
      // Checked before any stream is opened, so the later ngsDataProvider.get calls cannot fail on
      // an empty Option.
      if (ngsDataProvider.isEmpty) throw new IllegalStateException("ngsDataProvider must be specified to process VCF")

      import htsjdk.variant.vcf.VCFIteratorBuilder

      // The header is read from a separate stream; the data is parsed from a fresh one below
      val vcfIterator = try {
        new VCFIteratorBuilder().open(ngsDataProvider.get.createInputStream(srcFileClientURI))
      } catch {
        // FileSystemException is a subclass of IOException, so it must be matched first. It is
        // reported with its toString rather than its localized message.
        case e: FileSystemException =>
          throw new CompletionException(s"Unable to read VCF file: $e")
        case e: java.io.IOException =>
          throw new CompletionException(s"Unable to read VCF file: ${e.getLocalizedMessage}")
        case e: SdkClientException =>
          throw new CompletionException(s"Unable to read VCF file: ${srcFileClientURI.uri}: ${e.getLocalizedMessage}")
      }
      // Only the header is needed from this stream, and the finally closes it even when getHeader
      // throws.
      val vcfHeader = try vcfIterator.getHeader finally vcfIterator.close()
      val vcfProcessor = getVcfProcessor(vcfHeader, organism)
      // A second stream that reads from the start of the file, because the first one was closed
      // after reading the header.
      val inputStream = ngsDataProvider.get.createInputStream(srcFileClientURI)
      try {
        vcfProcessor.processInput(organism, exclusionStrategy, writer, inputStream, seqVarTempFile, prefilterOp, filterOperation, logger)
        vcfProcessor.saveMetadata(sample, filterOperation)
      } catch {
        // Only VcfProcessingException is translated; every other exception propagates unchanged.
        case e: VcfProcessingException => throw translateToCompletionException(e)
      }
    }
  }

  /**
   * Builds a standard 4.2 core parser with zero or one info parser, as chosen from the header.
   */
  protected def getVcfProcessor(vcfHeader: VCFHeader, org: OrganismInfo): VcfProcessor = {
    val vcfParser = new VcfCoreParserStandard42()
    getInfoParsers(vcfHeader) foreach vcfParser.addInfoParser
    new VcfProcessor(vcfParser)
  }

  protected def getInfoParsers(vcfHeader: VCFHeader): Seq[VcfInfoParser] = {
    val infoParserType = VcfInfoParser.Type.bestParserFor(vcfHeader)
    // When no parser type matches the header, the core parser gets no info parsers at all.
    if (infoParserType == VcfInfoParser.Type.NONE) Seq.empty[VcfInfoParser]
    else Seq(infoParserType.newParser())
  }
}

class VcfProcessor(val vcfParser: VcfCoreParser) {
  import java.io.InputStream
  import java.nio.file.Path
  import java.util.logging.Logger
  import bd.dbentities.io.iae.gson.{IAEExclusionStrategy, IAEWriter}
  import bd.domainentities.core.Sample
  import bd.nexus.settings.AbstractSNVProcess.PositionTransformer
  import bd.nexus.io.vcf.VcfCmdCoreParser.SubprocessException
  import bd.nexus.operations.snv.{VariantFilterOperation, VcfFilterLabelOperation}
  import legacy.bd.cgh.model.OrganismInfo

  import scala.collection.JavaConverters._
  import scala.util.{Failure, Success, Try}

  def processInput(
      organism: OrganismInfo,
      exclusionStrategy: IAEExclusionStrategy,
      writer: IAEWriter,
      inputStream: InputStream,
      seqVarTempFile: Path,
      prefilterOp: VcfFilterLabelOperation,
      filterOperation: VariantFilterOperation,
      logger: Logger): Unit = {

    // A var outside the Try, so its value survives a failure inside it and can be reported.
    var previousPosition = Option.empty[IAEPosition]

    val procTry = Try {
      val helper = new PositionTransformer(organism, filterOperation)
      val positions = vcfParser.beginPositions(inputStream, prefilterOp, exclusionStrategy)

      writer.beginPositions(seqVarTempFile, exclusionStrategy)

      positions.asScala.foreach { position =>
        // A position rejected by processPosition still becomes previousPosition. If the third
        // position throws, previousPosition holds the second.
        if (helper.processPosition(position)) writer.writePosition(position)
        previousPosition = Some(position)
      }

      writer.endPositions()
      writer.close()
      helper.logSkippedChromosome(logger)
      helper.validateConsequences()
    }

    // Runs even when procTry failed, so the parser and writer are always given a chance to close.
    val closeTry = Try {
      vcfParser.close()
      writer.ensureClosed()
    }

    (procTry, closeTry) match {
      // A SubprocessException from closing takes precedence over a processing failure. Otherwise
      // the processing failure wins over any other close failure.
      case (_, Failure(ex: SubprocessException)) => throw VcfProcessingException(ex, previousPosition)
      case (Failure(ex: Throwable), _) => throw VcfProcessingException(ex, previousPosition)
      case (_, Failure(ex: Throwable)) => throw VcfProcessingException(ex, previousPosition)
      case (Success(_), Success(_)) => // all good
    }
  }

  /**
   * Does nothing here, so run saves no metadata unless a subclass overrides this.
   */
  def saveMetadata(sample: Sample, filterOperation: VariantFilterOperation): Unit = {}

}
