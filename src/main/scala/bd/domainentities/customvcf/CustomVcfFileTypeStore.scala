package bd.domainentities.customvcf

import bd.dbentities.core.{DataStore, LPath}

/** The custom VCF types under CustomVcfTypes in the system store: a key per type, a sub-key per INFO field. */
class CustomVcfFileTypeStore(systemData: DataStore) {
  private val store = systemData.subDataStore(LPath(CustomVcfFileTypeStore.DIR))

  def listNames: Iterable[String] = store.keys("")

  private[customvcf] def get(name: String): Option[CustomVcfFileType] =
    if (!listNames.exists(_ == name)) None
    else {
      val typeStore = store.subDataStore(LPath(name))
      Some(new CustomVcfFileType(name, typeStore.keys("").map(id => id -> typeStore.attributes(LPath(id))).toMap))
    }
}

object CustomVcfFileTypeStore {
  private val DIR = "CustomVcfTypes"

  def getByName(name: Option[String], systemData: DataStore): Option[CustomVcfFileType] =
    name.flatMap(new CustomVcfFileTypeStore(systemData).get)
}
