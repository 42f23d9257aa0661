package bd.domainentities

import bd.dbentities.core.{DataStore, LPath}
import bd.domainentities.core.NexusUser

/** A user-defined layout of a tab-separated probe or segment file; "" names no column. */
class CustomFileType(val name: String, attrs: Map[String, String]) {
  private def column(key: String) = attrs.getOrElse(key, "")

  /** CustomFileType.SEGMENT for segments, anything else for probes. */
  val structure: String = column("structure")
  val chromosomeColumn: String = column("chromosomeColumn")
  val startColumn: String = column("startColumn")
  val endColumn: String = column("endColumn")
  val log2RatioColum: String = column("log2RatioColumn")
  val bAllFreqColumn: String = column("bAlleleFreqColumn")
}

/** The custom file types: one key each, named by the type, under CustomFileTypes in the system store. */
object CustomFileType {
  val SEGMENT = "segment"
  /** The array types a custom type processes as (see CustomFileProcessingType.processingAssay). */
  val CN_SEG = "Custom CN Calls"
  val CN_PROBES = "Custom CN Probes"
  val CN_SNP_PROBES = "Custom CN SNP Probes"

  def dataStore: DataStore = NexusUser.user.systemStore.systemData.subDataStore(LPath("CustomFileTypes"))

  def typeNames: Iterable[String] = dataStore.keys("")

  def getByName(name: String): CustomFileType = new CustomFileType(name, dataStore.attributes(LPath(name)))
}
