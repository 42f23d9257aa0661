package bd.dataaccess.http

import java.io.{IOException, InputStream}
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpRequest.{BodyPublisher, BodyPublishers}
import java.net.http.HttpResponse.BodyHandlers
import java.net.http.{HttpRequest, HttpResponse}
import java.nio.charset.StandardCharsets.UTF_8
import java.time.Duration

import bd.common.io.{InputStreamStreamable, Outputable}
import bd.dbentities.io.{FailedHttpConnection, PathExistsException}
import bd.domainentities.core.EntityAccessException
import com.google.gson.{JsonElement, JsonNull, JsonObject, JsonParser}

/**
 * The one connection to the host at protocol://host:port that every host client shares. Requests
 * go to /nx/v1/ and carry the agent string and, after login, the session token.
 */
class HttpClient(protocol: String, host: String, port: Int, agent: String) {
  private val base = URI.create(s"$protocol://$host:$port/nx/v1/")
  private val http = java.net.http.HttpClient.newBuilder()
    .version(java.net.http.HttpClient.Version.HTTP_1_1)
    .connectTimeout(Duration.ofSeconds(30)).build()
  @volatile private var token = ""

  /** Opens a session; a refused user or password raises an IOException. */
  def login(user: String, password: String): Unit = {
    val body = new JsonObject
    body.addProperty("user", user)
    body.addProperty("password", password)
    token = json("POST", "session", body).get.getAsJsonObject.get("token").getAsString
  }

  /**
   * Sends one request to path (relative to /nx/v1/, already encoded). None when the host answers
   * 404; a reachable host's other refusals raise the matching exception.
   */
  def send(method: String, path: String, body: BodyPublisher = BodyPublishers.noBody()): Option[HttpResponse[InputStream]] = {
    val request = HttpRequest.newBuilder(base.resolve(path)).method(method, body).header("User-Agent", agent)
    if (token.nonEmpty) request.header("Authorization", "Bearer " + token)
    val response = try http.send(request.build(), BodyHandlers.ofInputStream())
    catch { case e: IOException => throw new FailedHttpConnection(s"$base: $e") }
    val status = response.statusCode
    if (status / 100 == 2) Some(response)
    else {
      val text = try new String(response.body.readAllBytes(), UTF_8) finally response.body.close()
      status match {
        case 404 => None
        case 403 => throw new EntityAccessException(text)
        case 409 => throw new PathExistsException(text)
        case 502 | 503 => throw new FailedHttpConnection(s"$base: $status $text")
        case _ => throw new IOException(s"$method $path: $status $text")
      }
    }
  }

  /** A request with a JSON body (or none); the answer parsed, JsonNull when it has no body. */
  def json(method: String, path: String, body: JsonElement = null): Option[JsonElement] = {
    val publisher = if (body == null) BodyPublishers.noBody() else BodyPublishers.ofString(body.toString, UTF_8)
    send(method, path, publisher).map { r =>
      val text = try new String(r.body.readAllBytes(), UTF_8) finally r.body.close()
      if (text.isEmpty) JsonNull.INSTANCE else JsonParser.parseString(text)
    }
  }

  /** The blob at path, read once from the open answer; None when there is none. */
  def stream(path: String): Option[Outputable] =
    send("GET", path).map(r => new InputStreamStreamable(r.body, r.headers.firstValueAsLong("Content-Length").orElse(-1L)))

  /** Sends a request and discards the answer. */
  def call(method: String, path: String, body: BodyPublisher = BodyPublishers.noBody()): Unit =
    send(method, path, body).foreach(_.body.close())
}

object HttpClient {
  /** URL-encodes each path element and joins them with "/". */
  def path(elems: Seq[String]): String =
    elems.map(e => URLEncoder.encode(e, UTF_8).replace("+", "%20")).mkString("/")

  def strings(json: JsonElement): IndexedSeq[String] = {
    val a = json.getAsJsonArray
    (0 until a.size).map(a.get(_).getAsString)
  }
}
