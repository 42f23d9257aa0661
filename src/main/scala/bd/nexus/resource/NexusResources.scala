/*
 * Builds resource paths below ResourceStore.ORGANISMS_DIR by organism and build, and lists folder
 * contents through the wrapped ResourceStore as Java lists.
 */
package bd.nexus.resource

import bd.dbentities.core.ResourceStore

import scala.collection.JavaConverters._

/** Paths of the vendor resources on the host, and listings of their folders. */
class NexusResources(rs: ResourceStore) {
  def listFileNames(dir: String): java.util.List[String] = rs.getFileNames(dir).asJava

  def getStore: ResourceStore = rs
}

object NexusResources {
  /**
   * Joins with "/", e.g. ("Human", "hg38", "SNVDataTypes", "x") gives
   * ORGANISMS_DIR/Human/hg38/SNVDataTypes/x.
   */
  private def organismPath(org: String, build: String, rest: String*): String =
    (Seq(ResourceStore.ORGANISMS_DIR, org, build) ++ rest).mkString("/")

  def pathToPlatform(org: String, build: String, manufacturer: String, platform: String): String =
    organismPath(org, build, "Manufacturers", manufacturer, platform)

  def pathToSnvPlatform(org: String, build: String, snvDataType: String): String =
    organismPath(org, build, "SNVDataTypes", snvDataType)
}
