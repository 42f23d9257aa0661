/*
 * Declares how a sample's stored files become a pair of genome data sets, with builder-style
 * setters that fill optional collaborators before run is called. Each setter returns the same
 * instance, so calls can be chained. The stores, platform path and provider are held as mutable
 * Options that stay None until set. Implementations read these fields inside run and can persist a
 * valued genome through a temporary file.
 */
package bd.nexus.process

import java.io.File
import java.util.logging.Logger

import bd.collections.genome.GenomeData
import bd.common.util.FileUtil
import bd.dbentities.core.{DataStore, ResourceStore}
import bd.domainentities.core.Sample
import bd.nexus.platform.NgsDataProvider
import legacy.bd.cgh.ValuedGenome
import legacy.bd.cgh.model.OrganismInfo
import legacy.bd.nexus.io.indexed.GenomeIO

trait FileProcess {
    protected val logger = Logger.getLogger(this.getClass.getPackage.getName)
    protected var resourceStore: Option[ResourceStore] = None
    protected var pathToPlatform: Option[String] = None
    protected var systemDataStore: Option[DataStore] = None
    protected var ngsDataProvider: Option[NgsDataProvider] = None

    def withSystemDataStore(ds: DataStore): FileProcess = {
        // A null store is ignored and keeps any earlier value, unlike withNgsDataProvider, which
        // resets its field to None on null.
        if ( ds != null ) this.systemDataStore = Some(ds)
        this
    }

    def run(sample: Sample, orgInfo: OrganismInfo): (GenomeData, GenomeData)

    def withResourceStore(rs: ResourceStore): FileProcess = {
        if ( rs != null ) this.resourceStore = Some(rs)
        this
    }

    def withPlatformPath(path: String): FileProcess = {
        if ( path != null ) this.pathToPlatform = Some(path)
        this
    }

    def withNgsDataProvider(ngsDataProvider: NgsDataProvider): FileProcess = {
        this.ngsDataProvider = Option(ngsDataProvider)
        this
    }

    def discardedPercent(): Float

    /**
     * Writes the genome to a temp file named from the sample name and fn, then hands that file to
     * the sample's DNA data under the key fn, then deletes it. fn serves as both the channel name
     * and the storage key.
     */
    protected def saveValuedGenome(sample: Sample, vg: ValuedGenome[Double], fn: String) {
        val probesFile = new File(FileUtil.SYS_TEMP_DIR, sample.name + "_" + fn + ".ivg")
        GenomeIO.writeDoubleAsChannel0(probesFile, fn, vg)
        sample.dnaData.storeProbes(fn, probesFile)
        probesFile.delete()
    }
}
