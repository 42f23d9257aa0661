/*
 * Rebuilds a sample's DNA processing type from the settings XML stored with its DNA data. The
 * settings stream is parsed, the type name read from its first processing-type element, and a new
 * instance of that type made and restored from the document. Types that take files receive the
 * platform's SystematicCorrection listing.
 */
package bd.nexus.settings.io

import bd.domainentities.core.{DNASampleData, NexusUser, Sample}
import bd.nexus.DNAProcessingType
import bd.nexus.process.affycychp.AffyCYCHPDNAProcessType
import bd.nexus.settings._
import bd.nexus.settings.affycel.AffyCelProcessingType
import bd.nexus.settings.bam.{BAMDNAProcessingType, BAMSelfRefDNAProcessingType, OgmBamMsrDNAProcessingType, OgmBamSelfRefDNAProcessingType}
import bd.nexus.settings.bluefuse.BluefuseProcessingType
import bd.nexus.settings.custom.{CustomCNProbesProcessingType, CustomCNSNPProbesProcessingType, CustomCNSegmentProcessingType}
import bd.nexus.settings.fe.{FEProcessingType, FESNPProcessingType}
import bd.nexus.settings.illumina.{IlluminaMethylationCNProcessingType, IlluminaProcessingType}

object DNAProcessingTypes {

  /**
   * The type named by the sample's stored DNA processing settings, restored from them; None when
   * the sample has no such settings or the name is unknown.
   */
  def getDNAProcessingType(sample: Sample): Option[DNAProcessingType] = {
    val dnaData = sample.dnaData
    // stream gives an Option, so a sample without stored settings yields None and nothing else is
    // read.
    dnaData.stream(DNASampleData.PROCESSING_SETTINGS).flatMap { s =>
      // Parses the XML; the stream is released after reading. Sample name and data type appear
      // only in the error text.
      val doc = ProcTypesStore.streamOptionToXmlDocument(Some(s), sample.name, dnaData.getAttributeVal(DNASampleData.DATATYPE))
      // Read before the name is checked, so an unknown name still lists the resource folder.
      val files = NexusUser.user.resourceStore.getFileNames(s"${dnaData.getPathToPlatform}/SystematicCorrection").toList
      // When newType gives None the document is not applied and None is returned; otherwise the
      // new instance restores its settings from the document root.
      ProcTypesStore.streamOptionToProcessingTypeOption(doc, newType(ProcTypesStore.getProcessingTypeName(doc), files))
    }
  }

  /** A new instance of the type of that name; files are the platform's systematic correction files. */
  private def newType(name: String, files: List[String]): Option[DNAProcessingType] = Option(name match {
    // Cases compare name to each NAME constant in turn; the first equal one wins.
    case AffyCelProcessingType.NAME => new AffyCelProcessingType(files)
    case BluefuseProcessingType.NAME => new BluefuseProcessingType(files)
    case CustomCNSNPProbesProcessingType.NAME => new CustomCNSNPProbesProcessingType(files)
    case CustomCNProbesProcessingType.NAME => new CustomCNProbesProcessingType(files)
    // Types built without arguments do not receive the correction files.
    case CustomCNSegmentProcessingType.NAME => new CustomCNSegmentProcessingType
    case FEProcessingType.NAME => new FEProcessingType(files)
    case FESNPProcessingType.NAME => new FESNPProcessingType(files)
    case IlluminaProcessingType.NAME => new IlluminaProcessingType(files)
    case IlluminaMethylationCNProcessingType.NAME => new IlluminaMethylationCNProcessingType(files)
    case AffyCytoScanXONFasst2ProcessingType.NAME => new AffyCytoScanXONFasst2ProcessingType(files)
    case AffyCytoScanXONProcessingType.NAME => new AffyCytoScanXONProcessingType
    case AffyOncoScanSnpFasst2ProcessingType.NAME => new AffyOncoScanSnpFasst2ProcessingType
    case AffyOncoScanV3ProcessingType.NAME => new AffyOncoScanV3ProcessingType
    case OgmCnvProcessingType.NAME => new OgmCnvProcessingType
    case BAMDNAProcessingType.NAME => new BAMDNAProcessingType
    case BAMSelfRefDNAProcessingType.NAME => new BAMSelfRefDNAProcessingType
    case OgmBamMsrDNAProcessingType.NAME => new OgmBamMsrDNAProcessingType
    case OgmBamSelfRefDNAProcessingType.NAME => new OgmBamSelfRefDNAProcessingType
    case AffyCYCHPDNAProcessType.NAME => new AffyCYCHPDNAProcessType
    case BAMProcessingType.NAME => new BAMProcessingType
    // Option(null) turns an unknown name into None.
    case _ => null
  })
}
