/*
 * Exposes each stored custom file type name as a processing type whose single manufacturer is
 * "Custom". It builds that type's process and assay code from the CustomFileType looked up by the
 * same name.
 */
package bd.nexus.datatype

import bd.domainentities.CustomFileType
object CustomFileProcessingTypes{

  val CUSTOM_MANUFACTURER = "Custom"

  /**
   * Names not among CustomFileType.typeNames give None here and an empty list from
   * listManufacturers.
   */
  def getFileProcessingType(name:String):Option[CustomFileProcessingType] = if(processingTypesNames.contains(name)) Some(new CustomFileProcessingType(name)) else None

  def listManufacturers(procTypeName:String):List[String] = if(processingTypesNames.contains(procTypeName)) CUSTOM_MANUFACTURER :: Nil else Nil

  def processingTypesNames:List[String] = CustomFileType.typeNames.toList
}

class CustomFileProcessingType(val fileTypeName:String) extends AbstractFileProcessingType(fileTypeName) with FileProcessingType{


  def getProcess() = {
    // The data store is refreshed before this lookup, whereas processingAssay looks the type up
    // without refreshing.
    CustomFileType.dataStore.refresh
    new CustomFileProcess(CustomFileType.getByName(fileTypeName))
  }


  import CustomFileType._

  def processingAssay:String = {
    val customFileType: CustomFileType = CustomFileType.getByName(fileTypeName)
    // Segment files map to CN_SEG. Any other structure maps to CN_SNP_PROBES only when a B-allele
    // column is configured, and to CN_PROBES otherwise.
    customFileType.structure match {
      case SEGMENT => CN_SEG
      case _ if customFileType.bAllFreqColumn.isEmpty => CN_PROBES
      case _  => CN_SNP_PROBES
    }
  }

}
