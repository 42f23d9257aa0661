package bd.domainentities.core

import java.io.File

import scala.collection.immutable.TreeMap

import bd.common.io.Outputable
import bd.dbentities.core.{DataStore, LPath}
import legacy.bd.util.CompletionException

/** A copy-number reference in the system store under entityType:build:name: attributes and one file. */
abstract class CnRefBase(ds: DataStore, entityType: String, build: String, val name: String) {
  protected val path: LPath = LPath(entityType, build, name)

  def streamRefFile: Option[Outputable] = ds.stream(path ++ Seq(CnRefBase.FILE))
}

object CnRefBase {
  val NAME = "NAME"
  val UPLOADER = "UPLOADER"
  val UPLOAD_DATE = "UPLOAD_DATE"
  val SPECIES_ATTR = "SPECIES"
  val SPECIES = "Human"
  val BUILD_ATTR = "BUILD"
  val REF_BUILDER_VER = "REF_BUILDER_VER"
  val REF_BUILDER_BUILD_NUM = "REF_BUILDER_BUILD_NUM"
  val REF_FILE_FORMAT_VER = "REF_FILE_FORMAT_VER"

  private[core] val FILE = "file"

  /** The reference, or a CompletionException when it is not stored. */
  private[core] def existing[R <: CnRefBase](ds: DataStore, ref: R): R =
    if (ds.exists(ref.path)) ref
    else throw new CompletionException("No reference " + ref.path + " is stored")
}

/** A BAM multiscale reference (or an OGM one, by its entity type). */
class BamReference(ds: DataStore, entityType: String, build: String, name: String)
  extends CnRefBase(ds, entityType, build, name) {

  /** Creates the record with the attributes as text (a list comma-separated); PathExistsException when it exists. */
  def create(attributes: TreeMap[String, Any]): Unit = ds.create(path, attributes.map {
    case (k, v: Iterable[_]) => k -> v.mkString(",")
    case (k, v) => k -> String.valueOf(v)
  })

  def storeRefFile(file: File, notifier: Double => Unit): Unit = {
    ds.putFile(path ++ Seq(CnRefBase.FILE), file)
    notifier(1.0)
  }
}

object BamReference {
  val ENTITY_TYPE = "BamReference"
  val OGM_BAM_ENTITY_TYPE = "OgmBamReference"
  val BAM_USED = "BAM_USED"
  val DEPTH_USED = "DEPTH_USED"
  val MIN_BIN_WIDTH = "MIN_BIN_WIDTH"
  val BIN_REGIONS = "BIN_REGIONS"
  val AVERAGE_READ_LEN = "AVERAGE_READ_LEN"
  val TARGET_NUCS_PER_BIN = "TARGET_NUCS_PER_BIN"
  val MIN_NUCS_PER_BIN = "MIN_NUCS_PER_BIN"
  val MAX_NEIGHBOR_BIN_GAP = "MAX_NEIGHBOR_BIN_GAP"
  val BIN_GROUP_OVERLAP = "BIN_GROUP_OVERLAP"
  val TOTAL_BIN_GROUPS = "TOTAL_BIN_GROUPS"
}

class BamReferenceLoader(entityType: String) {
  def loadRef(ds: DataStore, build: String, name: String): BamReference =
    CnRefBase.existing(ds, new BamReference(ds, entityType, build, name))
}

/** A methylation copy-number reference. */
class MethCnReference(ds: DataStore, build: String, name: String)
  extends CnRefBase(ds, MethCnReference.ENTITY_TYPE, build, name)

object MethCnReference {
  val ENTITY_TYPE = "MethCnReference"

  def loadRef(ds: DataStore, build: String, name: String): MethCnReference =
    CnRefBase.existing(ds, new MethCnReference(ds, build, name))
}
