/*
 * Reports the session's processed-sample count to the host: start builds a ping closure around the
 * product facts and schedules it hourly on a single daemon thread, and stop cancels that schedule
 * and sends one last ping.
 */
package bd.nexus

import java.net.http.HttpRequest.BodyPublishers
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.{Executors, ScheduledExecutorService, TimeUnit}
import java.util.logging.{Level, Logger}

import bd.domainentities.core.NexusUser
import com.google.gson.JsonObject

/**
 * Reports to the host, at start, every hour and at stop, how many samples this server has
 * processed since it started.
 */
class PingProcessedSampleCount {
  private var scheduler: Option[ScheduledExecutorService] = None
  private var ping: () => Unit = () => ()

  def start(user: NexusUser, productCode: String, serialNumber: String, version: String): Unit = {
    // Catching every Exception matters because a fixed-rate task that throws cancels all its later
    // runs.
    ping = () => try {
      val body = new JsonObject
      body.addProperty("product", productCode)
      body.addProperty("serial", serialNumber)
      body.addProperty("version", version)
      body.addProperty("processedSamples", user.usage.processedSampleCount.get)
      NexusUser.client.call("POST", "ping", BodyPublishers.ofString(body.toString, UTF_8))
    } catch {
      case e: Exception => Logger.getLogger(getClass.getName).log(Level.FINE, "ping failed", e)
    }
    val s = Executors.newSingleThreadScheduledExecutor { r: Runnable =>
      val t = new Thread(r, "ping")
      // As a daemon, the ping thread never keeps the JVM alive.
      t.setDaemon(true)
      t
    }
    // An initial delay of 0 sends the first report at start.
    s.scheduleAtFixedRate(() => ping(), 0, 1, TimeUnit.HOURS)
    scheduler = Some(s)
  }

  def stop(): Unit = scheduler.foreach { s =>
    s.shutdownNow()
    // The final ping runs on the caller's thread, after the schedule is shut down; stop before
    // start does nothing, since scheduler is None.
    ping()
    scheduler = None
  }
}
