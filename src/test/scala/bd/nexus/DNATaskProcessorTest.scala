/*
 * Starts DNATaskProcessor against a HostStandIn HTTP server on the loopback interface. The server
 * serves a temp copy of stubs/host-data plus a server.json whose version each test chooses.
 * withHost copies the folder, starts the server on a free port and hands the body connection
 * settings for the user processing. Afterwards it stops the server and deletes the copy and two
 * working-directory files. One test queues a task for two samples, runs the task loop on its own
 * thread, waits for the task entry to disappear and stops the loop through ProcStopRequest; the
 * other expects a version 22 host to be rejected.
 */
package bd.nexus

import java.net.{InetAddress, InetSocketAddress}
import java.nio.file.{Files, Path, Paths, StandardCopyOption}
import java.util.Comparator

import bd.dbentities.core.{LPath, Task}
import bd.domainentities.core.{DNASampleData, NexusUser}
import org.junit.Assert._
import org.junit.Test
import stubs.HostStandIn

/** The start against the host stand-in on a copy of its data folder (stubs/host-data). */
class DNATaskProcessorTest {
  private def withHost(serverJson: String)(body: ConnectionSettings => Unit): Unit = {
    val folder = Files.createTempDirectory("host")
    val source = Paths.get("stubs/host-data")
    // Files.walk yields each directory before its contents, so every target directory exists
    // before files are copied into it. REPLACE_EXISTING lets the walk's root be copied onto the
    // temp folder, which already exists.
    Files.walk(source).forEach(p => Files.copy(p, folder.resolve(source.relativize(p).toString),
      StandardCopyOption.REPLACE_EXISTING))
    Files.writeString(folder.resolve("server.json"), serverJson)
    val loopback = InetAddress.getLoopbackAddress
    // Port 0 lets the system pick a free port, which is read back from the server's address for
    // the settings.
    val server = HostStandIn.start(new InetSocketAddress(loopback, 0), folder)
    try body(ConnectionSettings("http", loopback.getHostAddress, server.getAddress.getPort, "processing", "pw"))
    finally {
      server.stop(0)
      // Reverse order deletes children before their directories, since Files.delete fails on a
      // non-empty directory.
      Files.walk(folder).sorted(Comparator.reverseOrder()).forEach(p => Files.delete(p))
      // deleteIfExists ignores absent files, so these two working-directory files are removed
      // whether or not the body created them.
      Seq("stopReq", "assigned_queues").foreach(f => Files.deleteIfExists(Paths.get(f)))
    }
  }

  @Test def processesAQueuedTaskUpToTheLicenceCheckAndStopsOnRequest(): Unit =
    withHost("""{"version": 23, "serial": "SN-1", "users": {"processing": "pw"}}""") { settings =>
      NexusUser.login(settings.protocol, settings.host, settings.port, settings.userName, settings.password)
      val user = NexusUser.user
      user.systemStore.systemData.updateAttributes(LPath("sampleTypes", "Cyto"),
        Map("sampleClass" -> "GXA", "organism" -> "Human", "build" -> "hg19"))
      user.systemProject.sample("s1").create("Cyto")
      user.systemProject.sample("s2").create()
      user.dataStore.updateAttributes(LPath("queues", "task", "t1"), Map("kind" -> Task.PROCESS_CN_SAMPLES,
        "status" -> Task.STATUS_WAITING, "taskOwner" -> "admin", "project" -> "project", "projectOwner" -> "system",
        "parameters" -> """{"samples": ["s1", "s2"]}"""))

      // setupAndProcessTasks keeps running until asked to stop, so it runs on its own thread while
      // this one polls.
      val server = new Thread(() => DNATaskProcessor.setupAndProcessTasks(settings))
      server.start()
      val deadline = System.currentTimeMillis + 60000
      // Polls every 200 ms, for up to 60 s, until the task entry is gone.
      while (user.dataStore.exists(LPath("queues", "task", "t1")) && System.currentTimeMillis < deadline) Thread.sleep(200)
      // ProcStopRequest.main asks the loop to stop; join then waits up to 30 s before the isAlive
      // check.
      ProcStopRequest.main(Array())
      server.join(30000)
      assertFalse("the server stops on the stop request", server.isAlive)

      val dna = user.systemProject.existingSample("s1").get.dnaData
      assertFalse("the task is deleted when done", user.dataStore.exists(LPath("queues", "task", "t1")))
      // Both samples end at the licence check. s1's type Cyto has sampleClass GXA, while s2 was
      // created without a type, so its message has nothing between "type" and "exceeded".
      assertEquals(DNASampleData.ERROR, dna.getAttributeVal(DNASampleData.STATUS))
      assertEquals("The licensed processing limit for type GXA exceeded", dna.getAttributeVal(DNASampleData.STATUS_MSG))
      assertEquals("The licensed processing limit for type  exceeded",
        user.systemProject.existingSample("s2").get.dnaData.getAttributeVal(DNASampleData.STATUS_MSG))
    }

  /**
   * The only difference from the other test is version 22 instead of 23, and setupAndProcessTasks
   * rejects it with this exception.
   */
  @Test(expected = classOf[DNATaskProcessor.IncompatibleServerVersionException])
  def anOldHostIsRejected(): Unit =
    withHost("""{"version": 22, "serial": "SN-1", "users": {"processing": "pw"}}""") { settings =>
      DNATaskProcessor.setupAndProcessTasks(settings)
    }
}
