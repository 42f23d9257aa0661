package bd.nexus.eventautomaticclassification

import bd.nexus.RegionManager
import legacy.bd.cgh.ValuedGenome

/** Region lists by name, for the ACMG auto-fill; None when there is no such list. */
trait RegionsNameLookup {
  def lookupRegionList(name: String): Option[ValuedGenome[RegionManager.RegionValue]]
}
