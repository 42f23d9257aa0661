/*
 * Gives the OGM BAM self-reference processing type its display name by passing NAME to
 * BAMSelfRefDNAProcessingType.
 */
package bd.nexus.settings.bam

import bd.nexus.settings.bam.OgmBamSelfRefDNAProcessingType._

object OgmBamSelfRefDNAProcessingType {
  val NAME = "OGM BAM Self-Reference"
}

class OgmBamSelfRefDNAProcessingType extends BAMSelfRefDNAProcessingType(NAME)
