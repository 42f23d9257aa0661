package bd.domainentities.newregions

import bd.collections.tbl.Header
import bd.dbentities.core.LPath
import bd.domainentities.core.NexusUser

/** A named list of genome regions of one organism build. */
abstract class RegionList(val organism: String, val build: String, val name: String) {
  /** Unique over all builds. */
  def fullName(): String = s"$organism/$build/$name"
}

object RegionList {
  /** The region lists: a key each, holding a tab-separated file, under RegionLists:<organism>:<build> in the system store. */
  private val DIR = "RegionLists"

  /** Positions in columnOrders of the optional columns, matched by name ignoring case. */
  val ANNOT_IDX = 0
  val COLOR_IDX = 1
  val LINK_IDX = 2
  val EVENT_IDX = 3
  private val optionalColumns = Seq("annotation", "color", "link", "event")

  /** The index in header of each optional column, -1 when it is absent. */
  def columnOrders(header: Header): Array[Int] =
    optionalColumns.map(c => header.names.indexWhere(_.equalsIgnoreCase(c))).toArray

  def allRegionFiles(organism: String, build: String): Array[RegionFile] = {
    val store = NexusUser.user.systemStore.systemData.subDataStore(LPath(DIR, organism, build))
    store.keys("").map(new RegionFile(store, organism, build, _)).toArray
  }
}
