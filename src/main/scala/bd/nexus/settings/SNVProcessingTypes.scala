/*
 * Turns SNV processing type names into instances and finds the XML settings behind them. The
 * companion maps a name to a built-in type or to a custom VCF type held in the system store. It
 * also filters data types by sample class, gives file extensions per type, and reads or writes a
 * sample's stored setting. The class builds org/build/dataType paths into the resource store for
 * shipped settings and into the system store for saved ones. Data types that are not built-in
 * resource subdirectories are handled as custom. Lookups by name try resource settings first and
 * fall back to saved settings.
 */
package bd.nexus.settings

import scala.Array.canBuildFrom

import bd.domainentities.SampleClass._

import bd.dbentities.core.DataStore
import bd.dbentities.core.LPath
import bd.dbentities.core.ResourceStore
import legacy.bd.nexcommon.settings.ProcessingType
import bd.nexus.SNVProcessingType
import bd.nexus.datatype._
import bd.nexus.settings.cytoseq._
import bd.nexus.settings.io.ProcTypesStore
import bd.domainentities.core.Sample

object SNVProcessingTypes
{
  val PATH_PREFIX = "snv-settings"

  /**
   * Built-in names are checked in order, and the current and old Nirvana names give the same type.
   * Any other name goes to the custom VCF lookup, which may return None.
   */
  def getProcessingType(name: String, systemData: DataStore): Option[SNVProcessingType] =
  {
    if (IlluminaNirvanaSNVProcessingType.NAME == name)
      Some(new IlluminaNirvanaSNVProcessingType())
    else if (IlluminaNirvanaSNVProcessingType.OLD_NAME == name)
      Some(new IlluminaNirvanaSNVProcessingType())
    else if (VCFProcessingType.NAME == name)
      Some(new VCFProcessingType())
    else if (NirvanaCmdProcessingType.NAME == name)
      Some(new NirvanaCmdProcessingType())
    else if (GxACytoNirvanaProcessingType.NAME == name)
      Some(new GxACytoNirvanaProcessingType())
    else if (CustomVcfProcessingTypes.NAME == name)
      Some(new CustomVCFProcessingType(CustomVcfProcessingTypes.NAME, systemData))
    else
      CustomVcfProcessingTypes.getVcfProcessingType(name, systemData)
  }

  /**
   * Returns all snv data types applicable to this sample class
   */
  def allowedDataTypes(sampleClass: String, dataTypesForBuild: Array[String]): Array[String] =
  {
      // NGSSampleClass, MethCnSampleClass and BnSampleClass get every data type of the build.
      // GxASampleClass keeps only the GxA Cyto Nirvana type, so the result is empty if the build
      // lacks it. An unknown class name gives an empty array.
      sampleClassByName(sampleClass) match
      {
        case Some(sc: NGSSampleClass) => dataTypesForBuild
        case Some(sc: MethCnSampleClass) => dataTypesForBuild
        case Some(sc: BnSampleClass) => dataTypesForBuild
        case Some(sc: GxASampleClass) => dataTypesForBuild.filter(_ == GxACytoNirvanaProcessingType.NAME)
        case _ => Array()
      }
  }

  def getFileExtensions(snvDataType :String): Array[String] =
  {
    // Any name not matched here, custom VCF names included, falls through to the custom VCF
    // extensions.
    if (VCFProcessingType.NAME == snvDataType)
      Array(VCFProcessingType.FILE_EXTENSION, VCFProcessingType.GZ_FILE_EXT)
    else if (IlluminaNirvanaSNVProcessingType.NAME == snvDataType)
      Array(IlluminaNirvanaSNVProcessingType.GZ_VCF_FILE_EXT, IlluminaNirvanaSNVProcessingType.GZ_FILE_EXT)
    else if (IlluminaNirvanaSNVProcessingType.OLD_NAME == snvDataType)
      Array(IlluminaNirvanaSNVProcessingType.GZ_VCF_FILE_EXT, IlluminaNirvanaSNVProcessingType.GZ_FILE_EXT)
    else if (NirvanaCmdProcessingType.NAME == snvDataType)
      Array(VCFProcessingType.FILE_EXTENSION, VCFProcessingType.GZ_FILE_EXT)
    else if (GxACytoNirvanaProcessingType.NAME == snvDataType)
      Array(GxACytoNirvanaProcessingType.FILE_EXTENSION)
    else
      Array(CustomVcfProcessingTypes.FILE_EXTENSION, CustomVcfProcessingTypes.GZ_FILE_EXT)
  }
  
  /**
   * Lists only the VCF and Nirvana extensions; the GxA and custom VCF extensions are not included.
   */
  def getAllFileExtensions() = Array(VCFProcessingType.FILE_EXTENSION, VCFProcessingType.GZ_FILE_EXT,
                                       IlluminaNirvanaSNVProcessingType.GZ_VCF_FILE_EXT, IlluminaNirvanaSNVProcessingType.GZ_FILE_EXT)
  
  /**
   * Stores the specified settings in the sample file system
   */
  def storeSetting(sample: Sample, setting: ProcessingType): Unit =
  {
    // The setting is written to a temporary file so the sample store can take it as a file. The
    // finally block deletes that file whether storing and renaming succeed or throw.
    val tempFile = ProcTypesStore.storeToTempFile(setting)
    try
    {
      sample.dnaData.seqvarData.storeSetting(tempFile)
      // The name is updated only after the content was stored, so a failed store leaves the old id
      // in place.
      sample.dnaData.seqvarData.updateSettingName(setting.getId)
    } finally
    {
      tempFile.delete()
    }
  }

  def getProcessingType(sample: Sample, systemStore: DataStore): Option[SNVProcessingType] =
  {
    val settingsOpt = sample.dnaData.seqvarData.streamSetting
    // A sample with no stored setting returns None before its id or data type are read.
    if (settingsOpt == None)
      return None
    // read processing type settings
    val processingSettingId = sample.dnaData.seqvarData.getSettingName
    val dataType = sample.dnaData.seqvarData.getDataTypeName
    val doc = ProcTypesStore.streamOptionToXmlDocument(settingsOpt, processingSettingId, dataType)

    // get processing type and read settings
    val processingTypeName = ProcTypesStore.getProcessingTypeName(doc)
    // The type name is read from the stored document itself, so it may differ from the sample's
    // data type name. An unknown name gives None, which is passed on to the settings reader.
    val processingType = SNVProcessingTypes.getProcessingType(processingTypeName, systemStore)
    ProcTypesStore.streamOptionToProcessingTypeOption(doc, processingType)

  }
}

class SNVProcessingTypes(systemDataStore: DataStore, resourceStore: ResourceStore) extends
                         ProcTypesStore[SNVProcessingType](systemDataStore, resourceStore)
{
  /**
   * Folder under each organism/build in the resource store, with one subdirectory per built-in
   * data type.
   */
  val SNV_DATA_TYPES = "SNVDataTypes"

  private def pathToResourceDataTypes(org: String, build: String) =
    ResourceStore.ORGANISMS_DIR + "/" + org + "/" + build + "/" + SNV_DATA_TYPES

  protected override def systemSettingsPath(platform: String): LPath =
  {
    // Backslashes become slashes, and the parts are joined with colons for LPath. For example,
    // platform "org/b1" gives "snv-settings:org:b1".
    val elems = (SNVProcessingTypes.PATH_PREFIX + "/" + platform).replaceAll("\\\\", "/").split("/")
    LPath.toLPath(elems.mkString(":"))
  }

  private def pathToResourceSettings(org: String, build: String, dataType: String) =
  {
    // Every non-built-in data type maps to the one shared CUSTOM resource folder.
    val resName = if (getBuiltinDataTypes(org, build).contains(dataType))
                    dataType
                  else
                    CustomVcfProcessingTypes.CUSTOM
    pathToResourceDataTypes(org, build) + "/" + resName
  }

  def pathToSavedSettings(org: String, build: String, dataType: String) =
  {
    // Saved settings keep a subfolder per custom type. For example, a non-built-in "myVcf" gives
    // org/build/CUSTOM/myVcf, but a built-in type gives org/build/type.
    val resName = if (getBuiltinDataTypes(org, build).contains(dataType))
                    dataType
                  else
                    CustomVcfProcessingTypes.CUSTOM + "/" + dataType
    org + "/" + build + "/" + resName
  }

  def getBuiltinDataTypes(org: String, build: String): IndexedSeq[String] =
    // CUSTOM is dropped so the shared custom folder is never reported as a built-in data type.
    resourceStore.getSubDirectoryNames(pathToResourceDataTypes(org, build))
                 .filter(!_.equals(CustomVcfProcessingTypes.CUSTOM))

  def getDataTypes(org: String, build: String): Seq[String] = getBuiltinDataTypes(org, build) ++
              CustomVcfProcessingTypes.listCustom(systemDataStore)

  def listResourceProcessingTypes(org: String, build: String, dataType: String): Seq[String] =
    // Only names ending in ".xml" are kept, with the 4-character suffix removed, so "default.xml"
    // becomes "default".
    resourceStore.getFileNames(pathToResourceSettings(org, build,
          dataType)).collect{case x: String if x.endsWith(".xml") => x.substring(0, x.length() - 4)}

  def listSavedProcessingTypes(org: String, build: String, dataType: String): Array[String] =
    listSavedProcessingTypes(systemDataStore, pathToSavedSettings(org, build, dataType))

  /**
   * Gets processing type settings
   * @param name(id) of SNV processing type
   */
  override def getProcessingType(name: String, pathToPlatform: String): Option[SNVProcessingType] = SNVProcessingTypes.getProcessingType(name, systemDataStore)

  /**
   * Clones processing type document if it's custom
   */
  override def cloneProcessingType(processingType: ProcessingType, platformPath: String): Option[ProcessingType] =
    // Only the custom VCF type is cloned through its document. The last platform element names the
    // type to look up, so "org/build/CUSTOM/myVcf" gives "myVcf".
    if (processingType.getName.equals(CustomVcfProcessingTypes.NAME))
    {
      val pathElems = platformPath.split("/")
      val procName = pathElems(pathElems.length -1 )
      cloneProcTypeDoc(processingType, getProcessingType(procName, platformPath))
    } else
      super.cloneProcessingType(processingType, platformPath)

  /**
   * Lists all processing type names
   * @param org organism id
   * @param build genome build id
   * @return array of all processing type names
   */
  def listProcessingTypes(org: String, build: String, dataType: String) =
      // Resource names come first and saved names follow; duplicates are kept.
      listResourceProcessingTypes(org, build, dataType).toArray ++
    listSavedProcessingTypes(org, build, dataType)

  /**
   * Gets processing type for specified organism, genome build, dataType
   * @param org organism id
   * @param build genome build id
   * @param dataType id
   * @param id processing type id
   */
  private def getResourceSetting(org: String, build: String, dataType: String, id: String): Option[SNVProcessingType] =
  {
    val settingsFns = listResourceProcessingTypes(org, build, dataType)
    // The id is checked against the listing, so an unlisted id gives None without opening a
    // stream.
    if (settingsFns.contains(id))
    {
      val path = pathToResourceSettings(org, build, dataType)
      val stream = resourceStore.stream(path + "/" +  id + ".xml")
      streamOptionToProcessingTypeOption(stream, id, path)
    } else
      None
  }

  def getProcessingType(org: String, build: String, dataType: String, name: String): SNVProcessingType =
  {
    val resourceSettings = listResourceProcessingTypes(org, build, dataType)
    // Resource settings take precedence, so a saved setting with the same name as a resource one
    // is never read here.
    if (resourceSettings.contains(name))
    {
      val path = pathToResourceSettings(org, build, dataType)
      // A listed resource setting that cannot be read throws instead of falling back to saved
      // settings.
      getResourceSetting(org, build, dataType, name).getOrElse(
                         throw new RuntimeException("Unable to locate default settings " + name + " of platform " + path + "."))
    } else
    {
      val path = pathToSavedSettings(org, build, dataType)
      // A missing or unreadable saved setting throws, so callers never get None from this method.
      streamOptionToProcessingTypeOption(systemDataStore.stream(systemSettingsPath(path) ++ Seq(name, "xml")),
                                                        name, path).getOrElse(
                                                        throw new RuntimeException("Unknown SNV Processing Type " + name + " of platform " + path + "."))
    }
  }

  def saveNamedProcessingType(org: String, build: String, dataType: String, name: String, processingType: ProcessingType): Unit =
    saveNamedProcessingType(pathToSavedSettings(org, build, dataType), name, processingType)

  def setNamedTypeDescription(org: String, build: String, dataType: String, name: String, desc: String): Unit =
    setNamedTypeDescription(pathToSavedSettings(org, build, dataType), name, desc)

  override def getSavedProcessingType(platform: String, name: String): SNVProcessingType =
  {
    val elems = platform.replaceAll("\\\\", "/").split("/")
    // The platform path needs at least org, build and data type; fewer elements throw. The data
    // type is the last element, so a custom type's org/build/CUSTOM/type path gives its own name.
    getProcessingType(elems(0), elems(1), elems(elems.length - 1), name)
  }

  override def listResourceSettingsOnPath(platform: String): Array[String] =
  {
    val elems = platform.replaceAll("\\\\", "/").split("/")
    // Three elements mean org/build/dataType. Four are accepted only as org/build/CUSTOM/type,
    // with CUSTOM matched ignoring case. That case returns an empty array because custom types
    // have no resource settings. Any other length throws with the platform as message.
    elems.length match
    {
      case 3 => listResourceProcessingTypes(elems(0), elems(1), elems(2)).toArray
      case 4 =>
        if (!elems(2).equalsIgnoreCase(CustomVcfProcessingTypes.CUSTOM))
          throw new IllegalArgumentException(platform)
        Array()
      case _ => throw new IllegalArgumentException(platform)
    }
  }

  override def getNamedTypeDescription(platform: String, name: String) =
      getNamedTypeDescriptionProperty(platform, name)

}
