/*
 * Names, groups and builds the known file processing types, and saves and restores their settings
 * as XML. A type name is first passed through correctedDataType, then matched against the built-in
 * names, and anything else is looked up among the custom types. The grouping methods build name
 * lists per sample class, manufacturer and array type from those same names. Stored settings live
 * in the resource store under FILE_TYPE_SETTINGS_DIR, and they take priority over a freshly built
 * default when they exist. A saved document is read back by taking the type name from it, building
 * a new instance and restoring that instance from the whole document.
 */
package bd.nexus.datatype

import java.io._

import bd.dbentities.core.ResourceStore
import bd.domainentities.SampleClass._
import bd.domainentities.core.{DNASampleData, Sample}
import bd.nexus.resource.NexusResources
import bd.nexus.settings.BAMParam
import legacy.bd.util.{CompletionException, XMLDocumentSaver}
import bd.common.io.{InputStreamStreamable, Outputable}

import scala.collection.JavaConversions.asScalaBuffer

/**
  * Contains all the known [[bd.nexus.datatype.FileProcessingType]]s.
  */
object FileProcessingTypes {

  /**
   * Manufacturer labels that listManufacturers returns. They are display values, not type names.
   */
  val AGILENT = "Agilent"
  val AFFYMETRIX = "Affymetrix"
  val ILLUMINA = "Illumina"
  val BLUEGNOME = "BlueGnome"
  val BDI = "BioDiscovery"
  val BIONANO = "Bionano"
  val ILLUMINA_BDI = "Illumina-BioDiscovery"
  val ILLUMINA_METHYLATION = "Illumina-Methylation"

  /**
   * Custom type names are fetched again on every call, so the result follows any change to the
   * custom types. Duplicate names are not removed.
   */
  def arrayFileProcessingTypes: Array[String] =
    (arrayBuiltinTypesList ++ CustomFileProcessingTypes.processingTypesNames).toArray

  def gxaFileProcessingTypes: Array[String] = Array(GxACytoFileType.NAME)

  def methCnFileProcessingTypes: Array[String] = Array(IlluminaMethFinalReportFileType.NAME, IlluminaMethIdatFileType.NAME)

  def ogmFileProcessingTypes: Array[String] = Array(OgmVcfFileType.NAME, OgmBamMsrFileType.NAME, OgmBamSelfRefFileType.NAME)

  /**
   * The OGM names go last, after every non-OGM group.
   */
  def allFileProcessingTypes: Array[String] = allNonOgmFileProcessingTypes ++ ogmFileProcessingTypes

  /**
   * Four name groups are joined in order without removing duplicates: built-in array plus NGS
   * names, custom names, GxA names and methylation names.
   */
  def allNonOgmFileProcessingTypes: Array[String] = (
      allBuiltinTypesList
      ++ CustomFileProcessingTypes.processingTypesNames
      ++ gxaFileProcessingTypes
      ++ methCnFileProcessingTypes
    ).toArray

  def allBuiltinTypesList(): List[String] = arrayBuiltinTypesList ++ ngsBuiltinTypesList

  def arrayBuiltinTypesList(): List[String] = List(
    AgilentFEFileType.NAME,
    AffyCelFileType.NAME,
    IlluminaFileType.NAME,
    AffyOncoScanFileType.NAME,
    AffyCYCHPFileType.NAME,
    AffyCytoScanXONFileType.NAME,
    BlueFuseFileType.NAME,
    ImaGeneFileType.NAME,
    GTCFileType.NAME
  )

  def ngsBuiltinTypesList(): List[String] = List(
    BAMMultiscaleFileType.NAME,
    BAMSelfRefFileType.NAME
  )

  def ogmBuiltinTypesList(): List[String] = ogmFileProcessingTypes.toList

  /**
   * Maps the legacy self-reference BAM name to its current one, so BAMSelfRefFileType.OLD_NAME
   * becomes BAMSelfRefFileType.NAME. Every other string is returned unchanged.
   */
  def correctedDataType(orig: String): String = {
    orig match {
      case BAMSelfRefFileType.OLD_NAME => BAMSelfRefFileType.NAME
      case other => other
    }
  }

  /**
   * The cases are tested top to bottom, so a class that matches several of the listed sample class
   * types gets the first match. An unknown sample class name, or a class matching none of them,
   * falls back to the array types plus the custom types.
   */
  def allowedDataTypes(sampleClass: String) = sampleClassByName(sampleClass) match {
    case Some(x) if x.isInstanceOf[NGSSampleClass] => allNonOgmFileProcessingTypes
    case Some(x) if x.isInstanceOf[GxASampleClass] => gxaFileProcessingTypes
    case Some(x) if x.isInstanceOf[LowResWgsSampleClass] => ngsBuiltinTypesList.toArray
    case Some(x) if x.isInstanceOf[MethCnSampleClass] => methCnFileProcessingTypes
    case Some(x) if x.isInstanceOf[BnOnlySampleClass] => ogmFileProcessingTypes
    case Some(x) if x.isInstanceOf[BnSampleClass] => allFileProcessingTypes
    case _ => arrayFileProcessingTypes
  }

  def getFileProcessingTypeOrThrow(name: String): FileProcessingType = {
    getFileProcessingType(name).getOrElse(
      throw new RuntimeException(s"Unknown file processing type: $name")
    )
  }

  /**
   * Built-in names map to fixed manufacturer lists. A name that resolves to a custom type gets the
   * single custom manufacturer, and a name that matches nothing gives an empty list.
   */
  def listManufacturers(fileProcessingType: String): List[String] = {
    fileProcessingType match {
      case AgilentFEFileType.NAME => List(AGILENT, BLUEGNOME)
      case AffyCelFileType.NAME |
           AffyOncoScanFileType.NAME |
           AffyCYCHPFileType.NAME |
           AffyCytoScanXONFileType.NAME => List(AFFYMETRIX)
      case IlluminaFileType.NAME => List(ILLUMINA)
      case BlueFuseFileType.NAME => List(BLUEGNOME, ILLUMINA)
      case ImaGeneFileType.NAME => List(AGILENT)
      case GTCFileType.NAME => List(ILLUMINA)
      case IlluminaMethFinalReportFileType.NAME => List(ILLUMINA_METHYLATION)
      case IlluminaMethIdatFileType.NAME => List(ILLUMINA_METHYLATION)
      case BAMMultiscaleFileType.NAME |
           BAMSelfRefFileType.NAME => List(BDI)
      case GxACytoFileType.NAME => List(ILLUMINA_BDI)
      case OgmVcfFileType.NAME |
           OgmBamMsrFileType.NAME |
           OgmBamSelfRefFileType.NAME => List(BIONANO)
      case other: String =>
        CustomFileProcessingTypes.getFileProcessingType(other) match {
          case Some(_: CustomFileProcessingType) => List(CustomFileProcessingTypes.CUSTOM_MANUFACTURER)
          case None => List.empty
        }
    }
  }

  /**
   * Narrows the offered array types to those the data type accepts, comparing case-insensitively
   * with each type's ARRAY_TYPE. Affy CEL keeps everything except the OncoScan, CYCHP and CytoScan
   * XON array types. ImaGene drops names starting with "SNP", and that check is case-sensitive, so
   * ["SNP6", "HD"] becomes ["HD"]. A custom type keeps only its processingAssay, and an
   * unrecognised name keeps the whole list.
   */
  def getRestrictedListOfArrayTypes(dataType: String, arrayTypes: Iterable[String]): List[String] =
    dataType match {
      case AffyOncoScanFileType.NAME =>
        arrayTypes.filter(_.equalsIgnoreCase(AffyOncoScanFileType.ARRAY_TYPE)).toList
      case AffyCelFileType.NAME =>
        arrayTypes.filter(!_.equalsIgnoreCase(AffyOncoScanFileType.ARRAY_TYPE))
                  .filter(!_.equalsIgnoreCase(AffyCYCHPFileType.ARRAY_TYPE))
                  .filter(!_.equalsIgnoreCase(AffyCytoScanXONFileType.ARRAY_TYPE)).toList
      case AffyCYCHPFileType.NAME =>
        arrayTypes.filter(_.equalsIgnoreCase(AffyCYCHPFileType.ARRAY_TYPE)).toList
      case AffyCytoScanXONFileType.NAME =>
        arrayTypes.filter(_.equalsIgnoreCase(AffyCytoScanXONFileType.ARRAY_TYPE)).toList
      case BlueFuseFileType.NAME =>
        arrayTypes.toList
      case IlluminaFileType.NAME =>
        arrayTypes.toList
      case ImaGeneFileType.NAME =>
        arrayTypes.filter(!_.startsWith("SNP")).toList
      case BAMMultiscaleFileType.NAME =>
        arrayTypes.filter(_.equalsIgnoreCase(BAMMultiscaleFileType.ARRAY_TYPE)).toList
      case BAMSelfRefFileType.NAME =>
        arrayTypes.filter(_.equalsIgnoreCase(BAMSelfRefFileType.ARRAY_TYPE)).toList
      case OgmBamMsrFileType.NAME =>
        arrayTypes.filter(_.equalsIgnoreCase(OgmBamMsrFileType.ARRAY_TYPE)).toList
      case OgmBamSelfRefFileType.NAME =>
        arrayTypes.filter(_.equalsIgnoreCase(OgmBamSelfRefFileType.ARRAY_TYPE)).toList
      case IlluminaMethFinalReportFileType.NAME | IlluminaMethIdatFileType.NAME =>
        arrayTypes.toList
      case other =>
        // custom
        CustomFileProcessingTypes.getFileProcessingType(other) match {
          case Some(ft: CustomFileProcessingType) => arrayTypes.filter(_.equalsIgnoreCase(ft.processingAssay)).toList
          case None => arrayTypes.toList
        }
    }

  /**
   * The settings are serialised to a temporary XML file and handed to the sample's DNA data. The
   * finally block deletes the file even when saving or storing throws.
   */
  def storeFileProcessingType(sample: Sample, settings: FileProcessingType): Unit = {
    val tempFile = File.createTempFile("dnafst", ".xml")
    try {
      val doc = settings.save(null)
      XMLDocumentSaver.save(doc, tempFile)

      sample.dnaData.storeFileProcessingSettings(tempFile)
    } finally tempFile.delete()
  }

  /**
   * Returns None when the sample has no stored settings stream.
   */
  def getFileProcessingType(dnaSampleData: DNASampleData): Option[FileProcessingType] =
    streamOptionToFileProcessingTypeOption(
      dnaSampleData.stream(DNASampleData.FILE_PROCESSING_SETTINGS)
    )

  /**
   * Reads FileTypes/<typeName>/<settingsName>.xml. It throws when the file is not listed, or when
   * the stored document names a type that cannot be resolved.
   */
  def getProcessingTypeWithNameOrThrow(typeName: String, settingsName: String, resourceStore: ResourceStore): FileProcessingType = {
    val nexusResources = new NexusResources(resourceStore)
    val settingsDir = FILE_TYPE_SETTINGS_DIR + "/" + typeName
    val files = nexusResources listFileNames settingsDir
    if (files.contains(settingsName + ".xml")) {
      streamOptionToFileProcessingTypeOption(
        nexusResources.getStore.stream(settingsDir + "/" + settingsName + ".xml")
      ).getOrElse(throw new RuntimeException(s"Unknown file processing setting: $settingsName"))

    } else {
      throw new RuntimeException(s"Unknown file processing setting: $settingsName")
    }
  }

  def getDefaultFileProcessingTypeOrThrow(name: String, resourceStore: ResourceStore): FileProcessingType = {
    getDefaultFileProcessingType(name, resourceStore).getOrElse(
      throw new RuntimeException(s"Unknown file processing type: $name")
    )
  }

  /**
   * This is the root folder in the resource store for saved settings files.
   */
  val FILE_TYPE_SETTINGS_DIR = "FileTypes"

  /**
   * A saved file whose name is the type name plus ".xml" in FILE_TYPE_SETTINGS_DIR wins over the
   * built-in default.
   */
  def getDefaultFileProcessingType(name: String, resourceStore: ResourceStore): Option[FileProcessingType] = {
    val nexusResources = new NexusResources(resourceStore)
    val files = nexusResources listFileNames FILE_TYPE_SETTINGS_DIR
    if (files.contains(name + ".xml")) {
      streamOptionToFileProcessingTypeOption(
        nexusResources.getStore.stream(FILE_TYPE_SETTINGS_DIR + "/" + name + ".xml")
      )
    } else {
      // no stored settings: fall back to the built-in or custom type of that name
      getFileProcessingType(name)
    }
  }

  /**
   * The document is parsed before the stream is released, and an InputStreamStreamable is released
   * even if parsing fails. The first PROCT element must exist and carry a "name" attribute. That
   * name selects a new instance, which is then restored from the document root. An unknown name
   * gives None.
   */
  def streamOptionToFileProcessingTypeOption(streamOption: Option[Outputable]): Option[FileProcessingType] = {
    if (streamOption.isDefined) {
      val stream = streamOption.get
      val doc = try XMLDocumentSaver.getDocument(stream.toStreamable.inputStream) finally {
        stream match {
          case s: InputStreamStreamable => s.release()
          case _ =>
        }
      }

      val ptElem = doc.getElementsByTagName(AbstractFileProcessingType.PROCT).item(0)
      val ptName = ptElem.getAttributes.getNamedItem("name").getNodeValue

      getFileProcessingType(ptName) match {
        case Some(x) =>
          x.restore(doc.getDocumentElement)
          Some(x)
        case _ => None
      }

    } else None
  }

  /**
   * Every call builds a new instance, so restoring settings into one result never changes another.
   * Legacy names are corrected before matching, and anything unmatched is handed to the custom
   * type lookup.
   */
  def getFileProcessingType(name: String): Option[FileProcessingType] = {
    val updatedName = correctedDataType(name)
    updatedName match {
      case AgilentFEFileType.NAME => Some(new AgilentFEFileType())
      case AffyCelFileType.NAME => Some(new AffyCelFileType())
      case IlluminaFileType.NAME => Some(new IlluminaFileType())
      case AffyOncoScanFileType.NAME => Some(new AffyOncoScanFileType())
      case AffyCYCHPFileType.NAME => Some(new AffyCYCHPFileType())
      case AffyCytoScanXONFileType.NAME => Some(new AffyCytoScanXONFileType())
      case BlueFuseFileType.NAME => Some(new BlueFuseFileType())
      case ImaGeneFileType.NAME => Some(new ImaGeneFileType())
      case GTCFileType.NAME => Some(new GTCFileType())
      case GxACytoFileType.NAME => Some(new GxACytoFileType())
      case BAMMultiscaleFileType.NAME => Some(new BAMMultiscaleFileType())
      case BAMSelfRefFileType.NAME => Some(new BAMSelfRefFileType())
      case IlluminaMethFinalReportFileType.NAME => Some(new IlluminaMethFinalReportFileType())
      case IlluminaMethIdatFileType.NAME => Some(new IlluminaMethIdatFileType())
      case OgmVcfFileType.NAME => Some(new OgmVcfFileType())
      case OgmBamMsrFileType.NAME => Some(new OgmBamMsrFileType())
      case OgmBamSelfRefFileType.NAME => Some(new OgmBamSelfRefFileType())
      case other => CustomFileProcessingTypes.getFileProcessingType(other)
    }
  }

  /**
   * A name that resolves to no type gets a neutral gamma of 1.0.
   */
  def gammaForPlatform(fileType: String): Double = {
    getFileProcessingType(fileType) match {
      case Some(x) => x.gammaForPlatform()
      case None => 1.0d
    }
  }

  /**
   * An empty build returns Nil without touching the resource store. Otherwise it lists the file
   * names in the BAF SNP folder for that organism and build.
   */
  def availableSnpFiles(organism: String, build: String, resourceStore: ResourceStore): List[String] = {
    if (build.isEmpty) return Nil
    asScalaBuffer(new NexusResources(resourceStore).listFileNames(BAMParam.bafSnpPath(organism, build))).toList
  }

  /**
   * This works the same way as availableSnpFiles but lists the OGM BAF cluster folder.
   */
  def availableOgmBafClusterFiles(organism: String, build: String, resourceStore: ResourceStore): List[String] = {
    if (build.isEmpty) return Nil
    asScalaBuffer(new NexusResources(resourceStore).listFileNames(BAMParam.ogmBafClusterPath(organism, build))).toList
  }

  /**
   * Each line of Organisms/<organism>/<build>/<config file> adds its first tab-separated field, so
   * "chrY\tregion" gives "chrY". A missing file or a file with no lines throws
   * CompletionException. The input stream is closed in the finally block on either path.
   */
  def availableGenomeMaskingLabels(resourceStore: ResourceStore, organism: String, build: String, genomeMaskingConfigFile: String): List[String] = {
    val resourcePath = s"Organisms/$organism/$build/$genomeMaskingConfigFile"
    resourceStore.stream(resourcePath) match {
      case Some(stream: Outputable) =>
        val inputStream = stream.toStreamable.inputStream
        try {
          val genomeMaskingLabels = scala.io.Source.fromInputStream(inputStream).getLines.map(l => l.split("\t")(0)).toList
          if (genomeMaskingLabels.isEmpty)
            throw new CompletionException("Unable to read any genome masking labels (" + resourcePath + ")")
          genomeMaskingLabels
        } finally {
          inputStream.close()
        }
      case _ =>
        throw new CompletionException("Missing genome masking config file ( " + resourcePath)
    }
  }

  def isOgmBamMsr(dataType: String): Boolean = {
    dataType match {
      case OgmBamMsrFileType.NAME => true
      case _ => false
    }
  }

  /**
   * This is true for both the MSR and the self-reference OGM BAM names.
   */
  def isOgmBam(dataType: String): Boolean = {
    isOgmBamMsr(dataType) || OgmBamSelfRefFileType.NAME == dataType
  }

  def isOgmVcfCn(dataType: String): Boolean = {
    dataType match {
      case OgmVcfFileType.NAME => true
      case _ => false
    }
  }

}
