package bd.dbentities.query

import java.net.URLEncoder
import java.nio.charset.StandardCharsets.UTF_8

import bd.dataaccess.http.HttpClient
import com.google.gson.{JsonArray, JsonObject}

import scala.collection.JavaConverters._

case class S3Credentials(id: String, key: String)

/** Queries answered by the host. */
class QueryClient(client: HttpClient) {
  private def server = client.json("GET", "server").get.getAsJsonObject

  /** The host's version number. */
  def queryRequiredServerBuild: Int = server.get("version").getAsInt

  /** The host's licence serial number. */
  def querySerialNumber: String = server.get("serial").getAsString

  /** None when the host gives no S3 credentials. */
  def queryS3Credentials: Option[S3Credentials] =
    client.json("GET", "s3").filter(_.isJsonObject).map(_.getAsJsonObject)
      .map(o => S3Credentials(o.get("id").getAsString, o.get("key").getAsString))

  def retrieveSampleNames(query: String): Seq[String] =
    HttpClient.strings(client.json("GET", "query/samples?q=" + URLEncoder.encode(query, UTF_8)).get)

  /**
   * Per sample, the call values of its events that overlap chr:start-end and have this
   * classification and event type.
   */
  def retrieveSampleCallsHavingClassification(classification: String, eventType: String, sampleTypes: Array[String],
                                              includeDup: Boolean, earliestDate: String, chr: String,
                                              start: Int, end: Int): Map[String, Seq[Int]] = {
    val body = new JsonObject
    body.addProperty("classification", classification)
    body.addProperty("eventType", eventType)
    val types = new JsonArray
    sampleTypes.foreach(types.add)
    body.add("sampleTypes", types)
    body.addProperty("includeDup", includeDup)
    body.addProperty("earliestDate", earliestDate)
    body.addProperty("chr", chr)
    body.addProperty("start", start)
    body.addProperty("end", end)
    client.json("POST", "query/classified-calls", body).get.getAsJsonObject.entrySet.asScala
      .map(e => e.getKey -> e.getValue.getAsJsonArray.asScala.map(_.getAsInt).toVector).toMap
  }
}
