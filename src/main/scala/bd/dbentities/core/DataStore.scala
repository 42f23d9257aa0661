package bd.dbentities.core

import java.io.File
import java.net.http.HttpRequest.BodyPublishers

import bd.common.io.Outputable
import bd.dataaccess.http.HttpClient
import com.google.gson.{JsonNull, JsonObject, JsonPrimitive}

import scala.collection.JavaConverters._

/**
 * The host's hierarchical key store, seen from one key (the store's root). Each key may hold
 * string attributes, one blob and sub-keys; paths are relative to the root.
 */
class DataStore(client: HttpClient, root: LPath) {
  private var cachedKeys: Option[Seq[String]] = None

  private def url(path: LPath, query: String = "") = "ds/" + HttpClient.path((root ++ path.elems).elems) + query

  def subDataStore(path: LPath): DataStore = new DataStore(client, root ++ path.elems)

  /** The keys directly under the root whose names start with prefix; the listing is cached. */
  def keys(prefix: String): Seq[String] = {
    if (cachedKeys.isEmpty) cachedKeys = Some(client.json("GET", url(LPath(), "?keys")).map(HttpClient.strings).getOrElse(Vector()))
    cachedKeys.get.filter(_.startsWith(prefix))
  }

  /** Drops the cached key listing. */
  def refresh(): Unit = cachedKeys = None

  def exists(path: LPath): Boolean = client.json("GET", url(path, "?attrs")).isDefined

  /** The key's attributes; empty when the key does not exist. */
  def attributes(path: LPath): Map[String, String] =
    client.json("GET", url(path, "?attrs")).map(_.getAsJsonObject.entrySet.asScala
      .map(e => e.getKey -> e.getValue.getAsString).toMap).getOrElse(Map())

  /** Sets the given attributes (a null value removes one), creating the key if needed. */
  def updateAttributes(path: LPath, attrs: Map[String, String]): Unit = {
    client.json("PATCH", url(path, "?attrs"), toJson(attrs))
    refresh()
  }

  /** Creates the key with these attributes; PathExistsException when it already exists. */
  def create(path: LPath, attrs: Map[String, String]): Unit = {
    client.json("POST", url(path, "?create"), toJson(attrs))
    refresh()
  }

  /** Stores the blob of the key, creating the key if needed. */
  def put(path: LPath, bytes: Array[Byte]): Unit = {
    client.call("PUT", url(path), BodyPublishers.ofByteArray(bytes))
    refresh()
  }

  def putFile(path: LPath, file: File): Unit = {
    client.call("PUT", url(path), BodyPublishers.ofFile(file.toPath))
    refresh()
  }

  /** The key's blob, None when it has none. */
  def stream(path: LPath): Option[Outputable] =
    client.stream(url(path))

  /** Deletes the key with everything under it. */
  def delete(path: LPath): Unit = {
    client.call("DELETE", url(path))
    refresh()
  }

  private def toJson(attrs: Map[String, String]) = {
    val o = new JsonObject
    attrs.foreach { case (k, v) => o.add(k, if (v == null) JsonNull.INSTANCE else new JsonPrimitive(v)) }
    o
  }
}
