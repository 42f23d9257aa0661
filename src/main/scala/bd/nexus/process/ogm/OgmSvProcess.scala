/*
 * Reads a sample's structural-variant VCF, parses it into events with BnSvVcfParser and encodes
 * them with SvEventsCodec into the given temp file.
 */
package bd.nexus.process.ogm

import java.io.FileOutputStream
import java.nio.file.Path

import bd.domainentities.core.Sample
import bd.nexus.SvProcess
import bd.nexus.io.bionano.SvEventsCodec
import bd.nexus.io.bionano.sv.BnSvVcfParser
import legacy.bd.cgh.model.OrganismInfo
import legacy.bd.util.CompletionException

class OgmSvProcess extends SvProcess {
  def run(sample: Sample, svTempFile: Path, organismInfo: OrganismInfo): Unit = {
    // A sample with no SV file fails at once with CompletionException, before any output file is
    // opened.
    val outputable = sample.dnaData.svData.streamSvFile().getOrElse(throw new CompletionException("could not load sv file"))

    val parser = new BnSvVcfParser(organismInfo)

    val vcfStream = outputable.toStreamable.inputStream()

    // Parse and write SV events out to temp file
    val svOut = new FileOutputStream(svTempFile.toFile)

    // FileOutputStream truncates an existing temp file, and both streams are closed even when
    // parsing or writing throws.
    try {
      val parsedEvents = parser.parseSample(vcfStream)
      SvEventsCodec.write(organismInfo, parsedEvents, svOut)
    } finally {
      vcfStream.close()
      svOut.close()
    }
  }
}
