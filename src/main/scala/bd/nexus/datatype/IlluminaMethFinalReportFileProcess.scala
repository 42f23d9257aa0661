/*
 * Supplies the raw probes by parsing the single FinalReport file attached to the sample, for the
 * shared methylation copy-number calculation.
 */
package bd.nexus.datatype

import bd.domainentities.core.DNASampleData
import bd.nexus.methcn.MethCnFinalReportParser
import bd.nexus.methcn.MethCnProbesByChrom

/**
 * Parse illumina methylation raw probes (FinalReport)
 * Then process them (calculate CN probes)
 */
class IlluminaMethFinalReportFileProcess extends IlluminaMethFileProcess {

  override def readRawProbes(dnaSampleData: DNASampleData): MethCnProbesByChrom = {
    val rawProbesFilenames = dnaSampleData.listFilenames
    // Zero or several attached files are rejected, and the message lists the names found.
    if (rawProbesFilenames.length != 1) throw new IllegalStateException(s"Expected 1 filename (${rawProbesFilenames.mkString(", ")})")
    val rawProbesStreamable = dnaSampleData.streamFile(rawProbesFilenames(0)).toStreamable
    new MethCnFinalReportParser().parseRawProbes(rawProbesStreamable)
  }

}
