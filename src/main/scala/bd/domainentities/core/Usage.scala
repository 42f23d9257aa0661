package bd.domainentities.core

import java.net.http.HttpRequest.BodyPublishers
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.atomic.AtomicInteger

import bd.dataaccess.http.HttpClient
import com.google.gson.{JsonElement, JsonObject}

/** The host's licence counter for processed samples. */
class Usage(client: HttpClient) {
  /** How many sample processings this session recorded. */
  val processedSampleCount = new AtomicInteger

  private def usage(sampleClass: String): JsonElement =
    client.json("GET", "usage/" + HttpClient.path(Seq(sampleClass))).get

  /** The class under which the host counts samples of this class. */
  def correctedSampleClass(sampleClass: String): String = usage(sampleClass).getAsJsonObject.get("sampleClass").getAsString

  /** Whether the licence allows processing one more sample of this class. */
  def isProcessingAllowed(sampleClass: String): Boolean = {
    val allowed = usage(sampleClass).getAsJsonObject.get("allowed")
    allowed != null && allowed.getAsBoolean
  }

  def recordSampleProcessing(sampleName: String, sampleClass: String, taskOwner: String, millis: Long,
                             isNew: Boolean, isDuplicate: Boolean): Unit = {
    val body = new JsonObject
    body.addProperty("sample", sampleName)
    body.addProperty("sampleClass", sampleClass)
    body.addProperty("owner", taskOwner)
    body.addProperty("millis", millis)
    body.addProperty("isNew", isNew)
    body.addProperty("isDuplicate", isDuplicate)
    client.call("POST", "usage/record", BodyPublishers.ofString(body.toString, UTF_8))
    processedSampleCount.incrementAndGet()
  }
}
