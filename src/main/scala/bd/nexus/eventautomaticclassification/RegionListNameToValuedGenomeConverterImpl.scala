/*
 * Resolves region list names to loaded genomes. The organism's region files are searched by name,
 * and a matching file is loaded once through the region manager's callback and cached. The calling
 * thread blocks on a latch until the callback runs or the timeout passes. convert is the form of
 * lookupRegionList that throws when no list has the name.
 */
package bd.nexus.eventautomaticclassification

import java.util.concurrent.{CountDownLatch, TimeUnit}

import bd.nexus.RegionManager
import bd.nexus.eventautomaticclassification.api.RegionListNameToValuedGenomeConverter
import legacy.bd.cgh.ValuedGenome
import legacy.bd.cgh.model.OrganismInfo
import legacy.bd.util.{CompletionException, Fun}

import scala.collection.mutable

/** Loads the organism's region lists through the region manager, waiting at most timeoutMillis for each. */
class RegionListNameToValuedGenomeConverterImpl(regionManager: RegionManager, organism: OrganismInfo, timeoutMillis: Int)
  extends RegionListNameToValuedGenomeConverter with RegionsNameLookup {
  /**
   * A cache keyed by list name. A timeout throws out of getOrElseUpdate, so only finished loads
   * are stored and a timed-out list is loaded again on the next lookup.
   */
  private val loaded = mutable.Map[String, ValuedGenome[RegionManager.RegionValue]]()

  override def convert(regionListName: String): ValuedGenome[RegionManager.RegionValue] =
    lookupRegionList(regionListName).getOrElse(throw new IllegalArgumentException("No region list named " + regionListName))

  /**
   * Synchronized, so two callers never load at the same time and the cache map is guarded by the
   * same lock.
   */
  override def lookupRegionList(name: String): Option[ValuedGenome[RegionManager.RegionValue]] = synchronized {
    regionManager.getRegionFiles(organism.species, organism.build).find(_.name == name).map { file =>
      loaded.getOrElseUpdate(name, {
        val latch = new CountDownLatch(1)
        var genome: ValuedGenome[RegionManager.RegionValue] = null
        regionManager.getRegion(organism, file, new Fun[ValuedGenome[RegionManager.RegionValue], Void] {
          override def eval(vg: ValuedGenome[RegionManager.RegionValue]): Void = { genome = vg; latch.countDown(); null }
        })
        if (!latch.await(timeoutMillis, TimeUnit.MILLISECONDS))
          throw new CompletionException("Timed out loading region list " + name)
        genome
      })
    }
  }
}
