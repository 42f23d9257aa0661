package bd.dbentities.core

import bd.common.io.Outputable
import bd.dataaccess.http.HttpClient

/** The host's read-only tree of resource files; paths are "/"-joined. */
class ResourceStore(client: HttpClient) {
  private def url(path: String, query: String = "") = "rs/" + HttpClient.path(path.split("/").filter(_.nonEmpty)) + query

  /** Names of the files directly in dir; empty when dir does not exist. */
  def getFileNames(dir: String): Seq[String] = list(dir, "?files")

  def getSubDirectoryNames(dir: String): IndexedSeq[String] = list(dir, "?dirs")

  /** The file's content, None when it does not exist. */
  def stream(path: String): Option[Outputable] =
    client.stream(url(path))

  private def list(dir: String, query: String) =
    client.json("GET", url(dir, query)).map(HttpClient.strings).getOrElse(Vector())
}

object ResourceStore {
  val ORGANISMS_DIR: String = "Organisms"
}
