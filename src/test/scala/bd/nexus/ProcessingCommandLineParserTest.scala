/*
 * Checks ProcessingCommandLineParser in its named --key form and its older positional form, and
 * checks how ConnectionSettings.load picks a password. A parse gives an Option of
 * CommandLineOptions holding host, port, protocol, log file and auth file. Bad or incomplete named
 * input gives None, but a non-numeric positional port throws instead.
 */
package bd.nexus

import java.io.{File, PrintWriter}

import bd.common.BdRemoteLogManager
import org.junit.Assert._
import org.junit.Assume.assumeTrue
import org.junit.Test

class ProcessingCommandLineParserTest {

  private def parse(args: String*) = new ProcessingCommandLineParser().parse(args.toArray)

  @Test def namedFormWithHttpAndAuth(): Unit = {
    assertEquals(Some(CommandLineOptions("host1", 9000, "http", "p.log", Some("auth.txt"))),
      parse("--http", "--server", "host1", "--port", "9000", "--log", "p.log", "--auth", "auth.txt"))
    // Without --http the protocol defaults to https.
    assertEquals(Some(CommandLineOptions("host1", 9000, "https", "p.log", None)),
      parse("--server", "host1", "--port", "9000", "--log", "p.log"))
  }

  @Test def legacyPositionalFormAndDefaults(): Unit = {
    // No arguments at all give localhost, port 8443 and https.
    assertEquals(Some(CommandLineOptions("localhost", 8443, "https", "", None)), parse())
    // --http followed by just a host gives port 8081.
    assertEquals(Some(CommandLineOptions("h", 8081, "http", "", None)), parse("--http", "h"))
    BdRemoteLogManager.startFileLogger(parse("--http", "h").get.logFile)
    // Positional arguments are read as host, then port, then log file.
    assertEquals(Some(CommandLineOptions("h", 1234, "https", "x.log", None)), parse("h", "1234", "x.log"))
  }

  @Test def namedKeysBadOrIncompleteGiveNone(): Unit = {
    // A non-numeric --port value gives None rather than throwing, unlike the positional form
    // below.
    assertEquals(None, parse("--server", "h", "--port", "x", "--log", "l"))
    // Leaving out --log makes the named form incomplete.
    assertEquals(None, parse("--server", "h", "--port", "80"))
  }

  @Test(expected = classOf[NumberFormatException])
  def legacyNonNumericPortThrows(): Unit = parse("h", "port")

  @Test def passwordPrecedence(): Unit = {
    // Runs only when the environment variable is unset, as these checks assume it gives no
    // password.
    assumeTrue(sys.env.get("VIA_PROC_PASSWORD").isEmpty)
    val opts = CommandLineOptions("h", 1, "http", "", None)
    val auth = File.createTempFile("auth", ".properties")
    auth.deleteOnExit()
    val w = new PrintWriter(auth); w.println("via.proc.password=fromFile"); w.close()
    System.setProperty("via.proc.password", "fromProperty")
    // The finally block clears the property even if an assertion fails, so the setting does not
    // reach other tests.
    try {
      // Order checked: the auth file's via.proc.password beats the system property, which beats
      // the built-in default. An auth file without the key throws IllegalArgumentException instead
      // of falling back.
      assertEquals("fromFile", ConnectionSettings.load(opts.copy(authFile = Some(auth.getPath))).password)
      assertEquals("fromProperty", ConnectionSettings.load(opts).password)
      System.clearProperty("via.proc.password")
      assertEquals("<DEFAULT_PASSWORD>", ConnectionSettings.load(opts).password)
      val empty = File.createTempFile("auth", ".properties")
      empty.deleteOnExit()
      try {
        ConnectionSettings.load(opts.copy(authFile = Some(empty.getPath)))
        fail("an auth file without via.proc.password is rejected")
      } catch { case _: IllegalArgumentException => }
    } finally System.clearProperty("via.proc.password")
  }
}
