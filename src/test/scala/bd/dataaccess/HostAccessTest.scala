/*
 * Runs the host client against HostStandIn, started for each test on a free loopback port over a
 * temporary folder whose server.json lists the processing user. The @Before logs in and the @After
 * stops the server and deletes the folder. The tests cover the data store, the resource store and
 * the two kinds of failed login.
 */
package bd.dataaccess

import java.io.IOException
import java.net.{InetAddress, InetSocketAddress, ServerSocket}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import java.util.Comparator

import bd.dbentities.core.{LPath, ResourceStore}
import bd.dbentities.io.{FailedHttpConnection, PathExistsException}
import bd.domainentities.core.NexusUser
import com.sun.net.httpserver.HttpServer
import org.junit.Assert._
import org.junit.{After, Before, Test}
import stubs.HostStandIn

/** The host client against the stand-in host, started on a free loopback port. */
class HostAccessTest {
  private val folder: Path = Files.createTempDirectory("host")
  private val loopback = InetAddress.getLoopbackAddress
  private var server: HttpServer = _

  private def login(password: String): Unit =
    NexusUser.login("http", loopback.getHostAddress, server.getAddress.getPort, "processing", password)

  @Before def start(): Unit = {
    Files.writeString(folder.resolve("server.json"), """{"version": 22, "serial": "SN-7", "users": {"processing": "pw"}}""")
    // Port 0 lets the system pick a free port; login reads the bound port back from
    // server.getAddress.
    server = HostStandIn.start(new InetSocketAddress(loopback, 0), folder)
    login("pw")
  }

  @After def stop(): Unit = {
    server.stop(0)
    // Reverse order visits files before their folders, since Files.delete fails on a non-empty
    // directory.
    Files.walk(folder).sorted(Comparator.reverseOrder()).forEach(p => Files.delete(p))
  }

  @Test def dataStorePutListAttributesDelete(): Unit = {
    val ds = NexusUser.user.dataStore.subDataStore(LPath("user", "bob"))
    val blob = LPath("p 1", "settings", "xml")
    ds.put(blob, "<a/>".getBytes(UTF_8))
    ds.updateAttributes(LPath("p 1"), Map("ORG" -> "Human", "X" -> "1"))
    // Setting X to null removes that key, leaving only ORG.
    ds.updateAttributes(LPath("p 1"), Map("X" -> null))
    assertEquals(Seq("p 1"), ds.keys(""))
    assertEquals(Map("ORG" -> "Human"), ds.attributes(LPath("p 1")))
    assertEquals("<a/>", new String(ds.stream(blob).get.toStreamable().inputStream().readAllBytes(), UTF_8))
    // Creating a path that exists must throw PathExistsException; fail() is reached only if it
    // does not.
    try { ds.create(LPath("p 1"), Map()); fail() } catch { case _: PathExistsException => }

    ds.delete(LPath("p 1"))
    // After the delete, the blob under it streams as None as well.
    assertEquals((Seq(), false, None), (ds.keys(""), ds.exists(LPath("p 1")), ds.stream(blob)))
  }

  @Test def missingResourceFileReadsAsAbsent(): Unit = {
    val dir = Files.createDirectories(folder.resolve("resources/Organisms/Human"))
    Files.writeString(dir.resolve("hp.owl"), "owl")
    val rs = NexusUser.user.resourceStore
    assertEquals(Seq("hp.owl"), rs.getFileNames(ResourceStore.ORGANISMS_DIR + "/Human"))
    assertEquals(Seq("Human"), rs.getSubDirectoryNames(ResourceStore.ORGANISMS_DIR))
    assertTrue(rs.stream("Organisms/Human/hp.owl").isDefined)
    // A resource file that is not there reads as None instead of throwing.
    assertEquals(None, rs.stream("Organisms/Human/hpo.json.gz"))
  }

  @Test(expected = classOf[FailedHttpConnection])
  def refusedLoginIsNoFailedConnectionButAnUnreachableHostIs(): Unit = {
    // A refused password must raise an IOException that is not a FailedHttpConnection; catching it
    // here keeps it from meeting the test's expected exception.
    try { login("wrong"); fail() } catch {
      case e: IOException => assertFalse(e.isInstanceOf[FailedHttpConnection])
    }
    // Binding a socket and closing it yields a port nothing listens on, so the login below cannot
    // connect and must throw FailedHttpConnection.
    val socket = new ServerSocket(0, 1, loopback)
    val port = socket.getLocalPort
    socket.close()
    NexusUser.login("http", loopback.getHostAddress, port, "processing", "pw")
  }
}
