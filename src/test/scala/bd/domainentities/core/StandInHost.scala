package bd.domainentities.core

import java.net.{InetAddress, InetSocketAddress}
import java.nio.file.{Files, Path, Paths, StandardCopyOption}
import java.util.Comparator

import com.sun.net.httpserver.HttpServer
import stubs.HostStandIn

/**
 * The host stand-in on a free loopback port, serving a fresh data folder that holds a copy of
 * stubs/host-data/resources; the processing user is logged in to it.
 */
class StandInHost {
  val folder: Path = Files.createTempDirectory("host")
  private val resources = Paths.get("stubs/host-data/resources")
  Files.walk(resources).forEach(p => Files.copy(p, folder.resolve("resources").resolve(resources.relativize(p).toString),
    StandardCopyOption.REPLACE_EXISTING))
  Files.writeString(folder.resolve("server.json"), """{"users": {"processing": "pw"}}""")
  private val loopback = InetAddress.getLoopbackAddress
  private val server: HttpServer = HostStandIn.start(new InetSocketAddress(loopback, 0), folder)
  NexusUser.login("http", loopback.getHostAddress, server.getAddress.getPort, "processing", "pw")

  def stop(): Unit = {
    server.stop(0)
    Files.walk(folder).sorted(Comparator.reverseOrder()).forEach(p => Files.delete(p))
  }
}
