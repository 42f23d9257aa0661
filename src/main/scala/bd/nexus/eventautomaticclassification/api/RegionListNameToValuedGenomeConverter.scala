package bd.nexus.eventautomaticclassification.api

import bd.nexus.RegionManager
import legacy.bd.cgh.ValuedGenome

/** The regions of a region list, by the list's name. */
trait RegionListNameToValuedGenomeConverter {
  def convert(regionListName: String): ValuedGenome[RegionManager.RegionValue]
}
