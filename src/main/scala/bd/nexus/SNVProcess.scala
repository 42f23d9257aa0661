/*
 * A configurable process that is run once per sample; callers set its NGS data provider, resource
 * store and platform path through chained with-methods, and each setting stays None until its
 * method is called.
 */
package bd.nexus

import java.nio.file.Path

import bd.dbentities.core.ResourceStore
import bd.domainentities.core.Sample
import bd.nexus.platform.NgsDataProvider
import legacy.bd.cgh.model.OrganismInfo

trait SNVProcess {
  protected var ngsDataProvider: Option[NgsDataProvider] = None

  protected var resourceStore: Option[ResourceStore] = None

  protected var pathToPlatform: Option[String] = None

  /**
    * Runs the process for the given <i>sample</i>
    */
  def run(sample: Sample, organism: OrganismInfo, seqVarTempFile: Path)

  /**
   * Option(...) turns a null argument into None, so passing null clears the setting; returning
   * this lets calls chain.
   */
  def withNgsDataProvider(ngsDataProvider: NgsDataProvider): SNVProcess = {
    this.ngsDataProvider = Option(ngsDataProvider)
    this
  }

  def withResourceStore(rs: ResourceStore): SNVProcess = {
    this.resourceStore = Option(rs)
    this
  }

  def withPlatformPath(path: String): SNVProcess = {
    this.pathToPlatform = Option(path)
    this
  }

}
