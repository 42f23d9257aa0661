package bd.nexus.settings.io

import java.io.File

import bd.common.io.Outputable
import bd.dbentities.core.{DataStore, LPath, ResourceStore}
import legacy.bd.nexcommon.settings.{AbstractProcessingType, ProcessingType}
import legacy.bd.util.XMLDocumentSaver
import org.w3c.dom.{Document, Element}

object ProcTypesStore {
  private val XML = "xml"
  private val DESCRIPTION = "description"

  def storeToTempFile(pt: ProcessingType): File = {
    val file = File.createTempFile("proctype", ".xml")
    XMLDocumentSaver.save(pt.save(null), file)
    file
  }

  /** The settings document of the stream; the stream is released once read. */
  def streamOptionToXmlDocument(s: Option[Outputable], id: String, dataType: String): Document = {
    val o = s.getOrElse(throw new IllegalArgumentException(s"No settings $id of data type $dataType"))
    try XMLDocumentSaver.getDocument(o.toStreamable().inputStream()) finally o.release()
  }

  /** The name attribute of the document's first processing-type element. */
  def getProcessingTypeName(doc: Document): String =
    doc.getElementsByTagName(AbstractProcessingType.PROCT).item(0).asInstanceOf[Element].getAttribute("name")

  /** Restores pt, when there is one, from the document. */
  def streamOptionToProcessingTypeOption[T <: ProcessingType](doc: Document, pt: Option[T]): Option[T] = {
    pt.foreach(_.restore(doc.getDocumentElement))
    pt
  }
}

/**
 * Named processing-type settings: built-in ones in the resource store and saved ones in the system
 * data store, a saved setting as the blob of key systemSettingsPath(path) ++ (name, "xml") and its
 * description as an attribute of key systemSettingsPath(path) ++ name.
 */
abstract class ProcTypesStore[T <: ProcessingType](systemDataStore: DataStore, resourceStore: ResourceStore) {
  import ProcTypesStore._

  protected def systemSettingsPath(platform: String): LPath

  /** A new instance of the type of that name, None when the name is unknown. */
  def getProcessingType(name: String, pathToPlatform: String): Option[T]

  def getSavedProcessingType(platform: String, name: String): T

  def listResourceSettingsOnPath(platform: String): Array[String]

  def getNamedTypeDescription(platform: String, name: String): String

  /** A new instance of the type of processingType holding the same settings. */
  def cloneProcessingType(processingType: ProcessingType, platformPath: String): Option[ProcessingType] =
    cloneProcTypeDoc(processingType, getProcessingType(processingType.getName, platformPath))

  def cloneProcTypeDoc(processingType: ProcessingType, target: Option[T]): Option[ProcessingType] = {
    val restored = ProcTypesStore.streamOptionToProcessingTypeOption(processingType.save(null), target)
    restored.foreach(_.setId(processingType.getId))
    restored
  }

  def listSavedProcessingTypes(ds: DataStore, path: String): Array[String] =
    ds.subDataStore(systemSettingsPath(path)).keys("").toArray

  /** The settings in the stream, restored into a new instance of the type they name, with that id. */
  def streamOptionToProcessingTypeOption(s: Option[Outputable], id: String, path: String): Option[T] =
    s.flatMap { o =>
      val doc = streamOptionToXmlDocument(Some(o), id, path)
      val pt = ProcTypesStore.streamOptionToProcessingTypeOption(doc, getProcessingType(getProcessingTypeName(doc), path))
      pt.foreach(_.setId(id))
      pt
    }

  def saveNamedProcessingType(path: String, name: String, processingType: ProcessingType): Unit = {
    val file = storeToTempFile(processingType)
    try systemDataStore.putFile(systemSettingsPath(path) ++ Seq(name, XML), file) finally file.delete()
  }

  def setNamedTypeDescription(path: String, name: String, desc: String): Unit =
    systemDataStore.updateAttributes(systemSettingsPath(path) ++ Seq(name), Map(DESCRIPTION -> desc))

  /** "" when the setting has no description. */
  def getNamedTypeDescriptionProperty(platform: String, name: String): String =
    systemDataStore.attributes(systemSettingsPath(platform) ++ Seq(name)).getOrElse(DESCRIPTION, "")
}
