package legacy.bd.nexcommon.operations

import scala.collection.JavaConverters._

/**
 * The spot flags whose spots are dropped, parsed from a comma-separated list.
 */
class RemoveFlaggedSpots(flags: String) {
  private val flagList = flags.split(",").map(_.trim).filter(_.nonEmpty).toList.asJava

  def getFlags: java.util.List[String] = flagList
}
