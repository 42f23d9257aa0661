/*
 * Memoizes sample type names per genome build. Each build's names are loaded from the data store
 * on its first request and reused after that.
 */
package bd.nexus.eventautomaticclassification

import bd.dbentities.core.DataStore
import bd.domainentities.core.SampleType

import scala.collection.mutable.Map

class SampleTypeNamesCache(systemSubDataStore: DataStore) {
  private val sampleTypeNamesByBuild: Map[String, Array[String]] = Map()

  def getSampleTypeNamesForBuild(genomeBuild: String): Array[String] = {
    // Locking the map lets concurrent callers share one load per build. The load runs while the
    // lock is held, so requests for other builds also wait.
    sampleTypeNamesByBuild.synchronized {
      sampleTypeNamesByBuild.getOrElseUpdate(genomeBuild, retrieveNamesForBuild(genomeBuild))
    }
  }

  private def retrieveNamesForBuild(genomeBuild: String): Array[String] = {
    SampleType.listNamesForBuild(systemSubDataStore, genomeBuild)
  }
}
